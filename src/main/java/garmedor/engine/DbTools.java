package garmedor.engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The database side of the engine: connecting to sources, keeping local copies
 * of SQLite file sources, reading rows (with photos) and writing edits back.
 */
public final class DbTools {

    private DbTools() {}

    /** The MariaDB driver, used when a MySQL driver class is not available. */
    static final String MARIADB = "org.mariadb.jdbc.Driver";

    /** Sources larger than this (8 GB) are read directly instead of copied. */
    static final long SNAPSHOT_MAX = 8L * 1024 * 1024 * 1024;

    /** Where local copies live; empty means the temp dir. */
    static volatile String cacheDir = "";

    /** One lock per source, held while a local copy is published and while a
     *  connection to it is opened. */
    private static final Map<String, Object> SWAP_LOCKS = new ConcurrentHashMap<>();

    /** Sources whose local copy is kept because changes made here are not
     *  uploaded yet. A held source gets one message, not one per poll. */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /** Pictures over this many bytes are scaled down to this many pixels when a
     *  local copy is compacted or a fetch shrinks photos. */
    static final int SHRINK_BYTES = 300 * 1024;
    static final int SHRINK_PX = 1200;

    /** Sources already compacted in this session - the startup pass runs once each. */
    private static final Set<String> COMPACT_DONE = ConcurrentHashMap.newKeySet();
    /** Sources with a background compaction running. */
    private static final Set<String> COMPACTING = ConcurrentHashMap.newKeySet();
    /** The same "this copy is current" note is written once per copy, not on
     *  every poll. */
    private static final Set<String> LOGGED_UP_TO_DATE = ConcurrentHashMap.newKeySet();
    /** What the last compaction achieved, reported by {@link #cacheInfo}. */
    static volatile String lastCompact = "";
    /** Wait this long before compacting a fresh copy in the background. */
    static volatile long compactDelayMs = 20_000;

    /** Bumped every time a fresh or compacted local copy is installed. */
    static volatile int snapGen;

    /** Why a source database cannot be reached right now, keyed by the base of
     *  its local copy. */
    static final Map<String, String> OFFLINE = new ConcurrentHashMap<>();

    /** Sources with a copy (or a check) already in progress - so a burst of
     *  requests starts one, not one per request. */
    private static final Set<String> COPYING = ConcurrentHashMap.newKeySet();

    /** One lock per source database, so the same source is never copied twice
     *  at once. */
    private static final Map<String, Object> BASE_LOCKS = new ConcurrentHashMap<>();

    /** Live progress of the thing the app is doing right now. */
    static volatile String progPhase = "";
    static volatile String progName = "";
    static volatile long progDone;        // bytes copied, or rows read
    static volatile long progTotal;       // 0 = unknown
    static volatile long progStart;

    /** Pooled connections, one per driver, url and user. */
    private static final Map<String, Connection> POOL = new HashMap<>();

    // =============================================================================
    // Live feed - parts of a download, handed over while the rows are still coming
    // =============================================================================

    /** The rows read so far for the current fetch - text values as read, and
     *  TRUE where a photo is present. */
    static final List<Object[]> PART = Collections.synchronizedList(new ArrayList<>());
    static volatile int partSerial;
    /** The tag the current fetch was started with. */
    static volatile String partTag = "";
    /** The column names of the current read (the first row of a result). */
    static volatile String[] partHead = new String[0];

    // Progress of the current part: the rows are counted alongside the fetch and
    // the photo bytes are summed as they download. All of it resets together
    // with PART.
    static volatile long progRows;       // rows read so far
    static volatile long progRowsTotal = -1; // COUNT(*) of the query (-1 unknown)
    static volatile long progBytes;      // bytes downloaded
    static volatile long progPhotoTotal = -1; // SUM(length(photo)) (-1 unknown)
    static volatile long progTextBytes;   // approx bytes of the text fields read so far
    /** Photos shrunk by the last fetch: count, bytes before, bytes after. */
    static volatile long[] lastPhotoStats = new long[3];

    // =============================================================================
    // Query parsing
    // =============================================================================

    /** One SQL identifier: "quoted", [bracketed], `backticked` or bare. */
    static final String ID = "(?:\"([^\"]+)\"|\\[([^\\]]+)\\]|`([^`]+)`|([A-Za-z_][\\w$]*))";

    /** A plain SELECT from one (optionally schema-qualified) table: group 1 is the
     *  column list, group 2 the table. The table part uses non-capturing groups. */
    static final Pattern SELECT = Pattern.compile(
            "(?is)^\\s*select\\s+(.*?)\\s+from\\s+(" + ID.replaceAll("\\((?!\\?)", "(?:")
            + "(?:\\s*\\.\\s*" + ID.replaceAll("\\((?!\\?)", "(?:") + ")*)"
            + "\\s*((?:where|order\\s+by)\\b.*)?;?\\s*$");

    /** One select item: a column, optionally with an alias. */
    static final Pattern ITEM = Pattern.compile(
            "(?is)^\\s*(" + ID + ")(?:\\s+(?:as\\s+)?(" + ID + "))?\\s*$");

    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})(?:[ T](\\d{2}:\\d{2})(:\\d{2}(?:\\.\\d{1,9})?)?)?");

    /** Prefix of a key that stands for a row without a key value; the rest is
     *  the row's values as JSON. */
    public static final String ROW_TOKEN = "\u0001row:";

    // =============================================================================
    // Connections
    // =============================================================================

    /** Find the SQL Server instances on the network by broadcasting a SQL Server
     *  Browser request on UDP port 1434 and collecting the replies for
     *  {@code waitMs} (at least 500 ms). Returns distinct "name|tcp|version"
     *  strings, the name in {@code host\\instance} form. */
    public static List<String> discoverSqlServers(int waitMs) {
        Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            sock.setSoTimeout(250);
            byte[] probe = {0x02}; // CLNT_BCAST_EX
            List<InetAddress> targets = new ArrayList<>();
            // -Dgarmedor.sqlbrowser=host[:port] asks only that address (a test's stand-in), no broadcast.
            String pin = System.getProperty("garmedor.sqlbrowser", "");
            int port = pin.matches(".*:\\d+") ? Integer.parseInt(pin.substring(pin.lastIndexOf(':') + 1)) : 1434;
            targets.add(InetAddress.getByName(pin.isEmpty() ? "255.255.255.255" : pin.replaceFirst(":\\d+$", "")));
            if (pin.isEmpty()) targets.add(InetAddress.getLoopbackAddress());
            if (pin.isEmpty()) try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        InetAddress b = ia.getBroadcast();
                        if (b != null) targets.add(b);
                    }
                }
            } catch (Exception e) { /* broadcast to the addresses above is enough */ }
            for (InetAddress t : targets) {
                try { sock.send(new DatagramPacket(probe, probe.length, t, port)); }
                catch (Exception e) { /* that address can't be reached */ }
            }
            long stop = System.currentTimeMillis() + Math.max(500, waitMs);
            byte[] buf = new byte[65535];
            while (System.currentTimeMillis() < stop) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); } catch (SocketTimeoutException e) { continue; }
                seen.addAll(parseBrowserReply(pkt.getData(), pkt.getLength(), pkt.getAddress()));
            }
        } catch (Exception e) { /* no UDP at all - nothing found */ }
        return new ArrayList<>(seen);
    }

    /** Split a SQL Server Browser reply (0x05, two length bytes, then
     *  "key;value;...;;" instances) into "name|tcp|version" entries. */
    static List<String> parseBrowserReply(byte[] b, int len, InetAddress from) {
        List<String> out = new ArrayList<>();
        if (len < 3 || b[0] != 0x05) return out;
        String body = new String(b, 3, len - 3, StandardCharsets.US_ASCII);
        for (String entry : body.split(";;")) {
            if (entry.trim().isEmpty()) continue;
            String[] parts = entry.split(";");
            Map<String, String> kv = new HashMap<>();
            for (int k = 0; k + 1 < parts.length; k += 2) kv.put(parts[k].trim().toLowerCase(), parts[k + 1].trim());
            String name = kv.getOrDefault("servername", from == null ? "" : from.getHostAddress());
            String inst = kv.getOrDefault("instancename", "MSSQLSERVER");
            String full = inst.equalsIgnoreCase("MSSQLSERVER") ? name : name + "\\" + inst;
            out.add(full + "|" + kv.getOrDefault("tcp", "") + "|" + kv.getOrDefault("version", ""));
        }
        return out;
    }

    static boolean isSqlite(String url) {
        return url != null && url.toLowerCase().startsWith("jdbc:sqlite:");
    }

    static Connection open(String driverClass, String url, String user, String password) throws Exception {
        return open(driverClass, url, user, password, true);
    }

    static boolean isPostgres(String url) { return url != null && url.toLowerCase().startsWith("jdbc:postgresql:"); }

    static boolean isSqlServer(String url) { return url != null && url.toLowerCase().startsWith("jdbc:sqlserver:"); }

    static boolean isOdbc(String url) { return url != null && url.toLowerCase().startsWith("jdbc:odbc:"); }

    static boolean isMysql(String url) {
        String u = url == null ? "" : url.toLowerCase();
        return u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:");
    }

    /** Load the driver and return the (possibly rewritten) URL to open. ODBC
     *  urls are handled by {@link OdbcJdbc}. */
    static String connectUrl(String driverClass, String url) throws ClassNotFoundException {
        String u = url == null ? "" : url;
        if (isOdbc(u)) {
            Class.forName("garmedor.engine.OdbcJdbc");
            return u;
        } else if (driverClass != null && !driverClass.isEmpty()) {
            try { Class.forName(driverClass); }
            // A missing MySQL driver falls back to MariaDB, which speaks the same protocol.
            catch (ClassNotFoundException e) {
                if (!driverClass.startsWith("com.mysql.")) throw e;
                Class.forName(MARIADB);
                if (u.toLowerCase().startsWith("jdbc:mysql:")) u = "jdbc:mariadb:" + u.substring("jdbc:mysql:".length());
            }
        }
        // Let PostgreSQL infer the type of string parameters, so a text value can
        // be compared against a numeric column.
        if (isPostgres(u) && !u.toLowerCase().contains("stringtype="))
            u += (u.contains("?") ? "&" : "?") + "stringtype=unspecified";
        return u;
    }

    /** Open a connection. With {@code snapshot} a SQLite file source is opened
     *  through its local copy, under the same lock the copy is published under;
     *  everything else is a plain connect. */
    static Connection open(String driverClass, String url, String user, String password, boolean snapshot) throws Exception {
        url = connectUrl(driverClass, url);
        DriverManager.setLoginTimeout(12);
        Connection con;
        if (snapshot && isSqlite(url)) {
            String srcUrl = url;
            Object lock = swapLock(baseOf(new File(srcUrl.substring("jdbc:sqlite:".length()))));
            String snap = snapshotUrl(srcUrl);
            synchronized (lock) {
                url = snap;
                // A local copy that is not there (any more) is never opened - the
                // source itself is.
                if (!url.equals(srcUrl)
                        && !new File(url.substring("jdbc:sqlite:".length())).isFile()) url = srcUrl;
                con = DriverManager.getConnection(url);
            }
        } else {
            con = user != null && !user.isEmpty()
            ? DriverManager.getConnection(url, user, password == null ? "" : password)
            : DriverManager.getConnection(url);
        }
        // Bound every blocking call on a network connection.
        if (!isSqlite(url)) try { con.setNetworkTimeout(Runnable::run, 180_000); } catch (Throwable ignored) {}
        // Wait for a SQLite lock instead of failing at once.
        if (isSqlite(url))
            try (Statement st = con.createStatement()) { st.execute("PRAGMA busy_timeout = 15000"); }
            catch (Exception ignored) {}
        return con;
    }

    /** Unwrap a driver exception into something worth telling the user. */
    static RuntimeException wrap(Exception e) {
        if (e instanceof RuntimeException && e.getCause() != null && e.getMessage() != null) return (RuntimeException) e;
        String msg = e.getMessage();
        if (msg == null || msg.isEmpty()) msg = e.getClass().getSimpleName();
        if (e instanceof ClassNotFoundException) msg = "JDBC driver not found: " + msg
                + " - the app includes the drivers for SQL Server, MySQL / MariaDB, PostgreSQL and SQLite, and ODBC (garmedor.engine.OdbcJdbc)";
        return new RuntimeException(msg, e);
    }

    // =============================================================================
    // Local snapshots - copy a SQLite source down once, then read the copy
    // =============================================================================

    /** Where local copies live - {@link #cacheDir}, or the temp dir. */
    static File snapshotDir() {
        return cacheDir.isEmpty()
        ? new File(System.getProperty("java.io.tmpdir"), "GarmeDor-dbcache")
        : new File(cacheDir);
    }

    /** The URL to read a SQLite file source through: its local copy when there
     *  is one (refreshed in the background when the source has changed), a
     *  fresh copy otherwise, or the source itself when no copy can be used.
     *  While the source can't be reached the newest local copy is used and a
     *  note is kept in {@link #OFFLINE}. */
    static String snapshotUrl(String url) {
        String path = url.substring("jdbc:sqlite:".length());
        if (path.isEmpty() || path.startsWith(":") || path.toLowerCase().startsWith("file:") || path.contains("?")) return url;
        File src = new File(path);
        File dir = snapshotDir();
        String base = baseOf(src);

        if (!src.isFile()) {
            File newest = newestSnapshot(dir, base);
            if (newest == null) return url; // no copy yet: let the connect fail
            String note = src.getName() + " can't be reached - showing the local copy from "
                + new SimpleDateFormat("d MMM HH:mm").format(new Date(newest.lastModified()))
                + ". Changes upload when it is back.";
            if (!note.equals(OFFLINE.put(base, note))) Diagnostics.write("[Source] " + note);
            return "jdbc:sqlite:" + newest.getAbsolutePath();
        }
        OFFLINE.remove(base);

        if (src.length() > SNAPSHOT_MAX) return url;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return url;
            // A source that lives in the cache folder itself is not copied.
            if (src.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) return url;
            // A copy needs the source size plus 512 MB of headroom.
            if (dir.getUsableSpace() < src.length() + 512L * 1024 * 1024) {
                Diagnostics.write("[Source] " + src.getName() + ": not enough free disk space for a local copy - read over the network");
                return url;
            }

            File srcWal = new File(path + "-wal");
            String stamp = stamp(src, srcWal);
            // No copy under this path yet: a copy made for the same file under
            // another path may be taken over.
            if (newestSnapshot(dir, base) == null) adoptMovedCopy(dir, base, src, stamp);
            // The copy that matches the source as it stands (plain or compacted).
            File current = currentCopy(dir, base, stamp);
            if (current != null) {
                boolean compacted = current.getName().endsWith("-c.db");
                // Logged once per copy, not on every poll.
                if (LOGGED_UP_TO_DATE.add(current.getName())) {
                    Diagnostics.write("[Source] " + src.getName() + ": local copy is up to date ("
                        + mb(current.length()) + (compacted ? ", compacted" : "") + madeBy(dir, base, current) + ") - nothing copied");
                    if (compacted) removeOlderCopies(dir, base, current.getName());
                    // A copy without a note yet gets one.
                    if (!readInfo(dir, base).containsKey("copy"))
                        writeInfo(dir, base, src, stamp, current, "an earlier version");
                }
                if (!compacted) compactOnStartup(current, base);
                return "jdbc:sqlite:" + current.getAbsolutePath();
            }

            // The source has changed since the last copy: read that copy now and
            // refresh it in the background.
            File latest = newestSnapshot(dir, base);
            if (latest != null) {
                String noted = readInfo(dir, base).getProperty("stamp", "");
                Diagnostics.write("[Source] " + src.getName() + " has changed since the local copy from "
                + new SimpleDateFormat("d MMM HH:mm").format(new Date(latest.lastModified()))
                + " (" + (noted.isEmpty() ? latest.getName() : noted) + " -> " + stamp + madeBy(dir, base, latest) + "): the local copy is used now");
                LOGGED_UP_TO_DATE.add("changed-" + base + "-" + stamp); // the same change is not re-logged per poll
                copyInBackground(src, srcWal, dir, base);
                return "jdbc:sqlite:" + latest.getAbsolutePath();
            }

            // No copy on this PC yet: copy it now.
            Diagnostics.write("[Source] " + src.getName() + ": no local copy on this PC yet (" + dir + ": " + cacheListing(dir) + ") - copying it once");
            File fresh = copyFresh(src, srcWal, dir, base, true);
            if (fresh != null) compactOnStartup(fresh, base);
            return fresh == null ? url : "jdbc:sqlite:" + fresh.getAbsolutePath();
        } catch (Exception e) {
            return url; // a broken local cache must never break the source itself
        }
    }

    static File infoFile(File dir, String base) {
        return new File(dir, base + ".info");
    }

    /** The note kept beside a base's copies (source, stamp, copy, made). */
    static Properties readInfo(File dir, String base) {
        Properties p = new Properties();
        File f = infoFile(dir, base);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (Exception ignored) {}
        }
        return p;
    }

    static synchronized void writeInfo(File dir, String base, File source, String stamp, File copy, String madeBy) {
        try {
            Properties p = readInfo(dir, base);
            if (source != null) p.setProperty("source", source.getAbsolutePath());
            p.setProperty("stamp", stamp);
            p.setProperty("copy", copy.getName());
            if (!madeBy.isEmpty()) {
                p.setProperty("made", madeBy);
                p.setProperty("madeAt", new SimpleDateFormat("d MMM yyyy HH:mm").format(new Date(
                        madeBy.equals(Engine.version()) ? System.currentTimeMillis() : copy.lastModified())));
            }
            File part = new File(dir, base + ".info.part");
            try (OutputStream out = new FileOutputStream(part)) {
                p.store(out, "ID Badge Designer - local copy of a data source");
            }
            Files.move(part.toPath(), infoFile(dir, base).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Diagnostics.write("[Source] the local copy could not be noted (" + e.getMessage() + ")");
        }
    }

    /** ", made by ... on ..." for the noted copy, or "" for any other file. */
    static String madeBy(File dir, String base, File copy) {
        Properties p = readInfo(dir, base);
        if (!copy.getName().equals(p.getProperty("copy"))
                && !compactedOf(copy).getName().equals(p.getProperty("copy"))) return "";
        String made = p.getProperty("made", "");
        return made.isEmpty() ? ""
            : ", made by " + made + (p.getProperty("madeAt", "").isEmpty() ? "" : " on " + p.getProperty("madeAt"));
    }

    /** The copy matching {@code stamp} - the compacted one first - or null. */
    static File currentCopy(File dir, String base, String stamp) {
        File plain = new File(dir, base + "-" + stamp + ".db");
        if (compactedOf(plain).isFile()) return compactedOf(plain);
        if (plain.isFile()) return plain;
        Properties p = readInfo(dir, base);
        String copy = p.getProperty("copy", "");
        if (stamp.equals(p.getProperty("stamp")) && copy.startsWith(base + "-") && copy.endsWith(".db")) {
            File noted = new File(dir, copy);
            if (compactedOf(noted).isFile()) return compactedOf(noted);
            if (noted.isFile()) return noted;
        }
        return null;
    }

    static String cacheListing(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return "empty";
        long total = 0;
        StringBuilder names = new StringBuilder();
        for (File f : files) {
            total += f.length();
            if (names.length() < 300) names.append(names.length() == 0 ? "" : ", ").append(f.getName());
        }
        return files.length + " file(s), " + mb(total) + ": " + names;
    }

    /** Take over the copies made for a file of the same name under a path that
     *  no longer exists - if there is exactly one such base and it is the same
     *  file (same stamp) or the same database (same tables). */
    static void adoptMovedCopy(File dir, String base, File src, String stamp) {
        try {
            File[] infos = dir.listFiles((d, name) -> name.endsWith(".info"));
            if (infos == null) return;
            String oldBase = null;
            File oldCopy = null;
            Properties oldInfo = null;
            for (File info : infos) {
                String other = info.getName().substring(0, info.getName().length() - 5);
                if (other.equals(base)) continue;
                Properties p = readInfo(dir, other);
                File oldSrc = new File(p.getProperty("source", ""));
                if (p.getProperty("source", "").isEmpty()
                        || !oldSrc.getName().equalsIgnoreCase(src.getName()) || oldSrc.isFile()) continue;
                File copy = newestSnapshot(dir, other);
                if (copy == null) continue;
                if (oldCopy != null) return; // more than one candidate: take none
                oldBase = other;
                oldCopy = copy;
                oldInfo = p;
            }
            if (oldCopy == null) return;
            boolean sameFile = stamp.equals(oldInfo.getProperty("stamp"));
            if (!sameFile && !sameTables(oldCopy, src)) return;
            String adopted = "";
            File[] all = dir.listFiles();
            if (all != null) {
                for (File f : all) {
                    if (!f.getName().startsWith(oldBase + "-")) continue;
                    File renamed = new File(dir, base + f.getName().substring(oldBase.length()));
                    if (f.renameTo(renamed) && f.getName().equals(oldCopy.getName())) adopted = renamed.getName();
                }
            }
            if (adopted.isEmpty()) return;
            String copy = oldInfo.getProperty("copy", "");
            String oldSource = oldInfo.getProperty("source", "");
            oldInfo.setProperty("source", src.getAbsolutePath());
            oldInfo.setProperty("copy", copy.startsWith(oldBase + "-") ? base + copy.substring(oldBase.length()) : adopted);
            File part = new File(dir, base + ".info.part");
            try (OutputStream out = new FileOutputStream(part)) {
                oldInfo.store(out, "ID Badge Designer - local copy of a data source");
            }
            Files.move(part.toPath(), infoFile(dir, base).toPath(), StandardCopyOption.REPLACE_EXISTING);
            infoFile(dir, oldBase).delete();
            Diagnostics.write("[Source] " + src.getName() + ": the local copy made for "
                + new File(oldSource).getParent() + " is used - it is the same " + (sameFile ? "file" : "database")
                + ", now reached as " + src.getParent());
        } catch (Exception e) {
            Diagnostics.write("[Source] looking for a local copy made under another path: " + e.getMessage());
        }
    }

    static boolean sameTables(File a, File b) {
        try {
            Class.forName("org.sqlite.JDBC");
            return schemaOf(a).equals(schemaOf(b));
        } catch (Exception e) {
            return false;
        }
    }

    static String schemaOf(File db) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT type, name, sql FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' ORDER BY type, name")) {
            StringBuilder sb = new StringBuilder();
            while (rs.next())
                sb.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|').append(rs.getString(3)).append('\n');
            if (sb.length() == 0) throw new IllegalStateException("no tables");
            return sb.toString();
        }
    }

    static Object swapLock(String base) {
        return SWAP_LOCKS.computeIfAbsent(base, k -> new Object());
    }

    /** True while changes made on this PC are still waiting to be uploaded to
     *  the source - the local copy is then not refreshed. */
    static boolean holdForUploads(File src, String base) {
        int waiting = Outbox.waitingForBase(base);
        if (waiting > 0) {
            if (HELD.add(base))
                Diagnostics.write("[Source] " + src.getName() + ": " + waiting
                    + " change(s) made on this PC are not in it yet - the local copy is kept (with those changes shown) and refreshed only once they are uploaded");
            return true;
        }
        if (HELD.remove(base))
            Diagnostics.write("[Source] " + src.getName()
                + ": every change made on this PC is in it now - the local copy can be refreshed");
        return false;
    }

    /** "" when the copy opens and has tables (and, with {@code integrity}, passes
     *  a quick check), otherwise what is wrong. */
    static String checkCopy(File copy, boolean integrity) {
        try {
            Class.forName("org.sqlite.JDBC");
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + copy.getAbsolutePath());
                 Statement st = con.createStatement()) {
                st.execute("PRAGMA busy_timeout = 15000");
                try (ResultSet rs = st.executeQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'")) {
                    if (!rs.next() || rs.getInt(1) == 0) return "it has no tables";
                }
                if (integrity) {
                    try (ResultSet rs = st.executeQuery("PRAGMA quick_check(1)")) {
                        String answer = rs.next() ? String.valueOf(rs.getString(1)) : "no answer";
                        if (!"ok".equalsIgnoreCase(answer)) return answer;
                    }
                }
                return "";
            }
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** The compacted ("-c.db") name of a copy. */
    static File compactedOf(File copy) {
        String name = copy.getName();
        if (name.endsWith("-c.db")) return copy;
        return new File(copy.getParentFile(), (name.endsWith(".db") ? name.substring(0, name.length() - 3) : name) + "-c.db");
    }

    static void compactOnStartup(File copy, String base) {
        if (copy != null && !copy.getName().endsWith("-c.db") && COMPACT_DONE.add(base))
            compactInBackground(copy, base, compactDelayMs);
    }

    static void compactInBackground(File copy, String base, long delayMs) {
        if (!COMPACTING.add(base)) return;
        Thread t = new Thread(() -> {
            try {
                if (delayMs > 0) Thread.sleep(delayMs);
                if (compact(copy, base)) snapGen++;
            } catch (Throwable e) {
                lastCompact = "failed: " + e.getMessage();
                Diagnostics.write("[Source] compacting the local copy failed (" + e + ") - the plain copy is used");
            } finally {
                COMPACTING.remove(base);
            }
        }, "source-compact");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Compact the newest copy of every base that has no compacted copy yet.
     *  Returns how many were started. */
    public static int compactAllNow() {
        File[] files = snapshotDir().listFiles();
        if (files == null) return 0;
        Map<String, File> newest = new HashMap<>();
        for (File f : files) {
            String name = f.getName();
            int dash = name.indexOf('-');
            if (dash > 0 && name.endsWith(".db")) {
                String base = name.substring(0, dash);
                File seen = newest.get(base);
                if (seen == null || f.lastModified() > seen.lastModified()) newest.put(base, f);
            }
        }
        int started = 0;
        for (Map.Entry<String, File> e : newest.entrySet()) {
            if (!e.getValue().getName().endsWith("-c.db") && !compactedOf(e.getValue()).isFile()) {
                COMPACT_DONE.add(e.getKey());
                compactInBackground(e.getValue(), e.getKey(), 0);
                started++;
            }
        }
        return started;
    }

    /** "bytes|copies|last compaction" for the local cache. */
    public static String cacheInfo() {
        File[] files = snapshotDir().listFiles();
        long bytes = 0;
        int copies = 0;
        if (files != null) {
            for (File f : files) {
                bytes += f.length();
                if (f.getName().endsWith(".db")) copies++;
            }
        }
        return bytes + "|" + copies + "|" + (COMPACTING.isEmpty() ? lastCompact : "compacting...");
    }

    static String q(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Write a compacted copy beside {@code copy}: vacuumed, with large photos
     *  stored smaller. The data source itself is not touched. Returns true when
     *  the compacted copy was installed. */
    static boolean compact(File copy, String base) throws Exception {
        File target = compactedOf(copy);
        if (target.isFile() || !copy.isFile()) return false;
        File dir = copy.getParentFile();
        String stem = target.getName().substring(0, target.getName().length() - 3);
        File work = new File(dir, stem + ".work");
        File part = new File(dir, stem + ".part");
        long started = System.currentTimeMillis();
        List<String[]> photoCols = new ArrayList<>();
        long pages = 0, freePages = 0, pageSize = 4096, bigBytes = 0;
        int bigPhotos = 0;
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + copy.getAbsolutePath());
             Statement st = con.createStatement()) {
            st.execute("PRAGMA busy_timeout = 15000");
            try (ResultSet rs = st.executeQuery("PRAGMA page_count")) { if (rs.next()) pages = rs.getLong(1); }
            try (ResultSet rs = st.executeQuery("PRAGMA freelist_count")) { if (rs.next()) freePages = rs.getLong(1); }
            try (ResultSet rs = st.executeQuery("PRAGMA page_size")) { if (rs.next()) pageSize = rs.getLong(1); }
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
                while (rs.next())
                    if (!String.valueOf(rs.getString(2)).toUpperCase().replaceAll("\\s+", " ").contains("WITHOUT ROWID"))
                        tables.add(rs.getString(1));
            }
            for (String table : tables) {
                List<String> cols = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("PRAGMA table_info(" + q(table) + ")")) {
                    while (rs.next()) {
                        String name = rs.getString("name");
                        String type = String.valueOf(rs.getString("type")).toUpperCase();
                        if (type.contains("BLOB") || type.contains("IMAGE") || type.contains("BINARY")
                                || type.trim().isEmpty() && name.toLowerCase().matches(".*(photo|image|picture|pic|logo).*"))
                            cols.add(name);
                    }
                }
                for (String col : cols) {
                    try (ResultSet rs = st.executeQuery("SELECT count(*), coalesce(sum(length(" + q(col) + ")), 0) FROM " + q(table)
                            + " WHERE typeof(" + q(col) + ") = 'blob' AND length(" + q(col) + ") > " + SHRINK_BYTES)) {
                        if (rs.next() && rs.getInt(1) > 0) {
                            bigPhotos += rs.getInt(1);
                            bigBytes += rs.getLong(2);
                            photoCols.add(new String[]{table, col});
                        }
                    }
                }
            }
        }
        // Worth a pass when there are large photos, or at least a tenth (and over 8 MB) is free pages.
        boolean fragmented = freePages * 10 >= pages && freePages * pageSize > 8L * 1024 * 1024;
        if (bigPhotos == 0 && !fragmented) {
            lastCompact = copy.getName() + " is already compact (" + mb(copy.length()) + ")";
            return false;
        }
        if (dir.getUsableSpace() < copy.length() * 2 + 512L * 1024 * 1024) {
            lastCompact = "not enough free disk space to compact the local copy";
            Diagnostics.write("[Source] " + lastCompact);
            return false;
        }
        work.delete();
        part.delete();
        int shrunk = 0;
        boolean done;
        try {
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + copy.getAbsolutePath());
                 Statement st = con.createStatement()) {
                st.execute("PRAGMA busy_timeout = 15000");
                st.execute("VACUUM INTO '" + work.getAbsolutePath().replace("'", "''") + "'");
            }
            if (!photoCols.isEmpty()) {
                int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
                ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
                    Thread t = new Thread(r, "source-compact-photo");
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
                try {
                    try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + work.getAbsolutePath())) {
                        try (Statement st = con.createStatement()) {
                            st.execute("PRAGMA journal_mode = OFF");
                            st.execute("PRAGMA synchronous = OFF");
                        }
                        con.setAutoCommit(false);
                        for (String[] tc : photoCols) {
                            List<Long> rowids = new ArrayList<>();
                            try (Statement st = con.createStatement();
                                 ResultSet rs = st.executeQuery("SELECT rowid FROM " + q(tc[0]) + " WHERE typeof(" + q(tc[1])
                                     + ") = 'blob' AND length(" + q(tc[1]) + ") > " + SHRINK_BYTES)) {
                                while (rs.next()) rowids.add(rs.getLong(1));
                            }
                            try (PreparedStatement read = con.prepareStatement("SELECT " + q(tc[1]) + " FROM " + q(tc[0]) + " WHERE rowid = ?");
                                 PreparedStatement write = con.prepareStatement("UPDATE " + q(tc[0]) + " SET " + q(tc[1]) + " = ? WHERE rowid = ?")) {
                                int batch = threads * 2;
                                for (int from = 0; from < rowids.size(); from += batch) {
                                    if (!copy.isFile()) return false; // the copy was replaced meanwhile
                                    List<Long> ids = rowids.subList(from, Math.min(rowids.size(), from + batch));
                                    List<Future<byte[]>> jobs = new ArrayList<>();
                                    for (Long id : ids) {
                                        read.setLong(1, id);
                                        byte[] original;
                                        try (ResultSet rs = read.executeQuery()) { original = rs.next() ? rs.getBytes(1) : null; }
                                        jobs.add(pool.submit(() -> shrinkPhoto(original)));
                                    }
                                    for (int k = 0; k < ids.size(); k++) {
                                        byte[] smaller = jobs.get(k).get();
                                        if (smaller != null) {
                                            write.setBytes(1, smaller);
                                            write.setLong(2, ids.get(k));
                                            write.executeUpdate();
                                            shrunk++;
                                        }
                                    }
                                }
                            }
                        }
                        con.commit();
                    }
                } finally {
                    pool.shutdownNow();
                }
            }
            try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + work.getAbsolutePath());
                 Statement st = con.createStatement()) {
                st.execute("VACUUM INTO '" + part.getAbsolutePath().replace("'", "''") + "'");
            }
            synchronized (swapLock(base)) {
                File newest = newestSnapshot(dir, base);
                // A newer copy arrived while compacting: this one is out of date.
                if (!copy.isFile() || newest != null && !newest.equals(copy) && newest.lastModified() > copy.lastModified())
                    return false;
                String problem = checkCopy(part, false);
                if (!problem.isEmpty()) {
                    lastCompact = "the compacted copy was not right (" + problem + ") - the plain copy is used";
                    Diagnostics.write("[Source] " + lastCompact);
                    return false;
                }
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                target.setLastModified(Math.max(System.currentTimeMillis(), copy.lastModified() + 1000));
                Properties p = readInfo(dir, base);
                if (copy.getName().equals(p.getProperty("copy")))
                    writeInfo(dir, base, null, p.getProperty("stamp", ""), target, "");
                long secs = Math.max(1, (System.currentTimeMillis() - started) / 1000);
                lastCompact = mb(copy.length()) + " -> " + mb(target.length())
                    + (shrunk > 0 ? ", " + shrunk + " large photo(s) stored at up to " + SHRINK_PX + " px" : "") + " (" + secs + " s)";
                Diagnostics.write("[Source] local copy compacted: " + lastCompact + " - the data source itself is not changed");
                removeOlderCopies(dir, base, target.getName());
                done = true;
            }
        } finally {
            work.delete();
            part.delete();
        }
        return done;
    }

    /** A smaller version of a large photo (at most {@link #SHRINK_PX} px), or
     *  null when it is small, unreadable or would not shrink by a fifth. */
    static byte[] shrinkPhoto(byte[] photo) {
        if (photo == null || photo.length <= SHRINK_BYTES) return null;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo));
            if (img == null) return null;
            BufferedImage fitted = ImageTools.fit(img, SHRINK_PX);
            byte[] out = ImageTools.hasAlpha(fitted) ? Engine.png(fitted) : Engine.jpeg(fitted, 0.9f);
            return out != null && out.length > 0 && out.length < photo.length * 0.8 ? out : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The key of a source's copies: a hash of its canonical path. */
    static String baseOf(File src) {
        String path;
        try { path = src.getCanonicalPath(); } catch (Exception e) { path = src.getAbsolutePath(); }
        return Integer.toHexString(path.toLowerCase().hashCode());
    }

    static File newestSnapshot(File dir, String base) {
        File[] files = dir.listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(base + "-") && f.getName().endsWith(".db") && f.length() >= 512
                        && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
            }
        }
        return newest;
    }

    static File copyFresh(File src, File srcWal, File dir, String base, boolean track) throws Exception {
        try {
            return copyFreshLocked(src, srcWal, dir, base, track);
        } finally {
            if (track) progPhase = "";
        }
    }

    static void progress(String phase, String name, long total) {
        progName = name;
        progDone = 0;
        progTotal = total;
        progStart = System.currentTimeMillis();
        progPhase = phase;
    }

    /** [phase, done, total, name, elapsed ms, rows, rows total, bytes, photo
     *  total, text bytes, part serial]. */
    public static List<Object> progress() {
        String phase = progPhase;
        return new ArrayList<>(Arrays.asList(new Serializable[]{phase, progDone, progTotal, progName,
            phase.isEmpty() ? 0L : System.currentTimeMillis() - progStart, progRows,
            progRowsTotal, progBytes, progPhotoTotal, progTextBytes, partSerial}));
    }

    static void copyFile(File from, File to, boolean track) throws IOException {
        if (track) progress("copy", from.getName(), from.length());
        try (FileChannel in = FileChannel.open(from.toPath(), StandardOpenOption.READ);
             FileChannel out = FileChannel.open(to.toPath(),
                 StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buf = ByteBuffer.allocateDirect(4 * 1024 * 1024);
            long copied = 0;
            while (in.read(buf) > 0) {
                buf.flip();
                while (buf.hasRemaining()) copied += out.write(buf);
                buf.clear();
                if (track) progDone = copied;
            }
        }
        to.setLastModified(from.lastModified());
    }

    /** Copy the source (and its -wal) until the stamp holds still across a copy,
     *  up to three tries, then check and publish the copy. */
    private static File copyFreshLocked(File src, File srcWal, File dir, String base, boolean track) throws Exception {
        synchronized (BASE_LOCKS.computeIfAbsent(base, k -> new Object())) {
            String stamp = stamp(src, srcWal);
            File copy = new File(dir, base + "-" + stamp + ".db");
            if (copy.isFile()) return copy;
            long started = System.currentTimeMillis();
            boolean steady = false;
            File part = null;
            for (int attempt = 0; attempt < 3 && !steady; attempt++) {
                stamp = stamp(src, srcWal);
                copy = new File(dir, base + "-" + stamp + ".db");
                part = new File(dir, base + "-" + stamp + ".part");
                copyFile(src, part, track);
                if (srcWal.isFile() && srcWal.length() > 0) copyFile(srcWal, new File(copy.getPath() + "-wal"), false);
                steady = stamp.equals(stamp(src, srcWal));
                if (!steady) {
                    part.delete();
                    new File(copy.getPath() + "-wal").delete();
                    Thread.sleep(500);
                }
            }
            if (!steady) {
                Diagnostics.write("[Source] " + src.getName()
                    + " kept changing while it was copied - copy not used, the local copy (if any) is kept");
                return null;
            }
            long ms = Math.max(1, System.currentTimeMillis() - started);
            synchronized (swapLock(base)) {
                Files.move(part.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String problem = checkCopy(copy, !track);
                if (!problem.isEmpty()) {
                    copy.delete();
                    new File(copy.getPath() + "-wal").delete();
                    new File(copy.getPath() + "-shm").delete();
                    Diagnostics.write("[Source] " + src.getName() + ": the fresh copy was not right (" + problem
                        + ") - not used, the local copy is kept");
                    return null;
                }
                writeInfo(dir, base, src, stamp, copy, Engine.version());
                Diagnostics.write("[Source] " + src.getName() + ": copied " + mb(copy.length()) + " from "
                    + src.getParent() + " in " + ms + " ms (" + mb(copy.length() * 1000 / ms) + "/s), checked");
                removeOlderCopies(dir, base, copy.getName());
                return copy;
            }
        }
    }

    /** Delete every file of {@code base} that does not belong to {@code keep}. */
    static void removeOlderCopies(File dir, String base, String keep) {
        String stem = keep.endsWith(".db") ? keep.substring(0, keep.length() - 3) : keep;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files)
                if (f.getName().startsWith(base + "-") && !f.getName().startsWith(stem)) f.delete();
        }
    }

    static void copyInBackground(File src, File srcWal, File dir, String base) {
        if (holdForUploads(src, base)) return;
        if (!COPYING.add(base)) return;
        Thread t = new Thread(() -> {
            try {
                if (copyFresh(src, srcWal, dir, base, false) != null) snapGen++;
            } catch (Exception e) {
                Diagnostics.write("[Source] background copy of " + src.getName() + " failed: " + e.getMessage());
            } finally {
                COPYING.remove(base);
            }
        }, "source-copy");
        t.setDaemon(true);
        t.start();
    }

    /** Check in the background whether a SQLite source is reachable and still
     *  matches its local copy; start a refresh when it has changed. */
    public static void refreshCheck(String url) {
        if (!isSqlite(url)) return;
        String path = url.substring("jdbc:sqlite:".length());
        if (path.isEmpty() || path.startsWith(":") || path.toLowerCase().startsWith("file:") || path.contains("?")) return;
        File src = new File(path);
        String base = baseOf(src);
        if (!COPYING.add("check-" + base)) return;
        Thread t = new Thread(() -> {
            try {
                File dir = snapshotDir();
                if (!src.isFile()) {
                    if (newestSnapshot(dir, base) != null && !OFFLINE.containsKey(base)) {
                        OFFLINE.put(base, src.getName() + " can't be reached - showing the local copy. Changes upload when it is back.");
                        Diagnostics.write("[Source] " + src.getName() + " can't be reached");
                    }
                    return;
                }
                boolean wasOffline = OFFLINE.remove(base) != null;
                File srcWal = new File(path + "-wal");
                String stamp = stamp(src, srcWal);
                if (currentCopy(dir, base, stamp) != null) {
                    if (wasOffline) snapGen++;
                    HELD.remove(base);
                    return;
                }
                if (newestSnapshot(dir, base) == null || src.length() > SNAPSHOT_MAX) return;
                if (LOGGED_UP_TO_DATE.add("changed-" + base + "-" + stamp))
                    Diagnostics.write("[Source] " + src.getName() + " has changed since the local copy ("
                        + readInfo(dir, base).getProperty("stamp", "?") + " -> " + stamp + ")");
                copyInBackground(src, srcWal, dir, base);
            } catch (Exception ignored) {
            } finally {
                COPYING.remove("check-" + base);
            }
        }, "source-check");
        t.setDaemon(true);
        t.start();
    }

    public static String offlineNote() {
        Iterator<String> it = OFFLINE.values().iterator();
        return it.hasNext() ? it.next() : "";
    }

    /** SQLite's file change counter (header offset 24), or -1. */
    static long changeCounter(File db) {
        try (RandomAccessFile f = new RandomAccessFile(db, "r")) {
            if (f.length() < 100) return -1;
            f.seek(24);
            return f.readInt() & 0xffffffffL;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A cheap fingerprint of a database file and its -wal: sizes and times. */
    static String stamp(File db, File wal) {
        long walLen = wal.isFile() ? wal.length() : 0;
        long walTime = wal.isFile() ? wal.lastModified() : 0;
        return Long.toHexString(db.length() * 1000003L ^ db.lastModified() ^ walLen * 31L ^ walTime * 7L);
    }

    public static synchronized void clearSnapshots() {
        for (File dir : new File[]{snapshotDir(), new File(System.getProperty("java.io.tmpdir"), "GarmeDor-dbcache")}) {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    public static synchronized void clearOldTempSnapshots() {
        File[] files = new File(System.getProperty("java.io.tmpdir"), "GarmeDor-dbcache").listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    // =============================================================================
    // Pooled work
    // =============================================================================

    /** Run {@code work} on the pooled connection for this source, opening (or
     *  reopening) it as needed. A connection that fails and is no longer valid
     *  is dropped from the pool. */
    static <T> T pooled(String driverClass, String url, String user, String password, ConnWork<T> work) {
        String key = driverClass + "|" + url + "|" + user;
        Connection con;
        synchronized (POOL) {
            con = POOL.get(key);
            try {
                if (con != null && (con.isClosed() || !con.isValid(5))) { quietClose(con); con = null; }
            } catch (Exception e) {
                quietClose(con);
                con = null;
            }
            if (con == null) {
                try { con = open(driverClass, url, user, password); } catch (Exception e) { throw wrap(e); }
                POOL.put(key, con);
            }
        }
        try {
            synchronized (con) { return work.run(con); }
        } catch (Exception e) {
            boolean alive;
            try { alive = !con.isClosed() && con.isValid(3); } catch (Exception e1) { alive = false; }
            if (!alive) {
                synchronized (POOL) { if (POOL.get(key) == con) POOL.remove(key); }
                quietClose(con);
            }
            throw wrap(e);
        }
    }

    static void quietClose(Connection con) {
        try { if (con != null) con.close(); } catch (Exception ignored) {}
    }

    public static void closeAll() {
        synchronized (POOL) {
            for (Connection c : POOL.values()) quietClose(c);
            POOL.clear();
        }
    }

    /** "" when the source can be connected to, otherwise why not. */
    public static String test(String driverClass, String url, String user, String password) {
        try (Connection con = open(driverClass, url, user, password, false)) {
            con.getMetaData();
            return "";
        } catch (Exception e) {
            return wrap(e).getMessage();
        }
    }

    public static String serverInfo(String driverClass, String url, String user, String password) {
        return pooled(driverClass, url, user, password, con -> {
            DatabaseMetaData md = con.getMetaData();
            String info = md.getDatabaseProductName() + " " + md.getDatabaseProductVersion();
            if (isSqlite(url)) info += " - " + url.substring("jdbc:sqlite:".length());
            if (isOdbc(url)) info += " - ODBC driver " + md.getDriverName() + " " + md.getDriverVersion();
            return info.trim();
        });
    }

    static String qSqlite(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Escape the LIKE wildcards of a metadata search pattern. */
    static String escapePattern(String s, String escape) {
        if (s == null || escape == null || escape.isEmpty()) return s;
        return s.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /** The databases, tables ("schema|name|TYPE") or columns ("name|type") of a
     *  source. {@code table} is "schema|name" or "name" for columns. */
    public static List<String> list(String driverClass, String url, String user, String password, String what, String table) {
        return pooled(driverClass, url, user, password, con -> {
            List<String> out = new ArrayList<>();
            DatabaseMetaData md = con.getMetaData();
            boolean sqlite = isSqlite(url);
            switch (what) {
                case "databases": {
                    if (url.toLowerCase().startsWith("jdbc:sqlserver:")) {
                        try (Statement st = con.createStatement();
                             ResultSet rs = st.executeQuery("SELECT name FROM sys.databases WHERE database_id > 4 AND state = 0 ORDER BY name")) {
                            while (rs.next()) out.add(rs.getString(1));
                        }
                        break;
                    }
                    if (isPostgres(url)) {
                        try (Statement st = con.createStatement();
                             ResultSet rs = st.executeQuery("SELECT datname FROM pg_database WHERE datallowconn AND NOT datistemplate AND has_database_privilege(datname, 'CONNECT') ORDER BY datname")) {
                            while (rs.next()) out.add(rs.getString(1));
                        }
                        break;
                    }
                    boolean mysql = isMysql(url);
                    try (ResultSet rs = md.getCatalogs()) {
                        while (rs.next()) {
                            String name = rs.getString(1);
                            if (mysql && name != null && name.toLowerCase().matches("information_schema|mysql|performance_schema|sys")) continue;
                            out.add(name);
                        }
                    }
                    break;
                }
                case "tables":
                    if (sqlite) {
                        try (Statement st = con.createStatement();
                             ResultSet rs = st.executeQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table','view') AND name NOT LIKE 'sqlite~_%' ESCAPE '~' ORDER BY type, name COLLATE NOCASE")) {
                            while (rs.next()) out.add("|" + rs.getString(2) + "|" + rs.getString(1).toUpperCase());
                        }
                        break;
                    }
                    try (ResultSet rs = md.getTables(con.getCatalog(), null, "%", new String[]{"TABLE", "VIEW"})) {
                        List<String> tables = new ArrayList<>();
                        List<String> views = new ArrayList<>();
                        while (rs.next()) {
                            String schema = rs.getString("TABLE_SCHEM");
                            String name = rs.getString("TABLE_NAME");
                            String type = rs.getString("TABLE_TYPE");
                            if (name == null || schema != null && (schema.equalsIgnoreCase("sys")
                                    || schema.equalsIgnoreCase("INFORMATION_SCHEMA")
                                    || schema.equalsIgnoreCase("pg_catalog")
                                    || schema.toLowerCase().startsWith("pg_toast"))) continue;
                            String entry = (schema == null ? "" : schema) + "|" + name + "|"
                                + (type == null ? "TABLE" : type.toUpperCase());
                            if (entry.endsWith("|VIEW")) views.add(entry);
                            else tables.add(entry);
                        }
                        Comparator<String> byName = (a, b) -> a.substring(a.indexOf('|') + 1)
                            .compareToIgnoreCase(b.substring(b.indexOf('|') + 1));
                        tables.sort(byName);
                        views.sort(byName);
                        out.addAll(tables);
                        out.addAll(views);
                    }
                    break;
                case "columns": {
                    String[] parts = (table == null ? "" : table).split("\\|", -1);
                    String schema = parts.length > 1 && !parts[0].isEmpty() ? parts[0] : null;
                    String name = parts.length > 1 ? parts[1] : parts[0];
                    if (sqlite) {
                        try (Statement st = con.createStatement();
                             ResultSet rs = st.executeQuery("PRAGMA table_info(" + qSqlite(name) + ")")) {
                            while (rs.next()) {
                                String type = rs.getString("type");
                                out.add(rs.getString("name") + "|" + (type != null && !type.isEmpty() ? type : "ANY"));
                            }
                        }
                        break;
                    }
                    String esc = md.getSearchStringEscape();
                    try (ResultSet rs = md.getColumns(con.getCatalog(), escapePattern(schema, esc), escapePattern(name, esc), "%")) {
                        while (rs.next()) {
                            String t = rs.getString("TABLE_NAME");
                            String s = rs.getString("TABLE_SCHEM");
                            if (t != null && t.equalsIgnoreCase(name) && (schema == null || s == null || s.equalsIgnoreCase(schema)))
                                out.add(rs.getString("COLUMN_NAME") + "|" + rs.getString("TYPE_NAME"));
                        }
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown list: " + what);
            }
            return out;
        });
    }

    /** BLOB, BINARY, VARBINARY or LONGVARBINARY. */
    static boolean isBinary(int sqlType) {
        return sqlType == 2004 || sqlType == -2 || sqlType == -3 || sqlType == -4;
    }

    /** The column labels and up to {@code max} rows as text; pictures are shown
     *  as their size. */
    public static List<String[]> preview(String driverClass, String url, String user, String password, String sql, int max) {
        return pooled(driverClass, url, user, password, con -> {
            List<String[]> rows = new ArrayList<>();
            try (Statement st = con.createStatement()) {
                st.setMaxRows(Math.max(1, max));
                try (ResultSet rs = st.executeQuery(sql)) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    String[] head = new String[n];
                    for (int c = 0; c < n; c++) head[c] = md.getColumnLabel(c + 1);
                    rows.add(head);
                    while (rows.size() <= max && rs.next()) {
                        String[] row = new String[n];
                        for (int c = 0; c < n; c++) {
                            if (!isBinary(md.getColumnType(c + 1)) && !head[c].equalsIgnoreCase("photo")) {
                                String v = rs.getString(c + 1);
                                row[c] = v == null ? "" : v;
                            } else {
                                byte[] b = rs.getBytes(c + 1);
                                row[c] = b != null && b.length != 0 ? "[image " + b.length / 1024 + " KB]" : "";
                            }
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        });
    }

    public static List<Object> fetchAll(String driverClass, String url, String user, String password, String sql, boolean crop) {
        return fetchAll(driverClass, url, user, password, sql, crop, 0);
    }

    public static List<Object> fetchAll(String driverClass, String url, String user, String password, String sql, boolean crop, int shrink) {
        return fetchAll(driverClass, url, user, password, sql, crop, shrink, "");
    }

    public static List<Object> fetchAll(String driverClass, String url, String user, String password, String sql, boolean crop, int shrink,
            String optional) {
        return fetchAll(driverClass, url, user, password, sql, crop, shrink, optional, null);
    }

    /** Read every row of a query: the first entry is the column labels, then
     *  one Object[] per row (text trimmed, the "photo" column as bytes, other
     *  binary columns blank). With {@code crop} photos are cropped; with
     *  {@code shrink} large photos are made smaller - both on a worker pool
     *  while the rows are still downloading. {@code optional} names columns to
     *  read as well when the table has them. */
    public static List<Object> fetchAll(String driverClass, String url, String user, String password, String sql,
            boolean crop, int shrink, String optional, FetchOpts opts) {
        FetchOpts o = opts == null ? new FetchOpts() : opts;
        List<Object> rows = new ArrayList<>();
        long started = System.currentTimeMillis();
        long[] stats = new long[5]; // photos, photo bytes, shrunk, bytes before, bytes after
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        ExecutorService pool = Executors.newFixedThreadPool(cores, r -> {
            Thread t = new Thread(r, "photo-scale");
            t.setDaemon(true);
            return t;
        });
        Semaphore slots = new Semaphore(cores * 2);
        boolean sqlite = isSqlite(url);
        boolean offerShrunk = o.publish && !sqlite && shrink > 0 && !crop;
        List<Object[]> shrunk = Collections.synchronizedList(new ArrayList<>());
        String[] photoCol = {null};
        Totals totals = null;
        int serial = o.publish ? beginPart(o.tag) : -1;
        if (o.publish) {
            progress("connect", o.name, 0);
            if (!sqlite) {
                // Counted on a second connection while this one downloads.
                totals = new Totals(driverClass, url, user, password, sql, serial);
                Thread t = new Thread(totals, "source-totals");
                t.setDaemon(true);
                t.start();
            }
        }
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = open(driverClass, url, user, password);
            String lower = url.toLowerCase(Locale.ROOT);
            boolean postgres = lower.startsWith("jdbc:postgresql:");
            boolean mysql = lower.startsWith("jdbc:mariadb:") || lower.startsWith("jdbc:mysql:");
            String query = optional != null && !optional.isEmpty() ? withOptionalColumns(con, url, sql, optional) : sql;
            if (o.publish && sqlite) countOn(con, url, query, serial);
            // PostgreSQL only streams rows inside a transaction.
            if (postgres) con.setAutoCommit(false);
            st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (postgres) st.setFetchSize(10);
            else if (mysql) st.setFetchSize(1);
            rs = st.executeQuery(query);
            boolean track = progPhase.isEmpty() || o.publish;
            if (track) {
                if (o.publish) {
                    progPhase = "download";
                    progStart = System.currentTimeMillis();
                } else progress("read", "", 0);
            }
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] head = new String[n];
            boolean[] isPhoto = new boolean[n];
            int keyCol = -1;
            for (int c = 0; c < n; c++) {
                head[c] = md.getColumnLabel(c + 1);
                isPhoto[c] = head[c].equalsIgnoreCase("photo");
                if (isPhoto[c]) photoCol[0] = head[c];
                if (!o.keyField.isEmpty() && head[c].equalsIgnoreCase(o.keyField)) keyCol = c;
            }
            rows.add(head);
            if (o.publish) partHead = head;
            if (keyCol < 0) offerShrunk = false;
            boolean[] skip = null;
            long read = 0;
            while (rs.next()) {
                if (skip == null) {
                    skip = new boolean[n];
                    for (int c = 0; c < n; c++) skip[c] = !isPhoto[c] && isBinary(md.getColumnType(c + 1));
                }
                Object[] row = new Object[n];
                Object[] part = o.publish ? new Object[n] : null;
                long photoBytes = 0, textBytes = 0;
                int[] toScale = null;
                for (int c = 0; c < n; c++) {
                    if (skip[c]) {
                        row[c] = "";
                    } else if (isPhoto[c]) {
                        byte[] b = null;
                        try { b = rs.getBytes(c + 1); } catch (Exception ignored) {}
                        if (b != null && b.length > 0) {
                            stats[0]++;
                            stats[1] += b.length;
                            photoBytes += b.length;
                        }
                        if (part != null && b != null && b.length > 0) part[c] = Boolean.TRUE;
                        row[c] = b != null && b.length != 0 ? b : null;
                        if (b != null && b.length > 0 && (crop || shrink > 0 && b.length > SHRINK_BYTES)) {
                            if (toScale == null) toScale = new int[0];
                            toScale = Arrays.copyOf(toScale, toScale.length + 1);
                            toScale[toScale.length - 1] = c;
                        }
                    } else {
                        String v = rs.getString(c + 1);
                        row[c] = v == null ? "" : v.trim();
                        textBytes += v == null ? 0 : v.length();
                        if (part != null) part[c] = row[c];
                    }
                }
                if (toScale != null) {
                    String key = keyCol >= 0 && row[keyCol] != null ? String.valueOf(row[keyCol]).trim() : "";
                    boolean keep = offerShrunk && !key.isEmpty();
                    for (int col : toScale) {
                        byte[] original = (byte[]) row[col];
                        slots.acquireUninterruptibly();
                        pool.execute(() -> {
                            try {
                                byte[] scaled = crop
                                    ? Engine.cropImage(original, 0.75, 1, 0, 0, 900) : shrinkPhoto(original);
                                if (scaled != null && scaled.length > 0) {
                                    synchronized (row) { row[col] = scaled; }
                                    if (!crop) {
                                        synchronized (stats) {
                                            stats[2]++;
                                            stats[3] += original.length;
                                            stats[4] += scaled.length;
                                        }
                                        if (keep) shrunk.add(new Object[]{key, (long) original.length, scaled});
                                    }
                                }
                            } catch (Throwable ignored) {
                            } finally {
                                slots.release();
                            }
                        });
                    }
                }
                rows.add(row);
                read += photoBytes + textBytes;
                // After 20 rows, size PostgreSQL's fetch to about 4 MB per round trip.
                if (postgres && rows.size() == 21) {
                    long perRow = Math.max(1, read / 20);
                    try { rs.setFetchSize((int) Math.max(10, Math.min(2000, 4L * 1024 * 1024 / perRow))); } catch (Exception ignored) {}
                }
                if (track) {
                    progDone = rows.size() - 1;
                    progRows = progDone;
                    progTextBytes += textBytes;
                    progBytes += photoBytes + textBytes;
                }
                if (part != null && serial == partSerial) PART.add(part);
            }
            pool.shutdown();
            if (!pool.awaitTermination(10, TimeUnit.MINUTES)) pool.shutdownNow();
        } catch (Exception e) {
            pool.shutdownNow();
            throw wrap(e);
        } finally {
            if (totals != null) totals.stop();
            try { if (rs != null) rs.close(); } catch (Exception ignored) {}
            try { if (st != null) st.close(); } catch (Exception ignored) {}
            try { if (con != null) con.close(); } catch (Exception ignored) {}
            if ("read".equals(progPhase) || o.publish && serial == partSerial) progPhase = "";
        }
        lastPhotoStats = new long[]{stats[2], stats[3], stats[4]};
        Diagnostics.write("[Source] read " + (rows.size() - 1) + " rows (" + stats[0] + " photos, " + mb(stats[1]) + ", "
            + stats[2] + " made smaller on " + cores + " core(s): " + mb(stats[3]) + " -> " + mb(stats[4]) + ") in "
            + (System.currentTimeMillis() - started) + " ms");
        if (o.publish) {
            PhotoOptimiser.offer(offerShrunk && photoCol[0] != null ? new ArrayList<>(shrunk) : new ArrayList<>(),
                driverClass, url, user, password, sql, o.keyField, photoCol[0] == null ? "" : photoCol[0], o.name);
            if (o.optimise) PhotoOptimiser.startOffered(o.backupDir);
        }
        return rows;
    }

    /** Start a new part: clears the feed and its progress, returns its serial. */
    static synchronized int beginPart(String tag) {
        PART.clear();
        partTag = tag == null ? "" : tag;
        partHead = new String[0];
        progRows = 0;
        progRowsTotal = -1;
        progBytes = 0;
        progPhotoTotal = -1;
        progTextBytes = 0;
        return ++partSerial;
    }

    /** [serial, tag, head, rows from {@code from} on...]. */
    public static List<Object> fetchPart(int from) {
        List<Object> out = new ArrayList<>();
        out.add(partSerial);
        out.add(partTag);
        out.add(partHead);
        synchronized (PART) {
            for (int k = Math.max(0, from); k < PART.size(); k++) out.add(PART.get(k));
        }
        return out;
    }

    public static void fetchPartClear(int serial) {
        if (serial == partSerial) PART.clear();
    }

    /** The query without a trailing ORDER BY (outside quotes and brackets), and
     *  without trailing semicolons. */
    static String stripOrderBy(String sql) {
        String s = sql == null ? "" : sql.trim();
        while (s.endsWith(";")) s = s.substring(0, s.length() - 1).trim();
        int depth = 0;
        int orderAt = -1;
        char close = 0;
        String lower = s.toLowerCase(Locale.ROOT);
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            if (close != 0) {
                if (ch == close) close = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                close = ch;
            } else if (ch == '[') {
                close = ']';
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (depth == 0 && (ch == 'o' || ch == 'O') && lower.startsWith("order", k)
                    && (k == 0 || !Character.isLetterOrDigit(s.charAt(k - 1)))
                    && lower.substring(k + 5).matches("(?s)\\s+by\\b.*")) {
                orderAt = k;
            }
        }
        return orderAt > 0 ? s.substring(0, orderAt).trim() : s;
    }

    /** The byte length of a value, in this database's dialect. */
    static String lengthExpr(String url, String expr) {
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (u.startsWith("jdbc:sqlserver:") || u.startsWith("jdbc:jtds:")) return "CAST(DATALENGTH(" + expr + ") AS BIGINT)";
        if (u.startsWith("jdbc:sqlite:")) return "LENGTH(" + expr + ")";
        if (u.startsWith("jdbc:oracle:")) return "DBMS_LOB.GETLENGTH(" + expr + ")";
        if (isOdbc(url)) return "{fn OCTET_LENGTH(" + expr + ")}";
        return "OCTET_LENGTH(" + expr + ")";
    }

    /** Count the rows of a query (and sum its photo bytes) into the progress
     *  totals - only while {@code serial} is still the current part. */
    static void countOn(Connection con, String url, String sql, int serial) {
        String inner = stripOrderBy(sql);
        String photo = null;
        try (Statement st = con.createStatement()) {
            st.setQueryTimeout(30);
            try (ResultSet rs = st.executeQuery("SELECT * FROM (" + inner + ") bs_q WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++)
                    if (md.getColumnLabel(c).equalsIgnoreCase("photo")) photo = md.getColumnLabel(c);
            }
        } catch (Exception e) {
            Diagnostics.write("[Source] the download size can't be worked out (" + e.getMessage() + ")");
            return;
        }
        if (serial != partSerial) return;
        if (photo != null) {
            try (Statement st = con.createStatement()) {
                st.setQueryTimeout(60);
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(" + lengthExpr(url, "bs_q." + quote(url, photo))
                        + ") FROM (" + inner + ") bs_q")) {
                    if (rs.next() && serial == partSerial) {
                        progPhotoTotal = Math.max(0, rs.getLong(2));
                        progRowsTotal = rs.getLong(1);
                        return;
                    }
                }
            } catch (Exception e) {
                Diagnostics.write("[Source] photo sizes can't be worked out (" + e.getMessage() + ") - counting the people only");
            }
        }
        try (Statement st = con.createStatement()) {
            st.setQueryTimeout(30);
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM (" + inner + ") bs_q")) {
                if (rs.next() && serial == partSerial) progRowsTotal = rs.getLong(1);
            }
        } catch (Exception e) {
            Diagnostics.write("[Source] the people can't be counted (" + e.getMessage() + ")");
        }
    }

    /** Save the original of a photo into {@code dir} as "key.png/.jpg/.bin".
     *  True when saved (or no folder was asked for). */
    static boolean keepOriginal(String dir, String key, byte[] photo) {
        if (dir == null || dir.isEmpty()) return true;
        try {
            File folder = new File(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) return false;
            String name = key.replaceAll("[^A-Za-z0-9._ -]", "_");
            if (name.length() > 80) name = name.substring(0, 80);
            String ext = photo.length > 3 && (photo[0] & 0xff) == 137 && photo[1] == 80 ? ".png"
                : photo.length > 2 && (photo[0] & 0xff) == 255 && (photo[1] & 0xff) == 216 ? ".jpg" : ".bin";
            File f = new File(folder, name + ext);
            if (f.isFile() && f.length() == photo.length) return true;
            Files.write(f.toPath(), photo);
            return true;
        } catch (Exception e) {
            Diagnostics.write("[Photos] original of " + key + " not kept (" + e.getMessage() + ") - it stays as it is in the source");
            return false;
        }
    }

    public static String[] queryColumns(String driverClass, String url, String user, String password, String sql) {
        try (Connection con = open(driverClass, url, user, password, false); Statement st = con.createStatement()) {
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                String[] labels = new String[md.getColumnCount()];
                for (int c = 0; c < labels.length; c++) labels[c] = md.getColumnLabel(c + 1);
                return labels;
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    static String firstGroup(Matcher m, int from, int to) {
        for (int g = from; g <= to; g++) if (m.group(g) != null) return m.group(g);
        return null;
    }

    /** Split a select list at top-level commas (not inside quotes, brackets or
     *  parentheses). */
    static List<String> splitItems(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        char close = 0;
        StringBuilder cur = new StringBuilder();
        for (char ch : list.toCharArray()) {
            if (close != 0) {
                cur.append(ch);
                if (ch == close) close = 0;
            } else if (ch == '"' || ch == '\'' || ch == '`') {
                close = ch;
                cur.append(ch);
            } else if (ch == '[') {
                close = ']';
                cur.append(ch);
            } else {
                if (ch == '(') depth++;
                if (ch == ')') depth--;
                if (ch == ',' && depth == 0) {
                    items.add(cur.toString());
                    cur.setLength(0);
                } else cur.append(ch);
            }
        }
        if (cur.length() > 0) items.add(cur.toString());
        return items;
    }

    /** How a query can be written back to: its table and plain columns, or the
     *  reason it can't. */
    static WritePlan plan(String sql) {
        WritePlan p = new WritePlan();
        String s = sql == null ? "" : sql.trim();
        p.sql = s;
        String flat = " " + s.toLowerCase().replaceAll("\\s+", " ") + " ";
        for (String word : new String[]{" join ", " union ", " distinct ", " group by ", " having ", " top ", " limit "}) {
            if (flat.contains(word)) {
                p.reason = "the query uses" + word.toUpperCase() + "- only a plain SELECT from one table can be edited";
                return p;
            }
        }
        Matcher m = SELECT.matcher(s);
        if (!m.matches()) {
            p.reason = "the query is not a plain SELECT ... FROM one table";
            return p;
        }
        p.table = m.group(2).trim();
        for (String item : splitItems(m.group(1))) {
            if (item.trim().equals("*")) {
                p.star = true;
                continue;
            }
            Matcher im = ITEM.matcher(item);
            if (!im.matches()) continue;
            String expr = im.group(1).trim();
            String alias = firstGroup(im, 7, 10);
            String name = alias != null ? alias : firstGroup(im, 2, 5);
            if (name != null && !p.cols.containsKey(name)) p.cols.put(name, expr);
        }
        if (p.cols.isEmpty() && !p.star) p.reason = "no plain columns in the query";
        return p;
    }

    /** Quote an identifier for this database. */
    static String quote(String url, String name) {
        String u = url == null ? "" : url.toLowerCase();
        if (isOdbc(url)) {
            String mark = OdbcJdbc.quoteFor(url);
            return mark.isEmpty() ? name : mark + name.replace(mark, mark + mark) + mark;
        }
        if (u.startsWith("jdbc:sqlserver:")) return "[" + name.replace("]", "]]") + "]";
        if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:")) return "`" + name.replace("`", "``") + "`";
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The column expression a field is written to, or null. */
    static String colFor(WritePlan p, String field, String url, Set<String> tableCols) {
        for (Map.Entry<String, String> e : p.cols.entrySet())
            if (e.getKey().equalsIgnoreCase(field)) return e.getValue();
        if (p.star && tableCols != null && tableCols.contains(field.toLowerCase())) return quote(url, field);
        return null;
    }

    /** The lower-cased column names of the plan's table. */
    static Set<String> tableColumns(Connection con, WritePlan p, String url) throws SQLException {
        Set<String> cols = new HashSet<>();
        if (isSqlite(url)) {
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + p.table + ")")) {
                while (rs.next()) cols.add(rs.getString("name").toLowerCase());
            }
            return cols;
        }
        try (Statement st = con.createStatement()) {
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + p.table)) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) cols.add(md.getColumnLabel(c).toLowerCase());
            }
        }
        return cols;
    }

    /** The query with {@code column} added to its select list - unchanged when
     *  it selects * or the column already. */
    public static String queryAddColumn(String sql, String url, String column) {
        String s = sql == null ? "" : sql.trim();
        Matcher m = SELECT.matcher(s);
        if (!m.matches()) return sql;
        for (String item : splitItems(m.group(1))) if (item.trim().equals("*")) return sql;
        if (selects(plan(s), column)) return sql;
        return s.substring(0, m.end(1)) + ", " + quote(url, column) + s.substring(m.end(1));
    }

    static boolean selects(WritePlan p, String column) {
        for (Map.Entry<String, String> e : p.cols.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) return true;
            String expr = e.getValue().trim();
            if (expr.length() > 1 && "\"[`".indexOf(expr.charAt(0)) >= 0) expr = expr.substring(1, expr.length() - 1);
            if (expr.equalsIgnoreCase(column)) return true;
        }
        return false;
    }

    /** Add the comma-separated {@code optional} columns the table has to the query. */
    static String withOptionalColumns(Connection con, String url, String sql, String optional) {
        try {
            WritePlan p = plan(sql);
            if (!p.reason.isEmpty() || p.star) return sql;
            Set<String> cols = tableColumns(con, p, url);
            String out = sql;
            for (String name : optional.split(",")) {
                String col = name.trim();
                if (!col.isEmpty() && cols.contains(col.toLowerCase())) out = queryAddColumn(out, url, col);
            }
            if (!out.equals(sql)) Diagnostics.write("[Source] the source table has " + optional + " - read as well");
            return out;
        } catch (Exception e) {
            return sql;
        }
    }

    /** ALTER TABLE ... ADD for a nullable column: binary for "photo", long text
     *  for "notes", short text otherwise. */
    static String alterAddSql(String url, String table, String column) {
        String u = url == null ? "" : url.toLowerCase();
        boolean photo = column.equalsIgnoreCase("photo");
        boolean notes = column.equalsIgnoreCase("notes");
        if (u.startsWith("jdbc:sqlserver:"))
            return "ALTER TABLE " + table + " ADD " + quote(url, column)
                + (photo ? " VARBINARY(MAX)" : notes ? " NVARCHAR(MAX)" : " NVARCHAR(255)") + " NULL";
        if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:"))
            return "ALTER TABLE " + table + " ADD COLUMN " + quote(url, column)
                + (photo ? " LONGBLOB" : notes ? " TEXT" : " VARCHAR(255)") + " NULL";
        if (u.startsWith("jdbc:postgresql:"))
            return "ALTER TABLE " + table + " ADD COLUMN " + quote(url, column)
                + (photo ? " BYTEA" : notes ? " TEXT" : " VARCHAR(255)") + " NULL";
        return "ALTER TABLE " + table + " ADD COLUMN " + quote(url, column) + (photo ? " BLOB" : " TEXT");
    }

    /** Add a column to the source table (and to its local copies) and return
     *  the query with the column selected. */
    public static String addSourceColumn(String driverClass, String url, String user, String password, String sql, String column) {
        WritePlan p = plan(sql);
        if (!p.reason.isEmpty()) throw new IllegalStateException("the source can't be changed: " + p.reason);
        File src = null;
        File srcWal = null;
        long counter = -1;
        String stampBefore = "";
        if (isSqlite(url)) {
            String path = url.substring("jdbc:sqlite:".length());
            src = new File(path);
            srcWal = new File(path + "-wal");
            if (src.isFile() && !srcWal.isFile()) {
                counter = changeCounter(src);
                stampBefore = stamp(src, srcWal);
            }
        }
        boolean added = false;
        try (Connection con = open(driverClass, url, user, password, false)) {
            if (!tableColumns(con, p, url).contains(column.toLowerCase())) {
                try (Statement st = con.createStatement()) { st.execute(alterAddSql(url, p.table, column)); }
                added = true;
                Diagnostics.write("[Source] column " + column + " added to " + p.table);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
        if (src != null) {
            File dir = snapshotDir();
            String base = baseOf(src);
            synchronized (swapLock(base)) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.getName().startsWith(base + "-") || !f.getName().endsWith(".db")) continue;
                        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath())) {
                            if (!tableColumns(con, p, url).contains(column.toLowerCase()))
                                try (Statement st = con.createStatement()) { st.execute(alterAddSql(url, p.table, column)); }
                        } catch (Exception e) {
                            Diagnostics.write("[Source] local copy " + f.getName() + ": " + e.getMessage());
                        }
                    }
                }
                // When this change was the only one made to the source, the copy
                // still matches it: re-stamp the copy instead of copying again.
                if (added && counter >= 0 && changeCounter(src) == counter + 1) {
                    File copy = currentCopy(dir, base, stampBefore);
                    if (copy != null) {
                        String stampAfter = stamp(src, srcWal);
                        File renamed = new File(dir, base + "-" + stampAfter + (copy.getName().endsWith("-c.db") ? "-c.db" : ".db"));
                        writeInfo(dir, base, src, stampAfter, copy.renameTo(renamed) ? renamed : copy, "");
                    }
                }
            }
        }
        return queryAddColumn(sql, url, column);
    }

    /** [reason, writable fields..., "*" when the query selects *]. */
    public static List<String> writePlan(String sql) {
        WritePlan p = plan(sql);
        List<String> out = new ArrayList<>();
        out.add(p.reason);
        if (p.reason.isEmpty()) {
            out.addAll(p.cols.keySet());
            if (p.star) out.add("*");
        }
        return out;
    }

    static boolean binaryColumn(Connection con, WritePlan p, String url, String col) {
        try (Statement st = con.createStatement()) {
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery("SELECT " + col + " FROM " + p.table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                String type = String.valueOf(md.getColumnTypeName(1)).toUpperCase();
                return isBinary(md.getColumnType(1)) || type.isEmpty() || type.equals("NULL") || type.contains("BLOB")
                    || type.contains("BINARY") || type.contains("IMAGE") || type.contains("BYTEA");
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** An ISO date string as a DATE or TIMESTAMP value when the column is one;
     *  anything else as it is. */
    static Object dateFor(Connection con, WritePlan p, String col, Object value, Map<String, Integer> types) {
        if (!(value instanceof String)) return value;
        Matcher m = ISO_DATE.matcher(((String) value).trim());
        if (!m.matches()) return value;
        Integer type = types.get(col);
        if (type == null) {
            type = 1111; // OTHER
            try (Statement st = con.createStatement()) {
                st.setMaxRows(1);
                try (ResultSet rs = st.executeQuery("SELECT " + col + " FROM " + p.table + " WHERE 1 = 0")) {
                    type = rs.getMetaData().getColumnType(1);
                }
            } catch (Exception ignored) {}
            types.put(col, type);
        }
        try {
            LocalDate date = LocalDate.parse(m.group(1));
            if (type == 91) return java.sql.Date.valueOf(date); // DATE
            if (type != 93) return value; // not TIMESTAMP
            return Timestamp.valueOf(LocalDateTime.of(date, m.group(2) == null ? LocalTime.MIDNIGHT
                : LocalTime.parse(m.group(2) + (m.group(3) == null ? "" : m.group(3)))));
        } catch (DateTimeException e) {
            return value;
        }
    }

    /** Bind a value; empty bytes and blank text become NULL. */
    static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            if (b.length == 0) ps.setNull(index, -3); // VARBINARY
            else ps.setBytes(index, b);
        } else if (value instanceof java.sql.Date) {
            ps.setDate(index, (java.sql.Date) value);
        } else if (value instanceof Timestamp) {
            ps.setTimestamp(index, (Timestamp) value);
        } else {
            String s = value == null ? "" : String.valueOf(value).trim();
            if (s.isEmpty()) ps.setNull(index, 12); // VARCHAR
            else ps.setString(index, s);
        }
    }

    /** The key condition; SQLite matches a numeric key as text or as a number. */
    static String keyWhere(String keyCol, String url, String key) {
        boolean numeric = key != null && key.matches("-?\\d{1,18}");
        return isSqlite(url) && numeric ? "(" + keyCol + " = ? OR " + keyCol + " = ?)" : keyCol + " = ?";
    }

    /** Bind the key for {@link #keyWhere}; returns the next parameter index. */
    static int bindKey(PreparedStatement ps, int index, String url, String key) throws SQLException {
        ps.setString(index++, key);
        if (isSqlite(url) && key.matches("-?\\d{1,18}")) ps.setLong(index++, Long.parseLong(key));
        return index;
    }

    public static String saveRecord(String driverClass, String url, String user, String password, String sql,
            String keyField, String key, Map<String, Object> values) {
        return saveRecord(driverClass, url, user, password, sql, keyField, key, values, null);
    }

    /** Insert (no {@code key}) or update one record and return its key. A key
     *  starting with {@link #ROW_TOKEN} updates the one row without a key that
     *  looks like the given values. With {@code original} an update first checks
     *  that nobody else changed those fields meanwhile. */
    public static String saveRecord(String driverClass, String url, String user, String password, String sql,
            String keyField, String key, Map<String, Object> values, Map<String, Object> original) {
        WritePlan p = plan(sql);
        if (!p.reason.isEmpty()) throw new RuntimeException("This source can't be edited: " + p.reason);
        try (Connection con = open(driverClass, url, user, password, false)) {
            Set<String> tableCols = p.star ? tableColumns(con, p, url) : null;
            String keyCol = colFor(p, keyField, url, tableCols);
            if (keyCol == null) throw new RuntimeException("The key field " + keyField + " is not a column of " + p.table);
            List<String> cols = new ArrayList<>();
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String col = colFor(p, e.getKey(), url, tableCols);
                if (col != null && !cols.contains(col)
                        && (!(e.getValue() instanceof byte[]) || binaryColumn(con, p, url, col))) {
                    cols.add(col);
                    args.add(e.getValue());
                }
            }
            boolean byRow = key != null && key.startsWith(ROW_TOKEN);
            String newKey = key != null && !byRow ? key : "";
            for (Map.Entry<String, Object> e : values.entrySet())
                if (e.getKey().equalsIgnoreCase(keyField)) newKey = String.valueOf(e.getValue()).trim();
            if (newKey.isEmpty() && !byRow) throw new RuntimeException(keyField + " is required");
            boolean insert = key == null || key.isEmpty();
            if (!newKey.isEmpty() && (insert || !newKey.equals(key))) {
                try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + p.table
                        + " WHERE " + keyWhere(keyCol, url, newKey))) {
                    bindKey(ps, 1, url, newKey);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next() && rs.getInt(1) > 0)
                            throw new RuntimeException(keyField + " " + newKey + " is already used by another record");
                    }
                }
            }
            if (insert) {
                StringBuilder sb = new StringBuilder("INSERT INTO ").append(p.table).append(" (")
                    .append(String.join(", ", cols)).append(") VALUES (");
                for (int k = 0; k < cols.size(); k++) sb.append(k == 0 ? "?" : ", ?");
                sb.append(")");
                try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
                    for (int k = 0; k < args.size(); k++) bind(ps, k + 1, args.get(k));
                    ps.executeUpdate();
                }
            } else if (!cols.isEmpty() && byRow) {
                StringBuilder set = new StringBuilder();
                for (int k = 0; k < cols.size(); k++) set.append(k == 0 ? "" : ", ").append(cols.get(k)).append(" = ?");
                RowMatch match = rowMatch(con, p, url, tableCols, keyCol,
                    LicJson.map(key.substring(ROW_TOKEN.length())), new HashMap<>());
                if (onOneRow(con, p, url, keyCol, set.toString(), args, match) == 0)
                    throw new RuntimeException("Record (without a " + keyField + ") was not found in " + p.table
                        + " - it may have been changed or deleted elsewhere. Reload and try again.");
            } else if (!cols.isEmpty()) {
                if (original != null && !original.isEmpty())
                    checkUnchanged(con, p, url, tableCols, keyCol, key, values, original);
                StringBuilder sb = new StringBuilder("UPDATE ").append(p.table).append(" SET ");
                for (int k = 0; k < cols.size(); k++) sb.append(k == 0 ? "" : ", ").append(cols.get(k)).append(" = ?");
                sb.append(" WHERE ").append(keyWhere(keyCol, url, key));
                try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
                    int index = 1;
                    for (Object v : args) bind(ps, index++, v);
                    bindKey(ps, index, url, key);
                    if (ps.executeUpdate() == 0)
                        throw new RuntimeException("Record " + key + " was not found in " + p.table
                            + " - it may have been changed or deleted elsewhere. Reload and try again.");
                }
            }
            return newKey;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** A WHERE clause matching a row without a key by its other values: blank
     *  values match NULL or blank, text values match exactly. */
    static RowMatch rowMatch(Connection con, WritePlan p, String url, Set<String> tableCols, String keyCol,
            Map<String, Object> row, Map<String, Integer> types) {
        RowMatch match = new RowMatch();
        List<String> conds = new ArrayList<>();
        Set<String> used = new HashSet<>();
        conds.add(emptyCond(con, p, url, keyCol, types));
        used.add(keyCol.toLowerCase());
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String col = colFor(p, e.getKey(), url, tableCols);
            if (col == null || !used.add(col.toLowerCase())) continue;
            String v = e.getValue() == null ? "" : String.valueOf(e.getValue());
            if (v.trim().isEmpty()) {
                conds.add(emptyCond(con, p, url, col, types));
                continue;
            }
            if (textColumn(con, p, url, col, types)) {
                conds.add(col + " = ?");
                match.args.add(v);
            }
        }
        match.where = String.join(" AND ", conds);
        return match;
    }

    static int deleteRowLike(Connection con, WritePlan p, String url, Set<String> tableCols, String keyCol,
            Map<String, Object> row, Map<String, Integer> types) throws SQLException {
        return onOneRow(con, p, url, keyCol, null, null, rowMatch(con, p, url, tableCols, keyCol, row, types));
    }

    /** Delete ({@code set} null) or update exactly one matching row. Where the
     *  database can't limit a statement to one row, it is only run when a single
     *  row matches. */
    static int onOneRow(Connection con, WritePlan p, String url, String keyCol, String set, List<Object> args,
            RowMatch match) throws SQLException {
        String table = p.table;
        String head = set == null ? "DELETE FROM " + table : "UPDATE " + table + " SET " + set;
        String one = null;
        if (isSqlite(url)) {
            one = head + " WHERE rowid = (SELECT rowid FROM " + table + " WHERE " + match.where + " LIMIT 1)";
        } else if (isMysql(url)) {
            one = head + " WHERE " + match.where + " LIMIT 1";
        } else if (isSqlServer(url)) {
            one = (set == null ? "DELETE TOP (1) FROM " + table : "UPDATE TOP (1) " + table + " SET " + set)
                + " WHERE " + match.where;
        } else if (isPostgres(url)) {
            one = head + " WHERE ctid = (SELECT ctid FROM " + table + " WHERE " + match.where + " LIMIT 1)";
        }
        if (one != null) {
            try {
                return execMatch(con, one, args, match.args);
            } catch (SQLException e) {
                // A SQLite table without rowid falls back to the count check below.
                if (!isSqlite(url) || !String.valueOf(e.getMessage()).toLowerCase().contains("rowid")) throw e;
            }
        }
        int count;
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + match.where)) {
            for (int k = 0; k < match.args.size(); k++) ps.setString(k + 1, match.args.get(k));
            try (ResultSet rs = ps.executeQuery()) { count = rs.next() ? rs.getInt(1) : 0; }
        }
        if (count == 0) return 0;
        if (count > 1)
            throw new RuntimeException(count + " rows without a " + keyCol + " look the same in " + table
                + " - this database can't change just one of them; do it in the database itself");
        return execMatch(con, head + " WHERE " + match.where, args, match.args);
    }

    static int execMatch(Connection con, String sql, List<Object> args, List<String> matchArgs) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int index = 1;
            if (args != null) for (Object v : args) bind(ps, index++, v);
            for (String v : matchArgs) ps.setString(index++, v);
            return ps.executeUpdate();
        }
    }

    /** The JDBC type of a column (OTHER when unknown), cached in {@code types}. */
    static int columnType(Connection con, WritePlan p, String col, Map<String, Integer> types) {
        Integer known = types.get(col);
        if (known != null) return known;
        Integer type = 1111; // OTHER
        try (Statement st = con.createStatement()) {
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery("SELECT " + col + " FROM " + p.table + " WHERE 1 = 0")) {
                type = rs.getMetaData().getColumnType(1);
            }
        } catch (Exception ignored) {}
        types.put(col, type);
        return type;
    }

    /** Whether a column can be compared with "= ?" as text. */
    static boolean textColumn(Connection con, WritePlan p, String url, String col, Map<String, Integer> types) {
        int type = columnType(con, p, col, types);
        if (isSqlite(url)) return !isBinary(type);
        // SQL Server's TEXT / NTEXT can't be compared with =.
        if (isSqlServer(url) && (type == -1 || type == -16)) return false;
        return type == 1 || type == 12 || type == -1 || type == -15 || type == -9
            || type == -16 || type == 2005 || type == 2011;
    }

    /** NULL or blank for text columns (not CLOBs), NULL otherwise. */
    static String emptyCond(Connection con, WritePlan p, String url, String col, Map<String, Integer> types) {
        if (textColumn(con, p, url, col, types) && columnType(con, p, col, types) != 2005
                && columnType(con, p, col, types) != 2011)
            return "(" + col + " IS NULL OR "
                + (isOdbc(url) ? "{fn LTRIM({fn RTRIM(" + col + ")})}" : "LTRIM(RTRIM(" + col + "))") + " = '')";
        return col + " IS NULL";
    }

    /** Whether a read row has no key and the given (trimmed) values. */
    public static boolean rowLike(String[] head, Object[] row, int keyIndex, Map<String, Object> values) {
        if (keyIndex >= 0 && row[keyIndex] != null && !(row[keyIndex] instanceof byte[])
                && !String.valueOf(row[keyIndex]).trim().isEmpty()) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            for (int c = 0; c < head.length; c++) {
                if (!head[c].equalsIgnoreCase(e.getKey())) continue;
                Object v = row[c];
                String have = v != null && !(v instanceof byte[]) ? String.valueOf(v).trim() : "";
                String want = e.getValue() == null ? "" : String.valueOf(e.getValue()).trim();
                if (!have.equals(want)) return false;
            }
        }
        return true;
    }

    /** A value as trimmed text for comparing; "12.0" counts as "12". */
    static String norm(Object value) {
        if (value == null || value instanceof byte[]) return "";
        String s = String.valueOf(value).trim();
        if (s.matches("-?\\d+\\.0+")) s = s.substring(0, s.indexOf('.'));
        return s;
    }

    /** Throw when a field of the record now differs both from what was read
     *  ({@code original}) and from what is being saved. */
    static void checkUnchanged(Connection con, WritePlan p, String url, Set<String> tableCols, String keyCol, String key,
            Map<String, Object> values, Map<String, Object> original) throws SQLException {
        List<String> fields = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (String field : values.keySet()) {
            if (original.containsKey(field) && !(values.get(field) instanceof byte[])) {
                String col = colFor(p, field, url, tableCols);
                if (col != null) {
                    fields.add(field);
                    cols.add(col);
                }
            }
        }
        if (cols.isEmpty()) return;
        try (PreparedStatement ps = con.prepareStatement("SELECT " + String.join(", ", cols) + " FROM "
                + p.table + " WHERE " + keyWhere(keyCol, url, key))) {
            bindKey(ps, 1, url, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new RuntimeException("Record " + key + " was deleted by another user. Reload and try again.");
                List<String> changed = new ArrayList<>();
                for (int k = 0; k < cols.size(); k++) {
                    String now = norm(rs.getString(k + 1));
                    String was = norm(original.get(fields.get(k)));
                    String mine = norm(values.get(fields.get(k)));
                    if (!now.equals(was) && !now.equals(mine)) changed.add(fields.get(k) + " is now \"" + now + "\"");
                }
                if (!changed.isEmpty())
                    throw new RuntimeException("Changed by another user since you opened it: " + String.join(", ", changed)
                        + ". Close this form, reload (refresh button) and make your change again.");
            }
        }
    }

    /** Insert records one by one; each result is "ok|key" or "error|message". */
    public static List<String> insertRecords(String driverClass, String url, String user, String password, String sql,
            String keyField, List<?> records) {
        WritePlan p = plan(sql);
        if (!p.reason.isEmpty()) throw new RuntimeException("This source can't be edited: " + p.reason);
        List<String> results = new ArrayList<>();
        progress("upload", "", records.size());
        try (Connection con = open(driverClass, url, user, password, false)) {
            Set<String> tableCols = p.star ? tableColumns(con, p, url) : null;
            String keyCol = colFor(p, keyField, url, tableCols);
            if (keyCol == null) throw new RuntimeException("The key field " + keyField + " is not a column of " + p.table);
            Map<String, Boolean> binary = new HashMap<>();
            Map<String, Integer> types = new HashMap<>();
            for (Object r : records) {
                try {
                    results.add("ok|" + insertOne(con, p, url, tableCols, keyField, keyCol, CardRenderer.map(r), binary, types));
                } catch (Exception e) {
                    results.add("error|" + (e.getMessage() == null ? e.toString() : e.getMessage()).replace('|', '/'));
                }
                progDone = results.size();
            }
            return results;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            if ("upload".equals(progPhase)) progPhase = "";
        }
    }

    static String insertOne(Connection con, WritePlan p, String url, Set<String> tableCols, String keyField, String keyCol,
            Map<String, Object> record, Map<String, Boolean> binary, Map<String, Integer> types) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        String key = "";
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (e.getKey().equalsIgnoreCase(keyField)) key = String.valueOf(e.getValue()).trim();
            String col = colFor(p, e.getKey(), url, tableCols);
            if (col == null || cols.contains(col)) continue;
            if (e.getValue() instanceof byte[]) {
                Boolean isBin = binary.get(col);
                if (isBin == null) {
                    isBin = binaryColumn(con, p, url, col);
                    binary.put(col, isBin);
                }
                if (!isBin) continue;
            }
            cols.add(col);
            args.add(isSqlServer(url) ? dateFor(con, p, col, e.getValue(), types) : e.getValue());
        }
        if (key.isEmpty()) throw new RuntimeException(keyField + " is required");
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + p.table + " WHERE "
                + keyWhere(keyCol, url, key))) {
            bindKey(ps, 1, url, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0)
                    throw new RuntimeException(keyField + " " + key + " is already used by another record");
            }
        }
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(p.table).append(" (")
            .append(String.join(", ", cols)).append(") VALUES (");
        for (int k = 0; k < cols.size(); k++) sb.append(k == 0 ? "?" : ", ?");
        sb.append(")");
        try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
            for (int k = 0; k < args.size(); k++) bind(ps, k + 1, args.get(k));
            ps.executeUpdate();
        }
        return key;
    }

    /** Delete records by key (or {@link #ROW_TOKEN} row) in one transaction;
     *  returns how many rows went. */
    public static int deleteRecords(String driverClass, String url, String user, String password, String sql,
            String keyField, List<?> keys) {
        WritePlan p = plan(sql);
        if (!p.reason.isEmpty()) throw new RuntimeException("This source can't be edited: " + p.reason);
        try (Connection con = open(driverClass, url, user, password, false)) {
            Set<String> tableCols = p.star ? tableColumns(con, p, url) : null;
            String keyCol = colFor(p, keyField, url, tableCols);
            if (keyCol == null) throw new RuntimeException("The key field " + keyField + " is not a column of " + p.table);
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            int deleted = 0;
            Map<String, Integer> types = new HashMap<>();
            try {
                for (Object k : keys) {
                    String key = String.valueOf(k);
                    if (key.startsWith(ROW_TOKEN)) {
                        int n = deleteRowLike(con, p, url, tableCols, keyCol,
                            LicJson.map(key.substring(ROW_TOKEN.length())), types);
                        if (n == 0)
                            Diagnostics.write("[Source] a row without a " + keyField + " was not found in " + p.table
                                + " (deleted already?)");
                        deleted += n;
                        continue;
                    }
                    try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + p.table
                            + " WHERE " + keyWhere(keyCol, url, key))) {
                        bindKey(ps, 1, url, key);
                        deleted += ps.executeUpdate();
                    }
                }
                con.commit();
            } catch (Exception e) {
                con.rollback();
                throw e;
            } finally {
                con.setAutoCommit(autoCommit);
            }
            return deleted;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static int countRows(String driverClass, String url, String user, String password, String sql) {
        try (Connection con = open(driverClass, url, user, password);
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            int n = 0;
            while (rs.next()) n++;
            return n;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    interface ConnWork<T> {
        T run(Connection con) throws Exception;
    }

    /** Options of a published fetch (one that feeds {@link #PART}). */
    static final class FetchOpts {
        boolean publish;
        String keyField = "";
        boolean optimise;
        String backupDir = "";
        String name = "";
        String tag = "";
    }

    /** Works out the download size on its own connection while the fetch runs. */
    static final class Totals implements Runnable {
        final String driver;
        final String url;
        final String user;
        final String pass;
        final String sql;
        final int serial;
        volatile Connection con;
        volatile boolean stopped;

        Totals(String driver, String url, String user, String pass, String sql, int serial) {
            this.driver = driver;
            this.url = url;
            this.user = user;
            this.pass = pass;
            this.sql = sql;
            this.serial = serial;
        }

        @Override
        public void run() {
            long started = System.currentTimeMillis();
            try (Connection c = DbTools.open(driver, url, user, pass, false)) {
                con = c;
                if (stopped) return;
                DbTools.countOn(c, url, sql, serial);
                if (!stopped)
                    Diagnostics.write("[Source] download size worked out in " + (System.currentTimeMillis() - started)
                        + " ms: " + DbTools.progRowsTotal + " people"
                        + (DbTools.progPhotoTotal >= 0 ? ", photos " + DbTools.mb(DbTools.progPhotoTotal) : ""));
            } catch (Throwable e) {
                if (!stopped) Diagnostics.write("[Source] the download size can't be worked out: " + e.getMessage());
            }
        }

        void stop() {
            stopped = true;
            Connection c = con;
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) {}
            }
        }
    }

    static final class WritePlan {
        String table = "";
        final LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        boolean star;
        String reason = "";
        String sql = "";
    }

    static final class RowMatch {
        String where;
        final List<String> args = new ArrayList<>();
    }
}
