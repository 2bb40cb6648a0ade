package garmedor.engine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
  * The upload queue.
  *
  * <p>Changes to SQLite data sources are first stored in a queue table of a local database and
  * uploaded to the master file by a background thread afterwards. When the master file can't be
  * reached, the upload is retried later. A change that conflicts with the record is not
  * overwritten silently: it is kept in the queue until the user decides.</p>
  *
  * <p>When the master file's change counter shows that only the upload changed it, the same
  * change is also written into the local working copy of that file.</p>
  */
public final class Outbox {

    private Outbox() {}

    /** A data source of the project - everything needed to reach its master file. */
    static final class Src {
        String name, driver, url, user, pass, sql, keyField;
    }

    private static final Map<Integer, Src> SOURCES = new ConcurrentHashMap<>();
    private static volatile String dbUrl = "";
    private static final Object WAKE = new Object();
    private static volatile long nextTry;
    private static volatile int failures;
    private static volatile String lastError = "";
    private static volatile int uploaded;
    /** The instant background work started, or 0 while the thread is idle. */
    private static volatile long busySince;
    private static Thread worker;

    /** Opens (creating if needed) the queue table and starts the worker thread. */
    public static synchronized void open(String path) {
        dbUrl = "jdbc:sqlite:" + path;
        try (Connection c = conn(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS outbox (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " source_id INTEGER, op TEXT, old_key TEXT, new_key TEXT, vals BLOB, orig BLOB,"
                    + " keys BLOB, created TEXT, attempts INTEGER DEFAULT 0, state TEXT DEFAULT 'pending',"
                    + " error TEXT, force INTEGER DEFAULT 0, summary TEXT)");
        } catch (Exception e) {
            Diagnostics.write("[Upload] queue not available: " + e.getMessage());
        }
        if (worker == null) {
            worker = new Thread(Outbox::loop, "upload-queue");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** A new connection to the queue database that waits up to 5 seconds for a lock. */
    static Connection conn() throws Exception {
        Class.forName("org.sqlite.JDBC");
        Connection c = DriverManager.getConnection(dbUrl);
        try (Statement s = c.createStatement()) { s.execute("PRAGMA busy_timeout = 5000"); }
        return c;
    }

    /** Registers a data source so its queued items can be uploaded. */
    public static void register(int id, String name, String driver, String url, String user, String pass,
                                String sql, String keyField) {
        Src s = new Src();
        s.name = name; s.driver = driver; s.url = url; s.user = user;
        s.pass = pass; s.sql = sql; s.keyField = keyField;
        SOURCES.put(id, s);
        wake();
    }

    /** Drops the queued changes of every data source that is not in the given list (all of them
     *  when the list holds no valid id). Returns the number of dropped changes. */
    public static int prune(List<?> sources) {
        StringBuilder ids = new StringBuilder();
        for (Object o : sources) {
            try {
                long id = Long.parseLong(String.valueOf(o).trim());
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            } catch (Exception ignored) { /* malformed identifiers cannot match persisted sources */ }
        }
        try (Connection c = conn(); Statement s = c.createStatement()) {
            int deleted = s.executeUpdate("DELETE FROM outbox"
                    + (ids.length() == 0 ? "" : " WHERE source_id NOT IN (" + ids + ")"));
            if (deleted > 0) {
                Diagnostics.write("[Upload] " + deleted + " queued change(s) of a deleted data source dropped");
            }
            return deleted;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether changes for a data source are queued: only SQLite sources are. */
    public static boolean queued(String url) {
        return DbTools.isSqlite(url);
    }

    /** Puts one change into the queue and wakes the worker. Returns the queue id. */
    public static long add(int sourceId, String op, String oldKey, String newKey,
                           Map<String, Object> vals, Map<String, Object> orig,
                           List<?> keys, String summary) {
        try (Connection c = conn();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO outbox (source_id, op, old_key, new_key, vals, orig, keys, created, summary)"
                     + " VALUES (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, sourceId);
            ps.setString(2, op);
            ps.setString(3, oldKey == null ? "" : oldKey);
            ps.setString(4, newKey == null ? "" : newKey);
            ps.setBytes(5, ser(plain(vals)));
            ps.setBytes(6, orig == null || orig.isEmpty() ? null : ser(plain(orig)));
            ArrayList<String> kl = new ArrayList<>();
            if (keys != null) for (Object k : keys) kl.add(String.valueOf(k));
            ps.setBytes(7, ser(kl));
            ps.setString(8, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            ps.setString(9, summary == null ? "" : summary);
            ps.executeUpdate();
            long id = 0;
            try (java.sql.ResultSet rs = ps.getGeneratedKeys()) { if (rs.next()) id = rs.getLong(1); }
            nextTry = 0;
            wake();
            return id;
        } catch (Exception e) {
            throw new RuntimeException("The change could not be queued: " + e.getMessage(), e);
        }
    }

    /** Pending count, conflict count, whether an upload is currently failing, the last error and
     *  the number of uploaded changes - for the badge. */
    public static List<Object> status() {
        int pending = 0, conflicts = 0;
        try (Connection c = conn();
             Statement s = c.createStatement();
             java.sql.ResultSet rs = s.executeQuery("SELECT state, COUNT(*) FROM outbox GROUP BY state")) {
            while (rs.next()) if ("conflict".equals(rs.getString(1))) conflicts += rs.getInt(2);
            else pending += rs.getInt(2);
        } catch (Exception e) { /* no queue yet */ }
        return new ArrayList<Object>(Arrays.asList(pending, conflicts, failures > 0 && pending > 0, lastError, uploaded));
    }

    /** Everything in the queue, newest last, for the details dialog. */
    public static List<Object> items() {
        List<Object> out = new ArrayList<>();
        try (Connection c = conn();
             Statement s = c.createStatement();
             java.sql.ResultSet rs = s.executeQuery(
                     "SELECT id, source_id, op, old_key, new_key, state, error, created, summary, attempts FROM outbox ORDER BY id")) {
            while (rs.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", rs.getLong(1));
                Src src = SOURCES.get(rs.getInt(2));
                m.put("source", src == null ? "source " + rs.getInt(2) : src.name);
                m.put("op", rs.getString(3));
                String nk = rs.getString(5);
                m.put("key", nk != null && !nk.isEmpty() ? nk : rs.getString(4));
                m.put("state", rs.getString(6));
                m.put("error", rs.getString(7) == null ? "" : rs.getString(7));
                m.put("created", rs.getString(8));
                m.put("summary", rs.getString(9) == null ? "" : rs.getString(9));
                m.put("attempts", rs.getInt(10));
                out.add(m);
            }
        } catch (Exception e) { /* empty queue */ }
        return out;
    }

    /** Resolves conflicts: "discard" drops the local changes, "overwrite" forces the upload,
     * any other action re-attempts the upload as is. */
    public static int resolveConflicts(String action) {
        String sql;
        if (action.equals("discard")) sql = "DELETE FROM outbox WHERE state = 'conflict'";
        else sql = "UPDATE outbox SET state = 'pending', attempts = 0, error = NULL"
                + (action.equals("overwrite") ? ", force = 1" : "") + " WHERE state = 'conflict'";
        try (Connection c = conn(); Statement s = c.createStatement()) {
            int n = s.executeUpdate(sql);
            nextTry = 0;
            wake();
            return n;
        } catch (Exception e) {
            Diagnostics.write("[Upload] conflicts not resolved (" + action + "): " + e.getMessage());
        }
        return 0;
    }

    /** Forces an immediate attempt: clears the back-off and wakes the worker. */
    public static void retryNow() {
        nextTry = 0;
        failures = 0;
        wake();
    }

    /** Waits (up to {@code timeoutMs}) until no change is pending or an upload has failed.
     * A queue that only holds conflicts is done too: those need a decision, not a retry. */
    public static boolean flush(int timeoutMs) {
        retryNow();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if ((int) status().get(0) == 0) return true;
            if (failures > 0 && busySince == 0) return false;   // office unreachable: keep the queue
            try { Thread.sleep(200); } catch (InterruptedException e) { return false; }
        }
        return (int) status().get(0) == 0;
    }

    static void wake() {
        synchronized (WAKE) { WAKE.notifyAll(); }
    }

    static void loop() {
        boolean justWoke = false;
        for (;;) {
            try {
                if (!justWoke) synchronized (WAKE) { WAKE.wait(3000); }
                justWoke = false;
                if (dbUrl.isEmpty() || System.currentTimeMillis() < nextTry) continue;
                justWoke = runOnce();
            } catch (Throwable t) {
                Diagnostics.write("[Upload] " + t);
            }
        }
    }

    /** Uploads all startable items once. Returns whether anything was uploaded. */
    static boolean runOnce() throws Exception {
        List<Item> todo = new ArrayList<>();
        java.util.Set<String> blocked = new java.util.HashSet<>();
        try (Connection c = conn();
             Statement s = c.createStatement();
             java.sql.ResultSet rs = s.executeQuery(
                     "SELECT id, source_id, op, old_key, new_key, vals, orig, keys, attempts, state, force"
                     + " FROM outbox ORDER BY id")) {
            while (rs.next()) {
                Item it = new Item();
                it.id = rs.getLong(1); it.sourceId = rs.getInt(2); it.op = rs.getString(3);
                it.oldKey = rs.getString(4); it.newKey = rs.getString(5);
                it.vals = (Map<String, Object>) unser(rs.getBytes(6));
                it.orig = rs.getBytes(7) == null ? null : (Map<String, Object>) unser(rs.getBytes(7));
                it.keys = (List<String>) unser(rs.getBytes(8));
                it.attempts = rs.getInt(9);
                it.force = rs.getInt(11) == 1;
                if ("conflict".equals(rs.getString(10))) {
                    // A conflict blocks every later change of the same record, so the changes keep
                    // their order and cannot overtake the one that needs a decision.
                    for (String k : keysOf(it)) blocked.add(it.sourceId + "|" + k);
                    continue;
                }
                todo.add(it);
            }
        }
        if (todo.isEmpty()) { failures = 0; return false; }
        boolean any = false;
        busySince = System.currentTimeMillis();
        try {
            for (Item it : todo) {
                Src src = SOURCES.get(it.sourceId);
                if (src == null) continue;   // source not registered: the item stays queued
                boolean b = false;
                for (String k : keysOf(it)) if (blocked.contains(it.sourceId + "|" + k)) b = true;
                if (b) continue;
                try {
                    upload(it, src);
                    delete(it.id);
                    any = true;
                    uploaded++;
                    failures = 0;
                    lastError = "";
                    Diagnostics.write("[Upload] " + it.op + " " + label(it) + " -> " + src.name + " done");
                } catch (Exception e) {
                    String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    if (isConflict(msg)) {
                        mark(it.id, "conflict", msg, it.attempts);
                        for (String k : keysOf(it)) blocked.add(it.sourceId + "|" + k);
                        Diagnostics.write("[Upload] " + it.op + " " + label(it) + " -> " + src.name + " CONFLICT: " + msg);
                    } else {
                        // Office unreachable or file locked: wait and try again later.
                        mark(it.id, "pending", msg, it.attempts + 1);
                        failures++;
                        lastError = msg;
                        long delay = Math.min(120000L, 5000L * Math.min(24, failures * failures));
                        nextTry = System.currentTimeMillis() + delay;
                        if (failures == 1) Diagnostics.write("[Upload] " + src.name + " not reachable, will retry: " + msg);
                        break;   // give up this round
                    }
                }
            }
        } finally {
            busySince = 0;
        }
        return any;
    }

    /** The identifying keys of an item - what a conflict has to block. */
    static List<String> keysOf(Item it) {
        List<String> k = new ArrayList<>();
        if ("delete".equals(it.op)) {
            if (it.keys != null) k.addAll(it.keys);
        } else {
            if (it.oldKey != null && !it.oldKey.isEmpty()) k.add(it.oldKey);
            if (it.newKey != null && !it.newKey.isEmpty()) k.add(it.newKey);
        }
        return k;
    }

    static String label(Item it) {
        if ("delete".equals(it.op)) {
            List<String> names = new ArrayList<>();
            for (String k : it.keys) names.add(k.startsWith("\u0001row:") ? "(a row without a key)" : k);
            return String.join(", ", names);
        }
        return !it.newKey.isEmpty() ? it.newKey : (it.oldKey.startsWith("\u0001row:") ? "(a row without a key)" : it.oldKey);
    }

    /** Whether an error is about the RECORD (so retrying can never help) as opposed to the
     * transport (not reachable, locked, busy - retried in silence). */
    static boolean isConflict(String msg) {
        String m = msg.toLowerCase();
        return m.contains("changed by another user")
                || m.contains("deleted by another user")
                || m.contains("already used by another record")
                || m.contains("was not found in")
                || m.contains("can't be edited")
                || m.contains("is not a column")
                || m.contains("is required");
    }

    static void delete(long id) throws Exception {
        try (Connection c = conn();
             PreparedStatement ps = c.prepareStatement("DELETE FROM outbox WHERE id = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    static void mark(long id, String state, String msg, int attempts) {
        try (Connection c = conn();
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE outbox SET state = ?, error = ?, attempts = ? WHERE id = ?")) {
            ps.setString(1, state);
            ps.setString(2, msg);
            ps.setInt(3, attempts);
            ps.setLong(4, id);
            ps.executeUpdate();
        } catch (Exception e) { /* the item keeps its state */ }
    }

    /** Uploads one item to the master and, when possible, applies the same change to the
     *  local working copy. */
    static void upload(Item it, Src src) throws Exception {
        File db = null, wal = null;
        long before = -1;
        String beforeStamp = "";
        if (DbTools.isSqlite(src.url)) {
            String path = src.url.substring("jdbc:sqlite:".length());
            db = new File(path);
            wal = new File(path + "-wal");
            if (!db.isFile()) throw new java.io.IOException(db.getName() + " can't be reached");
            if (!wal.isFile()) {   // only without a WAL file the change counter is read
                before = DbTools.changeCounter(db);
                beforeStamp = DbTools.stamp(db, wal);
            }
        }
        write(it, src.driver, src.url, src.user, src.pass, src.sql, src.keyField, it.force ? null : it.orig);
        // The local copy gets the change only when the master's change counter advanced by
        // exactly this one write.
        if (before < 0 || DbTools.changeCounter(db) != before + 1) return;
        applyToLocalCopy(it, src, db, wal, beforeStamp);
    }

    /** Writes one queued change to a data source: a delete of its keys or a save of one record,
     *  checked against {@code originals} unless they are null. */
    static void write(Item it, String driver, String url, String user, String pass, String sql,
                      String keyField, Map<String, Object> originals) {
        if ("delete".equals(it.op)) {
            DbTools.deleteRecords(driver, url, user, pass, sql, keyField, it.keys);
        } else {
            DbTools.saveRecord(driver, url, user, pass, sql, keyField, it.oldKey, it.vals, originals);
        }
    }

    /** Applies the change a second time to the current local copy of this source's file and
     *  renames the copy after the master's new stamp. Silent on any failure: the copy is
     *  copied again later. */
    static void applyToLocalCopy(Item it, Src src, File db, File wal, String beforeStamp) {
        try {
            java.io.File dir = DbTools.snapshotDir();
            String base = DbTools.baseOf(db);
            synchronized (DbTools.swapLock(base)) {
                java.io.File current = DbTools.currentCopy(dir, base, beforeStamp);
                if (current == null) return;
                write(it, src.driver, "jdbc:sqlite:" + current.getAbsolutePath(), "", "", src.sql,
                        src.keyField, null);
                String afterStamp = DbTools.stamp(db, wal);
                java.io.File named = new java.io.File(dir, base + "-" + afterStamp
                        + (current.getName().endsWith("-c.db") ? "-c.db" : ".db"));
                DbTools.writeInfo(dir, base, db, afterStamp, current.renameTo(named) ? named : current, "");
            }
        } catch (Exception e) {
            Diagnostics.write("[Upload] local copy not updated (" + e.getMessage() + ") - it is copied again later");
        }
    }

    /** Queued changes that may concern the file with this base name: those of its SQLite sources
     *  plus those of sources that are not registered. */
    static int waitingForBase(String base) {
        if (dbUrl.isEmpty()) return 0;
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (Map.Entry<Integer, Src> e : SOURCES.entrySet()) {
            String url = e.getValue().url;
            if (DbTools.isSqlite(url) && base.equals(BASES.computeIfAbsent(url,
                    u -> DbTools.baseOf(new java.io.File(u.substring("jdbc:sqlite:".length()))))))
                ids.add(e.getKey());
        }
        int sum = 0;
        try (Connection c = conn();
             Statement s = c.createStatement();
             java.sql.ResultSet rs = s.executeQuery("SELECT source_id, COUNT(*) FROM outbox GROUP BY source_id")) {
            while (rs.next()) if (ids.contains(rs.getInt(1)) || !SOURCES.containsKey(rs.getInt(1))) sum += rs.getInt(2);
        } catch (Exception e) {}
        return sum;
    }
    private static final Map<String, String> BASES = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------
    //  Read-after-queue: the outbox content laid over a freshly loaded data table
    // ---------------------------------------------------------------------------------

    /**
      * Lays all waiting changes of a data source over its freshly loaded sheet (row 0 is the header).
      * <ul>
      *   <li><b>update / insert</b>: the queued values are written into the row with the old key, or
      *       into a new row when there is none; a new key replaces the key cell.</li>
      *   <li><b>delete</b>: the rows with the deleted keys are removed.</li>
      * </ul>
      * Rows without a key are matched by their whole cell image. BLOB cells stay byte arrays.
      */
    public static List<Object> overlay(int sourceId, List<Object> sheet, String keyField) {
        if (sheet == null || sheet.isEmpty() || dbUrl.isEmpty()) return sheet;
        String[] header = (String[]) sheet.get(0);
        int pkIdx = -1;
        for (int i = 0; i < header.length; i++) if (header[i].equalsIgnoreCase(keyField)) pkIdx = i;
        if (pkIdx < 0) return sheet;
        try (Connection c = conn();
             PreparedStatement ps = c.prepareStatement("SELECT op, old_key, new_key, vals, keys FROM outbox"
                     + " WHERE source_id = ? ORDER BY id")) {
            ps.setInt(1, sourceId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String op = rs.getString(1), oldKey = rs.getString(2), newKey = rs.getString(3);
                    if ("delete".equals(op)) {
                        List<String> gone = (List<String>) unser(rs.getBytes(5));
                        for (int i = sheet.size() - 1; i >= 1; i--)
                            if (gone.contains(String.valueOf(((Object[]) sheet.get(i))[pkIdx]))) sheet.remove(i);
                        for (String k : gone) if (k.startsWith("\u0001row:")) {
                            Map<String, Object> img = LicJson.map(k.substring("\u0001row:".length()));
                            for (int i = 1; i < sheet.size(); i++) if (DbTools.rowLike(header, (Object[]) sheet.get(i), pkIdx, img)) { sheet.remove(i); break; }
                        }
                        continue;
                    }
                    Map<String, Object> vals = (Map<String, Object>) unser(rs.getBytes(4));
                    Object[] target = null;
                    if (oldKey != null && oldKey.startsWith("\u0001row:")) {
                        Map<String, Object> img = LicJson.map(oldKey.substring("\u0001row:".length()));
                        for (int i = 1; i < sheet.size() && target == null; i++)
                            if (DbTools.rowLike(header, (Object[]) sheet.get(i), pkIdx, img)) target = (Object[]) sheet.get(i);
                    } else if (oldKey != null && !oldKey.isEmpty()) {
                        for (int i = 1; i < sheet.size() && target == null; i++)
                            if (oldKey.equals(String.valueOf(((Object[]) sheet.get(i))[pkIdx]))) target = (Object[]) sheet.get(i);
                    }
                    if (target == null) {   // a row the source did not have (yet)
                        target = new Object[header.length];
                        for (int i = 0; i < header.length; i++) target[i] = "";
                        sheet.add(target);
                    }
                    for (Map.Entry<String, Object> e : vals.entrySet())
                        for (int i = 0; i < header.length; i++)
                            if (header[i].equalsIgnoreCase(e.getKey()))
                                target[i] = e.getValue() instanceof byte[] ? e.getValue() : String.valueOf(e.getValue());
                    if (newKey != null && !newKey.isEmpty()) target[pkIdx] = newKey;
                }
            }
        } catch (Exception e) {
            Diagnostics.write("[Upload] overlay: " + e.getMessage());
        }
        return sheet;
    }

    static final class Item {
        long id; int sourceId; String op, oldKey, newKey;
        Map<String, Object> vals, orig; List<String> keys; int attempts; boolean force;
    }

    /** A serializable copy of a value map: byte arrays are kept, null becomes an empty string,
     *  everything else its string form. */
    static HashMap<String, Object> plain(Map<String, Object> m) {
        HashMap<String, Object> out = new HashMap<>();
        if (m != null) for (Map.Entry<String, Object> e : m.entrySet())
            out.put(String.valueOf(e.getKey()), e.getValue() instanceof byte[] ? e.getValue()
                    : (e.getValue() == null ? "" : String.valueOf(e.getValue())));
        return out;
    }

    static byte[] ser(Object o) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream s = new java.io.ObjectOutputStream(out)) { s.writeObject(o); }
        return out.toByteArray();
    }

    /** Only the classes the queue writes may be read back, so a tampered queue database can't
     *  make it instantiate arbitrary classes. */
    static Object unser(byte[] b) throws Exception {
        if (b == null) return null;
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b)) {
            @Override protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
                    throws java.io.IOException, ClassNotFoundException {
                String n = desc.getName();
                if (!n.equals("java.util.HashMap") && !n.equals("java.util.ArrayList")
                        && !n.equals("java.lang.String") && !n.equals("[B") && !n.equals("java.lang.Number")
                        && !n.equals("java.lang.Integer"))
                    throw new java.io.InvalidClassException("not allowed in the upload queue", n);
                return super.resolveClass(desc);
            }
        }) { return in.readObject(); }
    }
}
