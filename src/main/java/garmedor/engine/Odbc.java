package garmedor.engine;

import com.sun.jna.Memory;
import com.sun.jna.Platform;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** ODBC through the system's own ODBC driver manager - Windows ODBC, iODBC or unixODBC - called through JNA, plus the data source and driver listings of the system's ODBC settings.
 *
 *  <p>The driver manager is located at runtime: the one a data source was set up under is the one to use, because that is where its drivers are registered.</p>
 *
 *  <p>Connection strings are ODBC's own: "DSN=...", "UID", "PWD", or a full string - "Driver={...};Server=...".</p> */
final class Odbc {

    private Odbc() {
    }

    // ================= the driver manager =================
    /** The driver manager entry points used here, loaded by name through JNA. */
    public interface Api extends com.sun.jna.Library {
        short SQLAllocHandle(short type, com.sun.jna.Pointer input, com.sun.jna.ptr.PointerByReference output);
        short SQLFreeHandle(short type, com.sun.jna.Pointer handle);
        short SQLSetEnvAttr(com.sun.jna.Pointer env, int attr, com.sun.jna.Pointer value, int len);
        short SQLSetConnectAttrW(com.sun.jna.Pointer dbc, int attr, com.sun.jna.Pointer value, int len);
        short SQLGetConnectAttrW(com.sun.jna.Pointer dbc, int attr, com.sun.jna.Pointer value, int buf, com.sun.jna.ptr.IntByReference len);
        short SQLDriverConnectW(com.sun.jna.Pointer dbc, com.sun.jna.Pointer wnd, com.sun.jna.Pointer inStr, short inLen, com.sun.jna.Pointer outStr, short outMax, com.sun.jna.ptr.ShortByReference outLen, short completion);
        short SQLDisconnect(com.sun.jna.Pointer dbc);
        short SQLGetInfoW(com.sun.jna.Pointer dbc, short infoType, com.sun.jna.Pointer value, short buf, com.sun.jna.ptr.ShortByReference len);
        short SQLEndTran(short type, com.sun.jna.Pointer handle, short completion);
        short SQLExecDirectW(com.sun.jna.Pointer stmt, com.sun.jna.Pointer sql, int len);
        short SQLPrepareW(com.sun.jna.Pointer stmt, com.sun.jna.Pointer sql, int len);
        short SQLExecute(com.sun.jna.Pointer stmt);
        short SQLNumResultCols(com.sun.jna.Pointer stmt, com.sun.jna.ptr.ShortByReference cols);
        short SQLDescribeColW(com.sun.jna.Pointer stmt, short col, com.sun.jna.Pointer name, short buf, com.sun.jna.ptr.ShortByReference nameLen, com.sun.jna.ptr.ShortByReference type, com.sun.jna.Pointer size, com.sun.jna.ptr.ShortByReference decimals, com.sun.jna.ptr.ShortByReference nullable);
        short SQLColAttributeW(com.sun.jna.Pointer stmt, short col, short field, com.sun.jna.Pointer chars, short charBuf, com.sun.jna.ptr.ShortByReference charLen, com.sun.jna.Pointer num);
        short SQLFetch(com.sun.jna.Pointer stmt);
        short SQLGetData(com.sun.jna.Pointer stmt, short col, short cType, com.sun.jna.Pointer dst, long len, com.sun.jna.Pointer ind);
        short SQLRowCount(com.sun.jna.Pointer stmt, com.sun.jna.Pointer count);
        short SQLFreeStmt(com.sun.jna.Pointer stmt, short op);
        short SQLSetStmtAttrW(com.sun.jna.Pointer stmt, int attr, com.sun.jna.Pointer value, int len);
        short SQLBindParameter(com.sun.jna.Pointer stmt, short no, short inOut, short cType, short sqlType, long colSize, short decimals, com.sun.jna.Pointer value, long bufLen, com.sun.jna.Pointer ind);
        short SQLDescribeParam(com.sun.jna.Pointer stmt, short no, com.sun.jna.ptr.ShortByReference sqlType, com.sun.jna.Pointer size, com.sun.jna.ptr.ShortByReference decimals, com.sun.jna.ptr.ShortByReference nullable);

        // what the driver manager itself reports when a call fails - the real, human messages
        short SQLGetDiagRecW(short type, com.sun.jna.Pointer handle, short rec, com.sun.jna.Pointer state, com.sun.jna.ptr.IntByReference nativeErr, com.sun.jna.Pointer msg, short msgMax, com.sun.jna.ptr.ShortByReference msgLen);
        // char variant - for ANSI-only drivers; their messages come back as bytes in a narrow character set
        short SQLGetDiagRec(short type, com.sun.jna.Pointer handle, short rec, com.sun.jna.Pointer state, com.sun.jna.ptr.IntByReference nativeErr, com.sun.jna.Pointer msg, short msgMax, com.sun.jna.ptr.ShortByReference msgLen);

        // catalog
        short SQLTablesW(com.sun.jna.Pointer stmt, com.sun.jna.Pointer catalog, short clen, com.sun.jna.Pointer schema, short slen, com.sun.jna.Pointer table, short tlen, com.sun.jna.Pointer type, short tylen);
        short SQLColumnsW(com.sun.jna.Pointer stmt, com.sun.jna.Pointer catalog, short clen, com.sun.jna.Pointer schema, short slen, com.sun.jna.Pointer table, short tlen, com.sun.jna.Pointer column, short colen);
    }

    static final short SQL_SUCCESS = 0, SQL_SUCCESS_WITH_INFO = 1, SQL_NO_DATA = 100, SQL_ERROR = -1, SQL_INVALID_HANDLE = -2;

    /** The predefined registry roots HKEY_CURRENT_USER / HKEY_LOCAL_MACHINE, sign-extended to pointer size. */
    static final com.sun.jna.Pointer HKCU = new com.sun.jna.Pointer(-2147483647L);

    static final com.sun.jna.Pointer HKLM = new com.sun.jna.Pointer(-2147483646L);
    static final String SOURCES = "Software\\ODBC\\ODBC.INI\\ODBC Data Sources";
    static final String INI = "Software\\ODBC\\ODBC.INI\\";
    static final String DRIVERS = "SOFTWARE\\ODBC\\ODBCINST.INI\\ODBC Drivers";

    /** The Windows registry, through Advapi32 (loaded on demand: this class must stay loadable anywhere). */
    public interface Advapi extends com.sun.jna.Library {
        int RegOpenKeyExW(com.sun.jna.Pointer root, com.sun.jna.WString sub, int reserved, int sam, com.sun.jna.ptr.PointerByReference out);
        int RegEnumValueW(com.sun.jna.Pointer key, int index, char[] name, com.sun.jna.ptr.IntByReference nameLen, com.sun.jna.Pointer reserved, com.sun.jna.ptr.IntByReference type, byte[] data, com.sun.jna.ptr.IntByReference dataLen);
        int RegCloseKey(com.sun.jna.Pointer key);
    }

    private static Advapi advapi;

    /** A driver manager library to try: its label, its path and its wide-character width in bytes. */
    static final class Cand {

        final String label;
        final String path;
        final int w;

        Cand(String label, String path, int w) {
            this.label = label;
            this.path = path;
            this.w = w;
        }
    }

    /** The driver manager libraries to try, in order: odbc32 on Windows, iODBC and unixODBC at their usual locations on the Unixes. A library named in the garmedor.odbc property (or the GARMEDOR_ODBC environment variable) is tried first. */
    static List<Cand> candidates() {
        List<Cand> c = new ArrayList<>();
        // an explicit pin - tried before the usual locations
        String pin = System.getProperty("garmedor.odbc", "");
        // The system property wins over the environment variable; either is trimmed, and an
        // all-blank value counts as unset.
        if (pin.trim().isEmpty() && System.getenv("GARMEDOR_ODBC") != null) pin = System.getenv("GARMEDOR_ODBC");
        if (!pin.trim().isEmpty()) {
            String p = pin.trim();
            boolean iodbc = p.toLowerCase(Locale.ROOT).contains("iodbc");
            // A pinned library is read as iODBC only if its path contains "iodbc". Only then, and
            // only off Windows, does it get 4-byte wide characters. Every other pinned library
            // uses 2.
            c.add(new Cand(iodbc ? "iODBC" : (Platform.isWindows() ? "Windows ODBC" : "unixODBC"), p, iodbc && !Platform.isWindows() ? 4 : 2));
        }
        if (Platform.isWindows()) {
            c.add(new Cand("Windows ODBC", "odbc32", 2));
            return c;
        }
        if (Platform.isMac()) {
            // iODBC first, then unixODBC
            for (String p : new String[] {
                "/Library/Frameworks/iODBC.framework/Versions/Current/iODBC",
                "/usr/local/iODBC/lib/libiodbc.2.dylib",
                "/opt/homebrew/opt/libiodbc/lib/libiodbc.2.dylib",
                "/opt/homebrew/lib/libiodbc.2.dylib",
                "/usr/local/opt/libiodbc/lib/libiodbc.2.dylib", "/usr/local/lib/libiodbc.2.dylib", "/usr/lib/libiodbc.2.dylib"})
                c.add(new Cand("iODBC", p, 4));
            for (String p : new String[] {"/opt/homebrew/lib/libodbc.2.dylib", "/opt/homebrew/opt/unixodbc/lib/libodbc.2.dylib", "/usr/local/lib/libodbc.2.dylib", "/usr/local/opt/unixodbc/lib/libodbc.2.dylib"}) {
                c.add(new Cand("unixODBC", p, 2));
            }
            return c;
        }
        // Linux gets bare sonames, so the dynamic loader's own search path decides which file
        // loads. unixODBC is tried before iODBC.
        c.add(new Cand("unixODBC", "libodbc.so.2", 2));
        c.add(new Cand("iODBC", "libiodbc.so.2", 4));
        return c;
    }

    /** A loaded driver manager. {@code w} is the width in bytes of the manager's wide characters: 4 (UTF-32) for iODBC on the Unixes, 2 (UTF-16) for unixODBC and Windows ODBC. Text crossing the API uses that width. */
    static final class Dm {

        final String label;
        final String path;
        final Api api;
        final int w;
        final java.nio.charset.Charset cs;
        private com.sun.jna.Pointer env;

        Dm(String label, String path, Api api, int w) {
            this.label = label;
            this.path = path;
            this.api = api;
            this.w = w;
            cs = w == 4 ? java.nio.charset.Charset.forName("UTF-32LE") : java.nio.charset.StandardCharsets.UTF_16LE;
        }

        /** The environment handle, allocated once for the process - many connections share it. */
        synchronized com.sun.jna.Pointer env() throws SQLException {
            // The handle is created lazily under the Dm lock and never freed here. Every
            // connection through this manager shares it.
            if (env != null) return env;
            com.sun.jna.ptr.PointerByReference out = new com.sun.jna.ptr.PointerByReference();
            short rc = api.SQLAllocHandle(Odbc.SQL_HANDLE_ENV, null, out);
            if (!ok(rc)) throw new SQLException("ODBC (" + label + ") could not start (" + rc + ")");
            com.sun.jna.Pointer e = out.getValue();
            // The version (3) travels in the pointer argument itself, as ODBC integer attributes
            // do, so the length argument is not used.
            api.SQLSetEnvAttr(e, Odbc.SQL_ATTR_ODBC_VERSION, new com.sun.jna.Pointer(3L), 0);
            env = e;
            return e;
        }

        /** Text in the manager's character width, always followed by one zero unit.
         *  Every string crosses the C boundary this way. */
        Memory wide(String s) {
            // Null is sent as the empty string, which still gets its zero unit. Example: "abc"
            // with w = 4 takes 12 bytes plus 4 zero bytes, 16 in all.
            byte[] b = (s == null ? "" : s).getBytes(cs);
            Memory m = new Memory(b.length + w);
            if (b.length > 0) m.write(0, b, 0, b.length);
            m.setMemory(b.length, w, (byte) 0); // the unit behind the end - the terminator
            return m;
        }

        /** The length for driver functions, in units of the manager - the terminator not included. */
        int units(Memory m) {
            // Only valid for memory made by wide(): (16 - 4) / 4 = 3 units for "abc" at w = 4.
            return (int) ((m.size() - w) / w);
        }

        /** Text from the manager's memory: the given number of bytes, cut down to whole units. */
        String str(com.sun.jna.Pointer p, long bytes) {
            if (p == null || bytes <= 0) return "";
            // Odd trailing bytes are dropped so the decoder sees only whole characters. Example: 7
            // bytes at w = 2 decode as 6 bytes, 3 characters.
            return new String(p.getByteArray(0, (int) (bytes - (bytes % w))), cs);
        }

        /** Zero-terminated, at most {@code bufBytes} - never reads past the end of the supplied buffer. */
        String strZ(com.sun.jna.Pointer p, long bufBytes) {
            // Only unit-aligned offsets are tested, and a unit counts as the terminator only if
            // all w of its bytes are zero. If no terminator is found within the buffer, the whole
            // buffer is decoded.
            for (long i = 0; i + w <= bufBytes; i += w) {
                boolean zero = true;
                for (int j = 0; j < w && zero; j++) zero = p.getByte(i + j) == 0;
                if (zero) return str(p, i);
            }
            return str(p, bufBytes);
        }
    }

    // ================= constants =================
    static final short SQL_HANDLE_ENV = 1, SQL_HANDLE_DBC = 2, SQL_HANDLE_STMT = 3;
    static final int SQL_ATTR_ODBC_VERSION = 200;
    static final int SQL_ATTR_QUERY_TIMEOUT = 0, SQL_ATTR_MAX_ROWS = 1, SQL_ATTR_AUTOCOMMIT = 102, SQL_ATTR_LOGIN_TIMEOUT = 103,
        SQL_ATTR_CURRENT_CATALOG = 109, SQL_ATTR_CONNECTION_TIMEOUT = 113, SQL_ATTR_CONNECTION_DEAD = 1209;
    static final int SQL_IS_UINTEGER = -5;
    static final short SQL_DRIVER_NOPROMPT = 0;
    static final short SQL_PARAM_INPUT = 1, SQL_C_CHAR = 1, SQL_C_WCHAR = -8, SQL_C_BINARY = -2, SQL_C_SBIGINT = -25;
    static final long SQL_NULL_DATA = -1L, SQL_NO_TOTAL = -4L;

    static final short SQL_COMMIT = 0, SQL_ROLLBACK = 1;
    static final short SQL_CLOSE = 0, SQL_RESET_PARAMS = 3;
    static final short SQL_DRIVER_NAME = 6, SQL_DRIVER_VER = 7, SQL_SEARCH_PATTERN_ESCAPE = 14, SQL_DBMS_NAME = 17, SQL_DBMS_VER = 18,
        SQL_IDENTIFIER_QUOTE_CHAR = 29, SQL_USER_NAME = 47;
    static final short SQL_DESC_TYPE_NAME = 14, SQL_DESC_TABLE_NAME = 15;

    // ODBC SQL data types
    static final short SQL_CHAR = 1, SQL_NUMERIC = 2, SQL_DECIMAL = 3, SQL_INTEGER = 4, SQL_SMALLINT = 5, SQL_FLOAT = 6,
        SQL_REAL = 7, SQL_DOUBLE = 8, SQL_DATE = 9, SQL_TIME = 10, SQL_TIMESTAMP = 11, SQL_VARCHAR = 12,
        SQL_TYPE_DATE = 91, SQL_TYPE_TIME = 92, SQL_TYPE_TIMESTAMP = 93,
        SQL_LONGVARCHAR = -1, SQL_BINARY = -2, SQL_VARBINARY = -3, SQL_LONGVARBINARY = -4,
        SQL_BIGINT = -5, SQL_TINYINT = -6, SQL_BIT = -7, SQL_WCHAR = -8, SQL_WVARCHAR = -9, SQL_WLONGVARCHAR = -10, SQL_GUID = -11;

    static boolean ok(short rc) {
        return rc == SQL_SUCCESS || rc == SQL_SUCCESS_WITH_INFO;
    }

    /** Maps an ODBC SQL type to the java.sql.Types constant the rest of the program understands. */
    static int jdbcType(short t) {
        switch (t) {
            case SQL_CHAR: case SQL_VARCHAR: case SQL_LONGVARCHAR: case SQL_WVARCHAR:
            case SQL_BIT: case SQL_TINYINT: case SQL_SMALLINT: case SQL_INTEGER: case SQL_BIGINT:
            case SQL_NUMERIC: case SQL_DECIMAL:
            case SQL_FLOAT: case SQL_REAL: case SQL_DOUBLE: case SQL_BINARY: case SQL_VARBINARY: case SQL_LONGVARBINARY:
                // For these types the ODBC code equals the java.sql.Types constant, for example
                // INTEGER 4, BIGINT -5, WVARCHAR -9 (NVARCHAR), so the value passes through
                // unchanged.
                return t;
            case SQL_GUID: return Types.CHAR;
            // SQL_WCHAR (-8) and SQL_WLONGVARCHAR (-10) do not match the JDBC numbers for their
            // types, so they are mapped explicitly.
            case SQL_WCHAR: return Types.NCHAR;
            case SQL_WLONGVARCHAR: return Types.LONGNVARCHAR;
            case SQL_TYPE_DATE: case SQL_DATE: return Types.DATE;
            case -154: // a driver-specific time type
            case SQL_TYPE_TIME: case SQL_TIME: return Types.TIME;
            case SQL_TYPE_TIMESTAMP: case SQL_TIMESTAMP: return Types.TIMESTAMP;
            // Any unlisted code is treated as text, matching typeName's default.
            default: return Types.VARCHAR;
        }
    }

    static String typeName(short t) {
        switch (t) {
            case SQL_CHAR: return "CHAR";
            case SQL_VARCHAR: return "VARCHAR";
            case SQL_LONGVARCHAR: return "LONGVARCHAR";
            case SQL_WCHAR: return "WCHAR";
            case SQL_WVARCHAR: return "WVARCHAR";
            case SQL_WLONGVARCHAR: return "WLONGVARCHAR";
            case SQL_DECIMAL: return "DECIMAL";
            case SQL_NUMERIC: return "NUMERIC";
            case SQL_BIT: return "BIT";
            case SQL_TINYINT: return "TINYINT";
            case SQL_SMALLINT: return "SMALLINT";
            case SQL_INTEGER: return "INTEGER";
            case SQL_BIGINT: return "BIGINT";
            case SQL_REAL: return "REAL";
            case SQL_FLOAT: return "FLOAT";
            case SQL_DOUBLE: return "DOUBLE";
            case SQL_BINARY: return "BINARY";
            case SQL_VARBINARY: return "VARBINARY";
            case SQL_LONGVARBINARY: return "LONGVARBINARY";
            case SQL_TYPE_DATE: case SQL_DATE: return "DATE";
            case SQL_TYPE_TIME: case SQL_TIME: return "TIME";
            case SQL_TYPE_TIMESTAMP: case SQL_TIMESTAMP: return "TIMESTAMP";
            case SQL_GUID: return "GUID";
            default: return "VARCHAR";
        }
    }

    /**
     * BIT is not counted as a number.
     */
    static boolean isNumber(short t) {
        return t == SQL_DECIMAL || t == SQL_NUMERIC || t == SQL_INTEGER || t == SQL_SMALLINT || t == SQL_TINYINT
            || t == SQL_FLOAT || t == SQL_REAL || t == SQL_DOUBLE || t == SQL_BIGINT;
    }

    static boolean isBinary(short t) {
        return t == SQL_BINARY || t == SQL_VARBINARY || t == SQL_LONGVARBINARY;
    }

    // ================= diagnostics =================
    static void check(Dm dm, short rc, short handleType, com.sun.jna.Pointer handle, String fn) throws SQLException {
        if (!ok(rc)) throw error(dm, handleType, handle, fn, rc);
    }

    /** The driver's own message, read through the wide SQLGetDiagRecW. When no diagnostic record comes back (or the handle is invalid), the function name and the return code are spelled out. */
    static SQLException error(Dm dm, short handleType, com.sun.jna.Pointer handle, String fn, short rc) {
        return error(dm, handleType, handle, fn, rc, null);
    }

    /**
     * Like the overload above; with a charset, the char variant SQLGetDiagRec
     * is read instead and its bytes are decoded in that charset.
     */
    static SQLException error(Dm dm, short handleType, com.sun.jna.Pointer handle, String fn, short rc, java.nio.charset.Charset charset) {
        StringBuilder parts = new StringBuilder();
        String state = null;
        int code = 0;
        // bytes per character: the manager's width, or one for the char variant
        int w = charset == null ? dm.w : 1;
        // With no handle, or a handle the manager rejected, no records are requested and only the
        // fallback text below is used. At most four records are read.
        if (handle != null && rc != SQL_INVALID_HANDLE)
            for (short i = 1; i <= 4; i++) {
                // The state buffer holds five SQLSTATE characters plus a terminator, and the
                // message buffer holds 1024 characters, both in units of w. Both are zeroed so a
                // record that writes nothing reads as empty.
                com.sun.jna.Memory s = new com.sun.jna.Memory(6L * w), m = new com.sun.jna.Memory(1024L * w);
                s.clear();
                m.clear();
                com.sun.jna.ptr.IntByReference nat = new com.sun.jna.ptr.IntByReference();
                com.sun.jna.ptr.ShortByReference len = new com.sun.jna.ptr.ShortByReference();
                short r;
                try {
                    r = charset == null
                        ? dm.api.SQLGetDiagRecW(handleType, handle, i, s, nat, m, (short) 1024, len)
                        : dm.api.SQLGetDiagRec(handleType, handle, i, s, nat, m, (short) 1024, len);
                } catch (Throwable t) {
                    // JNA throws UnsatisfiedLinkError when the manager lacks the requested entry
                    // point, for example the char variant. Reading stops and whatever was
                    // collected so far is kept.
                    break;
                }
                if (!ok(r)) break;
                String sqlState, msg;
                if (charset == null) {
                    sqlState = dm.strZ(s, 6L * dm.w);
                    // The wide call reports the length in characters. It is clamped to 0..1023 so
                    // the read stays inside the 1024-unit buffer, then scaled to bytes by the
                    // manager's width. With w = 4, a length of 50 reads 200 bytes.
                    msg = clean(dm.str(m, (long) Math.min(Math.max(len.getValue(), 0), 1023) * dm.w));
                } else { //a narrow ANSI driver - bytes in the given charset
                    sqlState = new String(s.getByteArray(0, 5), java.nio.charset.StandardCharsets.US_ASCII);
                    int bytes = Math.min(Math.max(len.getValue(), 0), 1023);
                    msg = clean(new String(m.getByteArray(0, bytes), charset));
                }
                // Only the first record's SQLSTATE and native code go on the exception; later
                // records add only their message. friendly() switches on that state.
                if (state == null) {
                    state = sqlState;
                    code = nat.getValue();
                }
                //records often repeat one another - each message once
                if (!msg.isEmpty() && parts.indexOf(msg) < 0) {
                    if (parts.length() > 0) parts.append(" / ");
                    parts.append(msg);
                }
            }
        if (parts.length() == 0)
            parts.append("ODBC ").append(fn).append(" failed (").append(rc == SQL_INVALID_HANDLE ? "invalid handle" : "code " + rc).append(")");
        return new SQLException(parts.toString(), state, code);
    }

    /** Cleans the driver's message for the user: the leading bracketed prefixes go away and long text is cut. */
    static String clean(String s) {
        String m = s == null ? "" : s.trim();
        // Removes a run of leading "[...]" prefixes, each up to 80 characters, with the spaces
        // after them. Example: "[Vendor][Driver]Login failed" becomes "Login failed".
        m = m.replaceFirst("^(\\[[^\\]]{1,80}\\]\\s*)+", "");
        // Longer messages are cut to 600 characters plus "...", 603 in all.
        if (m.length() > 600) m = m.substring(0, 600) + "...";
        return m;
    }

    /** The odd ODBC states, turned into something that explains the next step. Other states return the exception unchanged. */
    static SQLException friendly(SQLException se, String connStr) {
        String st = se.getSQLState() == null ? "" : se.getSQLState();
        Map<String, String> p = parse(connStr);
        String dsn = p.getOrDefault("dsn", ""), driver = p.getOrDefault("driver", "");
        String what = !dsn.isEmpty() ? "ODBC data source \"" + dsn + "\"" : (!driver.isEmpty() ? "ODBC driver \"" + driver + "\"" : "ODBC connection");
        String bits = Platform.isWindows() ? " ID Badge Designer is a 64-bit program: it uses 64-bit ODBC drivers and data sources set up in the 64-bit ODBC settings." : "";
        switch (st) {
            case "IM002":
                // The original exception is kept as the cause, and its SQLSTATE and native code
                // are carried over.
                return new SQLException(what + " was not found on this computer." + bits + " (" + se.getMessage() + ")", st, se.getErrorCode(), se);
            case "IM014":
                return new SQLException(what + " uses a 32-bit driver." + bits + " Install the 64-bit driver from the database's maker. (" + se.getMessage() + ")", st, se.getErrorCode(), se);
            case "IM003":
                return new SQLException("The driver for the " + what + " could not be loaded: it is missing, damaged, or made for another kind of computer"
                    + (Platform.isMac() ? " (an Intel-only driver on an Apple Silicon Mac)" : " (32-bit)") + ". (" + se.getMessage() + ")", st, se.getErrorCode(), se);
            default:
                return se;
        }
    }

    // ================= the system's ODBC =================
    static synchronized Dm load(Cand c) {
        Object entry = LIBS.get(c.path);
        if (entry instanceof Dm) return (Dm) entry;
        // Failures are cached as well as successes, so a path that failed once is never tried
        // again in this process. The cached text is kept only as a marker; callers get null either
        // way.
        if (entry != null) return null;
        // Absolute paths outside /usr/lib/ are checked on disk first, so an uninstalled manager is
        // recorded as "not installed" without calling the loader. Bare names such as libodbc.so.2,
        // and paths under /usr/lib/, always go to the loader.
        if (c.path.startsWith("/") && !c.path.startsWith("/usr/lib/") && !new java.io.File(c.path).exists()) {
            LIBS.put(c.path, "not installed"); // a missing driver manager, not a dlopen diagnostic
            return null;
        }
        try {
            Api a = com.sun.jna.Native.load(c.path, Api.class);
            Dm dm = new Dm(c.label, c.path, a, c.w);
            LIBS.put(c.path, dm);
            return dm;
        } catch (Throwable t) {
            LIBS.put(c.path, String.valueOf(t.getMessage()));
            return null;
        }
    }

    private static final Map<String, Object> LIBS = new HashMap<>();

    /** The driver managers that load, in preference order - one per label. */
    static synchronized List<Dm> managers() {
        List<Dm> out = new ArrayList<>();
        Set<String> done = new HashSet<>();
        // managers() keeps only the first candidate of each label that loads, so the pin and then
        // the earlier paths in candidates() win. Later paths with the same label are not even
        // loaded.
        for (Cand c : candidates()) {
            if (done.contains(c.label)) continue;
            Dm dm = load(c);
            if (dm != null) {
                out.add(dm);
                done.add(c.label);
            }
        }
        return out;
    }

    static boolean managerLoads(String name) {
        for (Dm dm : managers()) if (dm.label.equals(name)) return true;
        return false;
    }

    static String managerInfo() {
        StringBuilder s = new StringBuilder();
        for (Dm dm : managers()) s.append(s.length() > 0 ? ", " : "").append(dm.label).append(" (").append(dm.path).append(")");
        return s.toString();
    }

    static String noManager() {
        return Platform.isMac()
            ? "ODBC isn't installed on this Mac. Install the ODBC driver for your database (its installer adds iODBC or unixODBC) - or use one of the app's own drivers (SQL Server, MySQL / MariaDB, PostgreSQL, SQLite), which need nothing installed."
            : (Platform.isWindows() ? "Windows ODBC (odbc32.dll) could not be loaded." : "No ODBC driver manager was found - install unixODBC.");
    }

    /** The manager a connection string belongs to: with several, the first whose settings know the DSN (or, without a DSN, the driver); otherwise the first. */
    static Dm managerFor(String connStr) throws SQLException {
        List<Dm> dms;
        try {
            dms = managers();
        } catch (Throwable t) {
            throw new SQLException("ODBC can't be used on this computer: " + t.getMessage(), t);
        }
        if (dms.isEmpty()) throw new SQLException(noManager());
        if (dms.size() == 1) return dms.get(0);
        Map<String, String> p = parse(connStr);
        String dsn = p.getOrDefault("dsn", ""), driver = p.getOrDefault("driver", "");
        // With a DSN, only the DSN is looked up and the Driver keyword is ignored. If no manager's
        // settings know the name, the first manager is used.
        for (Dm dm : dms) {
            if (!dsn.isEmpty()) {
                if (iniHas(dm.label, false, dsn)) return dm;
            } else if (!driver.isEmpty() && iniHas(dm.label, true, driver)) return dm;
        }
        return dms.get(0);
    }

    /** Whether the driver behind a connection string, under iODBC, exports only the ANSI SQLDriverConnect and no SQLDriverConnectW. */
    static boolean ansiDriver(Dm dm, String connStr) {
        // only checked for iODBC; the other managers count as wide
        if (!dm.label.equals("iODBC")) return false;
        try {
            String lib = driverLibrary(dm.label, connStr);
            if (lib.isEmpty()) return false;
            // This loads the driver library into the process. If neither entry point exists, the
            // second lookup's error lands in the catch below and yields false.
            com.sun.jna.NativeLibrary nl = com.sun.jna.NativeLibrary.getInstance(lib);
            try {
                nl.getFunction("SQLDriverConnectW");
                return false; // wide entry point present
            } catch (UnsatisfiedLinkError noWide) {
                nl.getFunction("SQLDriverConnect");
                return true; // ANSI-only
            }
        } catch (Throwable ignore) {
            return false; // couldn't tell
        }
    }

    /** The driver library file a connection string resolves to (the Driver keyword itself, or the DSN's Driver= line) - a driver name is looked up in the manager's driver registrations. */
    static String driverLibrary(String managerLabel, String connStr) {
        Map<String, String> p = parse(connStr);
        String drv = p.getOrDefault("driver", "");
        if (drv.isEmpty()) {
            String dsn = p.getOrDefault("dsn", "");
            // The DSN's Driver= line comes from the first odbc.ini that has the section with that
            // key.
            for (IniFile f : iniFiles(managerLabel, false)) {
                Map<String, String> sec = readIni(f.file).get(dsn);
                if (sec != null && sec.containsKey("Driver")) {
                    drv = sec.get("Driver");
                    break;
                }
            }
        }
        if (drv.isEmpty()) return "";
        String lib = drv.startsWith("/") ? drv : driverPaths(managerLabel).getOrDefault(drv, "");
        // A relative library name is searched for in these directories in order. If none has it,
        // the bare name is returned unchanged.
        if (!lib.isEmpty() && !lib.startsWith("/"))
            for (String d : new String[] {"/usr/lib/x86_64-linux-gnu/odbc/", "/usr/lib/aarch64-linux-gnu/odbc/", "/usr/lib/odbc/", "/usr/local/lib/"}) {
                if (new java.io.File(d + lib).exists()) return d + lib;
            }
        return lib;
    }

    // ================= connection strings =================
    /** Keys lower-cased, the first occurrence wins. Values in {@code { }} are kept whole - ";" and "=" inside a password survive.*/
    static Map<String, String> parse(String s) {
        Map<String, String> a = new LinkedHashMap<>();
        String src = s == null ? "" : s;
        int i = 0, n = src.length();
        while (i < n) {
            while (i < n && (src.charAt(i) == ';' || Character.isWhitespace(src.charAt(i)))) i++;
            int eq = src.indexOf('=', i);
            if (eq < 0) break;
            String key = src.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            i = eq + 1;
            while (i < n && src.charAt(i) == ' ') i++;
            StringBuilder val = new StringBuilder();
            // Inside braces, "}}" stands for one "}", and everything up to the closing brace is
            // literal. Example: "PWD={a;b}}c};UID=x" yields pwd "a;b}c" and uid "x".
            if (i < n && src.charAt(i) == '{') {
                i++;
                while (i < n) {
                    char c = src.charAt(i++);
                    if (c == '}') {
                        if (i < n && src.charAt(i) == '}') {
                            val.append('}');
                            i++;
                        } else break;
                    } else val.append(c);
                }
                while (i < n && src.charAt(i) != ';') i++;
            } else {
                int semi = src.indexOf(';', i);
                if (semi < 0) semi = n;
                val.append(src, i, semi);
                i = semi;
            }
            // An empty key is ignored, and a repeated key keeps its first value. Values are
            // trimmed, even braced ones.
            if (!key.isEmpty() && !a.containsKey(key)) a.put(key, val.toString().trim());
        }
        return a;
    }

    /** Braces a value if it needs protection (empty, ";", braces, or surrounding spaces). */
    static String braced(String v) {
        String s = v == null ? "" : v;
        // Examples: "p;w" becomes "{p;w}", "a}b" becomes "{a}}b}", "" becomes "{}", and " x"
        // becomes "{ x}". parse() reads each back to the original value apart from surrounding
        // spaces, which it trims.
        return (!s.isEmpty() && s.indexOf(';') < 0 && s.indexOf('{') < 0 && s.indexOf('}') < 0 && s.equals(s.trim())) ? s : "{" + s.replace("}", "}}") + "}";
    }

    /** The connect form's user/password added to a connection string - an explicit UID/PWD inside the string wins. */
    static String withLogin(String connStr, String user, String pass) {
        String s = connStr == null ? "" : connStr.trim();
        Map<String, String> p2 = parse(s);
        // Any of these spellings counts as an existing user, so a user typed in the form never
        // adds a second one.
        boolean hasUid = p2.containsKey("uid") || p2.containsKey("user id") || p2.containsKey("user") || p2.containsKey("username");
        boolean hasPwd = p2.containsKey("pwd") || p2.containsKey("password");
        if (user != null && !user.isEmpty() && !hasUid) s = append(s, "UID=" + braced(user));
        if (pass != null && !pass.isEmpty() && !hasPwd) s = append(s, "PWD=" + braced(pass));
        return s;
    }

    static String append(String s, String kv) {
        // Example: append("DSN=x", "UID=u") gives "DSN=x;UID=u"; a trailing ";" is not doubled.
        return s.isEmpty() ? kv : (s.endsWith(";") ? s + kv : s + ";" + kv);
    }

    // ================= data sources (the diagnostic pane, the DSN list) =================
    static final class IniFile {

        final java.io.File file;
        final String scope;

        IniFile(java.io.File f, String scope) {
            file = f;
            this.scope = scope;
        }
    }

    /** The odbc.ini (or, for {@code drivers}, odbcinst.ini) files a driver manager reads, user and system. An absolute ODBCINI / ODBCINSTINI from the environment comes first; iODBC on macOS uses ~/Library/ODBC and /Library/ODBC; unixODBC on macOS ~/.odbc.ini and the Homebrew etc directories; elsewhere ~/.odbc.ini and ODBCSYSINI or /etc. */
    static List<IniFile> iniFiles(String label, boolean drivers) {
        String home = System.getProperty("user.home", "");
        String base = drivers ? "odbcinst.ini" : "odbc.ini";
        List<IniFile> out = new ArrayList<>();
        String e = System.getenv(drivers ? "ODBCINSTINI" : "ODBCINI");
        // Only an absolute path is honoured. It is listed first, so its entries win over the
        // standard files wherever the first match counts.
        if (e != null && !e.trim().isEmpty() && e.startsWith("/"))
            out.add(new IniFile(new java.io.File(e.trim()), drivers ? "system" : "user"));
        if (Platform.isMac() && label.equals("iODBC")) {
            out.add(new IniFile(new java.io.File(home, "Library/ODBC/" + base), "user"));
            out.add(new IniFile(new java.io.File("/Library/ODBC/" + base), "system"));
        } else if (Platform.isMac()) {
            if (!drivers) out.add(new IniFile(new java.io.File(home, ".odbc.ini"), "user"));
            out.add(new IniFile(new java.io.File("/opt/homebrew/etc/" + base), "system"));
            out.add(new IniFile(new java.io.File("/usr/local/etc/" + base), "system"));
        } else {
            String sys = System.getenv("ODBCSYSINI");
            if (!drivers) out.add(new IniFile(new java.io.File(home, ".odbc.ini"), "user"));
            // ODBCSYSINI counts only when absolute; otherwise the system file is in /etc.
            out.add(new IniFile(new java.io.File(sys != null && sys.startsWith("/") ? sys : "/etc", base), "system"));
        }
        return out;
    }

    /** Parses an odbc.ini/odbcinst.ini; case-insensitive sections and keys, ; and # comments, quoted values. */
    static Map<String, Map<String, String>> readIni(java.io.File f) {
        Map<String, Map<String, String>> secs = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A missing path, or one that isn't a regular file, yields an empty map.
        if (f == null || !f.isFile()) return secs;
        try {
            Map<String, String> cur = null;
            // readAllLines decodes strictly as UTF-8, so a file with other bytes fails as a whole.
            // The failure is logged and an empty map comes back.
            for (String raw : java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                String ln = raw.trim();
                if (ln.isEmpty() || ln.startsWith(";") || ln.startsWith("#")) continue;
                // A repeated section is merged into the first one. Keys before any section header
                // are ignored.
                if (ln.startsWith("[") && ln.endsWith("]")) {
                    cur = secs.computeIfAbsent(ln.substring(1, ln.length() - 1).trim(),
                        k -> new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER));
                    continue;
                }
                int eq = ln.indexOf('=');
                if (cur != null && eq > 0) {
                    String key = ln.substring(0, eq).trim();
                    String val = ln.substring(eq + 1).trim();
                    // Only one pair of surrounding double quotes is removed; a lone quote is kept.
                    if (val.length() > 1 && val.startsWith("\"") && val.endsWith("\"")) val = val.substring(1, val.length() - 1);
                    // Within a section, the first value of a key wins.
                    cur.putIfAbsent(key, val);
                }
            }
        } catch (Exception e) {
            Diagnostics.write("[ODBC] " + f + ": " + e.getMessage());
        }
        return secs;
    }

    static boolean special(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        return k.equals("odbc data sources") || k.equals("odbc") || k.equals("default") || k.equals("odbc drivers");
    }

    /** Driver library by driver name, from all driver registration files of this driver manager (Driver=, else Driver64=); the first file to name a driver wins. */
    static Map<String, String> driverPaths(String label) {
        Map<String, String> out = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IniFile f : iniFiles(label, true))
            for (Map.Entry<String, Map<String, String>> e : readIni(f.file).entrySet()) {
                if (special(e.getKey())) continue;
                // Driver is preferred, then Driver64. A section with neither is still listed, with
                // an empty library.
                String lib = e.getValue().getOrDefault("Driver", e.getValue().getOrDefault("Driver64", ""));
                // putIfAbsent, so the earlier file in iniFiles order wins for a name. Names
                // compare case-insensitively.
                out.putIfAbsent(e.getKey(), lib);
            }
        return out;
    }

    static boolean iniHas(String label, boolean drivers, String name) {
        for (IniFile f : iniFiles(label, drivers)) {
            Map<String, Map<String, String>> s = readIni(f.file);
            // A name counts if it has its own section or appears in the listing section. Both
            // lookups are case-insensitive.
            if (s.containsKey(name)) return true;
            Map<String, String> list = s.get(drivers ? "ODBC Drivers" : "ODBC Data Sources");
            if (list != null && list.containsKey(name)) return true;
        }
        return false;
    }

    /** Lists the data sources by reading each manager's .ini files directly. A source is "yes" if its driver library is found and its manager loads, "missing" without the library, "nomanager" when the manager doesn't load. */
    static List<Dsn> iniSources() {
        List<Dsn> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String label : managerLabels()) {
            boolean avail = managerLoads(label);
            Map<String, String> libs = driverPaths(label);
            for (IniFile f : iniFiles(label, false)) {
                Map<String, Map<String, String>> secs = readIni(f.file);
                if (secs.isEmpty()) continue;
                Map<String, String> lists = secs.getOrDefault("ODBC Data Sources", Collections.emptyMap());
                Set<String> names = new LinkedHashSet<>(lists.keySet());
                for (Map.Entry<String, Map<String, String>> e : secs.entrySet())
                    if (!special(e.getKey()) && e.getValue().containsKey("Driver")) names.add(e.getKey());
                for (String name : names) {
                    // The key is scope plus lower-cased name, so when both managers list a source,
                    // the first manager in managerLabels() claims it.
                    if (!seen.add(f.scope + "|" + name.toLowerCase(Locale.ROOT))) continue;
                    Dsn d = new Dsn();
                    d.name = name;
                    d.scope = f.scope;
                    d.manager = label;
                    // Off Windows every source is reported as 64-bit.
                    d.bits = "64";
                    Map<String, String> sec = secs.get(name);
                    if (sec != null) d.attrs.putAll(sec);
                    String dLine = d.attrs.getOrDefault("Driver", "");
                    // The listing's driver name is preferred; the section's Driver= line is the
                    // fallback.
                    d.driver = lists.getOrDefault(name, "");
                    if (d.driver.isEmpty()) d.driver = dLine;
                    // An absolute Driver= line is the library itself. Otherwise the line is looked
                    // up as a driver name, then the listed driver name.
                    String lib = dLine.startsWith("/") ? dLine : libs.getOrDefault(dLine, libs.getOrDefault(d.driver, ""));
                    // A relative library name counts as found without checking the disk.
                    boolean found = !lib.isEmpty() && (!lib.startsWith("/") || new java.io.File(lib).exists());
                    d.usable = !avail ? "nomanager" : (found ? "yes" : "missing");
                    out.add(d);
                }
            }
        }
        return out;
    }

    // ================= data sources and drivers - for one dialog =================
    /** The driver manager implementations whose settings are read, in preference order: iODBC first on macOS, unixODBC first elsewhere. */
    static List<String> managerLabels() {
        return Platform.isMac() ? java.util.Arrays.asList("iODBC", "unixODBC") : java.util.Arrays.asList("unixODBC", "iODBC");
    }

    /** One data source of one manager, scope and bitness; scope, bits, manager and name together make its id. */
    static final class Dsn {

        String name = "", driver = "";
        String scope = "", bits = "", manager = "";
        String usable = "";
        final Map<String, String> attrs = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        String id() {
            return scope + ":" + bits + ":" + manager + ":" + name;
        }

        /** The driver name and the Driver= line together - what classify looks at. */
        String driverText() {
            return driver + " " + attrs.getOrDefault("Driver", "");
        }
    }

    /** One "|"-separated row per data source: "id|name|driver|scope|bits|kind|usable|manager", sorted by name.
     *  Field values have "|" replaced with "/" and line breaks with spaces. */
    static List<String> sourceRows() {
        List<String> out = new ArrayList<>();
        for (Dsn d : dataSources())
            out.add(String.join("|", f(d.id()), f(d.name), f(d.driver.isEmpty() ? "?" : d.driver),
                f(d.scope), f(d.bits), f(takeover(d.driverText(), d.attrs).getOrDefault("kind", "")), f(d.usable), f(d.manager)));
        // Sorting splits on "|", which is safe only because f() has already replaced "|" in every
        // field.
        out.sort(java.util.Comparator.comparing(s -> s.split("\\|")[1].toLowerCase(Locale.ROOT)));
        return out;
    }

    static List<String> driverRows() {
        List<String> out = new ArrayList<>();
        try {
            if (Platform.isWindows()) {
                Advapi a = advapi();
                if (a == null) return out; // no registry access, no drivers - don't fake it
                Set<String> w64 = regValues(a, HKLM, DRIVERS, 64).keySet();
                // Each row is "name|bits|manager". 64-bit drivers come first, and a 32-bit driver
                // is listed only if no 64-bit driver has the same name, ignoring case.
                for (String n : w64) out.add(f(n) + "|64|Windows ODBC");
                for (String n : regValues(a, HKLM, DRIVERS, 32).keySet())
                    if (!containsIgnoreCase(w64, n)) out.add(f(n) + "|32|Windows ODBC");
            } else { //the drivers registered with either manager, each name once
                Set<String> seen = new HashSet<>();
                for (String m : managerLabels())
                    for (String n : driverPaths(m).keySet())
                        if (seen.add(n.toLowerCase(Locale.ROOT))) //the same name may show up in several managers' registration files
                            out.add(f(n) + "|64|" + m);
            }
        } catch (Throwable t) {
            Diagnostics.write("[ODBC] drivers could not be read: " + t);
        }
        // Rows are sorted as whole strings, so effectively by driver name.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** The takeover settings of the data source with the given id, as "key=value" lines. */
    static List<String> takeoverRows(String id) {
        List<String> out = new ArrayList<>();
        for (Dsn d : dataSources()) {
            if (!d.id().equals(id)) continue;
            for (Map.Entry<String, String> e : takeover(d.driverText(), d.attrs).entrySet()) out.add(e.getKey() + "=" + e.getValue());
            // Only the first source with a matching id is used; an unknown id gives an empty list.
            break;
        }
        return out;
    }

    static String f(String s) {
        return s == null ? "" : s.replace('|', '/').replace('\n', ' ').replace('\r', ' ').trim();
    }

    static boolean containsIgnoreCase(java.util.Collection<String> c, String s) {
        for (String x : c) if (x.equalsIgnoreCase(s)) return true;
        return false;
    }

    static synchronized Advapi advapi() {
        // A failed load leaves the field null, so every call tries again and logs again.
        if (advapi == null) {
            try {
                advapi = com.sun.jna.Native.load("Advapi32", Advapi.class);
            } catch (Throwable t) {
                Diagnostics.write("[ODBC] registry: " + t);
            }
        }
        return advapi;
    }

    /** Name -> value under {@code root}\{@code subkey} in the requested registry view (32 or 64). Values that can't be read are skipped; the others still come. */
    static Map<String, String> regValues(Advapi a, com.sun.jna.Pointer root, String subkey, int bits) {
        Map<String, String> out = new LinkedHashMap<>();
        com.sun.jna.ptr.PointerByReference hk = new com.sun.jna.ptr.PointerByReference();
        // The requested view also applies to the keys under HKCU.
        int sam = 0x00020019 | (bits == 32 ? 0x0200 : 0x0100); // KEY_READ | KEY_WOW64_32KEY or KEY_WOW64_64KEY
        if (a.RegOpenKeyExW(root, new com.sun.jna.WString(subkey), 0, sam, hk) != 0) return out;
        com.sun.jna.Pointer k = hk.getValue();
        try {
            char[] name = new char[16384];
            byte[] data = new byte[8192];
            // At most 2000 values are read per key.
            for (int i = 0; i < 2000; i++) {
                // RegEnumValueW overwrites both lengths, so they are reset to the buffer sizes
                // before every call.
                com.sun.jna.ptr.IntByReference nl = new com.sun.jna.ptr.IntByReference(name.length);
                com.sun.jna.ptr.IntByReference type = new com.sun.jna.ptr.IntByReference();
                com.sun.jna.ptr.IntByReference dl = new com.sun.jna.ptr.IntByReference(data.length);
                int rc = a.RegEnumValueW(k, i, name, nl, null, type, data, dl);
                if (rc == 234) { // ERROR_MORE_DATA - the value was too long; read it again with a bigger buffer
                    // The retry buffer is the reported size plus 16 bytes of slack. The name
                    // length is reset as well, since the failed call changed it.
                    data = new byte[dl.getValue() + 16];
                    nl = new com.sun.jna.ptr.IntByReference(name.length);
                    dl = new com.sun.jna.ptr.IntByReference(data.length);
                    rc = a.RegEnumValueW(k, i, name, nl, null, type, data, dl);
                }
                if (rc == 259) break; // ERROR_NO_MORE_ITEMS
                // This also covers a retry that failed again.
                if (rc != 0) continue; // an unreadable value doesn't bring down the rest
                String n = new String(name, 0, Math.min(nl.getValue(), name.length));
                int t = type.getValue();
                int bytes = Math.min(dl.getValue(), data.length);
                String v = "";
                if (t == 1 || t == 2) { // REG_SZ, REG_EXPAND_SZ
                    // An odd trailing byte is dropped before decoding as UTF-16LE. The text is cut
                    // at the first NUL, so the stored terminator never shows.
                    v = new String(data, 0, bytes - (bytes % 2), java.nio.charset.StandardCharsets.UTF_16LE);
                    int z = v.indexOf('\0');
                    if (z >= 0) v = v.substring(0, z);
                } else if (t == 4 && bytes >= 4) // REG_DWORD
                    v = String.valueOf(((data[0] & 0xFFL)) | ((data[1] & 0xFFL) << 8) | ((data[2] & 0xFFL) << 16) | ((data[3] & 0xFFL) << 24));
                out.put(n, v.trim());
            }
        } finally {
            a.RegCloseKey(k);
        }
        return out;
    }

    /** The user data sources (64-bit view) and the machine data sources of the 64- and 32-bit views. */
    static List<Dsn> windowsSources() {
        List<Dsn> out = new ArrayList<>();
        Advapi a = advapi();
        if (a == null) return out;
        Set<String> w64 = regValues(a, HKLM, DRIVERS, 64).keySet();
        Set<String> w32 = regValues(a, HKLM, DRIVERS, 32).keySet();
        // User sources are read only through the 64-bit view.
        addWindows(out, a, HKCU, "user", 64, w64, w32); // the same name may show up in 64 and 32 at once
        addWindows(out, a, HKLM, "system", 64, w64, w32);
        addWindows(out, a, HKLM, "system", 32, w64, w32);
        return out;
    }

    static void addWindows(List<Dsn> out, Advapi a, com.sun.jna.Pointer root, String scope, int bits, Set<String> w64, Set<String> w32) {
        for (Map.Entry<String, String> e : regValues(a, root, SOURCES, bits).entrySet()) {
            Dsn d = new Dsn();
            d.name = e.getKey();
            d.driver = e.getValue();
            d.scope = scope;
            d.manager = "Windows ODBC";
            // the data source's own key holds its attributes
            d.attrs.putAll(regValues(a, root, INI + d.name, bits));
            boolean in64 = containsIgnoreCase(w64, d.driver), in32 = containsIgnoreCase(w32, d.driver);
            if (scope.equals("user")) {
                // A user source takes its bitness from where its driver is registered: 64-bit
                // first, then 32-bit, else blank and "missing".
                d.bits = in64 ? "64" : (in32 ? "32" : "");
                d.usable = in64 ? "yes" : (in32 ? "32bit" : "missing");
            } else if (bits == 64) {
                d.bits = "64";
                d.usable = in64 ? "yes" : "missing";
            } else {
                d.bits = "32";
                // The 32-bit view's sources are always reported this way, whether or not their
                // driver exists.
                d.usable = "32bit"; // only a 32-bit program can use it
            }
            out.add(d);
        }
    }

    /** The data sources of this system: the registry on Windows, the .ini files elsewhere. */
    static List<Dsn> dataSources() {
        try {
            return Platform.isWindows() ? windowsSources() : iniSources();
        } catch (Throwable t) {
            Diagnostics.write("[ODBC] data sources could not be read: " + t);
            return new ArrayList<>();
        }
    }

    // ================= takeover from a data source =================
    /** The kind of database a driver serves - "mssql", "mysql", "pgsql", "sqlite" or "" - recognized from the driver's name and library. */
    static String classify(String s) {
        String t = s == null ? "" : s.toLowerCase(Locale.ROOT);
        // Order matters: the first pattern that matches decides the kind. "(?s)" lets the match
        // run across line breaks in the combined driver text.
        if (t.matches("(?s).*(sql ?server|sqlsrv|sqlncli|msodbcsql|native client|freetds|tdsodbc|sql ?azure|azure sql).*")) return "mssql";
        if (t.matches("(?s).*(mysql|mariadb|myodbc|maodbc).*")) return "mysql";
        if (t.matches("(?s).*(postgres|psqlodbc|pgsql).*")) return "pgsql";
        if (t.contains("sqlite")) return "sqlite";
        return "";
    }

    /** The first non-empty value under one of the keys, in order - drivers name the same setting differently. */
    static String first(Map<String, String> a, String... keys) {
        for (String k : keys) {
            String v = a.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    static boolean yes(String v) {
        return v != null && v.trim().toLowerCase(Locale.ROOT).matches("yes|true|1|on|y");
    }

    /** Turns the data source settings into the app's own connection fields. A field that can not be recognized is simply left out, rather than a wrong one put in. */
    static Map<String, String> takeover(String driver, Map<String, String> ci) {
        Map<String, String> out = new LinkedHashMap<>();
        String kind = classify(driver);
        // An unrecognized driver yields an empty map, with not even "kind" set.
        if (kind.isEmpty()) return out;
        Map<String, String> a = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        a.putAll(ci);
        if (kind.equals("sqlite")) {
            String db = first(a, "Database", "Data Source", "DataSource", "DBQ", "DbName");
            // SQLite needs a file; without one nothing is taken over.
            if (db.isEmpty()) return out;
            out.put("kind", kind);
            out.put("file", db);
            return out;
        }
        String server = first(a, "Server", "Servername", "Server Name", "Data Source", "DataSource",
            "Host", "Hostname", "Address", "Addr", "Network Address");
        String port = first(a, "Port", "PortNumber");
        String db = first(a, "Database", "Initial Catalog", "DbName", "DB");
        String uid = first(a, "UID", "User ID", "UserID", "User", "Username", "User Name", "LastUser");
        String pwd = first(a, "PWD", "Password");
        out.put("kind", kind);
        if (kind.equals("mssql")) {
            // FreeTDS: Servername names a freetds.conf section that holds the host, port and instance
            if (first(a, "Server").isEmpty() && !server.isEmpty() && driver.toLowerCase(Locale.ROOT).matches(".*(freetds|tdsodbc).*"))
                for (String f : new String[]{System.getenv("FREETDSCONF"), System.getProperty("user.home") + "/.freetds.conf", "/etc/freetds/freetds.conf"}) {
                    Map<String, String> sec = f == null ? null : readIni(new java.io.File(f)).get(server);
                    if (sec == null) continue;
                    server = first(sec, "host") + (first(sec, "instance").isEmpty() ? "" : "\\" + first(sec, "instance"));
                    if (port.isEmpty()) port = first(sec, "port");
                    break;
                }
            String host = server;
            // Example: "\\\\srv\\pipe\\sql\\query" (that is, \\srv\pipe\sql\query) leaves the host
            // "srv".
            if (host.startsWith("\\\\")) { //a named-pipe path: \\host\...
                host = host.substring(2);
                if (host.indexOf('\\') > 0) host = host.substring(0, host.indexOf('\\'));
            }
            String low = host.toLowerCase(Locale.ROOT);
            if (low.startsWith("tcp:") || low.startsWith("np:") || low.startsWith("lpc:") || low.startsWith("admin:"))
                host = host.substring(host.indexOf(':') + 1); //the protocol prefixes
            // Example: "tcp:db1,1433" gives the host "db1" and, when no Port key is set, the port
            // "1433".
            int comma = host.indexOf(',');
            if (comma >= 0) { //HOST,PORT
                if (port.isEmpty()) port = host.substring(comma + 1).trim();
                host = host.substring(0, comma).trim();
            }
            String inst = "";
            int bs = host.indexOf('\\');
            // The instance keeps its backslash and is joined back on after the host is normalized.
            // Example: "(local)\SQLEXPRESS" becomes "localhost\SQLEXPRESS".
            if (bs >= 0) {
                inst = host.substring(bs);
                host = host.substring(0, bs);
            }
            if (host.isEmpty() || host.equals(".") || host.equalsIgnoreCase("(local)") || host.equalsIgnoreCase("(localhost)")) host = "localhost";
            out.put("server", host + inst);
            boolean win = yes(first(a, "Trusted_Connection", "Trusted Connection", "TrustedConnection"))
                || first(a, "Integrated Security", "IntegratedSecurity").toLowerCase(Locale.ROOT).matches("sspi|true|yes")
                || first(a, "Authentication").equalsIgnoreCase("windows")
                || first(a, "Authentication").equalsIgnoreCase("ActiveDirectoryIntegrated");
            out.put("auth", win ? "ntlm" : "sql");
            String enc = first(a, "Encrypt", "Encryption", "UseEncryption");
            // Encryption is set only when the data source names it. A value that isn't yes or one
            // of the strict words becomes "false".
            if (!enc.isEmpty()) out.put("encrypt", String.valueOf(yes(enc) || enc.toLowerCase(Locale.ROOT).matches("mandatory|strict|required|require")));
            String trust = first(a, "TrustServerCertificate", "Trust Server Certificate");
            if (!trust.isEmpty()) out.put("trust", String.valueOf(yes(trust)));
        } else {
            out.put("server", server);
            String ssl = first(a, "SSLMode", "SSL Mode", "sslmode");
            String sslon = first(a, "SSL", "UseSSL", "Use SSL", "SSLVERIFY", "EnableSSL");
            // The ssl field is written only if either setting is present. It is true for require,
            // required or any verify mode, or for an SSL flag that reads as yes.
            if (!ssl.isEmpty() || !sslon.isEmpty())
                out.put("ssl", String.valueOf(ssl.toLowerCase(Locale.ROOT).matches("require|required|verify.*") || yes(sslon)));
        }
        // The port is kept only as 1 to 5 digits; anything else leaves it out.
        if (port.matches("\\d{1,5}")) out.put("port", port);
        // database and user are always written, even when empty.
        out.put("database", db);
        out.put("user", uid);
        if (!pwd.isEmpty() && !pwd.matches("[0-9A-Fa-f]{32,}")) out.put("password", pwd); // a hash is useless anyway
        return out;
    }

    // ================= configuration =================
    /** Opens the system's ODBC settings: odbcad32.exe on Windows, an ODBC administrator app on the Mac. Returns "" when it opened, otherwise a message for the user. */
    static String openAdmin() {
        try {
            if (Platform.isWindows()) {
                String root = System.getenv("SystemRoot");
                // If SystemRoot is unset, C:\Windows is assumed.
                java.io.File exe = new java.io.File(root == null ? "C:\\Windows" : root, "System32\\odbcad32.exe");
                new ProcessBuilder(exe.getPath()).start();
                return "";
            }
            if (Platform.isMac()) { //the first ODBC administrator app found
                // The first of these apps that exists on disk is opened; the 64-bit iODBC
                // Administrator is tried first.
                for (String a : new String[] {"/Applications/iODBC/iODBC Administrator64.app", "/Applications/iODBC/iODBC Administrator.app",
                    "/Applications/ODBC Manager.app", "/Applications/Utilities/ODBC Manager.app", "/Applications/ODBC Administrator.app"})
                    if (new java.io.File(a).exists()) {
                        new ProcessBuilder("open", "-a", a).start();
                        return "";
                    }
                return "No ODBC settings app is installed on this Mac - the ODBC driver's installer usually adds one (iODBC Administrator or ODBC Manager). unixODBC keeps its data sources in ~/.odbc.ini.";
            }
            return "Set ODBC data sources up in ~/.odbc.ini or /etc/odbc.ini (unixODBC).";
        } catch (Exception e) {
            return "The ODBC settings could not be opened: " + e.getMessage();
        }
    }
}
