/*
 * Keeps the application's one SQLite connection and every query run on it: schema creation and
 * upgrades, cardholders, departments, sites, printers, card designs, data sources, card links, the
 * print log and settings. _init must run first: it loads local.json, picks the local or shared
 * data folder, opens garmedor.db with the journal mode that folder allows, builds the schema and,
 * for a new file, adds sample rows. Reads go through _query, _queryone and _scalar, which turn
 * rows into Maps of strings (photo columns as bytes) and null results into "". Per-PC values go
 * through _localget and _localput into local.json, not into the shared settings table. Static
 * fields hold shared state: the connection, folder paths, the shared flag, the Org-field cache and
 * the note left by _nextidfrom.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.SQL;
import anywheresoftware.b4j.objects.collections.JSONParser;

/**
 * Static data module. It holds one SQLite connection (_sql1) to garmedor.db in _datadir, keeps
 * per-PC settings in local.json in _localdir, and records changes through _audit. Most methods
 * that return String give "" on success.
 */
public class db {
    public static Common __c = null;

    public static db mostCurrent = new db();

    /**
     * Runtime context for this module; every catch block stores its exception here so that
     * Common.LastException(ba) can read the message back.
     */
    public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.db", null);

    public static ui _ui = null;

    public static main _main = null;

    public static auth _auth = null;

    public static JFX _fx = null;

    /**
     * The one connection every query here uses. _process_globals creates it unopened and _init
     * opens it, so nothing may query before _init has run.
     */
    public static SQL _sql1 = null;

    /**
     * Folder that holds garmedor.db and its assets folder. It equals _localdir unless local.json
     * names a dataDir that _folderreachable accepts at start.
     */
    public static String _datadir = "";

    public static String _assetsdir = "";

    /**
     * Per-PC folder taken from main._appfolder; local.json always lives here, even when the
     * database is on a shared folder.
     */
    public static String _localdir = "";

    /**
     * True when _datadir and _localdir differ, compared ignoring case. It selects the DELETE
     * journal instead of WAL, and it makes the compact and copy routines skip WAL checkpoints.
     */
    public static boolean _shared = false;

    /**
     * Message set by _init when the configured shared folder cannot be reached; stays ""
     * otherwise.
     */
    public static String _startupwarning = "";

    /**
     * Message set by _addcolumn when an ALTER TABLE fails and the column is still missing
     * afterwards.
     */
    public static String _schemawarning = "";

    /**
     * In-memory copy of local.json. _localget and _localput load it first when it is not
     * initialised, and _localput writes the whole map back on each change.
     */
    public static Map _localcfg = null;

    /**
     * Cached host name: "" means not yet looked up, and "-" means the lookup failed and is not
     * tried again.
     */
    public static String _hostname = "";

    /**
     * Copy of the three Org settings, plus the millisecond time it was read. _addorgfields reuses
     * it for up to 15 seconds, and _putsetting sets the time to 0 so the next call reloads it.
     */
    public static Map _orgcache = null;

    public static long _orgcachetime = 0L;

    /**
     * Column definitions of cardholders. The CREATE TABLE in _createschema and the rebuild in
     * _splitholderphotos both use this text, so both produce the same table.
     */
    public static String _holders_ddl = "";

    public static String _statuses = "";

    /**
     * Filter value that _holdersquery reads as every status except Inactive; it is not one of the
     * stored statuses.
     */
    public static String _status_current = "";

    /**
     * Columns that _saveholder writes, in this order. Its argument list is built by splitting this
     * text, so placeholders and values line up only while this order is kept.
     */
    public static String _holder_cols = "";

    /**
     * Note set by each _nextidfrom call about the ID it built on and any IDs it skipped; "" when
     * no ID was suggested.
     */
    public static String _nextidnote = "";

    public static archive _archive = null;

    public static accesssync _accesssync = null;

    public static audit _audit = null;

    public static diag _diag = null;

    public static licence _licence = null;

    public static printerio _printerio = null;

    public static sharing _sharing = null;

    public static templateio _templateio = null;

    public static updates _updates = null;

    public static httputils2service _httputils2service = null;

    static {
        // Registers this module's subs with the runtime. The SHELL and CREATE events are raised by
        // hand only when running under a shell BA.
        ba.loadHtSubs(db.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.db", ba);
        }
    }

    public static Class<?> getObject() {
        return com.elranex.garmedor.db.class;
    }

    /**
     * Picks the data source this PC reads from. A numeric activeSourceId in local.json wins when
     * that row still exists. Otherwise the row flagged is_active is used. Failing both, a built-in
     * map with id 0 stands for the local store; that map is never written to the table. So two PCs
     * sharing one database can use different sources.
     */
    public static Map _activesource() throws Exception {
        Map m = null;
        String s = "";
        Map m2 = null;
        String sourceid = _localget("activeSourceId", "");
        // A blank or non-numeric stored id skips the lookup. A numeric id whose row was deleted
        // returns an empty map and falls through to the is_active flag.
        if (Common.IsNumber(sourceid)) {
            m = new Map();
            m2 = _queryone("SELECT * FROM sources WHERE id = ?", Common.ArrayToList(new Object[]{sourceid}));
            if (m2.getSize() > 0) {
                return m2;
            }
        }
        m = new Map();
        // An uninitialised list wrapper means "no parameters": _queryone passes it to _query,
        // which then runs the plain query.
        m2 = _queryone("SELECT * FROM sources WHERE is_active = 1 LIMIT 1", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
        if (m2.getSize() == 0) {
            m2 = Common.createMap(new Object[]{"id", 0, "name", "Local database", "kind", "local"});
        }
        return m2;
    }

    /**
     * Fills an empty BadgeID in a record with EmployeeID and FullName joined by a space, so "E7"
     * and "First Last" give "E7 First Last". The value is written under whatever spelling of the
     * key the record already uses, and _badgeAuto is set to that key name. A record with a
     * non-blank badge, or with neither source field, is left unchanged. Always returns "".
     */
    public static String _addbadgeid(Map m) throws Exception {
        String s = "";
        String s2 = "";
        String s3 = "";
        String field = "BadgeID";
        BA.IterableList ke = m.Keys();
        int step2 = ke.getSize();
        // Matching ignores case, so a record keyed "badgeid" is filled under that key instead of
        // gaining a second BadgeID entry.
        for (int i = 0; i < step2; i++) {
            String k = BA.ObjectToString(ke.Get(i));
            if (k.equalsIgnoreCase("BadgeID")) {
                field = k;
                break;
            }
        }
        if (!_nz(m.Get(field)).trim().equals("")) {
            return "";
        }
        String s4 = (_nz(m.Get("EmployeeID")).trim() + " " + _nz(m.Get("FullName")).trim()).trim();
        if (s4.equals("")) {
            return "";
        }
        m.Put("_badgeAuto", field);
        m.Put(field, s4);
        return "";
    }

    public static String _addcolumn(String table, String col, String type) throws Exception {
        if (_columnexists(table, col)) {
            return "";
        }
        try {
            _sql1.ExecNonQuery("ALTER TABLE " + table + " ADD COLUMN " + col + " " + type);
        } catch (Exception e) {
            ba.setLastException(e);
            if (!_columnexists(table, col)) {
                Common.LogImpl("052625414", "Schema: " + table + "." + col + " not added: " + Common.LastException(ba).getMessage(), 0);
                _schemawarning = "The database could not be upgraded for this version (" + Common.LastException(ba).getMessage() + "). Another PC may be using it - restart ID Badge Designer in a minute.";
            }
        }
        return "";
    }

    /**
     * Parses a date in the yyyy-MM-dd format set by _init and adds calendar months through
     * DateTime.Add, returning the same format; adding 24 gives the same day two years on. Text in
     * another format makes DateParse throw.
     */
    public static String _addmonths(String ds, int months) throws Exception {
        long add = 0;
        DateTime dateTime = Common.DateTime_2;
        long parse = DateTime.DateParse(ds);
        DateTime dateTime2 = Common.DateTime_2;
        DateTime dateTime3 = Common.DateTime_2;
        return DateTime.Date(DateTime.Add(parse, 0, months, 0));
    }

    /**
     * Copies OrgName, OrgAddress and OrgPhone into m, overwriting any keys of the same name. The
     * cache is reread from settings when it was never filled or is older than 15000 ms. A change
     * stored through a shared database therefore reaches the cache within 15 seconds, while a
     * local _putsetting forces a reload at once.
     */
    public static String _addorgfields(Map m) throws Exception {
        String s = "";
        if (_orgcache.IsInitialized()) {
            DateTime dateTime = Common.DateTime_2;
            if (DateTime.getNow() - _orgcachetime > 15000) {
                _orgcache = Common.createMap(new Object[]{"OrgName", _getsetting("OrgName", ""), "OrgAddress", _getsetting("OrgAddress", ""), "OrgPhone", _getsetting("OrgPhone", "")});
                DateTime dateTime2 = Common.DateTime_2;
                _orgcachetime = DateTime.getNow();
            }
        } else {
            _orgcache = Common.createMap(new Object[]{"OrgName", _getsetting("OrgName", ""), "OrgAddress", _getsetting("OrgAddress", ""), "OrgPhone", _getsetting("OrgPhone", "")});
            DateTime dateTime3 = Common.DateTime_2;
            _orgcachetime = DateTime.getNow();
        }
        BA.IterableList ke = _orgcache.Keys();
        int step2 = ke.getSize();
        for (int i = 0; i < step2; i++) {
            String k = BA.ObjectToString(ke.Get(i));
            m.Put(k, _orgcache.Get(k));
        }
        return "";
    }

    /**
     * Adds a site name unless it already exists, ignoring case. The name is trimmed and runs of
     * whitespace collapse to one space, so "  north   gate " becomes "north gate". If "North Gate"
     * is stored, that stored spelling is returned and nothing is inserted. A blank name returns
     * "", and the audit entry is written only for an insert.
     */
    public static String _addsite(String name) throws Exception {
        String key = "";
        String s = "";
        String n = Regex.Replace("\\s+", name.trim(), " ");
        if (n.equals("")) {
            return "";
        }
        String existing = _scalar("SELECT name FROM sites WHERE name = ? COLLATE NOCASE", Common.ArrayToList(new Object[]{n}));
        if (!existing.equals("")) {
            return existing;
        }
        _sql1.ExecNonQuery2("INSERT INTO sites (name, created_at, created_by) VALUES (?,?,?)", Common.ArrayToList(new Object[]{n, _now(), _currentuser()}));
        _audit._rec("Sites", "Site created", n, "");
        return n;
    }

    /**
     * Maps a flag to 1 or 0. Only "true" in any case and "1" give 1; null, "yes", "2" and "1.0"
     * all give 0.
     */
    public static int _b2i(Object v) throws Exception {
        String s = "";
        if (v == null) {
            return 0;
        }
        String s2 = BA.ObjectToString(v).toLowerCase(Common.stringLocale);
        if (s2.equals("true") || s2.equals("1")) {
            return 1;
        }
        return 0;
    }

    /**
     * Lists image files that sit directly in the backgrounds folder, chosen by extension (png,
     * jpg, jpeg, bmp or gif, in any case) and sorted ignoring case. Subfolders are skipped, and a
     * missing folder gives an empty list.
     */
    public static List _backgroundfiles() throws Exception {
        String s = "";
        String path = "";
        String n = "";
        List out = new List();
        out.Initialize();
        String dir = _backgroundsdir();
        if (!File.Exists(dir, "")) {
            return out;
        }
        BA.IterableList ff = File.ListFiles(dir);
        int step5 = ff.getSize();
        for (int i = 0; i < step5; i++) {
            n = BA.ObjectToString(ff.Get(i));
            String k = n.toLowerCase(Common.stringLocale);
            if (!File.IsDirectory(dir, n) && (k.endsWith(".png") || k.endsWith(".jpg") || k.endsWith(".jpeg") || k.endsWith(".bmp") || k.endsWith(".gif"))) {
                out.Add(n);
            }
        }
        out.SortCaseInsensitive(true);
        return out;
    }

    public static String _backgroundsdir() throws Exception {
        return File.Combine(_assetsdir, "backgrounds");
    }

    /**
     * Writes a copy of the live database through _copydatabase, which replaces any file of that
     * name, and then records the backup path in the audit log.
     */
    public static String _backupto(String folder, String name) throws Exception {
        _copydatabase(folder, name);
        _audit._rec("Data", "Database backed up", File.Combine(folder, name), "");
        return "";
    }

    /**
     * Returns the cached photo for a source record, or an empty array rather than null when no row
     * exists, so callers test the length.
     */
    public static byte[] _cachedphoto(int sourceid, String key) throws Exception {
        byte[] b = null;
        SQL.ResultSetWrapper rs = _sql1.ExecQuery2("SELECT photo FROM photo_cache WHERE source_id = ? AND key = ?", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key}));
        byte[] photo = new byte[0];
        if (rs.NextRow()) {
            photo = rs.GetBlob2(0);
        }
        rs.Close();
        return photo;
    }

    /**
     * Returns {issue date, expiry date} for printing a card, both as yyyy-MM-dd; the issue date is
     * always today. The expiry date depends on the rule from _expirymonthsfor. A rule of 0 gives
     * "". A negative rule keeps the card's own date, or "" if _datekey cannot read it. A positive
     * rule keeps the card's date when it is today or later, and otherwise gives today plus the
     * months; with a rule of 24 and a past card date, that is today plus 24 months.
     */
    public static String[] _carddates(int sourceid, String key, String fromCard) throws Exception {
        String today = "";
        String s = "";
        int months = 0;
        String expiry = "";
        String today2 = _today();
        String d = _datekey(fromCard);
        int months2 = _expirymonthsfor(sourceid, key);
        String expiry2 = "";
        if (months2 == 0) {
            expiry2 = "";
        } else if (months2 < 0) {
            expiry2 = d;
        } else if (d.equals("") || d.compareTo(today2) < 0) {
            expiry2 = _addmonths(today2, months2);
        } else {
            expiry2 = d;
        }
        String[] dates = new String[2];
        dates[0] = today2;
        dates[1] = expiry2;
        return dates;
    }

    /**
     * Finds the newest active link for a card. A non-empty hex UID is the only key used; the text
     * form is looked up only when no hex UID is given. Returns an empty map when nothing matches.
     */
    public static Map _cardowner(String uidhex, String uidtext) throws Exception {
        if (!uidhex.equals("")) {
            return _queryone("SELECT * FROM card_ids WHERE active = 1 AND uid_hex = ? ORDER BY id DESC LIMIT 1", Common.ArrayToList(new Object[]{uidhex}));
        }
        return _queryone("SELECT * FROM card_ids WHERE active = 1 AND uid_text = ? ORDER BY id DESC LIMIT 1", Common.ArrayToList(new Object[]{uidtext}));
    }

    /**
     * Works like _cardowner, but when the hex lookup fails it also tries the UID as text. The
     * engine's nfcFormatUid renders the hex UID in each listed format, and each rendering is
     * matched against uid_text, stopping at the first hit. The list order therefore decides which
     * link wins when several match. With no hex UID, only the text lookup runs.
     */
    public static Map _cardownerany(String uidhex, String uidtext) throws Exception {
        String s = "";
        String s2 = "";
        Map m = null;
        Map owner = _cardowner(uidhex, uidtext);
        if (owner.getSize() > 0 || uidhex.equals("")) {
            return owner;
        }
        // Try the UID in every text format a reader may have stored it in
        String[] formats = {"hex", "hexrev", "dec", "decrev", "dec10"};
        int i = 0;
        while (i < formats.length) {
            String it = formats[i];
            String ti = BA.ObjectToString(main._eng.RunMethod("nfcFormatUid", new Object[]{uidhex, it}));
            Map m2 = new Map();
            Map owner2 = _cardowner("", ti);
            if (owner2.getSize() <= 0) {
                i++;
            } else {
                return owner2;
            }
        }
        return owner;
    }

    /**
     * The card reader choice is kept per PC in local.json, not in the shared settings table.
     */
    public static String _cardreadername() throws Exception {
        return _localget("CardReader", "");
    }

    /**
     * Active card links for one source record, newest first.
     */
    public static List _cardsof(int sourceid, String key) throws Exception {
        return _query("SELECT * FROM card_ids WHERE active = 1 AND source_id = ? AND holder_key = ? ORDER BY id DESC", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key}));
    }

    /**
     * Shared setting for the card UID format; "hex" when it was never set.
     */
    public static String _carduidformat() throws Exception {
        return _getsetting("CardUidFormat", "hex");
    }

    /**
     * The row count goes into the audit entry before the DELETE runs; in the opposite order it
     * would always record 0 entries.
     */
    public static String _clearlog() throws Exception {
        _audit._rec("Print history", "Cleared", _scalar("SELECT COUNT(*) FROM print_log", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null)) + " entries", "");
        _sql1.ExecNonQuery("DELETE FROM print_log");
        return "";
    }

    public static boolean _columnexists(String table, String col) throws Exception {
        int i = 0;
        Map m = null;
        boolean found = false;
        Map m2 = new Map();
        BA.IterableList rows = _query("PRAGMA table_info(" + table + ")", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
        int step2 = rows.getSize();
        for (int i2 = 0; i2 < step2; i2++) {
            if (_nz(((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) rows.Get(i2))).Get("name")).equalsIgnoreCase(col)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Reclaims free space with VACUUM and reports the change as text such as "12.3 MB -> 8.1 MB",
     * summing the database and WAL files before and after. On failure it returns text starting
     * with "!", using a plainer message when the error mentions a lock or a busy state, and writes
     * no audit entry.
     */
    public static String _compact() throws Exception {
        long j = 0;
        String size = "";
        long before = _filebytes(_datadir, "garmedor.db") + _filebytes(_datadir, "garmedor.db-wal");
        try {
            // In WAL mode, the TRUNCATE checkpoint before VACUUM folds pending pages into the main
            // file, and the one after empties the WAL again so the after-size counts only the
            // compacted file. A shared folder uses the DELETE journal, so there is no WAL to
            // checkpoint.
            if (!_shared) {
                _sql1.ExecQuerySingleResult("PRAGMA wal_checkpoint(TRUNCATE)");
            }
            _sql1.ExecNonQuery("VACUUM");
            if (!_shared) {
                _sql1.ExecQuerySingleResult("PRAGMA wal_checkpoint(TRUNCATE)");
            }
        } catch (Exception e) {
            ba.setLastException(e);
            String em = Common.LastException(ba).getMessage();
            Common.LogImpl("060096520", "Compact database: " + em, 0);
            if (em.toLowerCase(Common.stringLocale).contains("locked") || em.toLowerCase(Common.stringLocale).contains("busy")) {
                return "!another PC is using the database - try again when it is quiet";
            }
            return "!" + em;
        }
        long after = _filebytes(_datadir, "garmedor.db") + _filebytes(_datadir, "garmedor.db-wal");
        String change = _mbtext(before) + " -> " + _mbtext(after);
        _audit._rec("Data", "Database compacted", "garmedor.db", change);
        return change;
    }

    /**
     * Writes a consistent copy of the open database to folder/name, replacing any existing file.
     * VACUUM INTO is tried first; if it fails, the raw file is copied instead.
     */
    public static String _copydatabase(String folder, String name) throws Exception {
        // The old file is deleted first because VACUUM INTO fails when its target already exists
        // and is not empty.
        if (File.Exists(folder, name)) {
            File.Delete(folder, name);
        }
        try {
            SQL sql = _sql1;
            Object[] args = new Object[1];
            args[0] = File.Combine(folder, name);
            sql.ExecNonQuery2("VACUUM INTO ?", Common.ArrayToList(args));
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("059899909", "VACUUM INTO failed, copying the file: " + Common.LastException(ba).getMessage(), 0);
            // Before a raw copy in WAL mode, a FULL checkpoint moves committed pages from the WAL
            // into garmedor.db, because File.Copy copies only the main file.
            if (!_shared) {
                _sql1.ExecQuerySingleResult("PRAGMA wal_checkpoint(FULL)");
            }
            File.Copy(_datadir, "garmedor.db", folder, name);
        }
        return "";
    }

    /**
     * Copies the top-level files of src into dst, creating dst first. Subfolders are skipped,
     * files already in dst are never overwritten, and a missing src does nothing.
     */
    public static String _copyfolderfiles(String src, String dst) throws Exception {
        String f = "";
        if (!File.Exists(src, "")) {
            return "";
        }
        // MakeDir takes a parent and a child name, so dst is split into those two parts.
        File.MakeDir(File.GetFileParent(dst), File.GetName(dst));
        BA.IterableList ff = File.ListFiles(src);
        int step4 = ff.getSize();
        for (int i = 0; i < step4; i++) {
            f = BA.ObjectToString(ff.Get(i));
            if (!File.IsDirectory(src, f)) {
                if (!File.Exists(dst, f)) {
                    File.Copy(src, f, dst, f);
                }
            }
        }
        return "";
    }

    /**
     * Builds or upgrades the schema. Every statement is guarded by IF NOT EXISTS, _addcolumn, a
     * settings marker or a WHERE clause, so it runs on each start without repeating work.
     */
    public static String _createschema() throws Exception {
        String v = "";
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS departments (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, code TEXT, colour TEXT DEFAULT '#2563EB', notes TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS sites (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE, created_at TEXT, created_by TEXT)");
        String[] siteCols = {"code", "address", "contact", "phone", "notes", "updated_at", "updated_by"};
        for (String c : siteCols) {
            _addcolumn("sites", c, "TEXT");
        }
        // Holds one expiry rule per source record; a missing row means the default validity
        // applies (see _expiryruletext).
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS card_expiry (source_id INTEGER NOT NULL, rec_key TEXT NOT NULL, months INTEGER NOT NULL, updated_at TEXT, updated_by TEXT, PRIMARY KEY (source_id, rec_key))");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS print_carry (source_id INTEGER NOT NULL, rec_key TEXT NOT NULL, printed INTEGER, last_ts TEXT, PRIMARY KEY (source_id, rec_key))");
        // When the table already exists this statement does nothing; columns an older table lacks
        // are added by the _addcolumn calls that follow.
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS cardholders (" + _holders_ddl + ")");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS holder_photos (holder_id INTEGER PRIMARY KEY, photo BLOB)");
        _addcolumn("cardholders", "full_name", "TEXT");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS templates (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, description TEXT, json TEXT NOT NULL, is_default INTEGER DEFAULT 0, updated_at TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS printers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, device TEXT, mag_profile TEXT DEFAULT 'magicard', mag_t1 TEXT, mag_t2 TEXT, mag_t3 TEXT, duplex INTEGER DEFAULT 1, rotate_back INTEGER DEFAULT 0, offset_x REAL DEFAULT 0, offset_y REAL DEFAULT 0, scale REAL DEFAULT 1, copies INTEGER DEFAULT 1, is_default INTEGER DEFAULT 0, notes TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind TEXT DEFAULT 'local', driver TEXT, url TEXT, username TEXT, password TEXT, query TEXT, key_field TEXT, is_active INTEGER DEFAULT 0, notes TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS photo_cache (source_id INTEGER, key TEXT, photo BLOB, PRIMARY KEY (source_id, key))");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS print_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts TEXT, holder_key TEXT, holder_name TEXT, template TEXT, printer TEXT, copies INTEGER, duplex INTEGER, status TEXT, detail TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS settings (k TEXT PRIMARY KEY, v TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL UNIQUE COLLATE NOCASE, full_name TEXT, role TEXT DEFAULT 'operator', pass_hash TEXT, avatar BLOB, colour TEXT, active INTEGER DEFAULT 1, last_login TEXT, created_at TEXT, updated_at TEXT, updated_by TEXT)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS user_tokens (token_hash TEXT PRIMARY KEY, user_id INTEGER NOT NULL, host TEXT, created_at TEXT, last_used TEXT)");
        _addcolumn("cardholders", "updated_by", "TEXT");
        _addcolumn("cardholders", "version", "INTEGER DEFAULT 0");
        _addcolumn("templates", "updated_by", "TEXT");
        _addcolumn("templates", "version", "INTEGER DEFAULT 0");
        _addcolumn("print_log", "printed_by", "TEXT");
        _addcolumn("print_log", "site", "TEXT");
        _addcolumn("print_log", "department", "TEXT");
        // An older cardholders table that still stores photos inline is rebuilt. This comes after
        // the column additions above, so the copied column list can include updated_by and
        // version.
        if (_columnexists("cardholders", "photo")) {
            _splitholderphotos();
        }
        // Index creation follows the photo split because that rebuild drops the old cardholders
        // table together with its indexes.
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_holder_emp ON cardholders(employee_id)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_holder_dept ON cardholders(department_id)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_holder_status ON cardholders(status)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_log_key ON print_log(holder_key)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_log_ts ON print_log(ts)");
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS audit_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts TEXT, user_name TEXT, pc TEXT, area TEXT, action TEXT, target TEXT, detail TEXT)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_audit_ts ON audit_log(ts)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_audit_area ON audit_log(area)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_audit_user ON audit_log(user_name)");
        _addcolumn("printers", "driver_settings", "TEXT");
        _addcolumn("printers", "use_driver", "INTEGER DEFAULT 0");
        _addcolumn("printers", "driver_saved", "TEXT");
        _addcolumn("printers", "mag_default", "INTEGER DEFAULT 0");
        _addcolumn("printers", "driver_cups", "TEXT");
        _addcolumn("printers", "driver_cups_saved", "TEXT");
        _addcolumn("printers", "app_orientation", "INTEGER DEFAULT 1");
        // Moves values that start with "cups:" from the Windows columns into the CUPS columns. It
        // only touches rows whose CUPS column is still empty, so running it again changes nothing.
        _sql1.ExecNonQuery("UPDATE printers SET driver_cups = driver_settings, driver_cups_saved = driver_saved, driver_settings = '', driver_saved = '' WHERE driver_settings LIKE 'cups:%' AND COALESCE(driver_cups, '') = ''");
        // One-time change guarded by a marker row in settings. Without the marker, rotate_back
        // would be forced back on at every start for each matching duplex printer, even after a
        // user cleared it.
        if (_scalar("SELECT v FROM settings WHERE k = ?", Common.ArrayToList(new Object[]{"migr.rotateBackMagicard"})).equals("")) {
            _sql1.ExecNonQuery("UPDATE printers SET rotate_back = 1 WHERE duplex = 1 AND (LOWER(COALESCE(device, '')) LIKE '%magicard%' OR LOWER(COALESCE(name, '')) LIKE '%magicard%')");
            _sql1.ExecNonQuery2("INSERT OR REPLACE INTO settings (k, v) VALUES (?, ?)", Common.ArrayToList(new Object[]{"migr.rotateBackMagicard", "1"}));
        }
        _addcolumn("users", "pw_changed", "TEXT");
        _addcolumn("users", "fails", "INTEGER DEFAULT 0");
        _addcolumn("users", "locked_until", "TEXT");
        // Card links are deactivated rather than deleted, so active = 1 marks the current owner
        // while older rows keep the history.
        _sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS card_ids (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, holder_key TEXT, holder_name TEXT, employee_id TEXT, uid_hex TEXT, uid_text TEXT, card_type TEXT, data TEXT, written INTEGER DEFAULT 0, active INTEGER DEFAULT 1, encoded_at TEXT, encoded_by TEXT, pc TEXT)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_card_uid ON card_ids(uid_hex)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_card_text ON card_ids(uid_text)");
        _sql1.ExecNonQuery("CREATE INDEX IF NOT EXISTS ix_card_holder ON card_ids(source_id, holder_key)");
        return "";
    }

    /**
     * Prepares a value for a CSV cell. A value that starts with =, +, -, @, tab or carriage return
     * gets a leading apostrophe, so "=SUM(A1)" becomes "'=SUM(A1)" and "-5" becomes "'-5". Empty
     * values and all other values are returned as _nz gives them.
     */
    public static String _csvcell(Object o) throws Exception {
        String v = "";
        String s = _nz(o);
        // Prefix cells that a spreadsheet would read as a formula
        if (s.length() <= 0 || !("=+-@\t" + BA.ObjectToString(Common.Chr(13))).contains(s.substring(0, 1))) {
            return s;
        }
        return "'" + s;
    }

    /**
     * Name written into audit entries, the print log and the stamp columns. It is the signed-in
     * user, else the OS user.name, else "user", followed by "@" and the host name when _pcname
     * knows one, for example "op@HOST".
     */
    public static String _currentuser() throws Exception {
        String u = "";
        String pc = "";
        String u2 = auth._signedinname();
        if (u2.equals("")) {
            u2 = Common.GetSystemProperty("user.name", "user");
        }
        String pc2 = _pcname();
        return u2 + BA.ObjectToString(pc2.equals("") ? "" : "@" + pc2);
    }

    /**
     * Shortens text to at most max characters by keeping max - 3 of them and adding "...". With
     * max 10, "abcdefghijkl" becomes "abcdefg...". Text of length max or less is returned
     * unchanged.
     */
    public static String _cut(String s, int max) throws Exception {
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max - 3) + "...";
    }

    /**
     * Reads a date at the start of the text and returns it as yyyy-MM-dd, or "" when neither form
     * matches. Year-first Y/M/D is tried before day-first D/M/Y. Separators may be "-", "/" or
     * ".", and anything after the date, such as a time, is ignored. Parts are zero-padded but not
     * range-checked, so "7.3.YYYY" gives "YYYY-03-07" and a month of 13 passes through.
     */
    public static String _datekey(String s) throws Exception {
        String ampm = "";
        Object obj = null;
        Object obj2 = null;
        String s2 = s.trim();
        Regex.MatcherWrapper m = null;
        Regex.MatcherWrapper m2 = Regex.Matcher("^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})", s2);
        if (m2.Find()) {
            return m2.Group(1) + "-" + Common.NumberFormat(Double.parseDouble(m2.Group(2)), 2, 0) + "-" + Common.NumberFormat(Double.parseDouble(m2.Group(3)), 2, 0);
        }
        Regex.MatcherWrapper regex2 = null;
        Regex.MatcherWrapper m3 = Regex.Matcher("^(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4})", s2);
        if (!m3.Find()) {
            return "";
        }
        return m3.Group(3) + "-" + Common.NumberFormat(Double.parseDouble(m3.Group(2)), 2, 0) + "-" + Common.NumberFormat(Double.parseDouble(m3.Group(1)), 2, 0);
    }

    /**
     * Makes an independent copy by writing the map to JSON and parsing it back, so nested maps and
     * lists in the result are new objects.
     */
    public static Map _deepcopy(Map s) throws Exception {
        return _parsejson(_tojson(s));
    }

    /**
     * Returns the flagged default design, or the lowest id when none is flagged, or 0 when there
     * are no designs.
     */
    public static int _defaulttemplateid() throws Exception {
        String id = "";
        String s = _scalar("SELECT id FROM templates ORDER BY is_default DESC, id LIMIT 1", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
        if (s.equals("")) {
            return 0;
        }
        return (int) Double.parseDouble(s);
    }

    /**
     * Default card validity in months, from the ExpiryMonths setting; 0 means no expiry.
     * Non-numeric text gives 24, negative values become 0, and fractions are cut off, so "18.7"
     * gives 18.
     */
    public static int _defaultvaliditymonths() throws Exception {
        String s = "";
        String s2 = _getsetting("ExpiryMonths", "24");
        if (!Common.IsNumber(s2)) {
            return 24;
        }
        return (int) Common.Max((double) 0, Double.parseDouble(s2));
    }

    /**
     * The audit entry comes first because it reads the department's name, which is gone after the
     * DELETE. Cardholders are detached before the department is removed, so none keeps a
     * department_id that no longer exists.
     */
    public static String _deletedepartment(int id) throws Exception {
        _audit._rec("Departments", "Deleted", _scalar("SELECT name FROM departments WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "its cardholders now have no department");
        _sql1.ExecNonQuery2("UPDATE cardholders SET department_id = NULL WHERE department_id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        _sql1.ExecNonQuery2("DELETE FROM departments WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * Deletes cardholders and their photo rows in one transaction and returns "" or the error
     * message. Labels are read before deleting because _holderlabel needs the rows. Audit entries,
     * one per holder, are written only after a commit.
     */
    public static String _deleteholders(List ids) throws Exception {
        Object obj = null;
        Object t = null;
        Object obj2 = null;
        String s = "";
        List labels = new List();
        labels.Initialize();
        BA.IterableList step2 = ids;
        int limit = step2.getSize();
        for (int i = 0; i < limit; i++) {
            labels.Add(_holderlabel((int) BA.ObjectToNumber(step2.Get(i))));
        }
        _sql1.BeginTransaction();
        try {
            BA.IterableList step22 = ids;
            int limit2 = step22.getSize();
            for (int i2 = 0; i2 < limit2; i2++) {
                Object oid = step22.Get(i2);
                _sql1.ExecNonQuery2("DELETE FROM cardholders WHERE id = ?", Common.ArrayToList(new Object[]{oid}));
                _sql1.ExecNonQuery2("DELETE FROM holder_photos WHERE holder_id = ?", Common.ArrayToList(new Object[]{oid}));
            }
            _sql1.TransactionSuccessful();
        } catch (Exception e) {
            ba.setLastException(e);
            _sql1.Rollback();
            return Common.LastException(ba).getMessage();
        }
        BA.IterableList step23 = labels;
        int limit3 = step23.getSize();
        for (int i3 = 0; i3 < limit3; i3++) {
            String lbl = BA.ObjectToString(step23.Get(i3));
            _audit._rec("Cardholders", "Deleted", lbl, "built-in database");
        }
        return "";
    }

    /**
     * Deletes print-log rows by id in one transaction; on error it rolls back and returns the
     * message. The single audit entry lists the ids, cut to 500 characters.
     */
    public static String _deletelog(List ids) throws Exception {
        Object obj = null;
        Object t = null;
        _sql1.BeginTransaction();
        try {
            BA.IterableList step2 = ids;
            int limit = step2.getSize();
            for (int i = 0; i < limit; i++) {
                Object oid = step2.Get(i);
                _sql1.ExecNonQuery2("DELETE FROM print_log WHERE id = ?", Common.ArrayToList(new Object[]{oid}));
            }
            _sql1.TransactionSuccessful();
        } catch (Exception e) {
            ba.setLastException(e);
            _sql1.Rollback();
            return Common.LastException(ba).getMessage();
        }
        _audit._rec("Print history", "Entries deleted", BA.NumberToString(ids.getSize()) + " entries", "ids " + _cut(ui._nz(ids.getObject()), 500));
        return "";
    }

    /**
     * The audit entry comes first so the profile name can still be read.
     */
    public static String _deleteprinter(int id) throws Exception {
        _audit._rec("Printers", "Profile deleted", _scalar("SELECT name FROM printers WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _sql1.ExecNonQuery2("DELETE FROM printers WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * The audit entry comes first so the site name can still be read.
     */
    public static String _deletesite(int id) throws Exception {
        _audit._rec("Sites", "Site deleted", _scalar("SELECT name FROM sites WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _sql1.ExecNonQuery2("DELETE FROM sites WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * Deletes a source together with its cached photos and print_carry rows. If that leaves no
     * active source, the row with the lowest id is marked active, so some source stays selected
     * while any row exists.
     */
    public static String _deletesource(int id) throws Exception {
        String st = "";
        _audit._rec("Data sources", "Deleted", _scalar("SELECT name FROM sources WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _sql1.ExecNonQuery2("DELETE FROM sources WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        _sql1.ExecNonQuery2("DELETE FROM photo_cache WHERE source_id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        _sql1.ExecNonQuery2("DELETE FROM print_carry WHERE source_id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        if (_scalar("SELECT COUNT(*) FROM sources WHERE is_active = 1", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null)).equals("0")) {
            _sql1.ExecNonQuery("UPDATE sources SET is_active = 1 WHERE id = (SELECT MIN(id) FROM sources)");
        }
        return "";
    }

    public static String _deletetemplate(int id) throws Exception {
        // The audit entry comes first so the design name can still be read.
        _audit._rec("Card designs", "Deleted", _scalar("SELECT name FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _sql1.ExecNonQuery2("DELETE FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * Finds a department by name or code, ignoring case, and creates one when neither matches,
     * with an empty code and a fixed grey colour. The new id comes from last_insert_rowid on the
     * same connection. A blank name returns 0, which _saveholder stores as no department.
     */
    public static int _departmentidbyname(String name) throws Exception {
        String s = "";
        int id = 0;
        if (name.trim().equals("")) {
            return 0;
        }
        String existing = _scalar("SELECT id FROM departments WHERE lower(name) = lower(?) OR lower(code) = lower(?)", Common.ArrayToList(new Object[]{name.trim(), name.trim()}));
        if (!existing.equals("")) {
            return (int) Double.parseDouble(existing);
        }
        _sql1.ExecNonQuery2("INSERT INTO departments (name, code, colour) VALUES (?, ?, ?)", Common.ArrayToList(new Object[]{name.trim(), "", "#475569"}));
        int id2 = (int) Double.parseDouble(_sql1.ExecQuerySingleResult("SELECT last_insert_rowid()"));
        _audit._rec("Departments", "Added by import", name.trim(), "");
        return id2;
    }

    /**
     * Each row gets a "holders" count from a correlated subquery, so departments without
     * cardholders show 0.
     */
    public static List _departments() throws Exception {
        return _query("SELECT d.*, (SELECT COUNT(*) FROM cardholders c WHERE c.department_id = d.id) AS holders FROM departments d ORDER BY d.name", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
    }

    /**
     * A stored full_name wins; otherwise first and last name are joined and trimmed, which gives
     * "" when all three are empty.
     */
    public static String _displayname(Map h) throws Exception {
        String s = "";
        String s2 = _nz(h.Get("full_name")).trim();
        if (!s2.equals("")) {
            return s2;
        }
        return (_nz(h.Get("first_name")) + " " + _nz(h.Get("last_name"))).trim();
    }

    /**
     * Options as "value|label" strings. "default" follows the ExpiryMonths setting, whose current
     * value appears in the label (24 gives "Default (24 months from printing)"). 0 means no
     * expiry, and -1 means a date set on the card.
     */
    public static List _expirychoices() throws Exception {
        int def = 0;
        String txt = "";
        int def2 = _defaultvaliditymonths();
        List out = new List();
        out.Initialize();
        out.Add("default|Default (" + BA.ObjectToString(def2 == 0 ? "no expiry" : BA.NumberToString(def2) + " months from printing") + ")");
        out.Add("0|No expiry");
        out.Add("12|12 months from printing");
        out.Add("24|24 months from printing");
        out.Add("36|36 months from printing");
        out.Add("-1|On a set date (below)");
        return out;
    }

    /**
     * Months for one record: the stored rule, or _defaultvaliditymonths when the rule is "default"
     * or not a number. It may return 0 (no expiry) or -1 (a fixed date), and _carddates handles
     * both.
     */
    public static int _expirymonthsfor(int sourceid, String key) throws Exception {
        String r = "";
        String txt = _expiryruletext(sourceid, key);
        if (txt.equals("default") || !Common.IsNumber(txt)) {
            return _defaultvaliditymonths();
        }
        return (int) Double.parseDouble(txt);
    }

    /**
     * Returns the stored months for a record as text, or "default" when the record has no key or
     * no rule row.
     */
    public static String _expiryruletext(int sourceid, String key) throws Exception {
        String s = "";
        if (key.equals("")) {
            return "default";
        }
        String m = _scalar("SELECT months FROM card_expiry WHERE source_id = ? AND rec_key = ?", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key}));
        if (m.equals("")) {
            m = "default";
        }
        return m;
    }

    /**
     * Fixed list of record field names: those that _recordfromholder fills, plus BadgeID, the
     * three Org fields, Today and Year.
     */
    public static List _fieldnames() throws Exception {
        return Common.ArrayToList(new Object[]{"FirstName", "LastName", "FullName", "EmployeeID", "BadgeID", "JobTitle", "Department", "DeptCode", "DeptColour", "Email", "Phone", "CardNumber", "AccessLevel", "IssueDate", "ExpiryDate", "ValidFrom", "ValidUntil", "Status", "Custom1", "Custom2", "Custom3", "OrgName", "OrgAddress", "OrgPhone", "Today", "Year"});
    }

    /**
     * Returns 0 for a missing file, so size totals still work when there is no WAL file, as in
     * DELETE journal mode.
     */
    public static long _filebytes(String folder, String name) throws Exception {
        if (!File.Exists(folder, name)) {
            return 0;
        }
        return File.Size(folder, name);
    }

    /**
     * Finds the newest active card link for a number typed or scanned as text. An exact uid_text
     * match wins. Otherwise the engine's nfcCandidates turns the text into candidate hex UIDs,
     * which are tried in order against uid_hex. Blank text, or no match, returns the empty map.
     */
    public static Map _findcardbynumber(String txt) throws Exception {
        String s = "";
        Map m2 = null;
        Map m = null;
        String s2 = "";
        Map m3 = null;
        String num = txt.trim();
        Map m4 = new Map();
        Map h = _queryone("SELECT * FROM card_ids WHERE active = 1 AND uid_text = ? ORDER BY id DESC LIMIT 1", Common.ArrayToList(new Object[]{num}));
        if (h.getSize() > 0 || num.equals("")) {
            return h;
        }
        List l = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) main._eng.RunMethod("nfcCandidates", new Object[]{num}));
        BA.IterableList step6 = l;
        int limit = step6.getSize();
        for (int i = 0; i < limit; i++) {
            String ti = BA.ObjectToString(step6.Get(i));
            Map m5 = new Map();
            Map h2 = _queryone("SELECT * FROM card_ids WHERE active = 1 AND uid_hex = ? ORDER BY id DESC LIMIT 1", Common.ArrayToList(new Object[]{ti}));
            if (h2.getSize() > 0) {
                return h2;
            }
        }
        return h;
    }

    /**
     * Returns the first element of the given type, searching the back before the front; list
     * entries that are not maps are skipped. When nothing matches it returns an uninitialised Map,
     * so callers must test IsInitialized rather than getSize.
     */
    public static Map _findelement(Map design, String type) throws Exception {
        String sd = "";
        Map m = null;
        List l = null;
        Object o = null;
        for (String s : new String[]{"back", "front"}) {
            Map m2 = new Map();
            Map side = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) design.Get(s));
            if (side.IsInitialized()) {
                List l2 = new List();
                List els = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) side.Get("elements"));
                if (els.IsInitialized()) {
                    BA.IterableList step9 = els;
                    int limit = step9.getSize();
                    for (int i = 0; i < limit; i++) {
                        Object o2 = step9.Get(i);
                        if (o2 instanceof java.util.Map) {
                            Map m3 = new Map();
                            Map element = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) o2);
                            if (_nz(element.Get("type")).equals(type)) {
                                return element;
                            }
                        }
                    }
                }
            }
        }
        return new Map();
    }

    /**
     * Returns the first cardholder whose employee_id equals the text exactly, with case and spaces
     * counting, or 0.
     */
    public static int _findholderbyemployeeid(String employeeid) throws Exception {
        String s = "";
        String id = _scalar("SELECT id FROM cardholders WHERE employee_id = ? LIMIT 1", Common.ArrayToList(new Object[]{employeeid}));
        if (id.equals("")) {
            return 0;
        }
        return (int) Double.parseDouble(id);
    }

    /**
     * True only for an existing directory. Any exception, such as one from an unreachable network
     * path, gives false instead of stopping startup.
     */
    public static boolean _folderreachable(String path) throws Exception {
        try {
            if (File.Exists(path, "")) {
                if (File.IsDirectory(path, "")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            ba.setLastException(e);
            return false;
        }
    }

    public static String _fontsdir() throws Exception {
        return File.Combine(_assetsdir, "fonts");
    }

    /**
     * Returns def both when the key is missing and when its stored value is "", so a setting
     * cannot be kept as empty text.
     */
    public static String _getsetting(String key, String def) throws Exception {
        String s = "";
        String s2 = _scalar("SELECT v FROM settings WHERE k = ?", Common.ArrayToList(new Object[]{key}));
        if (s2.equals("")) {
            return def;
        }
        return s2;
    }

    /**
     * Full cardholder row with the department's name, code and colour added; an empty map when the
     * id is unknown.
     */
    public static Map _holder(int id) throws Exception {
        return _queryone("SELECT c.*, d.name AS dept_name, d.code AS dept_code, d.colour AS dept_colour FROM cardholders c LEFT JOIN departments d ON d.id = c.department_id WHERE c.id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
    }

    /**
     * Short label for audit entries: employee ID and display name, such as "E7 First Last", or
     * "#42" when the row no longer exists.
     */
    public static String _holderlabel(int id) throws Exception {
        Map h = null;
        Map m = new Map();
        Map h2 = _queryone("SELECT employee_id, first_name, last_name, full_name FROM cardholders WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        if (h2.getSize() == 0) {
            return "#" + BA.NumberToString(id);
        }
        return (_nz(h2.Get("employee_id")) + " " + _displayname(h2)).trim();
    }

    /**
     * Photo bytes from holder_photos, or an empty array when the holder has none.
     */
    public static byte[] _holderphoto(int id) throws Exception {
        byte[] b = null;
        SQL.ResultSetWrapper rs = _sql1.ExecQuery2("SELECT photo FROM holder_photos WHERE holder_id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        byte[] photo = new byte[0];
        if (rs.NextRow()) {
            photo = rs.GetBlob2(0);
        }
        rs.Close();
        return photo;
    }

    public static List _holders(String search, int deptId, String status) throws Exception {
        Map m = null;
        Map q = new Map();
        Map q2 = _holdersquery(search, deptId, status);
        return _query(BA.ObjectToString(q2.Get("sql")), (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) q2.Get("args")));
    }

    /**
     * Builds the cardholder list query and returns it as a map with "sql" and "args", so callers
     * can extend the text, as _samplerecord does with LIMIT. Photos are not selected; has_photo
     * tells whether one exists.
     */
    public static Map _holdersquery(String search, int deptId, String status) throws Exception {
        Map m = null;
        List l = null;
        String s = "";
        StringBuilderWrapper sql = new StringBuilderWrapper();
        sql.Initialize();
        sql.Append("SELECT c.id, c.employee_id, c.first_name, c.last_name, c.full_name, c.job_title, c.department_id, c.email, c.phone, c.card_number, c.access_level, c.valid_from, c.valid_until, c.status, c.custom1, c.custom2, c.custom3, c.notes, c.print_count, c.last_printed, c.has_photo, d.name AS dept_name, d.code AS dept_code, d.colour AS dept_colour FROM cardholders c LEFT JOIN departments d ON d.id = c.department_id WHERE 1=1");
        List args = new List();
        args.Initialize();
        if (!search.trim().equals("")) {
            // One search value is bound seven times, once per column (the department name too, as the
            // card-link picker promises). SQLite LIKE ignores case for ASCII letters.
            sql.Append(" AND (c.first_name || ' ' || c.last_name LIKE ? OR COALESCE(c.full_name, '') LIKE ? OR c.employee_id LIKE ? OR c.card_number LIKE ? OR c.email LIKE ? OR c.job_title LIKE ? OR COALESCE(d.name, '') LIKE ?)");
            String lk = "%" + search.trim() + "%";
            args.AddAll(Common.ArrayToList(new Object[]{lk, lk, lk, lk, lk, lk, lk}));
        }
        // A department id of 0 or less means every department.
        if (deptId > 0) {
            sql.Append(" AND c.department_id = ?");
            args.Add(Integer.valueOf(deptId));
        }
        // "Current" keeps every holder not marked Inactive, including rows with no status. "" and
        // "All statuses" add no filter, and any other value must match exactly.
        if (status.equals(_status_current)) {
            sql.Append(" AND COALESCE(c.status, '') <> 'Inactive'");
        } else if (!status.equals("") && !status.equals("All statuses")) {
            sql.Append(" AND c.status = ?");
            args.Add(status);
        }
        // Sorts by last name, falling back to full_name when the last name is empty or null, and
        // then by first name.
        sql.Append(" ORDER BY COALESCE(NULLIF(c.last_name, ''), c.full_name, ''), c.first_name");
        return Common.createMap(new Object[]{"sql", sql.ToString(), "args", args.getObject()});
    }

    /**
     * Version stamp for change checks. v is 0 when the column is null, and the map is empty when
     * the holder does not exist.
     */
    public static Map _holderversion(int id) throws Exception {
        return _queryone("SELECT COALESCE(version,0) AS v, updated_at, updated_by FROM cardholders WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
    }

    /**
     * Starts the data layer and must run before any other method here. It loads local.json,
     * chooses the data folder, opens garmedor.db, sets the journal mode, builds the schema, seeds
     * a new file and installs the bundled assets.
     */
    public static String _init() throws Exception {
        String v = "";
        int journal = 0;
        DateTime dateTime = Common.DateTime_2;
        // These formats are set first because _now, _today, _addmonths and the yyyy-MM-dd text
        // comparisons elsewhere depend on them.
        DateTime.setDateFormat("yyyy-MM-dd");
        DateTime dateTime2 = Common.DateTime_2;
        DateTime.setTimeFormat("HH:mm:ss");
        _localdir = main._appfolder;
        File.MakeDir(_localdir, "");
        _loadlocalconfig();
        _startupwarning = "";
        // The data folder defaults to the local one. Only a reachable dataDir from local.json
        // replaces it; an unreachable one leaves a warning and the local data is used.
        _datadir = _localdir;
        String ds = _localget("dataDir", "");
        if (!ds.equals("")) {
            if (_folderreachable(ds)) {
                _datadir = ds;
            } else {
                _startupwarning = "The shared data folder " + ds + " can't be reached - ID Badge Designer is using this PC's own data for now. Check the network / folder, then restart (Settings > Data folder).";
            }
        }
        _shared = !_datadir.toLowerCase(Common.stringLocale).equals(_localdir.toLowerCase(Common.stringLocale));
        File.MakeDir(_datadir, "");
        File.MakeDir(_datadir, "assets");
        _assetsdir = File.Combine(_datadir, "assets");
        // Checked before opening, because InitializeSQLite with create set to true makes the file,
        // after which the check would always be false.
        boolean dbnew = !File.Exists(_datadir, "garmedor.db");
        _sql1.InitializeSQLite(_datadir, "garmedor.db", true);
        // Waits up to 15000 ms for a lock held by another connection before a statement fails.
        _sql1.ExecQuerySingleResult("PRAGMA busy_timeout=15000");
        // A database on a shared folder cannot use WAL mode
        if (_shared) {
            _sql1.ExecQuerySingleResult("PRAGMA journal_mode=DELETE");
            _sql1.ExecNonQuery("PRAGMA synchronous=FULL");
        } else {
            _sql1.ExecQuerySingleResult("PRAGMA journal_mode=WAL");
            // Caps the WAL file left after a checkpoint at 33554432 bytes, which is 32 x 1024 x
            // 1024.
            _sql1.ExecQuerySingleResult("PRAGMA journal_size_limit=33554432");
            try {
                // A failed checkpoint at start is only logged, and the database stays usable.
                _sql1.ExecQuerySingleResult("PRAGMA wal_checkpoint(TRUNCATE)");
            } catch (Exception e) {
                ba.setLastException(e);
                Common.LogImpl("051445795", "Change log checkpoint at start: " + Common.LastException(ba).getMessage(), 0);
            }
        }
        // The schema must exist before the seed inserts rows into it.
        _createschema();
        if (dbnew) {
            // sharing's tables first: each sample photo saved below clears its row in share_photo
            sharing._init();
            _seed();
        }
        // The bundled logo is copied only when the data folder has none, so a replaced logo is
        // kept.
        if (!File.Exists(_assetsdir, "logo.png")) {
            File.Copy(File.getDirAssets(), "logo.png", _assetsdir, "logo.png");
        }
        _installbackgrounds();
        _installfonts();
        return "";
    }

    /**
     * Turns an ink adjustment into a whole percent in the range -50 to 100. A leading "+" is
     * dropped, the number is rounded and clamped, and anything non-numeric gives 0. "+12.6" gives
     * 13, "150" gives 100, and "-80" gives -50.
     */
    public static int _inkpercent(Object o) throws Exception {
        String s = "";
        double pct = 0.0d;
        String s2 = _nz(o).trim();
        if (s2.startsWith("+")) {
            s2 = s2.substring(1);
        }
        if (!Common.IsNumber(s2)) {
            return 0;
        }
        return (int) Common.Max(-50.0d, Common.Min(100.0d, (double) Common.Round(Double.parseDouble(s2))));
    }

    /**
     * Copies the bundled backgrounds named in backgrounds.txt into the data folder's library, then
     * removes retired files through _retirebackgrounds. Blank lines and lines starting with "#"
     * are ignored, and files already present are not overwritten. Copy counts and failures go to
     * diag, and any other error is logged; nothing is thrown.
     */
    public static String _installbackgrounds() throws Exception {
        List bundled = null;
        String s = "";
        int copied = 0;
        String pc = null;
        String dir = "";
        String s2 = "";
        String s3 = "";
        try {
            File.MakeDir(_assetsdir, "backgrounds");
            List names = new List();
            try {
                // Without the list file nothing else runs, not even _retirebackgrounds.
                bundled = File.ReadList(File.getDirAssets(), "backgrounds.txt");
            } catch (Exception e) {
                ba.setLastException(e);
                diag diag = _diag;
                diag._add("Data", "backgrounds.txt is not in the app - the backgrounds were not put in " + _backgroundsdir() + " (the app build is missing them)");
                return "";
            }
            String dst = _backgroundsdir();
            copied = 0;
            StringBuilderWrapper missing = new StringBuilderWrapper();
            missing.Initialize();
            BA.IterableList step7 = bundled;
            int limit = step7.getSize();
            for (int i = 0; i < limit; i++) {
                String base = BA.ObjectToString(step7.Get(i)).trim();
                if (!base.equals("") && !base.startsWith("#")) {
                    // Bundled files carry a "bg_" prefix that the library drops
                    String name = base;
                    if (name.startsWith("bg_")) {
                        name = name.substring(3);
                    }
                    // The existence check uses the shortened name, which is also the name the file
                    // is written under.
                    if (!File.Exists(dst, name)) {
                        try {
                            File.Copy(File.getDirAssets(), base, dst, name);
                            copied++;
                        } catch (Exception e2) {
                            ba.setLastException(e2);
                            missing.Append(BA.ObjectToString(missing.getLength() > 0 ? ", " : "")).Append(base);
                        }
                    }
                }
            }
            if (copied > 0) {
                diag diag2 = _diag;
                diag._add("Data", BA.NumberToString(copied) + " background(s) put in " + dst);
            }
            if (missing.getLength() > 0) {
                diag diag3 = _diag;
                diag._add("Data", "backgrounds not in the app (the app build is missing them): " + missing.ToString());
            }
            _retirebackgrounds(dst);
            return "";
        } catch (Exception e3) {
            ba.setLastException(e3);
            Common.LogImpl("051642401", "Backgrounds: " + Common.LastException(ba).getMessage(), 0);
            return "";
        }
    }

    /**
     * Copies the bundled fonts named in fonts.txt into the fonts folder, skipping files already
     * there. It then asks the engine's registerFonts to load every font in that folder and reports
     * usable and failed fonts through diag. Errors are logged and never thrown.
     */
    public static String _installfonts() throws Exception {
        String s = "";
        Object obj = null;
        List bundled = null;
        String s2 = "";
        String dir = "";
        Object t = null;
        Object r = null;
        Object o = null;
        String resolved = "";
        try {
            File.MakeDir(_assetsdir, "fonts");
            String dir2 = _fontsdir();
            bundled = new List();
            try {
                bundled = File.ReadList(File.getDirAssets(), "fonts.txt");
            } catch (Exception e) {
                ba.setLastException(e);
                diag diag = _diag;
                diag._add("Data", "fonts.txt is not in the app - no fonts were put in " + dir2 + " (the app build is missing them)");
                // Unlike the backgrounds step, a missing list does not stop here; registration
                // below still runs for fonts already in the folder.
                bundled.Initialize();
            }
            StringBuilderWrapper missing = new StringBuilderWrapper();
            missing.Initialize();
            BA.IterableList step8 = bundled;
            int limit = step8.getSize();
            for (int i = 0; i < limit; i++) {
                String base = BA.ObjectToString(step8.Get(i)).trim();
                if (!base.equals("") && !base.startsWith("#")) {
                    if (!File.Exists(dir2, base)) {
                        try {
                            File.Copy(File.getDirAssets(), base, dir2, base);
                        } catch (Exception e2) {
                            ba.setLastException(e2);
                            missing.Append(BA.ObjectToString(missing.getLength() > 0 ? ", " : "")).Append(base);
                        }
                    }
                }
            }
            if (missing.getLength() > 0) {
                diag diag2 = _diag;
                diag._add("Data", "fonts not in the app (the app build is missing them): " + missing.ToString());
            }
            // Each entry is "name|file", or "!file|error" for a font that failed
            String[] fonts = (String[]) main._eng.RunMethod("registerFonts", new Object[]{dir2});
            StringBuilderWrapper ok = new StringBuilderWrapper();
            ok.Initialize();
            StringBuilderWrapper bad = new StringBuilderWrapper();
            bad.Initialize();
            int good = 0;
            for (String rawFont : fonts) {
                // A "!file|error" entry is reported as "file: error"; a good "Name|file" entry
                // adds only Name to the list.
                if (rawFont.startsWith("!")) {
                    bad.Append(BA.ObjectToString(bad.getLength() > 0 ? "; " : "")).Append(rawFont.substring(1).replace("|", ": "));
                } else {
                    good++;
                    ok.Append(BA.ObjectToString(ok.getLength() > 0 ? ", " : "")).Append(rawFont.substring(0, rawFont.indexOf("|")));
                }
            }
            diag diag3 = _diag;
            diag._add("Data", BA.NumberToString(good) + " font(s) ready from " + dir2 + BA.ObjectToString(good > 0 ? " (" + ok.ToString() + ")" : ""));
            if (bad.getLength() > 0) {
                diag diag4 = _diag;
                diag._add("Data", "fonts that could not be used: " + bad.ToString());
                return "";
            }
            return "";
        } catch (Exception e3) {
            ba.setLastException(e3);
            Common.LogImpl("051511337", "Fonts: " + Common.LastException(ba).getMessage(), 0);
            return "";
        }
    }

    /**
     * True only for the element types magstripe and chip; any other or missing type gives false.
     */
    public static boolean _isguideonly(Map el) throws Exception {
        String s = "";
        String t = _nz(el.Get("type"));
        return t.equals("magstripe") || t.equals("chip");
    }

    public static boolean _istrue(Object o) throws Exception {
        return _b2i(o) == 1;
    }

    /**
     * Links a card UID to a holder and makes that the card's only active link. It returns the
     * previous holder's name when the card moves from someone else, "" for a new card or a relink
     * to the same holder, and "!message" after a failed write. The audit entry is written only
     * after a commit.
     */
    public static String _linkcard(int sourceid, String key, String displayname, String employee, String uidhex, String uidtext, String cardtype, String carddata, boolean wasencoded) throws Exception {
        String previous = "";
        Map m = null;
        int movedfrom = 0;
        String s = "";
        Map m2 = new Map();
        Map before = _cardowner(uidhex, uidtext);
        // The owner before the change is read first, and previous is filled only when that owner
        // differs by source or by key.
        if (before.getSize() > 0 && ((movedfrom = (int) ui._todouble(before.Get("source_id"), 0.0d)) != sourceid || !_nz(before.Get("holder_key")).equals(key))) {
            previous = _nz(before.Get("holder_name"));
        }
        _sql1.BeginTransaction();
        try {
            // A card belongs to one holder at a time: retire earlier links first
            if (!uidhex.equals("")) {
                // The hex UID identifies the card when present; the text UID is used only for
                // cards without one, in the same way as _cardowner.
                _sql1.ExecNonQuery2("UPDATE card_ids SET active = 0 WHERE active = 1 AND uid_hex = ?", Common.ArrayToList(new Object[]{uidhex}));
            } else {
                _sql1.ExecNonQuery2("UPDATE card_ids SET active = 0 WHERE active = 1 AND uid_text = ?", Common.ArrayToList(new Object[]{uidtext}));
            }
            _sql1.ExecNonQuery2("INSERT INTO card_ids (source_id, holder_key, holder_name, employee_id, uid_hex, uid_text, card_type, data, written, active, encoded_at, encoded_by, pc) VALUES (?,?,?,?,?,?,?,?,?,1,?,?,?)", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key, displayname, employee, uidhex, uidtext, cardtype, carddata, wasencoded ? 1 : 0, _now(), _currentuser(), _pcname()}));
            _sql1.TransactionSuccessful();
        } catch (Exception e) {
            ba.setLastException(e);
            _sql1.Rollback();
            Common.LogImpl("057147412", "Link card: " + Common.LastException(ba).getMessage(), 0);
            return "!" + Common.LastException(ba).getMessage();
        }
        _audit._rec("Cards", wasencoded ? "Encoded and linked" : "Linked", (employee + " " + displayname).trim(), "card " + uidtext + " (" + cardtype + ")" + (wasencoded ? ", wrote " + _cut(carddata, 100) : "") + (previous.equals("") ? "" : ", moved from " + previous));
        return previous;
    }

    /**
     * Resets the config map and, when local.json exists, replaces it with the parsed file.
     * Unreadable JSON is logged and leaves an empty config, so the PC starts with defaults.
     */
    public static String _loadlocalconfig() throws Exception {
        _localcfg.Initialize();
        try {
            if (File.Exists(_localdir, "local.json")) {
                _localcfg = _parsejson(File.ReadString(_localdir, "local.json"));
            }
            return "";
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("052101125", "local.json unreadable - starting fresh: " + Common.LastException(ba).getMessage(), 0);
            _localcfg.Initialize();
            return "";
        }
    }

    /**
     * Every non-blank employee_id in the local cardholders table, in query order.
     */
    public static List _localemployeeids() throws Exception {
        List out = new List();
        out.Initialize();
        SQL.ResultSetWrapper rs = _sql1.ExecQuery("SELECT employee_id FROM cardholders WHERE TRIM(IFNULL(employee_id, '')) <> ''");
        while (rs.NextRow()) {
            out.Add(rs.GetString("employee_id"));
        }
        rs.Close();
        return out;
    }

    /**
     * Per-PC value from local.json, loading the file first when needed; a missing or empty value
     * gives def.
     */
    public static String _localget(String key, String def) throws Exception {
        String s = "";
        if (!_localcfg.IsInitialized()) {
            _loadlocalconfig();
        }
        String s2 = _nz(_localcfg.Get(key));
        if (s2.equals("")) {
            return def;
        }
        return s2;
    }

    /**
     * Stores a per-PC value and rewrites local.json, and an empty value removes the key. Only
     * dataDir, CardReader, CardAutoLookup, activeSourceId and printer.* keys are audited, and only
     * when the value changes. A failed write is logged, and the in-memory change stays.
     */
    public static String _localput(String key, String value) throws Exception {
        if (!_localcfg.IsInitialized()) {
            _loadlocalconfig();
        }
        if ((key.equals("dataDir") || key.equals("CardReader") || key.equals("CardAutoLookup") || key.equals("activeSourceId") || key.startsWith("printer.")) && !_nz(_localcfg.Get(key)).equals(value)) {
            _audit._rec("Settings (this PC)", "Changed", key, _nz(_localcfg.Get(key)) + " -> " + value);
        }
        if (value.equals("")) {
            _localcfg.Remove(key);
        } else {
            _localcfg.Put(key, value);
        }
        try {
            File.WriteString(_localdir, "local.json", _tojson(_localcfg));
            return "";
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("052232202", "local.json not saved: " + Common.LastException(ba).getMessage(), 0);
            return "";
        }
    }

    /**
     * Adds a print-log row and a matching audit entry whose detail reads like "Design on Printer,
     * 2 copies, double-sided - note". duplex is stored as 1 or 0 through _b2i of the Boolean.
     */
    public static String _logprint(String key, String name, String tpl, String printer, int copies, boolean duplex, String status, String detail, String site, String dept) throws Exception {
        String s = "";
        _sql1.ExecNonQuery2("INSERT INTO print_log (ts, holder_key, holder_name, template, printer, copies, duplex, status, detail, printed_by, site, department) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", Common.ArrayToList(new Object[]{_now(), key, name, tpl, printer, Integer.valueOf(copies), Integer.valueOf(_b2i(Boolean.valueOf(duplex))), status, detail, _currentuser(), site, dept}));
        _audit._rec("Printing", status, (key + " " + name).trim(), tpl + " on " + printer + ", " + BA.NumberToString(copies) + (copies == 1 ? " copy" : " copies") + (duplex ? ", double-sided" : "") + (detail.equals("") ? "" : " - " + detail));
        return "";
    }

    /**
     * COALESCE turns a null count into 1 on the first print.
     */
    public static String _markprinted(int id) throws Exception {
        _sql1.ExecNonQuery2("UPDATE cardholders SET print_count = COALESCE(print_count,0) + 1, last_printed = ? WHERE id = ?", Common.ArrayToList(new Object[]{_now(), Integer.valueOf(id)}));
        return "";
    }

    /**
     * Bytes as megabytes of 1048576 with exactly one decimal: 1572864 gives "1.5 MB" and 0 gives
     * "0.0 MB".
     */
    public static String _mbtext(long bytes) throws Exception {
        return Common.NumberFormat2(((double) bytes) / 1048576.0d, 1, 1, 1, false) + " MB";
    }

    /**
     * Moves a record's expiry rule from oldkey to newkey. OR REPLACE lets the moved rule overwrite
     * one already stored under newkey, and empty or equal keys do nothing.
     */
    public static String _moveexpiryrule(int sourceid, String oldkey, String newkey) throws Exception {
        if (oldkey.equals("") || newkey.equals("") || oldkey.equals(newkey)) {
            return "";
        }
        _sql1.ExecNonQuery2("UPDATE OR REPLACE card_expiry SET rec_key = ? WHERE source_id = ? AND rec_key = ?", Common.ArrayToList(new Object[]{newkey, Integer.valueOf(sourceid), oldkey}));
        return "";
    }

    public static List _newlist() throws Exception {
        Object o = null;
        List l = new List();
        l.Initialize();
        return l;
    }

    /**
     * Builds a magnetic-stripe element sized for the design, in millimetres; a design without
     * sizes counts as 85.6 x 53.98. Landscape cards get a full-width band 10.28 high at y 5.54.
     * Portrait cards get a full-height band 10.28 wide at x = width - 15.82, so a width of 53.98
     * gives 38.16. Track data, coercivity and sentinels are then copied from mag wherever it holds
     * non-null values.
     */
    public static Map _newmagstripe(Map design, Map mag) throws Exception {
        double stripeY = 0.0d;
        double stripeH = 0.0d;
        Map el = null;
        String s = "";
        double w = ui._todouble(design.Get("widthMm"), 85.6d);
        double h = ui._todouble(design.Get("heightMm"), 53.98d);
        Map el2 = new Map();
        Map el3 = Common.createMap(new Object[]{"type", "magstripe", "name", "Magnetic stripe", "enabled", true, "coercivity", "H", "t1", "", "t2", "", "t3", "", "sentinels", true});
        // Portrait cards carry the stripe down the right-hand side
        if (h > w) {
            el3.Put("x", Double.valueOf(w - 15.82d));
            el3.Put("y", Double.valueOf(0.0d));
            el3.Put("w", Double.valueOf(10.28d));
            el3.Put("h", Double.valueOf(h));
        } else {
            el3.Put("x", Double.valueOf(0.0d));
            el3.Put("y", Double.valueOf(5.54d));
            el3.Put("w", Double.valueOf(w));
            el3.Put("h", Double.valueOf(10.28d));
        }
        if (mag.IsInitialized()) {
            for (String k : new String[]{"t1", "t2", "t3", "coercivity", "sentinels"}) {
                if (mag.ContainsKey(k) && mag.Get(k) != null) {
                    el3.Put(k, mag.Get(k));
                }
            }
        }
        return el3;
    }

    /**
     * Blank design map: a white front and back with empty element lists, duplex off and magnetic
     * encoding off. Portrait swaps the sizes to 53.98 wide by 85.6 high.
     */
    public static Map _newtemplate(String name, boolean portrait) throws Exception {
        Object o = null;
        Object o2 = null;
        Object o3 = null;
        double w = 0.0d;
        double h = 0.0d;
        Map back = new Map();
        Map front = Common.createMap(new Object[]{"bgColor", "#FFFFFF", "elements", _newlist().getObject()});
        Map back2 = Common.createMap(new Object[]{"bgColor", "#FFFFFF", "elements", _newlist().getObject()});
        Map mag = Common.createMap(new Object[]{"enabled", false, "t1", "", "t2", "", "t3", "", "coercivity", "H"});
        if (portrait) {
            w = 53.98d;
            h = 85.6d;
        } else {
            w = 85.6d;
            h = 53.98d;
        }
        return Common.createMap(new Object[]{"name", name, "description", "", "widthMm", Double.valueOf(w), "heightMm", Double.valueOf(h), "duplex", false, "front", front.getObject(), "back", back2.getObject(), "mag", mag.getObject()});
    }

    /**
     * Suggests the next ID after a list of existing IDs and sets _nextidnote. For "E-0098",
     * "E-0099", "E-0100" and "X7", the prefix is "E-" (three members) and the padding is 4. The
     * highest number, 100, has a run of three close numbers, so the result is "E-0101" with the
     * note "last issued E-0100". Returns "" when no ID ends in digits.
     */
    public static String _nextidfrom(List existing) throws Exception {
        Object obj = null;
        String s = "";
        Object obj2 = null;
        String s2 = "";
        Object t = null;
        String s3 = "";
        int worstpfx = 0;
        String s4 = "";
        Object obj3 = null;
        Object obj4 = null;
        Object t2 = null;
        int worstgap = 0;
        int rungaps = 0;
        String s5 = "";
        long top = 0;
        long worsttop = 0;
        int worstvalid = 0;
        Object seq = null;
        int wrap = 0;
        int w = 0;
        long first = 0;
        long best = 0;
        int lo = 0;
        int hi = 0;
        String n = "";
        int i = 0;
        _nextidnote = "";
        Map have = new Map();
        have.Initialize();
        // Group the existing IDs by their text prefix, keeping the trailing digits
        Map groups = new Map();
        groups.Initialize();
        BA.IterableList step6 = existing;
        int limit = step6.getSize();
        for (int i2 = 0; i2 < limit; i2++) {
            String v = _nz(step6.Get(i2)).trim();
            // Text such as "1234.0" is read as "1234".
            if (v.endsWith(".0")) {
                v = v.substring(0, v.length() - 2);
            }
            if (!v.equals("")) {
                // Every non-blank ID goes into have in lower case, including IDs without trailing
                // digits, so the suggestion never repeats an existing ID, ignoring case.
                have.Put(v.toLowerCase(Common.stringLocale), true);
                Regex.MatcherWrapper m = null;
                // The prefix group is lazy, so up to 15 trailing digits go to the number. Fifteen
                // digits stay below 2^53, so the parse to double below is exact. An ID with more
                // than 15 trailing digits splits them, and the extra leading digits join the
                // prefix.
                Regex.MatcherWrapper m2 = Regex.Matcher("^(.*?)(\\d{1,15})$", v);
                if (m2.Find()) {
                    String pfx = m2.Group(1);
                    if (!groups.ContainsKey(pfx)) {
                        List n2 = new List();
                        n2.Initialize();
                        groups.Put(pfx, n2.getObject());
                    }
                    List n3 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) groups.Get(pfx));
                    n3.Add(m2.Group(2));
                }
            }
        }
        if (groups.getSize() == 0) {
            return "";
        }
        // The most common prefix wins
        String prefix = "";
        int bestcount = -1;
        BA.IterableList ks = groups.Keys();
        int limit2 = ks.getSize();
        for (int i3 = 0; i3 < limit2; i3++) {
            String pfx2 = BA.ObjectToString(ks.Get(i3));
            List g = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) groups.Get(pfx2));
            // The strict comparison keeps the earlier prefix in key order when two groups are the
            // same size.
            if (g.getSize() > bestcount) {
                bestcount = g.getSize();
                prefix = pfx2;
            }
        }
        List g2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) groups.Get(prefix));
        List nums = new List();
        nums.Initialize();
        int padding = 0;
        int padded = 0;
        BA.IterableList step22 = g2;
        int limit4 = step22.getSize();
        for (int i4 = 0; i4 < limit4; i4++) {
            String d = BA.ObjectToString(step22.Get(i4));
            nums.Add((long) Double.parseDouble(d));
            // Zero padding is used if any number in the group has a leading zero, at the width of
            // the longest digit string; "007" and "1200" give padding 4.
            if (d.length() > 1 && d.startsWith("0")) {
                padded = 1;
            }
            padding = (int) Common.Max(padding, d.length());
        }
        // Sorted in descending order, so index 0 holds the highest number.
        nums.Sort(false);
        long top2 = BA.ObjectToLongNumber(nums.Get(0));
        boolean found = false;
        StringBuilderWrapper skipped = new StringBuilderWrapper();
        skipped.Initialize();
        // Walk down from the highest number until one has at least 3 close neighbours,
        // so stray out-of-sequence IDs are skipped
        int i5 = 0;
        int limit5 = nums.getSize() - 1;
        while (true) {
            if (i5 > limit5) {
                break;
            }
            long value = BA.ObjectToLongNumber(nums.Get(i5));
            int run = 0;
            // The window is this number and up to three lower ones; run counts those within 1000
            // of it, itself included. For 900000, 105, 104 and 103, the first window counts only
            // 900000, so it is skipped. The second window gives 105 with a run of three.
            for (int j = i5; j <= ((int) Common.Min((double) (nums.getSize() - 1), (double) (i5 + 3))); j++) {
                if (value - BA.ObjectToLongNumber(nums.Get(j)) <= 1000) {
                    run++;
                }
            }
            if (run >= 3) {
                top2 = value;
                found = true;
                break;
            }
            // Only the first five skipped numbers are named in the note.
            if (i5 < 5) {
                skipped.Append(BA.ObjectToString(skipped.getLength() > 0 ? ", " : "")).Append(prefix + Common.NumberFormat2(value, 1, 0, 0, false));
            }
            i5++;
        }
        // With no run of three anywhere, the highest number is used and nothing is reported as
        // skipped.
        if (!found) {
            top2 = BA.ObjectToLongNumber(nums.Get(0));
            skipped.Initialize();
        }
        long candidate = top2 + 1;
        String id = "";
        // Steps past IDs already in have, trying at most 100000 candidates.
        for (int guard = 1; guard <= 100000; guard++) {
            if (padded != 0) {
                id = prefix + Common.NumberFormat2(candidate, padding, 0, 0, false);
            } else {
                id = prefix + Common.NumberFormat2(candidate, 1, 0, 0, false);
            }
            if (!have.ContainsKey(id.toLowerCase(Common.stringLocale))) {
                break;
            }
            candidate++;
        }
        _nextidnote = "last issued " + prefix + Common.NumberFormat2(top2, (int) BA.ObjectToNumber(padded != 0 ? Integer.valueOf(padding) : 1), 0, 0, false);
        if (skipped.getLength() > 0) {
            _nextidnote = _nextidnote + "; skipped as out of sequence: " + skipped.ToString();
        }
        return id;
    }

    /**
     * Fills first and last name from full_name when both are empty. It then clears full_name when
     * it equals "first last", so full_name stays set only for a name that reads differently.
     * "First Last" is split and then cleared; "Last, First" is split the same way but kept. The
     * map is changed in place.
     */
    public static String _normalisenames(Map m) throws Exception {
        String f = "";
        String l = "";
        String full = "";
        String[] nm = null;
        String f2 = _nz(m.Get("first_name")).trim();
        String l2 = _nz(m.Get("last_name")).trim();
        String full2 = _nz(m.Get("full_name")).trim();
        String[] nm2 = null;
        if (f2.equals("") && l2.equals("") && !full2.equals("")) {
            nm2 = _splitfullname(full2);
            f2 = nm2[0];
            l2 = nm2[1];
        }
        if (full2.equals((f2 + " " + l2).trim())) {
            full2 = "";
        }
        m.Put("first_name", f2);
        m.Put("last_name", l2);
        m.Put("full_name", full2);
        return "";
    }

    /**
     * Repairs a stored design in place. Missing or null top-level keys are copied from a blank
     * landscape template, and each side gets an elements list. A design with magnetic settings
     * enabled but no stripe element gets one on the back. _syncmag then derives the settings from
     * the element, and the same map is returned.
     */
    public static Map _normalisetemplate(Map design) throws Exception {
        Object obj = null;
        String s = "";
        String s2 = "";
        Object obj2 = null;
        Object obj3 = null;
        Object obj4 = null;
        Object obj5 = null;
        Object obj6 = null;
        Object obj7 = null;
        Object pass = null;
        Map m = new Map();
        Map d = _newtemplate(BA.ObjectToString(design.GetDefault("name", "Untitled")), false);
        BA.IterableList kk = d.Keys();
        int step4 = kk.getSize();
        for (int i = 0; i < step4; i++) {
            String k = BA.ObjectToString(kk.Get(i));
            if (!design.ContainsKey(k) || design.Get(k) == null) {
                design.Put(k, d.Get(k));
            }
        }
        for (String s3 : new String[]{"front", "back"}) {
            Map m2 = new Map();
            Map side = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) design.Get(s3));
            // Both sides exist at this point, because the loop above supplies any missing side
            // from the blank template.
            if (!side.ContainsKey("elements") || side.Get("elements") == null) {
                List el = new List();
                el.Initialize();
                side.Put("elements", el.getObject());
            }
        }
        Map m3 = new Map();
        Map el2 = _findelement(design, "magstripe");
        Map m4 = new Map();
        Map mag = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) design.Get("mag"));
        // Designs that only had the mag settings get a stripe element on the back
        if (!el2.IsInitialized() && mag.IsInitialized() && _istrue(mag.Get("enabled"))) {
            Map m5 = new Map();
            Map back = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) design.Get("back"));
            List l = new List();
            ((List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) back.Get("elements"))).Add(_newmagstripe(design, mag).getObject());
        }
        _syncmag(design);
        return design;
    }

    /**
     * Current time as "yyyy-MM-dd HH:mm:ss", using the formats from _init. Such stamps sort as
     * text in time order, which _printlogpage relies on.
     */
    public static String _now() throws Exception {
        DateTime dateTime = Common.DateTime_2;
        DateTime dateTime2 = Common.DateTime_2;
        String d = DateTime.Date(DateTime.getNow());
        DateTime dateTime3 = Common.DateTime_2;
        DateTime dateTime4 = Common.DateTime_2;
        return d + " " + DateTime.Time(DateTime.getNow());
    }

    public static String _nz(Object o) throws Exception {
        return ui._nz(o);
    }

    /**
     * True when the os.name system property starts with "windows", ignoring case.
     */
    public static boolean _onwindows() throws Exception {
        return Common.GetSystemProperty("os.name", "").toLowerCase(Common.stringLocale).startsWith("windows");
    }

    /**
     * Expects the text to hold a JSON object at the top level and returns it as a Map.
     */
    public static Map _parsejson(String s) throws Exception {
        Object obj = null;
        JSONParser parse = new JSONParser();
        parse.Initialize(s);
        return parse.NextObject();
    }

    /**
     * Host name of this PC, looked up once and cached; "" when the lookup failed.
     */
    public static String _pcname() throws Exception {
        Object obj = null;
        if (_hostname.equals("")) {
            try {
                JavaObject jo = new JavaObject();
                jo.InitializeStatic("java.net.InetAddress");
                _hostname = BA.ObjectToString(jo.RunMethodJO("getLocalHost", (Object[]) Common.Null).RunMethod("getHostName", (Object[]) Common.Null));
            } catch (Exception e) {
                ba.setLastException(e);
                _hostname = "";
            }
            // "-" marks a lookup that failed, so it is not retried
            if (_hostname.equals("")) {
                _hostname = "-";
            }
        }
        if (_hostname.equals("-")) {
            return "";
        }
        return _hostname;
    }

    /**
     * This PC's ink adjustments for a profile as "cyan,magenta,yellow" percents, stored under
     * printer.<id>.ink in local.json. Anything that does not split into three parts gives "0,0,0".
     */
    public static String _printerink(int profileid) throws Exception {
        String s = "";
        Object obj = null;
        String stored = _localget("printer." + BA.NumberToString(profileid) + ".ink", "0,0,0");
        if (Regex.Split(",", stored).length != 3) {
            return "0,0,0";
        }
        return stored;
    }

    /**
     * Collects the options map that the print engine receives for one job, from a printer profile
     * row and the call arguments. Blank offsets give 0 and a blank scale gives 1. Magnetic
     * encoding is skipped when the caller says it is unavailable or the profile is set to "none".
     * A blank profile name is replaced by the built-in default name.
     */
    public static Map _printeroptions(Map p, boolean duplex, int copies, boolean magAvailable) throws Exception {
        Map m = null;
        String s = "";
        Map patterns = null;
        int i = 0;
        String s2 = "";
        int id = 0;
        String[] parts = null;
        Map opts = new Map();
        opts.Initialize();
        opts.Put("copies", Integer.valueOf(copies));
        opts.Put("duplex", Boolean.valueOf(duplex));
        opts.Put("rotateBack", Boolean.valueOf(_istrue(p.Get("rotate_back"))));
        // A profile with no stored value orients by the application, the same as the column
        // default.
        opts.Put("appOrientation", Boolean.valueOf(_nz(p.Get("app_orientation")).equals("") || _istrue(p.Get("app_orientation"))));
        opts.Put("offsetX", Double.valueOf(ui._todouble(p.Get("offset_x"), 0.0d)));
        opts.Put("offsetY", Double.valueOf(ui._todouble(p.Get("offset_y"), 0.0d)));
        opts.Put("scale", Double.valueOf(ui._todouble(p.Get("scale"), 1.0d)));
        String mp = _nz(p.Get("mag_profile"));
        if (mp.equals("")) {
            mp = "magicard";
        }
        opts.Put("magProfile", mp);
        opts.Put("skipMag", Boolean.valueOf(!magAvailable || mp.equals("none")));
        Map patterns2 = new Map();
        patterns2.Initialize();
        String s3 = "";
        // Only tracks that have a pattern appear, keyed "1" to "3".
        for (int i2 = 1; i2 <= 3; i2++) {
            String pat = _nz(p.Get("mag_t" + BA.NumberToString(i2)));
            if (!pat.equals("")) {
                patterns2.Put("" + BA.NumberToString(i2), pat);
            }
        }
        opts.Put("magPatterns", patterns2.getObject());
        opts.Put("jobName", "ID Badge Designer");
        String[] ink = Regex.Split(",", _printerink((int) ui._todouble(p.Get("id"), 0.0d)));
        opts.Put("inkCyan", ink[0]);
        opts.Put("inkMagenta", ink[1]);
        opts.Put("inkYellow", ink[2]);
        // Driver settings are passed only when the profile opts in and this platform's column
        // holds something.
        if (_istrue(p.Get("use_driver")) && !_profiledriversettings(p).equals("")) {
            opts.Put("driverSettings", _profiledriversettings(p));
        }
        return opts;
    }

    /**
     * Printer profiles with the default first, then by name. Each device is replaced by this PC's
     * own choice from local.json when one is stored.
     */
    public static List _printerprofiles() throws Exception {
        List ps = null;
        Object p = null;
        String d = "";
        List ps2 = _query("SELECT * FROM printers ORDER BY is_default DESC, name", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
        Map p2 = new Map();
        BA.IterableList step6 = ps2;
        int limit = step6.getSize();
        // The printer device is kept per PC and overrides the shared profile
        for (int i = 0; i < limit; i++) {
            Map p3 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) step6.Get(i));
            String d2 = _localget("printer." + BA.ObjectToString(p3.Get("id")) + ".device", "");
            if (!d2.equals("")) {
                p3.Put("device", d2);
            }
        }
        return ps2;
    }

    /**
     * Same as _printlogpage with a cap of 2000 rows.
     */
    public static List _printlog(String search, String from, String till) throws Exception {
        return _printlogpage(search, from, till, 2000);
    }

    /**
     * Newest print-log rows first, filtered by text in five columns and by day. Dates are compared
     * as text against the ts stamps. A from day sorts before every stamp on that day, and "
     * 23:59:59" is added to till so its whole day is included. A limit below 1 becomes 1.
     */
    public static List _printlogpage(String search, String from, String till, int limit) throws Exception {
        String s = "";
        String sql = "";
        String s2 = "";
        String sql2 = "SELECT * FROM print_log WHERE 1=1";
        List args = new List();
        args.Initialize();
        if (!search.trim().equals("")) {
            sql2 = sql2 + " AND (holder_name LIKE ? OR template LIKE ? OR printer LIKE ? OR holder_key LIKE ? OR COALESCE(printed_by, '') LIKE ?)";
            String f = "%" + search.trim() + "%";
            args.AddAll(Common.ArrayToList(new Object[]{f, f, f, f, f}));
        }
        if (!from.trim().equals("")) {
            sql2 = sql2 + " AND ts >= ?";
            args.Add(from.trim());
        }
        if (!till.trim().equals("")) {
            sql2 = sql2 + " AND ts <= ?";
            args.Add(till.trim() + " 23:59:59");
        }
        return _query(sql2 + " ORDER BY id DESC LIMIT " + BA.NumberToString(Common.Max(1, limit)), args);
    }

    /**
     * Sets every global to its starting value. The SQL object is created here but opened only by
     * _init. _localcfg and _orgcache start as uninitialised maps, which makes _localget and
     * _addorgfields load them on first use.
     */
    public static String _process_globals() throws Exception {
        _fx = new JFX();
        _sql1 = new SQL();
        _datadir = "";
        _assetsdir = "";
        _localdir = "";
        _shared = false;
        _startupwarning = "";
        _schemawarning = "";
        _localcfg = new Map();
        _hostname = "";
        _orgcache = new Map();
        _orgcachetime = 0;
        _holders_ddl = "id INTEGER PRIMARY KEY AUTOINCREMENT, employee_id TEXT, first_name TEXT NOT NULL, last_name TEXT NOT NULL, full_name TEXT, job_title TEXT, department_id INTEGER, email TEXT, phone TEXT, card_number TEXT, access_level TEXT, valid_from TEXT, valid_until TEXT, status TEXT DEFAULT 'Active', custom1 TEXT, custom2 TEXT, custom3 TEXT, notes TEXT, has_photo INTEGER DEFAULT 0, print_count INTEGER DEFAULT 0, last_printed TEXT, created_at TEXT, updated_at TEXT, updated_by TEXT, version INTEGER DEFAULT 0";
        _statuses = "Active,Inactive,Suspended,Expired,Lost";
        _status_current = "Current";
        _holder_cols = "employee_id, first_name, last_name, full_name, job_title, department_id, email, phone, card_number, access_level, valid_from, valid_until, status, custom1, custom2, custom3, notes";
        _nextidnote = "";
        return "";
    }

    /**
     * Picks the Windows column on Windows and the CUPS column on every other platform.
     */
    public static String _profiledriversaved(Map p) throws Exception {
        return _nz(p.Get(_onwindows() ? "driver_saved" : "driver_cups_saved"));
    }

    /**
     * Makes the same platform choice as _profiledriversaved, for the settings themselves.
     */
    public static String _profiledriversettings(Map p) throws Exception {
        return _nz(p.Get(_onwindows() ? "driver_settings" : "driver_cups"));
    }

    /**
     * Writes a shared setting. A change of value is audited, with both values cut to 120
     * characters; writing the same value again is not audited. Resetting _orgcachetime makes the
     * next _addorgfields reread the Org fields.
     */
    public static String _putsetting(String key, String value) throws Exception {
        String s = "";
        String cur = _scalar("SELECT v FROM settings WHERE k = ?", Common.ArrayToList(new Object[]{key}));
        if (!cur.equals(value)) {
            _audit._rec("Settings", "Changed", key, _cut(cur, 120) + " -> " + _cut(value, 120));
        }
        _sql1.ExecNonQuery2("INSERT OR REPLACE INTO settings (k, v) VALUES (?, ?)", Common.ArrayToList(new Object[]{key, value}));
        _orgcachetime = 0;
        return "";
    }

    /**
     * Runs a query and returns one Map per row, mapping column name to value as a string; any
     * column named photo, in any case, is read as bytes. An uninitialised args list runs the query
     * without parameters. An error while reading rows is logged and gives an empty list, dropping
     * rows already read. An error from the statement itself is thrown to the caller.
     */
    public static List _query(String sql, List args) throws Exception {
        Object obj = null;
        Object obj2 = null;
        Object obj3 = null;
        String s = "";
        List out = new List();
        out.Initialize();
        SQL.ResultSetWrapper rs;
        if (args.IsInitialized()) {
            rs = _sql1.ExecQuery2(sql, args);
        } else {
            rs = _sql1.ExecQuery(sql);
        }
        String err = "";
        try {
            while (rs.NextRow()) {
                Map row = new Map();
                row.Initialize();
                int limit = rs.getColumnCount() - 1;
                for (int i = 0; i <= limit; i++) {
                    String col = rs.GetColumnName(i);
                    if (col.toLowerCase(Common.stringLocale).equals("photo")) {
                        row.Put(col, rs.GetBlob2(i));
                    } else {
                        row.Put(col, rs.GetString2(i));
                    }
                }
                out.Add(row.getObject());
            }
        } catch (Exception e) {
            ba.setLastException(e);
            err = Common.LastException(ba).getMessage();
        }
        // The result set is closed on both paths before the error is handled.
        rs.Close();
        if (!err.equals("")) {
            Common.LogImpl("053149722", "Query stopped after " + BA.NumberToString(out.getSize()) + " rows: " + err, 0);
            return _newlist();
        }
        return out;
    }

    /**
     * First row of _query, or an initialised empty map when there is none, so callers test
     * getSize.
     */
    public static Map _queryone(String sql, List args) throws Exception {
        Object obj = null;
        Object obj2 = null;
        List r = _query(sql, args);
        if (r.getSize() == 0) {
            Map m = new Map();
            m.Initialize();
            return m;
        }
        return (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) r.Get(0));
    }

    /**
     * Turns a cardholder row into a card record keyed by field name. IssueDate and ExpiryDate
     * repeat ValidFrom and ValidUntil, and a missing department colour becomes the same blue as
     * the departments default. _key carries the row id and _local marks a local record. Org fields
     * are always added, and Photo only when bytes are given.
     */
    public static Map _recordfromholder(Map h, byte[] photo) throws Exception {
        String s = "";
        Map r = new Map();
        r.Initialize();
        r.Put("EmployeeID", _nz(h.Get("employee_id")));
        r.Put("FirstName", _nz(h.Get("first_name")));
        r.Put("LastName", _nz(h.Get("last_name")));
        r.Put("FullName", _displayname(h));
        r.Put("JobTitle", _nz(h.Get("job_title")));
        r.Put("Department", _nz(h.Get("dept_name")));
        r.Put("DeptCode", _nz(h.Get("dept_code")));
        String s2 = _nz(h.Get("dept_colour"));
        if (s2.equals("")) {
            s2 = "#2563EB";
        }
        r.Put("DeptColour", s2);
        r.Put("Email", _nz(h.Get("email")));
        r.Put("Phone", _nz(h.Get("phone")));
        r.Put("CardNumber", _nz(h.Get("card_number")));
        r.Put("AccessLevel", _nz(h.Get("access_level")));
        r.Put("ValidFrom", _nz(h.Get("valid_from")));
        r.Put("ValidUntil", _nz(h.Get("valid_until")));
        r.Put("IssueDate", _nz(h.Get("valid_from")));
        r.Put("ExpiryDate", _nz(h.Get("valid_until")));
        r.Put("Status", _nz(h.Get("status")));
        r.Put("Custom1", _nz(h.Get("custom1")));
        r.Put("Custom2", _nz(h.Get("custom2")));
        r.Put("Custom3", _nz(h.Get("custom3")));
        r.Put("_key", _nz(h.Get("id")));
        r.Put("_local", true);
        _addorgfields(r);
        if (photo != null && photo.length > 0) {
            r.Put("Photo", (Object) photo);
        }
        return r;
    }

    /**
     * Deletes the listed retired backgrounds from dir unless some saved design's JSON contains the
     * file name as text. Removed names go to diag, and errors are only logged.
     */
    public static String _retirebackgrounds(String dir) throws Exception {
        String s = "";
        boolean useit = false;
        try {
            StringBuilderWrapper gone = new StringBuilderWrapper();
            gone.Initialize();
            // Backgrounds no longer shipped are removed unless a design still uses them
            for (String n : new String[]{"KGBSW_Front.png", "KGBSW_Back.png", "001_FRONT2.png"}) {
                if (File.Exists(dir, n)) {
                    List args = Common.ArrayToList(new String[]{"%" + n + "%"});
                    String s2 = _sql1.ExecQuerySingleResult2("SELECT COUNT(*) FROM templates WHERE json LIKE ?", args);
                    if (((int) Double.parseDouble(s2)) <= 0) {
                        File.Delete(dir, n);
                        gone.Append(BA.ObjectToString(gone.getLength() > 0 ? ", " : "")).Append(n);
                    }
                }
            }
            if (gone.getLength() > 0) {
                diag diag = _diag;
                diag._add("Data", "taken out of the backgrounds library (no longer in the app): " + gone.ToString());
                return "";
            }
            return "";
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("051707917", "Backgrounds (retired): " + Common.LastException(ba).getMessage(), 0);
            return "";
        }
    }

    /**
     * Deactivates one card link rather than deleting it. The audit entry is written first because
     * it reads the holder name and the card text.
     */
    public static String _retirecard(int cardid) throws Exception {
        _audit._rec("Cards", "Unlinked", _scalar("SELECT holder_name FROM card_ids WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(cardid)})), "card " + _scalar("SELECT uid_text FROM card_ids WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(cardid)})));
        _sql1.ExecNonQuery2("UPDATE card_ids SET active = 0 WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(cardid)}));
        return "";
    }

    /**
     * Used for audit text. "Password=" or "Pwd=" values, up to ";" or "&" or as a whole braced
     * value, become "***", and "//user:secret@" becomes "//user:***@". For example,
     * "Server=x;Pwd={a;b};Uid=u" gives "Server=x;Pwd=***;Uid=u".
     */
    public static String _safeurl(String url) throws Exception {
        String s = "";
        String s2 = "";
        // Masks passwords in connection strings and in user:password@ URLs
        // A braced value may contain ";" and doubled "}}", so it is masked up to its closing
        // brace.
        String u = Regex.Replace("(?i)(password|pwd)=(\\{(?:[^}]|\\}\\})*\\}?|[^;&]*)", url, "$1=***");
        return Regex.Replace("(//[^/:@;?]+):[^@/;?]*@", u, "$1:***@");
    }

    /**
     * Record for previews: the first cardholder in list order, with its photo. With no cardholders
     * it returns a placeholder record dated today, with the Org fields and a generated BadgeID.
     */
    public static Map _samplerecord() throws Exception {
        Map m = null;
        List l = null;
        Map h = null;
        Object obj = null;
        Map m2 = new Map();
        Map q = _holdersquery("", 0, "");
        List l2 = new List();
        List rows = _query(BA.ObjectToString(q.Get("sql")) + " LIMIT 1", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) q.Get("args")));
        if (rows.getSize() > 0) {
            Map m3 = new Map();
            Map h2 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) rows.Get(0));
            return _recordfromholder(h2, _holderphoto((int) BA.ObjectToNumber(h2.Get("id"))));
        }
        Map m4 = new Map();
        Map r = Common.createMap(new Object[]{"FirstName", "Alex", "LastName", "Morgan", "FullName", "Alex Morgan", "EmployeeID", "EMP-00001", "JobTitle", "Job title", "Department", "Department", "DeptColour", "#2563EB", "CardNumber", "6000000000000000", "ValidUntil", "2027-12-31"});
        r.Put("IssueDate", _today());
        r.Put("ValidFrom", _today());
        r.Put("ExpiryDate", "2027-12-31");
        _addorgfields(r);
        _addbadgeid(r);
        return r;
    }

    /**
     * Updates the department when id is positive and otherwise inserts one; either way, an audit
     * entry names it with its code and colour. Values are taken from the map as given.
     */
    public static String _savedepartment(int id, Map fields) throws Exception {
        if (id > 0) {
            _sql1.ExecNonQuery2("UPDATE departments SET name=?, code=?, colour=?, notes=? WHERE id=?", Common.ArrayToList(new Object[]{fields.Get("name"), fields.Get("code"), fields.Get("colour"), fields.Get("notes"), Integer.valueOf(id)}));
        } else {
            _sql1.ExecNonQuery2("INSERT INTO departments (name, code, colour, notes) VALUES (?,?,?,?)", Common.ArrayToList(new Object[]{fields.Get("name"), fields.Get("code"), fields.Get("colour"), fields.Get("notes")}));
        }
        _audit._rec("Departments", id > 0 ? "Updated" : "Added", _nz(fields.Get("name")), "code " + _nz(fields.Get("code")) + ", colour " + _nz(fields.Get("colour")));
        return "";
    }

    /**
     * Saves driver settings for a profile, or clears them when settings is empty, with a "time by
     * user on pc" stamp. Values starting with "cups:" go to the CUPS columns, while clearing picks
     * the columns by the current platform. Saving turns use_driver on; clearing turns it off only
     * when neither platform's settings remain.
     */
    public static String _savedriversettings(int profileid, String settings) throws Exception {
        String who = "";
        int mac = 0;
        String col = "";
        String colsaved = "";
        String s = "";
        String who2 = "";
        if (!settings.equals("")) {
            who2 = _now() + " by " + _currentuser() + " on " + _pcname();
        }
        // CUPS settings and Windows driver settings are stored in separate columns
        mac = (settings.startsWith("cups:") || (settings.equals("") && !_onwindows())) ? 1 : 0;
        col = BA.ObjectToString(mac != 0 ? "driver_cups" : "driver_settings");
        colsaved = BA.ObjectToString(mac != 0 ? "driver_cups_saved" : "driver_saved");
        _sql1.ExecNonQuery2("UPDATE printers SET " + col + " = ?, " + colsaved + " = ? WHERE id = ?", Common.ArrayToList(new Object[]{settings, who2, Integer.valueOf(profileid)}));
        if (!settings.equals("")) {
            _sql1.ExecNonQuery2("UPDATE printers SET use_driver = 1 WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(profileid)}));
        } else {
            _sql1.ExecNonQuery2("UPDATE printers SET use_driver = 0 WHERE id = ? AND COALESCE(driver_settings, '') = '' AND COALESCE(driver_cups, '') = ''", Common.ArrayToList(new Object[]{Integer.valueOf(profileid)}));
        }
        _audit._rec("Printers", settings.equals("") ? "Driver settings cleared" : "Driver settings saved", _scalar("SELECT name FROM printers WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(profileid)})), BA.ObjectToString(mac != 0 ? "Mac / Linux" : "Windows") + (settings.equals("") ? "" : ", " + BA.NumberToString(settings.length()) + " characters"));
        return "";
    }

    /**
     * Inserts a cardholder (id 0 or less) or updates one, and returns its id. Names are normalised
     * in the fields map first and values are taken in _holder_cols order. An update lists each
     * changed column for the audit entry and raises version by one. A photo key, even with a null
     * value, is passed to _setholderphoto afterwards.
     */
    public static int _saveholder(int id, Map fields) throws Exception {
        int id2 = 0;
        Object obj = null;
        Map old = null;
        String s = "";
        Object obj2 = null;
        Object obj3 = null;
        Object obj4 = null;
        int changedcount = 0;
        String s2 = "";
        String s3 = "";
        Object obj5 = null;
        Object v = null;
        boolean insert = id <= 0;
        _normalisenames(fields);
        String[] cols = Regex.Split(",\\s*", _holder_cols);
        List args = new List();
        args.Initialize();
        for (String c : cols) {
            Object fv = fields.GetDefault(c, "");
            // A blank, null or 0 department is stored as NULL, meaning no department.
            if (c.equals("department_id") && (fv == null || _nz(fv).equals("") || _nz(fv).equals("0"))) {
                fv = Common.Null;
            }
            args.Add(fv);
        }
        // For the audit trail, list every column that changes
        StringBuilderWrapper changes = new StringBuilderWrapper();
        changes.Initialize();
        if (id > 0) {
            Map old2 = new Map();
            Map old3 = _queryone("SELECT * FROM cardholders WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
            // Old and new values are compared as text and each is cut to 60 characters, giving
            // entries such as "status: Active -> Lost".
            int step16 = cols.length - 1;
            for (int i2 = 0; i2 <= step16; i2++) {
                String ov = _nz(old3.Get(cols[i2]));
                String nv = _nz(args.Get(i2));
                if (!ov.equals(nv)) {
                    changes.Append(BA.ObjectToString(changes.getLength() > 0 ? "; " : "")).Append(cols[i2]).Append(": ").Append(_cut(ov, 60)).Append(" -> ").Append(_cut(nv, 60));
                }
            }
        }
        if (id > 0) {
            StringBuilderWrapper sets = new StringBuilderWrapper();
            sets.Initialize();
            for (String c2 : cols) {
                sets.Append(c2).Append("=?, ");
            }
            sets.Append("updated_at=?, updated_by=?, version=COALESCE(version,0)+1");
            args.Add(_now());
            args.Add(_currentuser());
            args.Add(Integer.valueOf(id));
            _sql1.ExecNonQuery2("UPDATE cardholders SET " + sets.ToString() + " WHERE id=?", args);
            id2 = id;
        } else {
            args.Add(_now());
            args.Add(_now());
            StringBuilderWrapper ps = new StringBuilderWrapper();
            ps.Initialize();
            int step26 = args.getSize();
            for (int i3 = 1; i3 <= step26; i3++) {
                if (i3 > 1) {
                    ps.Append(",");
                }
                ps.Append("?");
            }
            String ins = "INSERT INTO cardholders (" + _holder_cols + ", created_at, updated_at) VALUES (" + ps.ToString() + ")";
            _sql1.ExecNonQuery2(ins, args);
            // The insert leaves version at its column default, so a second statement stamps
            // updated_by and sets version to 1, using last_insert_rowid of this connection.
            _sql1.ExecNonQuery2("UPDATE cardholders SET updated_by = ?, version = 1 WHERE id = last_insert_rowid()", Common.ArrayToList(new Object[]{_currentuser()}));
            id2 = (int) Double.parseDouble(_sql1.ExecQuerySingleResult("SELECT last_insert_rowid()"));
        }
        // An update that changes no column is still written, and version still rises, but no audit
        // entry is added.
        if (insert || changes.getLength() > 0) {
            _audit._rec("Cardholders", insert ? "Added" : "Updated", _holderlabel(id2), insert ? "built-in database" : changes.ToString());
        }
        if (fields.ContainsKey("photo")) {
            _setholderphoto(id2, fields.Get("photo"));
        }
        return id2;
    }

    /**
     * Inserts or updates a printer profile. For an existing profile the device is also saved per
     * PC in local.json, where _printerprofiles reads it back. Flags pass through _b2i, and
     * app_orientation counts as on when the key is absent.
     */
    public static String _saveprinter(int id, Map fields) throws Exception {
        Object o = null;
        if (id > 0) {
            _localput("printer." + BA.NumberToString(id) + ".device", _nz(fields.Get("device")));
        }
        List args = new List();
        args.Initialize();
        args.AddAll(Common.ArrayToList(new Object[]{fields.Get("name"), fields.Get("device"), fields.Get("mag_profile"), fields.Get("mag_t1"), fields.Get("mag_t2"), fields.Get("mag_t3"), Integer.valueOf(_b2i(fields.Get("duplex"))), Integer.valueOf(_b2i(fields.Get("rotate_back"))), fields.Get("offset_x"), fields.Get("offset_y"), fields.Get("scale"), fields.Get("copies"), fields.Get("notes"), Integer.valueOf(_b2i(fields.Get("use_driver"))), Integer.valueOf(_b2i(fields.Get("mag_default"))), Integer.valueOf(_b2i(fields.GetDefault("app_orientation", true)))}));
        if (id > 0) {
            args.Add(Integer.valueOf(id));
            _sql1.ExecNonQuery2("UPDATE printers SET name=?, device=?, mag_profile=?, mag_t1=?, mag_t2=?, mag_t3=?, duplex=?, rotate_back=?, offset_x=?, offset_y=?, scale=?, copies=?, notes=?, use_driver=?, mag_default=?, app_orientation=? WHERE id=?", args);
        } else {
            _sql1.ExecNonQuery2("INSERT INTO printers (name, device, mag_profile, mag_t1, mag_t2, mag_t3, duplex, rotate_back, offset_x, offset_y, scale, copies, notes, use_driver, mag_default, app_orientation) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
        }
        _audit._rec("Printers", id > 0 ? "Profile updated" : "Profile added", _nz(fields.Get("name")), "printer " + _nz(fields.Get("device")) + ", " + (_istrue(fields.Get("duplex")) ? "double" : "single") + "-sided, magstripe " + _nz(fields.Get("mag_profile")) + (_istrue(fields.Get("mag_default")) ? " (encode by default)" : " (off by default)") + ", offset " + _nz(fields.Get("offset_x")) + " / " + _nz(fields.Get("offset_y")) + ", own driver settings " + (_istrue(fields.Get("use_driver")) ? "on" : "off") + ", orientation by " + (_istrue(fields.GetDefault("app_orientation", true)) ? "the application" : "the driver"));
        return "";
    }

    /**
     * Inserts or updates a site and returns its id, trimming every field and collapsing spaces in
     * the name. With no id but an old name, the row with that name (ignoring case) is updated
     * instead, so a rename finds its row. The id of a new row is looked up again by name.
     */
    public static int _savesite(int id, Map fields, String oldname) throws Exception {
        String newname = "";
        String s = "";
        int existing = 0;
        String s2 = "";
        Object obj = null;
        String name = Regex.Replace("\\s+", _nz(fields.Get("name")).trim(), " ");
        List pv = new List();
        pv.Initialize();
        pv.AddAll(Common.ArrayToList(new Object[]{name, _nz(fields.Get("code")).trim(), _nz(fields.Get("address")).trim(), _nz(fields.Get("contact")).trim(), _nz(fields.Get("phone")).trim(), _nz(fields.Get("notes")).trim(), _now(), _currentuser()}));
        if (id <= 0 && !oldname.equals("")) {
            String ex = _scalar("SELECT id FROM sites WHERE name = ? COLLATE NOCASE", Common.ArrayToList(new Object[]{oldname}));
            if (Common.IsNumber(ex)) {
                id = (int) Double.parseDouble(ex);
            }
        }
        if (id > 0) {
            List ua = new List();
            ua.Initialize();
            ua.AddAll(pv);
            ua.Add(Integer.valueOf(id));
            _sql1.ExecNonQuery2("UPDATE sites SET name=?, code=?, address=?, contact=?, phone=?, notes=?, updated_at=?, updated_by=? WHERE id=?", ua);
            _audit._rec("Sites", "Site changed", name, oldname.equals("") || oldname.equals(name) ? "details" : "renamed from " + oldname);
            return id;
        }
        _sql1.ExecNonQuery2("INSERT INTO sites (name, code, address, contact, phone, notes, updated_at, updated_by, created_at, created_by) VALUES (?,?,?,?,?,?,?,?,?,?)", Common.ArrayToList(new Object[]{name, _nz(fields.Get("code")).trim(), _nz(fields.Get("address")).trim(), _nz(fields.Get("contact")).trim(), _nz(fields.Get("phone")).trim(), _nz(fields.Get("notes")).trim(), _now(), _currentuser(), _now(), _currentuser()}));
        _audit._rec("Sites", "Site created", name, "");
        return (int) Double.parseDouble(_scalar("SELECT id FROM sites WHERE name = ? COLLATE NOCASE", Common.ArrayToList(new Object[]{name})));
    }

    /**
     * Inserts or updates a data source. The audit entry shows the URL through _safeurl and leaves
     * out the username and password.
     */
    public static String _savesource(int id, Map fields) throws Exception {
        Object o = null;
        List args = new List();
        args.Initialize();
        args.AddAll(Common.ArrayToList(new Object[]{fields.Get("name"), fields.Get("kind"), fields.Get("driver"), fields.Get("url"), fields.Get("username"), fields.Get("password"), fields.Get("query"), fields.Get("key_field"), fields.Get("notes")}));
        if (id > 0) {
            args.Add(Integer.valueOf(id));
            _sql1.ExecNonQuery2("UPDATE sources SET name=?, kind=?, driver=?, url=?, username=?, password=?, query=?, key_field=?, notes=? WHERE id=?", args);
        } else {
            _sql1.ExecNonQuery2("INSERT INTO sources (name, kind, driver, url, username, password, query, key_field, notes) VALUES (?,?,?,?,?,?,?,?,?)", args);
        }
        _audit._rec("Data sources", id > 0 ? "Updated" : "Added", _nz(fields.Get("name")), _nz(fields.Get("kind")) + ", " + _safeurl(_nz(fields.Get("url"))) + ", key " + _nz(fields.Get("key_field")) + ", query " + _cut(_nz(fields.Get("query")), 200));
        return "";
    }

    /**
     * Saves a design as JSON and returns its id. _syncmag runs first so the stored mag settings
     * match the stripe element. An update raises version by one, and a new row starts at 1.
     */
    public static int _savetemplate(int id, Map design) throws Exception {
        String s = "";
        int newid = 0;
        _syncmag(design);
        String json = _tojson(design);
        if (id > 0) {
            _sql1.ExecNonQuery2("UPDATE templates SET name=?, description=?, json=?, updated_at=?, updated_by=?, version=COALESCE(version,0)+1 WHERE id=?", Common.ArrayToList(new Object[]{design.Get("name"), design.GetDefault("description", ""), json, _now(), _currentuser(), Integer.valueOf(id)}));
            _audit._rec("Card designs", "Saved", _nz(design.Get("name")), _templatesummary(design));
            return id;
        }
        _sql1.ExecNonQuery2("INSERT INTO templates (name, description, json, updated_at, updated_by, version) VALUES (?,?,?,?,?,1)", Common.ArrayToList(new Object[]{design.Get("name"), design.GetDefault("description", ""), json, _now(), _currentuser()}));
        int id2 = (int) Double.parseDouble(_sql1.ExecQuerySingleResult("SELECT last_insert_rowid()"));
        _audit._rec("Card designs", "Created", _nz(design.Get("name")), _templatesummary(design));
        return id2;
    }

    /**
     * First column of the first row as text, or "" when there is no row or the value is null. An
     * uninitialised args list runs the query without parameters.
     */
    public static String _scalar(String sql, List args) throws Exception {
        String s = null;
        String s2 = "";
        if (args.IsInitialized()) {
            s2 = _sql1.ExecQuerySingleResult2(sql, args);
        } else {
            s2 = _sql1.ExecQuerySingleResult(sql);
        }
        if (s2 == null) {
            return "";
        }
        return s2;
    }

    /**
     * Fills a new database with sample departments, designs, a printer profile, the local data
     * source, cardholders with photos and Org settings, all in one transaction. Any failure is
     * logged and the sample inserts are rolled back.
     */
    public static String _seed() throws Exception {
        Object obj = null;
        Object obj2 = null;
        Object obj3 = null;
        String ph = null;
        int i = 0;
        String s = "";
        String s2 = "";
        Object obj4 = null;
        Object obj5 = null;
        Object obj6 = null;
        Object obj7 = null;
        Object obj8 = null;
        String s3 = "";
        _sql1.BeginTransaction();
        try {
            List depts = Common.ArrayToList(new Object[]{new Object[]{"Operations", "OPS", "#2563EB"}, new Object[]{"Finance", "FIN", "#059669"}, new Object[]{"People", "HR", "#7C3AED"}, new Object[]{"Facilities", "FAC", "#DC2626"}, new Object[]{"IT Services", "IT", "#0891B2"}, new Object[]{"Visitors", "VIS", "#D97706"}});
            Object[] dept = null;
            BA.IterableList step5 = depts;
            int limit = step5.getSize();
            for (int i2 = 0; i2 < limit; i2++) {
                dept = (Object[]) step5.Get(i2);
                // The cardholder rows below refer to department ids 1 to 6. That holds because
                // this fresh table numbers these six rows from 1, in insert order.
                _sql1.ExecNonQuery2("INSERT INTO departments (name, code, colour) VALUES (?, ?, ?)", Common.ArrayToList(new Object[]{dept[0], dept[1], dept[2]}));
            }
            List tpls = Common.ArrayToList(new Object[]{"tpl_staff_landscape.json", "tpl_staff_portrait.json", "tpl_visitor.json"});
            String tf = "";
            // The first bundled design becomes the default
            boolean tdef = true;
            // Each design row stores the asset file's JSON text unchanged; only name and
            // description are read from the parsed copy.
            BA.IterableList step20 = tpls;
            int limit2 = step20.getSize();
            for (int i3 = 0; i3 < limit2; i3++) {
                tf = BA.ObjectToString(step20.Get(i3));
                String json = File.ReadString(File.getDirAssets(), tf);
                Map dsg = new Map();
                Map dsg2 = _parsejson(json);
                _sql1.ExecNonQuery2("INSERT INTO templates (name, description, json, is_default, updated_at) VALUES (?, ?, ?, ?, ?)", Common.ArrayToList(new Object[]{dsg2.Get("name"), dsg2.GetDefault("description", ""), json, tdef ? 1 : 0, _now()}));
                tdef = false;
            }
            // The sample profile is marked as the default, with duplex on and the back rotated.
            _sql1.ExecNonQuery2("INSERT INTO printers (name, device, mag_profile, duplex, rotate_back, is_default, notes) VALUES (?, ?, ?, ?, ?, ?, ?)", Common.ArrayToList(new Object[]{"Magicard Rio Pro Duo", "", "magicard", 1, 1, 1, "Dual-sided. Enable magnetic encoding in the driver's Printing Preferences if the encoder is fitted."}));
            _sql1.ExecNonQuery2("INSERT INTO sources (name, kind, is_active, notes) VALUES (?, ?, ?, ?)", Common.ArrayToList(new Object[]{"Local database", "local", 1, "Built-in SQLite cardholder store"}));
            List people = Common.ArrayToList(new Object[]{new Object[]{"EMP-00123", "Amelia", "Hart", "Facilities Manager", 1, "amelia", "6012345678901234", "2027-09-30", "Active"}, new Object[]{"EMP-00124", "James", "Okafor", "Finance Analyst", 2, "james", "6012345678901241", "2027-06-30", "Active"}, new Object[]{"EMP-00125", "Priya", "Shah", "People Partner", 3, "priya", "6012345678901258", "2026-10-20", "Active"}, new Object[]{"EMP-00126", "Tom", "Walsh", "Site Supervisor", 4, "tom", "6012345678901265", "2026-08-31", "Expired"}, new Object[]{"EMP-00127", "Sofia", "Lindqvist", "Service Desk Lead", 5, "sofia", "6012345678901272", "2028-01-31", "Active"}, new Object[]{"V-1001", "Daniel", "Cooper", "Visitor", 6, "daniel", "", "2026-10-01", "Suspended"}});
            Object[] person = null;
            BA.IterableList step36 = people;
            int limit3 = step36.getSize();
            for (int i4 = 0; i4 < limit3; i4++) {
                person = (Object[]) step36.Get(i4);
                byte[] bytes = File.ReadBytes(File.getDirAssets(), "sample_" + BA.ObjectToString(person[5]) + ".jpg");
                String email = BA.ObjectToString(person[1]).toLowerCase(Common.stringLocale) + "." + BA.ObjectToString(person[2]).toLowerCase(Common.stringLocale) + "@example.com";
                _sql1.ExecNonQuery2("INSERT INTO cardholders (employee_id, first_name, last_name, job_title, department_id, email, card_number, access_level, valid_from, valid_until, status, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", Common.ArrayToList(new Object[]{person[0], person[1], person[2], person[3], person[4], email, person[6], "Standard", "2025-10-01", person[7], person[8], _now(), _now()}));
                int holderid = (int) Double.parseDouble(_sql1.ExecQuerySingleResult("SELECT last_insert_rowid()"));
                _setholderphoto(holderid, bytes);
            }
            _putsetting("OrgName", "Your Company Ltd");
            _putsetting("OrgAddress", "Unit 4, Example Park, High Wycombe HP10 0AA");
            _putsetting("OrgPhone", "01494 000000");
            _putsetting("Custom1Label", "Company");
            _putsetting("Custom2Label", "Host");
            _putsetting("Custom3Label", "Custom 3");
            _putsetting("ExpiryMonths", "24");
            _sql1.TransactionSuccessful();
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("052690992", BA.ObjectToString(Common.LastException(ba)), 0);
            _sql1.Rollback();
        }
        return "";
    }

    /**
     * Records the choice for this PC (activeSourceId in local.json, which _activesource reads
     * first) and also in the shared is_active flags, clearing every flag before setting one.
     */
    public static String _setactivesource(int id) throws Exception {
        _audit._rec("Data sources", "Made active", _scalar("SELECT name FROM sources WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _localput("activeSourceId", BA.NumberToString(id));
        _sql1.ExecNonQuery("UPDATE sources SET is_active = 0");
        _sql1.ExecNonQuery2("UPDATE sources SET is_active = 1 WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * Stores the flag as 1 or 0; _printeroptions reads it as appOrientation.
     */
    public static String _setapporientation(int id, boolean app) throws Exception {
        _sql1.ExecNonQuery2("UPDATE printers SET app_orientation = ? WHERE id = ?", Common.ArrayToList(new Object[]{app ? 1 : 0, Integer.valueOf(id)}));
        return "";
    }

    /**
     * Stores a cached photo, or removes it when the bytes are null or empty. The sharing marker
     * for "c" plus the source id is cleared first.
     */
    public static String _setcachedphoto(int sourceid, String key, byte[] photo) throws Exception {
        _sharephotochanged("c" + BA.NumberToString(sourceid), key);
        if (photo == null || photo.length == 0) {
            _sql1.ExecNonQuery2("DELETE FROM photo_cache WHERE source_id = ? AND key = ?", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key}));
        } else {
            _sql1.ExecNonQuery2("INSERT OR REPLACE INTO photo_cache (source_id, key, photo) VALUES (?, ?, ?)", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key, photo}));
        }
        return "";
    }

    /**
     * Clears the flag on every profile before setting it on one, so at most one profile is the
     * default.
     */
    public static String _setdefaultprinter(int id) throws Exception {
        _audit._rec("Printers", "Made default", _scalar("SELECT name FROM printers WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _sql1.ExecNonQuery("UPDATE printers SET is_default = 0");
        _sql1.ExecNonQuery2("UPDATE printers SET is_default = 1 WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * Follows the same pattern as _setdefaultprinter, for designs.
     */
    public static String _setdefaulttemplate(int id) throws Exception {
        _audit._rec("Card designs", "Made default", _scalar("SELECT name FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)})), "");
        _sql1.ExecNonQuery("UPDATE templates SET is_default = 0");
        _sql1.ExecNonQuery2("UPDATE templates SET is_default = 1 WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        return "";
    }

    /**
     * Stores a record's expiry rule. "default" or any non-numeric value deletes the row so the
     * default applies, and numbers, including 0 and -1, are stored as given. An empty key does
     * nothing.
     */
    public static String _setexpiryrule(int sourceid, String key, String months) throws Exception {
        if (key.equals("")) {
            return "";
        }
        if (months.equals("default") || !Common.IsNumber(months)) {
            _sql1.ExecNonQuery2("DELETE FROM card_expiry WHERE source_id = ? AND rec_key = ?", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key}));
            return "";
        }
        _sql1.ExecNonQuery2("INSERT OR REPLACE INTO card_expiry (source_id, rec_key, months, updated_at, updated_by) VALUES (?,?,?,?,?)", Common.ArrayToList(new Object[]{Integer.valueOf(sourceid), key, months, _now(), _currentuser()}));
        return "";
    }

    /**
     * Writes both dates as given, without changing version, updated_at or the audit log.
     */
    public static String _setholderdates(int id, String validfrom, String validuntil) throws Exception {
        _sql1.ExecNonQuery2("UPDATE cardholders SET valid_from = ?, valid_until = ? WHERE id = ?", Common.ArrayToList(new Object[]{validfrom, validuntil, Integer.valueOf(id)}));
        return "";
    }

    /**
     * Stores, replaces or removes (for null or empty bytes) a cardholder's photo and keeps
     * has_photo in step. Nothing happens when old and new are both empty, or when the engine's
     * sameBytes finds them identical. Otherwise the change is audited, and the sharing marker for
     * "h" and the id is cleared before the write.
     */
    public static String _setholderphoto(int id, Object photo) throws Exception {
        int i = 0;
        Object obj = null;
        Object obj2 = null;
        int have = 0;
        if (photo != null) {
            have = ((byte[]) photo).length > 0 ? 1 : 0;
        }
        byte[] old = _holderphoto(id);
        if (!(have == 0 && (old == null || old.length == 0))) {
            // Nothing to do when the new photo is byte-for-byte the stored one
            if (!(have == 0 || old == null || old.length <= 0)) {
                if (BA.ObjectToBoolean(main._eng.RunMethod("sameBytes", new Object[]{photo, old}))) {
                    return "";
                }
            }
            _audit._rec("Cardholders", have != 0 ? "Photo changed" : "Photo removed", _holderlabel(id), "");
            _sharephotochanged("h", Integer.valueOf(id));
            if (have != 0) {
                _sql1.ExecNonQuery2("INSERT OR REPLACE INTO holder_photos (holder_id, photo) VALUES (?, ?)", Common.ArrayToList(new Object[]{Integer.valueOf(id), photo}));
            } else {
                _sql1.ExecNonQuery2("DELETE FROM holder_photos WHERE holder_id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
            }
            _sql1.ExecNonQuery2("UPDATE cardholders SET has_photo = ? WHERE id = ?", Common.ArrayToList(new Object[]{have != 0 ? 1 : 0, Integer.valueOf(id)}));
        }
        return "";
    }

    /**
     * Remembers the design last opened on this PC. local.json is written only when the id differs
     * from the stored one, and ids of 0 or less are ignored.
     */
    public static String _setlasttemplate(int id) throws Exception {
        if (id > 0 && !_localget("LastTemplateId", "").equals("" + BA.NumberToString(id))) {
            _localput("LastTemplateId", BA.NumberToString(id));
        }
        return "";
    }

    /**
     * Saves this PC's ink adjustment for a profile after clamping each value through _inkpercent;
     * "+12.6", "x" and 150 give "13,0,100". An unchanged triple writes and audits nothing.
     */
    public static String _setprinterink(int profileid, Object cyan, Object magenta, Object yellow, String name) throws Exception {
        String stored = "";
        Object old = null;
        String ink = BA.NumberToString(_inkpercent(cyan)) + "," + BA.NumberToString(_inkpercent(magenta)) + "," + BA.NumberToString(_inkpercent(yellow));
        if (ink.equals(_printerink(profileid))) {
            return "";
        }
        _localput("printer." + BA.NumberToString(profileid) + ".ink", ink);
        String[] p = Regex.Split(",", ink);
        _audit._rec("Printers", "Colour adjusted", name, "this PC: cyan " + p[0] + "%, magenta " + p[1] + "%, yellow " + p[2] + "%");
        return "";
    }

    /**
     * Deletes the sharing marker row for a scope and key. Any failure, such as the share_photo
     * table not existing, is only logged.
     */
    public static String _sharephotochanged(String scope, Object id) throws Exception {
        try {
            _sql1.ExecNonQuery2("DELETE FROM share_photo WHERE scope = ? AND rec_key = ?", Common.ArrayToList(new Object[]{scope, _nz(id)}));
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("058982404", "share_photo: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Full site rows for editing, ordered by name ignoring case.
     */
    public static List _siterows() throws Exception {
        return _query("SELECT id, name, code, address, contact, phone, notes FROM sites ORDER BY name COLLATE NOCASE", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
    }

    /**
     * Site names only, in the same order as _siterows.
     */
    public static List _sites() throws Exception {
        List out = new List();
        out.Initialize();
        Map m2 = new Map();
        List rows = _query("SELECT name FROM sites ORDER BY name COLLATE NOCASE", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
        BA.IterableList step5 = rows;
        int limit = step5.getSize();
        for (int i = 0; i < limit; i++) {
            out.Add(_nz(((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) step5.Get(i))).Get("name")));
        }
        return out;
    }

    public static Map _sizeinfo() throws Exception {
        Map m = null;
        long page = 0;
        long free = 0;
        Map out = new Map();
        out.Initialize();
        out.Put("db", Long.valueOf(_filebytes(_datadir, "garmedor.db")));
        out.Put("wal", Long.valueOf(_filebytes(_datadir, "garmedor.db-wal")));
        out.Put("archive", Long.valueOf(_filebytes(_datadir, "garmedor-archive.db")));
        int unused = 0;
        try {
            long pageCount = (long) Double.parseDouble(_sql1.ExecQuerySingleResult("PRAGMA page_count"));
            long freePages = (long) Double.parseDouble(_sql1.ExecQuerySingleResult("PRAGMA freelist_count"));
            if (pageCount > 0) {
                unused = (int) Common.Round((double) (freePages * 100L) / pageCount);
            }
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("059965452", "Database size: " + Common.LastException(ba).getMessage(), 0);
        }
        out.Put("unused", Integer.valueOf(unused));
        return out;
    }

    public static Map _sourcebyid(int id) throws Exception {
        return _queryone("SELECT * FROM sources WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
    }

    /**
     * Active source first, then by name.
     */
    public static List _sources() throws Exception {
        return _query("SELECT * FROM sources ORDER BY is_active DESC, name", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
    }

    /**
     * Splits a full name into {first, last} after collapsing spaces. With a comma, the part before
     * it is the last name. Otherwise the last word is the last name and the rest is the first, so
     * "A B C" gives "A B" and "C". One word gives only a first name, and a blank name gives two
     * empty strings.
     */
    public static String[] _splitfullname(String full) throws Exception {
        String s = "";
        Object t = null;
        int i = 0;
        String[] n = null;
        String s2 = Regex.Replace("\\s+", full.trim(), " ");
        String[] n2 = {"", ""};
        if (s2.equals("")) {
            return n2;
        }
        // "Last, First" or "First ... Last"
        if (s2.contains(",")) {
            n2[1] = s2.substring(0, s2.indexOf(",")).trim();
            n2[0] = s2.substring(s2.indexOf(",") + 1).trim();
        } else {
            int i2 = s2.lastIndexOf(" ");
            if (i2 < 0) {
                n2[0] = s2;
            } else {
                n2[0] = s2.substring(0, i2);
                n2[1] = s2.substring(i2 + 1);
            }
        }
        return n2;
    }

    /**
     * Moves photos out of an older cardholders table that still has a photo column. Photos are
     * copied to holder_photos first. The table is then rebuilt from _holders_ddl without that
     * column, copying only the listed columns the old table has and setting has_photo from the old
     * photo. A failed rebuild rolls back and returns, leaving the old table in place.
     */
    public static String _splitholderphotos() throws Exception {
        Object obj = null;
        Object t = null;
        Object t2 = null;
        String s = "";
        List cols = new List();
        cols.Initialize();
        SQL sql = _sql1;
        SQL.ResultSetWrapper rs = sql.ExecQuery("PRAGMA table_info(cardholders)");
        while (rs.NextRow()) {
            cols.Add(rs.GetString("name").toLowerCase(Common.stringLocale));
        }
        rs.Close();
        StringBuilderWrapper keep = new StringBuilderWrapper();
        keep.Initialize();
        // The column list is built from the table's actual columns, so the INSERT below names no
        // column the old table lacks.
        for (String c : new String[]{"id", "employee_id", "first_name", "last_name", "full_name", "job_title", "department_id", "email", "phone", "card_number", "access_level", "valid_from", "valid_until", "status", "custom1", "custom2", "custom3", "notes", "print_count", "last_printed", "created_at", "updated_at", "updated_by", "version"}) {
            if (cols.IndexOf(c) >= 0) {
                keep.Append(BA.ObjectToString(keep.getLength() == 0 ? "" : ", ")).Append(c);
            }
        }
        // Move photos into their own table and rebuild cardholders without the photo column
        _sql1.BeginTransaction();
        try {
            _sql1.ExecNonQuery("INSERT OR REPLACE INTO holder_photos (holder_id, photo) SELECT id, photo FROM cardholders WHERE photo IS NOT NULL AND length(photo) > 0");
            // Any leftover cardholders_new is dropped so the CREATE TABLE below cannot fail on it.
            _sql1.ExecNonQuery("DROP TABLE IF EXISTS cardholders_new");
            _sql1.ExecNonQuery("CREATE TABLE cardholders_new (" + _holders_ddl + ")");
            _sql1.ExecNonQuery("INSERT INTO cardholders_new (" + keep.ToString() + ", has_photo) SELECT " + keep.ToString() + ", CASE WHEN photo IS NOT NULL AND length(photo) > 0 THEN 1 ELSE 0 END FROM cardholders");
            _sql1.ExecNonQuery("DROP TABLE cardholders");
            _sql1.ExecNonQuery("ALTER TABLE cardholders_new RENAME TO cardholders");
            _sql1.TransactionSuccessful();
            Common.LogImpl("052035607", "Upgraded: cardholder photos moved to holder_photos", 0);
        } catch (Exception e) {
            ba.setLastException(e);
            _sql1.Rollback();
            Common.LogImpl("052035610", "Photo split skipped (another PC may be doing it): " + Common.LastException(ba).getMessage(), 0);
            return "";
        }
        try {
            // VACUUM runs after the commit because SQLite cannot vacuum inside a transaction. It
            // returns the space the photos took, and a failure is only logged.
            _sql1.ExecNonQuery("VACUUM");
        } catch (Exception e2) {
            ba.setLastException(e2);
            Common.LogImpl("052035616", "VACUUM skipped: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Design to open at start: the last one used on this PC if it still exists, otherwise
     * _defaulttemplateid.
     */
    public static int _starttemplateid() throws Exception {
        String last = "";
        String p = _localget("LastTemplateId", "");
        if (!p.equals("") && Common.IsNumber(p) && !_scalar("SELECT id FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{p})).equals("")) {
            return (int) Double.parseDouble(p);
        }
        return _defaulttemplateid();
    }

    /**
     * Makes the design's mag settings agree with its stripe element, creating the mag map when
     * missing. With a stripe, enabled is true unless the element sets it false, and the track,
     * coercivity and sentinel keys present on the element are copied. Without a stripe, encoding
     * is marked off.
     */
    public static String _syncmag(Map design) throws Exception {
        Map m = null;
        Object t = null;
        String s = "";
        Map m2 = new Map();
        Map mag = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) design.Get("mag"));
        if (!mag.IsInitialized()) {
            mag.Initialize();
            design.Put("mag", mag.getObject());
        }
        // The "mag" settings follow the magstripe element of the design
        Map m3 = new Map();
        Map el = _findelement(design, "magstripe");
        if (el.IsInitialized()) {
            mag.Put("enabled", Boolean.valueOf(!el.ContainsKey("enabled") || _istrue(el.Get("enabled"))));
            for (String k : new String[]{"t1", "t2", "t3", "coercivity", "sentinels"}) {
                if (el.ContainsKey(k)) {
                    mag.Put(k, el.Get(k));
                }
            }
        } else {
            mag.Put("enabled", false);
        }
        return "";
    }

    /**
     * Loads and repairs a stored design. A missing id or empty JSON gives a blank landscape design
     * named "Untitled".
     */
    public static Map _templatejson(int id) throws Exception {
        String s = "";
        String json = _scalar("SELECT json FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
        if (json.equals("")) {
            return _newtemplate("Untitled", false);
        }
        return _normalisetemplate(_parsejson(json));
    }

    /**
     * Design list without the JSON, ordered by name.
     */
    public static List _templates() throws Exception {
        return _query("SELECT id, name, description, is_default, updated_at FROM templates ORDER BY name", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
    }

    /**
     * One-line description for audit entries, such as "85.6 x 53.98 mm, front 4 elements, back 0";
     * a side without an elements list counts as 0.
     */
    public static String _templatesummary(Map design) throws Exception {
        int n = 0;
        String s = "";
        Object sideobj = null;
        Map m = null;
        int[] counts = null;
        counts = new int[2];
        int i = 0;
        for (String s2 : new String[]{"front", "back"}) {
            Map m2 = new Map();
            Map side = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) design.Get(s2));
            if (side.IsInitialized()) {
                List l = new List();
                List l2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) side.Get("elements"));
                if (l2.IsInitialized()) {
                    counts[i] = l2.getSize();
                }
            }
            i++;
        }
        return _nz(design.Get("widthMm")) + " x " + _nz(design.Get("heightMm")) + " mm, front " + BA.NumberToString(counts[0]) + " elements, back " + BA.NumberToString(counts[1]);
    }

    /**
     * Version stamp for a design, read in the same way as _holderversion.
     */
    public static Map _templateversion(int id) throws Exception {
        return _queryone("SELECT COALESCE(version,0) AS v, updated_at, updated_by FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{Integer.valueOf(id)}));
    }

    /**
     * Today's date in the yyyy-MM-dd format set by _init.
     */
    public static String _today() throws Exception {
        DateTime dateTime = Common.DateTime_2;
        DateTime dateTime2 = Common.DateTime_2;
        return DateTime.Date(DateTime.getNow());
    }

    /**
     * JSON text of a map; _parsejson reads it back.
     */
    public static String _tojson(Map m) throws Exception {
        Object obj = null;
        JSONParser.JSONGenerator gen = new JSONParser.JSONGenerator();
        gen.Initialize(m);
        return gen.ToString();
    }

    /**
     * Imports one record into the local cardholders and returns 0 when it has no name at all, 1
     * after an insert and 2 after an update. Only fields present in the record are set. The record
     * is matched by exact value on the column for matchfield, which falls back to employee_id when
     * the field is not in the map; a blank match value always inserts.
     */
    public static int _upsertholderfromrecord(Map rec, String matchfield) throws Exception {
        Map m = null;
        String s = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        Map m2 = new Map();
        // Record field name -> cardholders column
        Map map = Common.createMap(new Object[]{"EmployeeID", "employee_id", "FirstName", "first_name", "LastName", "last_name", "FullName", "full_name", "JobTitle", "job_title", "Email", "email", "Phone", "phone", "CardNumber", "card_number", "AccessLevel", "access_level", "ValidFrom", "valid_from", "ValidUntil", "valid_until", "Status", "status", "Custom1", "custom1", "Custom2", "custom2", "Custom3", "custom3"});
        Map data = new Map();
        data.Initialize();
        BA.IterableList kk = map.Keys();
        int step9 = kk.getSize();
        for (int i = 0; i < step9; i++) {
            String k = BA.ObjectToString(kk.Get(i));
            if (rec.ContainsKey(k)) {
                data.Put(map.Get(k), _nz(rec.Get(k)));
            }
        }
        if (_nz(data.Get("first_name")).equals("") && _nz(data.Get("last_name")).equals("") && _nz(data.Get("full_name")).equals("")) {
            return 0;
        }
        // A record with only FullName clears first and last name, so _normalisenames splits them
        // afresh from the full name instead of keeping the stored parts.
        if (rec.ContainsKey("FullName") && !rec.ContainsKey("FirstName") && !rec.ContainsKey("LastName")) {
            data.Put("first_name", "");
            data.Put("last_name", "");
        }
        for (String df : new String[]{"valid_from", "valid_until"}) {
            String d = _nz(data.Get(df));
            // A date followed by a time keeps its first ten characters, so "YYYY-MM-DD 08:00"
            // gives "YYYY-MM-DD".
            if (Regex.IsMatch("\\d{4}-\\d{2}-\\d{2}.*", d)) {
                data.Put(df, d.substring(0, 10));
            }
        }
        if (rec.ContainsKey("Department")) {
            // Unknown department names are created on the fly by _departmentidbyname.
            data.Put("department_id", Integer.valueOf(_departmentidbyname(_nz(rec.Get("Department")))));
        }
        if (rec.ContainsKey("photo")) {
            data.Put("photo", rec.Get("photo"));
        }
        String matchlabel = BA.ObjectToString(map.GetDefault(matchfield, "employee_id"));
        String mv = _nz(data.Get(matchlabel));
        int existing = 0;
        if (!mv.equals("")) {
            String e = _scalar("SELECT id FROM cardholders WHERE " + matchlabel + " = ? LIMIT 1", Common.ArrayToList(new Object[]{mv}));
            if (!e.equals("")) {
                existing = (int) Double.parseDouble(e);
            }
        }
        if (existing > 0) {
            Map cur = new Map();
            Map cur2 = _holder(existing);
            // The update starts from the stored row; removing photo leaves the stored photo
            // untouched unless the record brings its own.
            cur2.Remove("photo");
            BA.IterableList kk2 = data.Keys();
            int step33 = kk2.getSize();
            for (int i2 = 0; i2 < step33; i2++) {
                String k2 = BA.ObjectToString(kk2.Get(i2));
                cur2.Put(k2, data.Get(k2));
            }
            _saveholder(existing, cur2);
            return 2;
        }
        // New cardholders without a status are stored as Active.
        if (_nz(data.Get("status")).equals("")) {
            data.Put("status", "Active");
        }
        _saveholder(0, data);
        return 1;
    }

    /**
     * Chooses the data folder for this PC. Only local.json changes here, so the choice takes
     * effect at the next _init, and "" or the local folder clears it. With migrate, a folder
     * without garmedor.db gets a copy of the current database switched to the DELETE journal, plus
     * the assets and backgrounds, never overwriting files. Returns "" or an error message.
     */
    public static String _usedatafolder(String folder, boolean migrate) throws Exception {
        Object o = null;
        String s = "";
        try {
            if (folder.equals("") || folder.toLowerCase(Common.stringLocale).equals(_localdir.toLowerCase(Common.stringLocale))) {
                _localput("dataDir", "");
                return "";
            } else if (!_folderreachable(folder)) {
                return "The folder can't be reached: " + folder;
            } else {
                File.MakeDir(folder, "assets");
                if (migrate) {
                    if (!File.Exists(folder, "garmedor.db")) {
                        _copydatabase(folder, "garmedor.db");
                        // The shared copy must not stay in WAL mode
                        SQL sql = new SQL();
                        sql.InitializeSQLite(folder, "garmedor.db", false);
                        sql.ExecQuerySingleResult("PRAGMA journal_mode=DELETE");
                        sql.Close();
                        BA.IterableList temp = File.ListFiles(_assetsdir);
                        int step15 = temp.getSize();
                        for (int i = 0; i < step15; i++) {
                            String f = BA.ObjectToString(temp.Get(i));
                            if (!File.IsDirectory(_assetsdir, f)) {
                                if (!File.Exists(File.Combine(folder, "assets"), f)) {
                                    File.Copy(_assetsdir, f, File.Combine(folder, "assets"), f);
                                }
                            }
                        }
                        String backgroundsDir = _backgroundsdir();
                        _copyfolderfiles(backgroundsDir, File.Combine(File.Combine(folder, "assets"), "backgrounds"));
                    }
                }
                _localput("dataDir", folder);
                _audit._rec("Data", "Data folder chosen", folder, migrate ? "this PC's data copied there" : "");
                return "";
            }
        } catch (Exception e) {
            ba.setLastException(e);
            return Common.LastException(ba).getMessage();
        }
    }
}
