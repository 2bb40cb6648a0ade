/*
 * Moves the rows of one site out of a data source table into a separate SQLite archive file, and
 * puts chosen archived rows back. archiveSite reads the matching rows and copies each one into
 * archive_batches, archived_people and archived_values in a single archive transaction, with every
 * column stored as a kind code plus text or bytes. Only after that commit does it delete the rows
 * from the live table in a second transaction; if that deletion fails, removeBatch takes the
 * archive copy back out. restore reads the stored values, rebuilds an INSERT through insert and
 * bindValue, then deletes the restored copies and drops batches left empty. A photo_cache table in
 * another SQLite database is read while archiving, purged after deletion and refilled on restore,
 * and errors there are ignored.
 */
package garmedor.engine;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public final class Archive {
    /**
     * Schema run on every openArchive; the IF NOT EXISTS forms make repeating it harmless.
     * archived_values is keyed by (person_id, ord) so each person's column order survives, kind
     * holds the code from kind(), txt or bin holds the value, and auto marks columns treated as
     * generated.
     */
    static final String[] DDL = {
            "CREATE TABLE IF NOT EXISTS archive_batches (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, "
                    + "source_name TEXT, table_name TEXT, site_field TEXT, site TEXT, people INTEGER, note TEXT, archived_at TEXT, archived_by TEXT)",
            "CREATE TABLE IF NOT EXISTS archived_people (id INTEGER PRIMARY KEY AUTOINCREMENT, batch_id INTEGER, "
                    + "source_id INTEGER, source_name TEXT, site TEXT, rec_key TEXT, full_name TEXT, employee_id TEXT, "
                    + "cached_photo BLOB, note TEXT, archived_at TEXT, archived_by TEXT)",
            "CREATE TABLE IF NOT EXISTS archived_values (person_id INTEGER NOT NULL, ord INTEGER NOT NULL, "
                    + "col TEXT NOT NULL, kind TEXT NOT NULL, txt TEXT, bin BLOB, auto INTEGER DEFAULT 0, PRIMARY KEY (person_id, ord))",
            "CREATE INDEX IF NOT EXISTS ix_arch_site ON archived_people (source_id, site)",
            "CREATE INDEX IF NOT EXISTS ix_arch_key ON archived_people (source_id, rec_key)",
            "CREATE TABLE IF NOT EXISTS archive_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts TEXT, action TEXT, "
                    + "source_name TEXT, site TEXT, people INTEGER, by_user TEXT, detail TEXT)"
    };

    /**
     * Only static members; no instances are made.
     */
    private Archive() {
    }

    /** Create the archive database file and its tables. */
    public static void init(String path) {
        try {
            // Opening the archive creates the file and runs the DDL, so the connection is closed
            // straight away.
            openArchive(path).close();
        } catch (Exception e) {
            throw DbTools.wrap(e);
        }
    }

    static Connection openArchive(String path) throws Exception {
        // A blank path is refused before the driver is loaded or any file is created.
        if (path == null || path.trim().isEmpty()) throw new IllegalArgumentException("No archive file");
        Class.forName("org.sqlite.JDBC");
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
        try {
            try (Statement s = c.createStatement()) {
                // SQLite's busy_timeout is in milliseconds, so a locked archive is waited on for
                // up to 15 seconds before a write fails.
                s.execute("PRAGMA busy_timeout = 15000");
                for (String sql : DDL) s.execute(sql);
            }
            return c;
        } catch (Exception e) {
            // On a DDL failure the connection is closed before rethrowing; on success the caller
            // owns the returned connection and must close it.
            DbTools.quietClose(c);
            throw e;
        }
    }

    /** Handle on the main database for the photo cache - null when it is missing or can't be opened. */
    static Connection openMain(String path) {
        // Returns null instead of throwing, and every caller treats null as "no photo cache" and
        // skips the photo steps.
        if (path == null || path.trim().isEmpty()) return null;
        try {
            Class.forName("org.sqlite.JDBC");
            Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
            try (Statement s = c.createStatement()) {
                s.execute("PRAGMA busy_timeout = 15000");
            }
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    static String now() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe; ROOT keeps the digits ASCII, and the time is in the local zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Strip [..], "..." or `..` quoting from a column reference. */
    static String unquote(String ref) {
        // Null becomes "". Doubled closing characters inside are undone, so "[Site]]X]" gives
        // "Site]X". Quotes are stripped only when both ends match, so "[a" comes back unchanged.
        String s = ref == null ? "" : ref.trim();
        if (s.length() >= 2) {
            char f = s.charAt(0), l = s.charAt(s.length() - 1);
            if (f == '[' && l == ']') return s.substring(1, s.length() - 1).replace("]]", "]");
            if (f == '"' && l == '"') return s.substring(1, s.length() - 1).replace("\"\"", "\"");
            if (f == '`' && l == '`') return s.substring(1, s.length() - 1).replace("``", "`");
        }
        return s;
    }

    /** The WHERE clause of the saved data source query, or "" when it has none. */
    static String queryWhere(String sql) {
        Matcher m = DbTools.SELECT.matcher(sql == null ? "" : sql.trim());
        // Group 3 of the shared SELECT pattern is taken as the tail of the query; no match or no
        // tail means there is no filter.
        if (!m.matches() || m.group(3) == null) return "";
        String rest = m.group(3).trim();
        // Only a tail beginning with "where" counts, so a tail that starts with ORDER BY yields
        // "".
        if (!rest.toLowerCase(Locale.ROOT).startsWith("where")) return "";
        // Drops the five letters of "where", keeping the condition text.
        String body = rest.substring(5);
        // q holds the character that closes the quote or bracket currently open, or 0 outside one.
        char q = 0;
        String low = body.toLowerCase(Locale.ROOT);
        // cut off an ORDER BY that is not inside quotes or brackets
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (q != 0) {
                if (c == q) q = 0;
            } else if (c == '\'' || c == '"' || c == '`') {
                q = c;
            } else if (c == '[') {
                // A bracketed name ends at ']', not at another '['.
                q = ']';
            } else if (low.startsWith("order", i)
                    && (i == 0 || !Character.isLetterOrDigit(body.charAt(i - 1)))) {
                // Needs "order", whitespace, then the word "by". For example, " site = 'x' ORDER
                // BY name" is cut to " site = 'x' ", while an "order by" inside quotes is passed
                // over.
                if (low.substring(i).matches("(?s)order\\s+by\\b.*")) {
                    body = body.substring(0, i);
                    break;
                }
            }
        }
        rest = body.trim();
        while (rest.endsWith(";")) rest = rest.substring(0, rest.length() - 1).trim();
        return rest;
    }

    static int indexOfLabel(List<String> labels, String col) {
        // Matching is case-insensitive against the unquoted name; -1 for null or no match, which
        // text() turns into "".
        if (col == null) return -1;
        String want = unquote(col);
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(want)) return i;
        }
        return -1;
    }

    /**
     * One live row as read. rowid stays -1 unless the SQLite rowid was selected, vals follows the
     * order of the cols list, and key, name and emp default to "".
     */
    static final class Row {
        long rowid = -1;
        final List<Object> vals = new ArrayList<>();
        String key = "", name = "", emp = "";
    }

    /**
     * Move the people of one site out of a data source.
     * Returns {archived, batchId, skippedEmpty}.
     */
    public static List<Object> archiveSite(String sourceConn, String provider, String user, String pass,
                                           String savedQuery, String keyCol, String siteCol, String site,
                                           String archivePath, String photoCachePath,
                                           long sourceId, String sourceName, String note, String by) {
        DbTools.WritePlan plan = DbTools.plan(savedQuery);
        // A non-empty reason from the plan means the query can't be written through, so nothing is
        // opened.
        if (!plan.reason.isEmpty()) {
            throw new RuntimeException("This data source can't be changed: " + plan.reason);
        }
        // An empty site means archiving the rows whose site is NULL or blank.
        String siteWant = site == null ? "" : site.trim();
        try (Connection main = DbTools.open(sourceConn, provider, user, pass, false);
             Connection arch = openArchive(archivePath)) {

            Set<String> liveCols = DbTools.tableColumns(main, plan, provider);
            // The site column must resolve to a live column, or the filter could not be built.
            String siteColReal = DbTools.colFor(plan, siteCol, provider, liveCols);
            if (siteColReal == null) {
                throw new RuntimeException("The site field " + siteCol + " is not a column of " + plan.table);
            }
            // May be null; only the non-SQLite path demands a key column.
            String keyColReal = DbTools.colFor(plan, keyCol, provider, liveCols);
            // The saved query's own filter is AND-ed in, so only rows visible through the data
            // source are moved.
            String whereAll = queryWhere(savedQuery);
            // The stored site is trimmed before comparing, so "North " matches "North". The blank
            // case binds no parameter, which is why every later bind of siteWant is guarded by
            // !siteWant.isEmpty().
            String siteSql = siteWant.isEmpty()
                    ? "(" + siteColReal + " IS NULL OR LTRIM(RTRIM(" + siteColReal + ")) = '')"
                    : "LTRIM(RTRIM(" + siteColReal + ")) = ?";
            String pred = siteSql + (whereAll.isEmpty() ? "" : " AND (" + whereAll + ")");
            boolean sqlite = DbTools.isSqlite(provider);

            List<String> cols = new ArrayList<>();
            List<Boolean> auto = new ArrayList<>();
            List<Row> rows = new ArrayList<>();
            try {
                ResultSet rs = null;
                PreparedStatement ps = null;
                try {
                    try {
                        // On SQLite the rowid is selected as column 1 so the later delete can
                        // target exactly the rows that were copied.
                        ps = main.prepareStatement("SELECT " + (sqlite ? "rowid AS \"__bs_rowid\", " : "")
                                + "* FROM " + plan.table + " WHERE " + pred);
                        if (!siteWant.isEmpty()) ps.setString(1, siteWant);
                        rs = ps.executeQuery();
                    } catch (SQLException e) {
                        // If the rowid query fails, the query is retried without it and sqlite is
                        // set false. From then on the table is handled like other providers: a key
                        // column is required and deletion goes by key.
                        if (!sqlite) throw e;
                        try {
                            if (ps != null) ps.close();
                        } catch (Exception ignore) {
                        }
                        sqlite = false;
                        ps = main.prepareStatement("SELECT * FROM " + plan.table + " WHERE " + pred);
                        if (!siteWant.isEmpty()) ps.setString(1, siteWant);
                        rs = ps.executeQuery();
                    }
                    ResultSetMetaData md = rs.getMetaData();
                    // First data column in the result; 2 skips the rowid column, so cols and auto
                    // never include it.
                    int off = sqlite ? 2 : 1;
                    // an INTEGER PRIMARY KEY column is the rowid alias and counts as generated
                    Set<String> pkCols = integerPrimaryKey(main, provider, plan.table);
                    for (int i = off; i <= md.getColumnCount(); i++) {
                        cols.add(md.getColumnLabel(i));
                        boolean a;
                        try {
                            a = md.isAutoIncrement(i);
                        } catch (Exception e) {
                            // A driver that can't answer isAutoIncrement is treated as reporting
                            // no generated column.
                            a = false;
                        }
                        // auto decides which columns restore may leave out when a full insert
                        // fails.
                        auto.add(a || pkCols.contains(md.getColumnLabel(i).toLowerCase(Locale.ROOT)));
                    }
                    // Missing columns give -1, and text() returns "" for them.
                    int kc = indexOfLabel(cols, keyColReal);
                    int fnC = indexOfLabel(cols, DbTools.colFor(plan, "FullName", provider, liveCols));
                    int ffC = indexOfLabel(cols, DbTools.colFor(plan, "FirstName", provider, liveCols));
                    int flC = indexOfLabel(cols, DbTools.colFor(plan, "LastName", provider, liveCols));
                    int idC = indexOfLabel(cols, DbTools.colFor(plan, "EmployeeID", provider, liveCols));
                    while (rs.next()) {
                        Row row = new Row();
                        if (sqlite) row.rowid = rs.getLong(1);
                        for (int i = 0; i < cols.size(); i++) row.vals.add(rs.getObject(i + off));
                        row.key = text(rs, kc, off);
                        // Without an EmployeeID column the key is stored as the employee id.
                        row.emp = idC >= 0 ? text(rs, idC, off) : row.key;
                        String nm = text(rs, fnC, off);
                        // The name falls back from FullName to first plus last, then to the key.
                        // For example, an empty FullName with FirstName "Ana" and an empty
                        // LastName gives "Ana".
                        if (nm.isEmpty()) nm = (text(rs, ffC, off) + " " + text(rs, flC, off)).trim();
                        row.name = nm.isEmpty() ? row.key : nm;
                        rows.add(row);
                    }
                } finally {
                    if (rs != null) try {
                        rs.close();
                    } catch (Exception ignore) {
                    }
                    if (ps != null) try {
                        ps.close();
                    } catch (Exception ignore) {
                    }
                }

                // Outside SQLite a row with an empty key could not be targeted by the delete, so
                // it is left in place and counted. On SQLite the rowid identifies every row, so
                // none are dropped.
                int skippedEmpty = 0;
                if (!sqlite) {
                    if (keyColReal == null) throw new RuntimeException("The key field " + keyCol + " is not a column of " + plan.table);
                    List<Row> ok = new ArrayList<>();
                    for (Row r : rows) {
                        if (!r.key.isEmpty()) ok.add(r);
                        else skippedEmpty++;
                    }
                    rows = ok;
                }
                if (rows.isEmpty()) {
                    // Nothing to move: returns {0, 0L, skippedEmpty} without writing any batch.
                    return new ArrayList<>(List.of(0, 0L, skippedEmpty));
                }

                // One timestamp is shared by the batch and all of its people.
                String when = now();
                Connection cache = openMain(photoCachePath);
                long batchId;
                long logId;
                try {
                    // Batch, people, values and log go in one transaction, so a partial copy never
                    // remains in the archive.
                    arch.setAutoCommit(false);
                    try (PreparedStatement ins = arch.prepareStatement(
                            "INSERT INTO archive_batches (source_id, source_name, table_name, site_field, site, people, note, archived_at, archived_by) VALUES (?,?,?,?,?,?,?,?,?)")) {
                        ins.setLong(1, sourceId);
                        ins.setString(2, sourceName);
                        ins.setString(3, plan.table);
                        // Stores the site field name as given, not the resolved column.
                        ins.setString(4, siteCol);
                        ins.setString(5, siteWant);
                        ins.setInt(6, rows.size());
                        ins.setString(7, note);
                        ins.setString(8, when);
                        ins.setString(9, by);
                        ins.executeUpdate();
                    }
                    // last_insert_rowid is per connection, so it is read right after the insert it
                    // belongs to.
                    batchId = lastId(arch);
                    try (PreparedStatement insP = arch.prepareStatement(
                            "INSERT INTO archived_people (batch_id, source_id, source_name, site, rec_key, full_name, employee_id, cached_photo, note, archived_at, archived_by) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                         PreparedStatement insV = arch.prepareStatement(
                                 "INSERT INTO archived_values (person_id, ord, col, kind, txt, bin, auto) VALUES (?,?,?,?,?,?,?)")) {
                        for (Row row : rows) {
                            insP.setLong(1, batchId);
                            insP.setLong(2, sourceId);
                            insP.setString(3, sourceName);
                            insP.setString(4, siteWant);
                            insP.setString(5, row.key);
                            insP.setString(6, row.name);
                            insP.setString(7, row.emp);
                            // The cached photo travels with the person so restore can refill the
                            // cache.
                            byte[] cached = cachedPhoto(cache, sourceId, row.key);
                            if (cached == null) insP.setNull(8, Types.BLOB);
                            else insP.setBytes(8, cached);
                            insP.setString(9, note);
                            insP.setString(10, when);
                            insP.setString(11, by);
                            insP.executeUpdate();
                            long personId = lastId(arch);
                            for (int i = 0; i < cols.size(); i++) {
                                Object v = row.vals.get(i);
                                insV.setLong(1, personId);
                                // ord is the column position, so restore's ORDER BY ord reproduces
                                // the column order.
                                insV.setInt(2, i);
                                insV.setString(3, cols.get(i));
                                insV.setString(4, kind(v));
                                // Byte arrays go to bin with a null txt. Everything else is stored
                                // as text through txt(), and a null value keeps txt null under
                                // kind "n".
                                if (v instanceof byte[] b) {
                                    insV.setNull(5, Types.VARCHAR);
                                    insV.setBytes(6, b);
                                } else {
                                    if (v == null) insV.setNull(5, Types.VARCHAR);
                                    else insV.setString(5, txt(v));
                                    insV.setNull(6, Types.BLOB);
                                }
                                insV.setInt(7, auto.get(i) ? 1 : 0);
                                insV.executeUpdate();
                            }
                        }
                    }
                    log(arch, "archive", sourceName, siteWant, rows.size(), by, note);
                    // The log id is kept so removeBatch can delete this entry if the live delete
                    // fails.
                    logId = lastId(arch);
                    arch.commit();
                } catch (Exception e) {
                    try {
                        arch.rollback();
                    } catch (Exception ignore) {
                    }
                    // The cache is closed here because the code that normally closes it is not
                    // reached after this throw.
                    if (cache != null) DbTools.quietClose(cache);
                    throw e; // the copy failed - the live data is untouched
                } finally {
                    try {
                        arch.setAutoCommit(true);
                    } catch (Exception ignore) {
                    }
                }

                // The copies are safe on the archive - now remove the people from the live data.
                boolean mainAuto = main.getAutoCommit();
                try {
                    main.setAutoCommit(false);
                    if (sqlite) {
                        try (PreparedStatement d = main.prepareStatement(
                                "DELETE FROM " + plan.table + " WHERE rowid = ? AND " + pred)) {
                            for (Row row : rows) {
                                d.setLong(1, row.rowid);
                                if (!siteWant.isEmpty()) d.setString(2, siteWant);
                                // Anything other than exactly one deleted row aborts the whole
                                // delete, so either every copied row leaves the live table or none
                                // does.
                                if (d.executeUpdate() != 1) {
                                    throw new SQLException(row.name + " was changed by another user while archiving");
                                }
                            }
                        }
                    } else {
                        for (Row row : rows) {
                            // Prepared per row because the key condition's SQL comes from the key
                            // value. The site parameter, when present, is bound first, and the key
                            // binds start after it.
                            try (PreparedStatement d = main.prepareStatement(
                                    "DELETE FROM " + plan.table + " WHERE " + pred + " AND "
                                            + DbTools.keyWhere(keyColReal, provider, row.key))) {
                                int p = 1;
                                if (!siteWant.isEmpty()) d.setString(p++, siteWant);
                                DbTools.bindKey(d, p, provider, row.key);
                                // Zero rows aborts everything; more than one row sharing a key is
                                // accepted and deleted together.
                                if (d.executeUpdate() == 0) {
                                    throw new SQLException(row.name + " was changed by another user while archiving");
                                }
                            }
                        }
                    }
                    main.commit();
                } catch (Exception e) {
                    try {
                        main.rollback();
                    } catch (Exception ignore) {
                    }
                    // The live delete was rolled back, so the archive copy is removed too and the
                    // people exist only in the live data.
                    removeBatch(arch, batchId, logId);
                    if (cache != null) DbTools.quietClose(cache);
                    throw new RuntimeException("Nothing was archived - the people could not be removed from "
                            + plan.table + ": " + DbTools.wrap(e).getMessage(), e);
                } finally {
                    try {
                        main.setAutoCommit(mainAuto);
                    } catch (Exception ignore) {
                    }
                }

                // The people are archived and removed - drop their cached photos. Best-effort housekeeping.
                if (cache != null) {
                    try (PreparedStatement dp = cache.prepareStatement(
                            "DELETE FROM photo_cache WHERE source_id = ? AND key = ?")) {
                        for (Row row : rows) {
                            if (row.key.isEmpty()) continue;
                            dp.setLong(1, sourceId);
                            dp.setString(2, row.key);
                            dp.executeUpdate();
                        }
                    } catch (Exception ignore) {
                    }
                    DbTools.quietClose(cache);
                }
                // Returns {people archived, batch id, rows skipped for an empty key}.
                return new ArrayList<>(List.of(rows.size(), batchId, skippedEmpty));
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw DbTools.wrap(e);
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw DbTools.wrap(e);
        }
    }

    /** The single INTEGER PRIMARY KEY column of a SQLite table, lower-cased - it is the rowid alias. */
    static Set<String> integerPrimaryKey(Connection main, String provider, String table) {
        // Non-SQLite providers get an empty set, so only isAutoIncrement marks their generated
        // columns.
        Set<String> out = new HashSet<>();
        if (!DbTools.isSqlite(provider)) return out;
        List<String> pks = new ArrayList<>();
        String pkType = "";
        try (Statement s = main.createStatement();
             ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (rs.getInt("pk") > 0) {
                    pks.add(rs.getString("name"));
                    // String.valueOf turns a null type into "null", which does not equal INTEGER.
                    pkType = String.valueOf(rs.getString("type"));
                }
            }
        } catch (Exception ignore) {
            return out;
        }
        // Only a single-column key declared exactly INTEGER qualifies. "id INTEGER PRIMARY KEY"
        // gives {"id"}, while "id INT PRIMARY KEY" or a two-column key gives an empty set.
        if (pks.size() == 1 && pkType.trim().equalsIgnoreCase("INTEGER")) {
            out.add(pks.get(0).toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * col indexes the cols list from 0, and off shifts it to the result column. Null and binary
     * values read as "", and strings are trimmed.
     */
    static String text(ResultSet rs, int col, int off) throws SQLException {
        if (col < 0) return "";
        Object v = rs.getObject(col + off);
        if (v == null || v instanceof byte[]) return "";
        String s = rs.getString(col + off);
        return s == null ? "" : s.trim();
    }

    static byte[] cachedPhoto(Connection cache, long sourceId, String key) {
        // Returns null without a cache, for a blank key, for no row, for an empty blob or on any
        // error, so photo trouble never stops archiving.
        if (cache == null || key == null || key.isEmpty()) return null;
        try (PreparedStatement ps = cache.prepareStatement(
                "SELECT photo FROM photo_cache WHERE source_id = ? AND key = ?")) {
            ps.setLong(1, sourceId);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    byte[] b = rs.getBytes(1);
                    return b == null || b.length == 0 ? null : b;
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Must run on the connection that made the insert and before its next insert, or it returns
     * another row's id.
     */
    static long lastId(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT last_insert_rowid()")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Takes its own timestamp and throws on failure, so it joins and can abort the caller's
     * transaction.
     */
    static void log(Connection arch, String action, String sourceName, String site, int people,
                    String by, String detail) throws SQLException {
        try (PreparedStatement ps = arch.prepareStatement(
                "INSERT INTO archive_log (ts, action, source_name, site, people, by_user, detail) VALUES (?,?,?,?,?,?,?)")) {
            ps.setString(1, now());
            ps.setString(2, action);
            ps.setString(3, sourceName);
            ps.setString(4, site);
            ps.setInt(5, people);
            ps.setString(6, by);
            ps.setString(7, detail);
            ps.executeUpdate();
        }
    }

    /** Undo an archive batch and its log entry. */
    static void removeBatch(Connection arch, long batchId, long logId) {
        try {
            arch.setAutoCommit(false);
            try (Statement s = arch.createStatement()) {
                s.executeUpdate("DELETE FROM archived_values WHERE person_id IN (SELECT id FROM archived_people WHERE batch_id = " + batchId + ")");
                s.executeUpdate("DELETE FROM archived_people WHERE batch_id = " + batchId);
                s.executeUpdate("DELETE FROM archive_batches WHERE id = " + batchId);
                s.executeUpdate("DELETE FROM archive_log WHERE id = " + logId);
            }
            arch.commit();
        } catch (Exception ignore) {
            try {
                arch.rollback();
            } catch (Exception ignored) {
            }
        } finally {
            try {
                arch.setAutoCommit(true);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Codes read back by bindValue. Any type not listed, strings included, becomes "t".
     */
    static String kind(Object v) {
        if (v == null) return "n";
        if (v instanceof byte[]) return "b";
        if (v instanceof Boolean) return "z";
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
                || v instanceof BigInteger) return "i";
        if (v instanceof Double || v instanceof Float) return "r";
        if (v instanceof BigDecimal) return "d";
        if (v instanceof Timestamp) return "ts";
        if (v instanceof java.sql.Date) return "dt";
        if (v instanceof Time) return "tm";
        return "t";
    }

    /**
     * Booleans become "1" or "0". BigDecimal is written without an exponent, so 1E+3 gives "1000".
     * A Float is widened to double before formatting. Timestamp, Date and Time use toString, whose
     * form the matching valueOf in bindValue reads back.
     */
    static String txt(Object v) {
        if (v instanceof Boolean b) return b ? "1" : "0";
        if (v instanceof BigDecimal bd) return bd.toPlainString();
        if (v instanceof Double d) return Double.toString(d);
        if (v instanceof Float f) return Double.toString(f);
        return String.valueOf(v);
    }

    static void bindValue(PreparedStatement ps, int i, String kind, String txt, byte[] bin, int colType)
            throws SQLException {
        switch (kind) {
            // A null is bound with the live column's SQL type; VARCHAR is used when the driver
            // reports OTHER or NULL.
            case "n" -> ps.setNull(i, (colType == Types.OTHER || colType == Types.NULL) ? Types.VARCHAR : colType);
            case "b" -> {
                if (bin == null) ps.setNull(i, Types.VARBINARY);
                else ps.setBytes(i, bin);
            }
            // Accepts "1" or "true" in any case; any other text binds false.
            case "z" -> ps.setBoolean(i, "1".equals(txt) || "true".equalsIgnoreCase(txt));
            // Parsed through BigDecimal, so "42" and "42.0" both bind 42.
            case "i" -> ps.setLong(i, new BigDecimal(txt).longValue());
            case "r" -> ps.setDouble(i, Double.parseDouble(txt));
            case "d" -> ps.setBigDecimal(i, new BigDecimal(txt));
            case "ts" -> ps.setTimestamp(i, Timestamp.valueOf(txt));
            case "dt" -> ps.setDate(i, java.sql.Date.valueOf(txt));
            case "tm" -> ps.setTime(i, Time.valueOf(txt));
            // "t" and any unknown code bind as plain text.
            default -> ps.setString(i, txt);
        }
    }

    /**
     * WHERE 1 = 0 returns no rows but still gives the column metadata. Keys are lower-cased labels
     * and values are java.sql.Types codes; restore uses them to drop vanished columns and to type
     * nulls.
     */
    static Map<String, Integer> columnTypes(Connection main, String table) throws SQLException {
        Map<String, Integer> out = new HashMap<>();
        try (Statement s = main.createStatement();
             ResultSet rs = s.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                out.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
            }
        }
        return out;
    }

    /**
     * Put archived people back into their source.
     * Returns {restored, skipped, message, fetched} - fetched is the restored rows laid out as the data source query.
     */
    public static List<Object> restore(String sourceConn, String provider, String user, String pass,
                                       String savedQuery, String keyCol, String archivePath, String photoCachePath,
                                       long sourceId, List<?> archivedIds, String by) {
        DbTools.WritePlan plan = DbTools.plan(savedQuery);
        // The same write check as archiving, made before any connection opens.
        if (!plan.reason.isEmpty()) {
            throw new RuntimeException("This data source can't be changed: " + plan.reason);
        }
        try (Connection main = DbTools.open(sourceConn, provider, user, pass, false);
             Connection arch = openArchive(archivePath)) {

            Set<String> liveCols = DbTools.tableColumns(main, plan, provider);
            // When the key column does not resolve, the duplicate check below is skipped.
            String keyReal = DbTools.colFor(plan, keyCol, provider, liveCols);
            Map<String, Integer> colTypes = columnTypes(main, plan.table);
            Connection cache = openMain(photoCachePath);

            // back collects the archive ids that were inserted. Only these are removed from the
            // archive, counted, and described in fetched.
            List<Long> back = new ArrayList<>();
            List<Map<String, Object[]>> fetched = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            Map<String, Integer> perSite = new HashMap<>();
            int skipped = 0;
            try {
                for (Object idObj : archivedIds) {
                    long id;
                    try {
                        // Any id whose text parses as a number is accepted, so "12" and 12.0 both
                        // give 12. Unparsable ids are passed over without counting as skipped.
                        id = new BigDecimal(String.valueOf(idObj).trim()).longValue();
                    } catch (Exception e) {
                        continue;
                    }
                    String name = "", site = "", key = "";
                    long rowSrcId = -1;
                    byte[] photo = null;
                    try (PreparedStatement ps = arch.prepareStatement(
                            "SELECT source_id, rec_key, full_name, site, cached_photo FROM archived_people WHERE id = ?")) {
                        ps.setLong(1, id);
                        try (ResultSet rs = ps.executeQuery()) {
                            // An unknown id is also passed over without being counted.
                            if (!rs.next()) continue;
                            rowSrcId = rs.getLong(1);
                            key = nz(rs.getString(2));
                            name = nz(rs.getString(3));
                            site = nz(rs.getString(4));
                            photo = rs.getBytes(5);
                        }
                    }
                    // The message label reads like "Ana Lima (E17)", or just the key when there is
                    // no name.
                    String label = name.isEmpty() ? key : name + (key.isEmpty() ? "" : " (" + key + ")");
                    // People archived from another data source are refused, since their columns
                    // belong to another table.
                    if (rowSrcId != sourceId) {
                        skipped++;
                        errors.add(label + ": archived from another data source");
                        continue;
                    }
                    // A person whose key is already live stays in the archive instead of being
                    // inserted a second time.
                    if (keyReal != null && !key.isEmpty()) {
                        try (PreparedStatement ch = main.prepareStatement(
                                "SELECT COUNT(*) FROM " + plan.table + " WHERE "
                                        + DbTools.keyWhere(keyReal, provider, key))) {
                            DbTools.bindKey(ch, 1, provider, key);
                            try (ResultSet rs = ch.executeQuery()) {
                                if (rs.next() && rs.getInt(1) > 0) {
                                    skipped++;
                                    errors.add(label + ": already in the live data - left in the archive");
                                    continue;
                                }
                            }
                        }
                    }

                    List<String> cols = new ArrayList<>();
                    List<String[]> vals = new ArrayList<>();
                    List<byte[]> bins = new ArrayList<>();
                    List<Boolean> auto = new ArrayList<>();
                    try (PreparedStatement gv = arch.prepareStatement(
                            "SELECT col, kind, txt, bin, auto FROM archived_values WHERE person_id = ? ORDER BY ord")) {
                        gv.setLong(1, id);
                        try (ResultSet rs = gv.executeQuery()) {
                            while (rs.next()) {
                                String c = rs.getString(1);
                                // The column-type lookup is lower-cased, so columns match the live
                                // table case-insensitively.
                                if (!colTypes.containsKey(c.toLowerCase(Locale.ROOT))) continue; // column is gone
                                cols.add(c);
                                vals.add(new String[]{rs.getString(2), rs.getString(3)});
                                bins.add(rs.getBytes(4));
                                auto.add(rs.getInt(5) == 1);
                            }
                        }
                    }
                    // With no surviving columns there is nothing to insert.
                    if (cols.isEmpty()) {
                        skipped++;
                        errors.add(label + ": no matching columns in " + plan.table);
                        continue;
                    }
                    boolean skipAuto = false;
                    // The first attempt inserts every surviving column. If it fails and some
                    // column is marked auto, the insert is retried without those columns so the
                    // database generates them. Otherwise the person is skipped with the driver's
                    // message.
                    try {
                        insert(main, provider, plan.table, cols, vals, bins, auto, colTypes, false);
                    } catch (SQLException e) {
                        boolean hasAuto = auto.contains(true);
                        if (hasAuto) {
                            try {
                                insert(main, provider, plan.table, cols, vals, bins, auto, colTypes, true);
                                skipAuto = true;
                            } catch (SQLException e2) {
                                skipped++;
                                errors.add(label + ": " + DbTools.wrap(e2).getMessage());
                                continue;
                            }
                        } else {
                            skipped++;
                            errors.add(label + ": " + DbTools.wrap(e).getMessage());
                            continue;
                        }
                    }
                    // Reached only after a successful insert.
                    back.add(id);
                    Map<String, Object[]> asSaved = new HashMap<>();
                    for (int i = 0; i < cols.size(); i++) {
                        // Values left out by the retry are recorded as null, because the row holds
                        // generated values instead. Each entry is {kind, txt, bin} under the
                        // lower-cased column name.
                        boolean nulled = skipAuto && auto.get(i);
                        asSaved.put(cols.get(i).toLowerCase(Locale.ROOT), new Object[]{
                                nulled ? "n" : vals.get(i)[0],
                                nulled ? null : vals.get(i)[1],
                                nulled ? null : bins.get(i)});
                    }
                    fetched.add(asSaved);
                    // Counts per archived site feed one log entry per site.
                    perSite.merge(site, 1, Integer::sum);
                    // INSERT OR REPLACE overwrites any cache entry for the same key; errors are
                    // ignored.
                    if (cache != null && photo != null && photo.length > 0 && !key.isEmpty()) {
                        try (PreparedStatement pc = cache.prepareStatement(
                                "INSERT OR REPLACE INTO photo_cache (source_id, key, photo) VALUES (?,?,?)")) {
                            pc.setLong(1, sourceId);
                            pc.setString(2, key);
                            pc.setBytes(3, photo);
                            pc.executeUpdate();
                        } catch (Exception ignore) {
                        }
                    }
                }
            } finally {
                // The cache is closed even when the loop throws.
                if (cache != null) DbTools.quietClose(cache);
            }

            if (!back.isEmpty()) {
                // Archive cleanup is one transaction, so a failure leaves all copies in place.
                arch.setAutoCommit(false);
                try {
                    try (PreparedStatement delV = arch.prepareStatement("DELETE FROM archived_values WHERE person_id = ?");
                         PreparedStatement delP = arch.prepareStatement("DELETE FROM archived_people WHERE id = ?")) {
                        for (long id : back) {
                            delV.setLong(1, id);
                            delV.executeUpdate();
                            delP.setLong(1, id);
                            delP.executeUpdate();
                        }
                    }
                    String srcName = "";
                    // Read before emptied batches are dropped, so restoring a whole site keeps the
                    // source name in the log.
                    try (PreparedStatement gn = arch.prepareStatement(
                            "SELECT source_name FROM archive_batches WHERE source_id = ? ORDER BY id DESC LIMIT 1")) {
                        gn.setLong(1, sourceId);
                        try (ResultSet rs = gn.executeQuery()) {
                            if (rs.next()) srcName = nz(rs.getString(1));
                        }
                    }
                    try (Statement s = arch.createStatement()) {
                        // Batches with no people left are dropped; a partly restored batch stays.
                        s.executeUpdate("DELETE FROM archive_batches WHERE id NOT IN "
                                + "(SELECT DISTINCT batch_id FROM archived_people)");
                    }
                    for (Map.Entry<String, Integer> e : perSite.entrySet()) {
                        log(arch, "restore", srcName, e.getKey(), e.getValue(), by, "");
                    }
                    arch.commit();
                } catch (Exception e) {
                    try {
                        arch.rollback();
                    } catch (Exception ignore) {
                    }
                    errors.add("Restored, but the archive copies could not be removed: " + DbTools.wrap(e).getMessage());
                } finally {
                    arch.setAutoCommit(true);
                }
            }
            // Result order is {restored, skipped, newline-joined messages, fetched rows}.
            List<Object> out = new ArrayList<>();
            out.add(back.size());
            out.add(skipped);
            out.add(String.join("\n", errors));
            out.add(asFetched(main, plan, fetched, errors));
            return out;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw DbTools.wrap(e);
        }
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lay the restored values out as rows of the data source query:
     * the column labels first, then one row per restored person.
     */
    static List<Object> asFetched(Connection main, DbTools.WritePlan plan,
                                  List<Map<String, Object[]>> fetched, List<String> errors) {
        List<Object> result = new ArrayList<>();
        // Empty when nothing was restored.
        if (fetched.isEmpty()) return result;
        String[] cols;
        try {
            Matcher sel = DbTools.SELECT.matcher(plan.sql.trim());
            // The data source's own select list is used, so labels match what the query shows; "*"
            // is used when the pattern does not match.
            String selist = sel.matches() ? sel.group(1) : "*";
            try (Statement s = main.createStatement();
                 ResultSet rs = s.executeQuery("SELECT " + selist + " FROM " + plan.table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                cols = new String[md.getColumnCount()];
                for (int i = 0; i < cols.length; i++) cols[i] = md.getColumnLabel(i + 1);
            }
        } catch (Exception ignore) {
            // Metadata failure gives an empty result instead of an error.
            return result;
        }
        // map each visible column back to the planned column name stored in archived_values
        String[] liveBy = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            for (Map.Entry<String, String> e : plan.cols.entrySet()) {
                if (e.getKey().equalsIgnoreCase(cols[i])) {
                    liveBy[i] = unquote(e.getValue());
                    break;
                }
            }
            // Labels with no plan entry fall back to their own name only for a "*" plan; otherwise
            // they stay null and their cells become "".
            if (liveBy[i] == null && plan.star) liveBy[i] = cols[i];
        }
        // The first element is the label array, then one Object[] per restored person, in restore
        // order.
        result.add(cols);
        for (Map<String, Object[]> asSaved : fetched) {
            Object[] out = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                Object[] sv = liveBy[i] == null ? null : asSaved.get(liveBy[i].toLowerCase(Locale.ROOT));
                // A column labelled "photo" gets the raw bytes of a binary value and null
                // otherwise. Other columns get "" for null or binary values and trimmed text for
                // everything else.
                boolean photo = cols[i].equalsIgnoreCase("photo");
                if (sv == null || "n".equals(sv[0])) {
                    out[i] = photo ? null : "";
                } else if ("b".equals(sv[0])) {
                    out[i] = photo ? sv[2] : "";
                } else {
                    out[i] = photo ? null : String.valueOf(sv[1]).trim();
                }
            }
            result.add(out);
        }
        return result;
    }

    /**
     * Binds by position in use, not by original index. For example, cols [id, name, site] with
     * auto [true, false, false] and skipAutoCols true produce INSERT INTO t (name, site) VALUES
     * (?, ?), with names quoted for the provider. A column without a known type is bound as
     * VARCHAR.
     */
    static void insert(Connection main, String provider, String table, List<String> cols, List<String[]> vals,
                       List<byte[]> bins, List<Boolean> auto, Map<String, Integer> colTypes, boolean skipAutoCols)
            throws SQLException {
        List<Integer> use = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            if (skipAutoCols && auto.get(i)) continue;
            use.add(i);
        }
        StringBuilder names = new StringBuilder("INSERT INTO ").append(table).append(" (");
        for (int k = 0; k < use.size(); k++) {
            names.append(k == 0 ? "" : ", ").append(DbTools.quote(provider, cols.get(use.get(k))));
        }
        names.append(") VALUES (");
        for (int k = 0; k < use.size(); k++) names.append(k == 0 ? "?" : ", ?");
        names.append(")");
        try (PreparedStatement ps = main.prepareStatement(names.toString())) {
            for (int k = 0; k < use.size(); k++) {
                int i = use.get(k);
                Integer t = colTypes.get(cols.get(i).toLowerCase(Locale.ROOT));
                bindValue(ps, k + 1, vals.get(i)[0], vals.get(i)[1], bins.get(i), t == null ? Types.VARCHAR : t);
            }
            ps.executeUpdate();
        }
    }

}
