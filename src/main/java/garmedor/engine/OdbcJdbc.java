package garmedor.engine;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@code java.sql.Driver} for {@code jdbc:odbc:} URLs, built on the platform's ODBC
 * driver manager.
 *
 * <p>The JDBC objects it hands out are dynamic proxies over small handlers; only the
 * calls listed in those handlers are mapped, everything else throws "not supported".
 * Text goes to the driver as wide characters unless the driver turns out to reject
 * them, in which case the connection falls back to narrow text (see {@link Conn}).
 *
 * <p>Every call on a connection's objects serializes on that connection.</p>
 */
public final class OdbcJdbc implements Driver {

    /** JDBC URL prefix handled by this driver. */
    public static final String PREFIX = "jdbc:odbc:";

    /** Identifier quote strings of the opened connections, by JDBC URL. */
    static final Map<String,String> QUOTES = new java.util.concurrent.ConcurrentHashMap<>();

    /** JDBC URLs whose driver needed narrow text. */
    static final Set<String> NARROW = ConcurrentHashMap.newKeySet();

    /** Registers the driver with DriverManager when the class loads. */
    static {
        try { DriverManager.registerDriver(new OdbcJdbc()); }
        catch (SQLException e) { throw new ExceptionInInitializerError(e); }
    }

    /**
     * The identifier quote the driver reported ({@code SQL_IDENTIFIER_QUOTE_CHAR}) for a
     * connection opened to {@code jdbcUrl}. Falls back to the portable {@code "} for a
     * URL this driver never opened.
     */
    public static String quoteFor(String jdbcUrl) {
        String q = jdbcUrl == null ? null : QUOTES.get(jdbcUrl);
        return q != null ? q : "\"";
    }

    /** {@inheritDoc} The {@code url} is {@code jdbc:odbc:<data source name>} or {@code jdbc:odbc:<full connection string>}. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // A foreign URL gives null, as the Driver contract asks, so DriverManager tries the next
        // driver.
        if (!acceptsURL(url)) return null;
        String cs = url.substring(PREFIX.length()).trim();
        if (cs.isEmpty()) throw new SQLException("ODBC: no data source or connection string");
        // For example jdbc:odbc:Badges becomes DSN= with the name braced.
        if (cs.indexOf('=') < 0) cs = "DSN=" + Odbc.braced(cs); // a bare name is a data source name
        info = info == null ? new Properties() : info;
        cs = Odbc.withLogin(cs, info.getProperty("user", ""), info.getProperty("password", ""));
        return Conn.open(url, cs, DriverManager.getLoginTimeout());
    }

    @Override public boolean acceptsURL(String url) {
        // The prefix match ignores case.
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override public int getMajorVersion() { return 1; }
    @Override public int getMinorVersion() { return 0; }
    @Override public boolean jdbcCompliant() { return false; }
    @Override public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("ODBC: no logger");
    }

    // --- the plumbing every Handler shares -----------------------------------

    /** A {@link Proxy} for {@code iface} that calls back into the handler, typed. */
    static <T> T proxy(Class<T> iface, InvocationHandler h) {
        return iface.cast(Proxy.newProxyInstance(
            OdbcJdbc.class.getClassLoader(), new Class<?>[] {iface}, h));
    }

    /** A diagnosable "no" for whatever this driver does not do. */
    static SQLException unsupported(String what) {
        return new SQLFeatureNotSupportedException("ODBC: " + what + " is not supported");
    }

    static int intArg(Object[] args, int i) {
        // A missing or non-numeric argument gives 0.
        return args.length > i && args[i] instanceof Number ? ((Number)args[i]).intValue() : 0;
    }

    static String strArg(Object[] args, int i) {
        return args.length > i && args[i] != null ? String.valueOf(args[i]) : null;
    }

    /** Shared shape of every JDBC-object handler: identity methods, locking, and
     *  wrapping of any other failure into an SQLException. */
    abstract static class Base implements InvocationHandler {
        /** The monitor every call on this object holds. */
        abstract Object lock();

        /** Handles every other interface method. */
        abstract Object call(String method, Object[] args) throws SQLException;

        @Override public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            // A proxy receives null args for a method without parameters.
            Object[] args = a == null ? new Object[0] : a;
            switch (name) {
                case "toString":     return "ODBC " + getClass().getSimpleName();
                case "hashCode":     return System.identityHashCode(proxy);
                case "equals":       return proxy == args[0];
                case "isWrapperFor": return false;
                case "unwrap":       throw new SQLException("ODBC: not a wrapper");
            }
            // Identity methods are answered above without the lock. Every other call holds lock(),
            // which is the owning connection for statements, result sets and both metadata kinds,
            // so all objects of one connection share a single monitor.
            synchronized (lock()) {
                // An SQLException or RuntimeException passes unchanged; any other throwable,
                // Errors included, is wrapped, so the proxy never has to throw an undeclared
                // checked exception.
                try { return call(name, args); }
                catch (SQLException | RuntimeException e) { throw e; }
                catch (Throwable t) { throw new SQLException("ODBC: " + t, t); }
            }
        }
    }

    // --- the connection ------------------------------------------------------

    static final class Conn extends Base {
        final Odbc.Dm dm;
        final Odbc.Api api;
        final String url;           // the JDBC URL: key of QUOTES and NARROW
        Pointer dbc;                // null once closed
        Connection self;
        boolean closed;
        boolean autoCommit = true;  // ODBC starts every connection in autocommit; JDBC's default is the same
        String quote = "\"";        // the identifier quote the driver reported
        final java.util.Set<Stmt> stmts = new java.util.HashSet<>();
        Stmt active;                // the statement whose cursor is current
        /** Text goes out and comes back as bytes in the {@code ansi} charset instead of
         *  wide characters. Set for an ANSI driver under iODBC, or once the driver
         *  rejects wide text, and remembered per URL. */
        boolean narrow;
        final java.nio.charset.Charset ansi = ansiCharset();
        Rs activeCatalog;           // the open catalog cursor, if any
        Conn(Odbc.Dm dm, Pointer dbc, String url) {
            this.dm = dm; this.api = dm.api; this.dbc = dbc; this.url = url;
        }

        @Override Object lock() { return this; }

        /** The charset of narrow text: the platform encoding on Windows, UTF-8 elsewhere. */
        static java.nio.charset.Charset ansiCharset() {
            if (!Platform.isWindows()) return java.nio.charset.StandardCharsets.UTF_8;
            try {
                // An unknown or unsupported encoding name falls back to windows-1252.
                return java.nio.charset.Charset.forName(System.getProperty(
                    "sun.jnu.encoding", "windows-1252"));
            } catch (Exception ignored) { return java.nio.charset.Charset.forName("windows-1252"); }
        }

        /** Whether a failure may be the driver refusing wide text. A connection gone
         *  (08xxx), bad credentials (28xxx), SQL the server rejects (42xxx, 23xxx), a
         *  transaction rollback (40xxx), an invalid cursor state (24xxx) or a timeout
         *  (HYT00/HYT01) is a genuine answer and is never retried. */
        static boolean retryable(SQLException e) {
            // A missing SQLSTATE counts as retryable. For example 42S02 is never retried, while
            // HY000 is.
            String s = e.getSQLState() == null ? "" : e.getSQLState();
            return !(s.startsWith("08") || s.startsWith("28") || s.startsWith("42")
                || s.startsWith("23") || s.startsWith("40") || s.startsWith("24")
                || s.equals("HYT00") || s.equals("HYT01"));
        }

        /** One return-code gate for the whole driver: what {@link Odbc#ok} accepts passes,
         *  everything else becomes an SQLException carrying the driver's own words. */
        void check(short rc, short type, Pointer h, String where) throws SQLException {
            if (!Odbc.ok(rc)) throw error(type, h, where, rc);
        }

        SQLException error(short type, Pointer h, String where, short rc) {
            // A narrow connection decodes the driver's messages with the ansi charset.
            return Odbc.error(dm, type, h, where, rc, narrow ? ansi : null);
        }

        void goNarrow(String why) {
            // The URL is recorded on every call; the message is written only once per connection.
            OdbcJdbc.NARROW.add(url);
            if (narrow) return;
            narrow = true;
            Diagnostics.write("[ODBC] the driver takes no Unicode text - plain text ("
                + ansi + ") from now on (" + why + ")");
        }

        static Connection open(String url, String cs, int loginTimeout) throws SQLException {
            Odbc.Dm dm = Odbc.managerFor(cs);
            Pointer env = dm.env();
            PointerByReference out = new PointerByReference();
            Odbc.check(dm, dm.api.SQLAllocHandle((short)2 /*SQL_HANDLE_DBC*/, env, out), (short)1, env, "connection");
            Pointer dbc = out.getValue();
            // An ANSI driver under iODBC is narrow from the start.
            boolean ansiDriver = Odbc.ansiDriver(dm, cs);
            try {
                if (loginTimeout > 0)   // seconds on both sides
                    dm.api.SQLSetConnectAttrW(dbc, 103 /*SQL_ATTR_LOGIN_TIMEOUT*/, new Pointer(loginTimeout), -5);
                Memory wcs = dm.wide(cs);
                Memory result = new Memory(2048L * dm.w);
                ShortByReference resLen = new ShortByReference();
                short rc = dm.api.SQLDriverConnectW(dbc, null, wcs,
                    (short)Math.min(32767, dm.units(wcs)), result, (short)2047, resLen, (short)0 /*SQL_DRIVER_NOPROMPT*/);
                // An ANSI driver's connect error text is decoded with the narrow charset.
                if (!Odbc.ok(rc)) throw Odbc.error(dm, (short)2, dbc, "connect", rc,
                    ansiDriver ? ansiCharset() : null);
            } catch (SQLException e) {
                // The connection handle is freed before the error leaves, so a failed connect does
                // not leak it.
                dm.api.SQLFreeHandle((short)2, dbc);
                throw Odbc.friendly(e, cs);
            }
            Conn c = new Conn(dm, dbc, url);
            c.self = proxy(Connection.class, c);
            // Read before goNarrow below. goNarrow adds the URL to NARROW even when the connection
            // is already narrow, so the set stays complete.
            c.narrow = OdbcJdbc.NARROW.contains(url); // a URL whose driver once needed narrow text keeps it
            if (!c.narrow && ansiDriver) c.goNarrow("an ANSI driver under iODBC");
            try {
                String q = c.info((short)/*SQL_IDENTIFIER_QUOTE_CHAR*/29).trim();
                // ODBC reports a space when identifiers are not quoted. Trimmed, that becomes "",
                // which getIdentifierQuoteString turns back into a space.
                c.quote = q.length() == 1 ? q : q.isEmpty() ? "" : "\""; // a longer answer falls back to "
            } catch (Exception ignored) { /* no answer: keep the portable quote */ }
            // Keyed by URL: the connection opened last for a URL decides what quoteFor returns.
            QUOTES.put(url, c.quote);
            Diagnostics.write("[ODBC] connected through " + dm.label
                + " - " + c.infoOr((short)/*DBMS_NAME*/17, "?")
                + " " + c.infoOr((short)/*DBMS_VER*/18, "") + " (driver " + c.infoOr((short)/*DRIVER_NAME*/6, "?")
                + " " + c.infoOr((short)/*DRIVER_VER*/7, "") + ")");
            return c.self;
        }

        void live() throws SQLException {
            if (closed) throw new SQLException("ODBC: the connection is closed", "08003");
        }

        @Override Object call(String m, Object[] a) throws SQLException {
            switch (m) {
                case "createStatement":
                    live(); return new Stmt(this, null).statement();
                case "prepareStatement":
                    live();
                    if (a.length != 1) throw unsupported("prepareStatement with options");
                    return new Stmt(this, (String)a[0]).prepared();
                case "getMetaData":
                    live(); return proxy(DatabaseMetaData.class, new Meta(this));
                case "getCatalog": {
                    live();
                    // the database in use (SQL_ATTR_CURRENT_CATALOG)
                    String db = attrText(/*SQL_ATTR_CURRENT_CATALOG*/109);
                    return db == null || db.isEmpty() ? null : db;
                }
                case "setCatalog": {
                    live();
                    Memory v = dm.wide(strArg(a, 0));
                    check(api.SQLSetConnectAttrW(dbc, /*SQL_ATTR_CURRENT_CATALOG*/109, v,
                        (int)(v.size() - dm.w)), (short)2, dbc, "set the database");
                    return null; }
                case "getAutoCommit": return autoCommit;
                case "setAutoCommit":
                    live();
                    // Only Boolean.TRUE switches auto-commit on; anything else means off.
                    boolean on = Boolean.TRUE.equals(a[0]);
                    // The driver is called only on a change, so autoCommit mirrors what this
                    // object last set.
                    if (on != autoCommit) {
                        check(api.SQLSetConnectAttrW(dbc, /*AUTOCOMMIT*/102, new Pointer(on ? 1 : 0), -5), (short)2, dbc, "auto-commit");
                        autoCommit = on;
                    }
                    return null;
                case "commit":
                    live(); endTran((short)0); return null;
                case "rollback":
                    // Only rollback(Savepoint) passes an argument.
                    if (a.length > 0) throw unsupported("savepoints");
                    live(); endTran((short)1); return null;
                case "setNetworkTimeout":
                    if (!closed) // SQL_ATTR_CONNECTION_TIMEOUT, in seconds - best effort, the result is ignored
                        api.SQLSetConnectAttrW(dbc, /*SQL_ATTR_CONNECTION_TIMEOUT*/113, new Pointer(Math.max(0, (int)(OdbcJdbc.intArg(a, 1)+999)/1000)), -5);
                    return null;
                case "getNetworkTimeout":
                    return 0;
                case "isClosed": return closed;
                case "isValid":  return valid();
                case "close": case "abort": close(); return null;
                // accepted and ignored
                case "clearWarnings": case "setTransactionIsolation": case "setHoldability":
                case "setSchema": case "setClientInfo": return null;
                case "getWarnings": case "getSchema": return null;
                case "nativeSQL":
                    return a[0]; // passed through unchanged
                case "isReadOnly": return false;
                case "setReadOnly":
                    return null; // ignored
                case "getTransactionIsolation":
                    return 2; // TRANSACTION_READ_COMMITTED
                case "getHoldability":
                    return 2; // CLOSE_CURSORS_AT_COMMIT
                case "getClientInfo":
                    // getClientInfo() gives empty properties; getClientInfo(name) gives null.
                    return a.length == 0 ? new Properties() : null;
                case "getTypeMap":
                    return new java.util.HashMap<String,Class<?>>();
                default: throw unsupported("Connection." + m);
            }
        }

        /** Asks the driver for SQL_ATTR_CONNECTION_DEAD; a driver that can't answer
         *  counts as alive. */
        boolean valid() {
            if (closed) return false;
            try {
                Memory dead = new Memory(8);
                dead.setLong(0, 0);
                short rc = api.SQLGetConnectAttrW(dbc, /*ATTR_CONNECTION_DEAD*/1209, dead, 8, null);
                // Only an answer of exactly 1 means dead. A failed call, or a driver that writes
                // only 4 bytes into the zeroed buffer, counts as alive.
                return !Odbc.ok(rc) || dead.getInt(0) != 1 /*SQL_CD_TRUE*/;
            } catch (Throwable t) { return true; /* cannot say - assume alive */ }
        }

        void endTran(short how) throws SQLException {
            check(api.SQLEndTran((short)2, dbc, how), (short)2, dbc, how == 0 ? "commit" : "rollback");
        }

        void close() {
            if (closed) return;
            // Set before the statements are freed: Stmt.free then sees c.closed and skips its own
            // handle calls. Those statement handles are released by SQLDisconnect, which releases
            // a connection's statements.
            closed = true;
            // Iterates over a copy; free() itself leaves the set alone, and the set is cleared
            // after the loop.
            for (Stmt s : new ArrayList<>(stmts)) s.free();
            stmts.clear();
            // With auto-commit off, pending work is rolled back first, so SQLDisconnect is not
            // refused because of an open transaction.
            try { if (!autoCommit) api.SQLEndTran((short)2, dbc, (short)1); api.SQLDisconnect(dbc); }
            catch (Throwable ignored) { /* a dying handle must not mask the caller's own error */ }
            try { api.SQLFreeHandle((short)2, dbc); } catch (Throwable ignored) { }
            dbc = null;
        }

        /** Makes {@code s} the statement whose cursor is current: closes the cursor of the
         *  previous one and any open catalog cursor. */
        void takeOver(Stmt s) {
            // Only one cursor per connection stays open: the previous statement's cursor closes
            // when another statement runs.
            if (active != null && active != s) active.closeCursor();
            active = s;
            if (activeCatalog != null) { activeCatalog.closeCursor(); activeCatalog = null; }
        }

        String info(short ty) throws SQLException {
            Memory buf = new Memory(2048); buf.clear();
            ShortByReference len = new ShortByReference();
            check(api.SQLGetInfoW(dbc, ty, buf, (short)2048, len), (short)2, dbc, "information");
            short L = len.getValue();
            // The reported length is in bytes. If it leaves room for a terminator it is used as
            // given; otherwise the text is read up to its terminator.
            return L >= 0 && L <= 2048 - dm.w ? dm.str(buf, L) : dm.strZ(buf, 2048);
        }

        String infoOr(short ty, String dflt) {
            try { String v = info(ty); return v.isEmpty() ? dflt : v; }
            catch (Exception e) { return dflt; }
        }

        /** A connection attribute as text, or null when the driver can't answer. */
        String attrText(int attr) {
            try {
                Memory buf = new Memory(4096); buf.clear();
                IntByReference len = new IntByReference();
                if (!Odbc.ok(api.SQLGetConnectAttrW(dbc, attr, buf, 4096, len))) return null;
                int L = len.getValue();
                return L >= 0 && L <= 4096 - dm.w ? dm.str(buf, L) : dm.strZ(buf, 4096);
            } catch (Throwable t) { return null; }
        }

        /**
         * SQLTables / SQLColumns as a result set that reads each row whole. Any argument
         * may be null, which goes to the driver as a null pointer.
         */
        ResultSet catalog(boolean columns, String qual, String owner, String name,
                          String last) throws SQLException {
            // takeOver(null) closes every open cursor and leaves no statement active while the
            // catalog cursor is open.
            live(); takeOver(null);
            PointerByReference out = new PointerByReference();
            check(api.SQLAllocHandle((short)3, dbc, out), (short)2, dbc, "statement");
            Pointer h = out.getValue();
            try {
                Memory q = qual  == null ? null : dm.wide(qual);
                Memory o = owner == null ? null : dm.wide(owner);
                Memory n = name  == null ? null : dm.wide(name);
                Memory k = last  == null ? null : dm.wide(last);
                // Lengths are in characters; a null argument goes as a null pointer with length 0.
                short lq = q == null ? 0 : (short)dm.units(q);
                short lo = o == null ? 0 : (short)dm.units(o);
                short ln = n == null ? 0 : (short)dm.units(n);
                short lk = k == null ? 0 : (short)dm.units(k);
                short rc = columns
                    ? api.SQLColumnsW(h, q, lq, o, lo, n, ln, k, lk)
                    : api.SQLTablesW(h, q, lq, o, lo, n, ln, k, lk);
                check(rc, (short)3, h, columns ? "columns" : "tables");
                // owner null marks a catalog cursor that owns h. Registering it as activeCatalog
                // lets the next takeOver close and free it.
                Rs rs = new Rs(this, null, h, true, 0);
                activeCatalog = rs;
                return rs.self;
            } catch (SQLException e) {
                // Also reached when the Rs constructor fails, so the handle never leaks.
                api.SQLFreeHandle((short)3, h);
                throw e;
            }
        }
    }

    // --- statements and prepared statements ----------------------------------

    static final class Stmt extends Base {
        final Conn c;
        final String sql;            // null = plain Statement: parameters cannot be bound
        Pointer h;                   // null once freed
        Object self;
        boolean closed;
        boolean prepared;
        int maxRows, timeout;
        Rs rs;                       // the result set handed out last - its cursor is closed once this object runs again
        long updates = -1;           // SQLRowCount after an update
        /** Bound parameters, index -> {value, JDBC type} ({@code null} value = SQL NULL). */
        final TreeMap<Integer,Object[]> params = new TreeMap<>();

        Stmt(Conn c, String sql) throws SQLException {
            this.c = c; this.sql = sql;
            PointerByReference out = new PointerByReference();
            c.check(c.api.SQLAllocHandle((short)3, c.dbc, out), (short)2, c.dbc, "statement");
            h = out.getValue();
            c.stmts.add(this);
        }

        /** Statement and PreparedStatement share this one handler. */
        Statement statement() {
            Statement s = OdbcJdbc.proxy(Statement.class, this);
            self = s;
            return s;
        }
        java.sql.PreparedStatement prepared() {
            java.sql.PreparedStatement s = OdbcJdbc.proxy(java.sql.PreparedStatement.class, this);
            self = s;
            return s;
        }

        @Override Object lock() { return c; }

        void live() throws SQLException {
            if (closed || c.closed) throw new SQLException("ODBC: the statement is closed");
        }

        @Override Object call(String m, Object[] a) throws SQLException {
            switch (m) {
                case "executeQuery": {
                    // A prepared statement's executeQuery() has no argument, so strArg gives null
                    // and the prepared SQL runs.
                    ResultSet out = run(strArg(a, 0));
                    if (out == null) throw new SQLException("ODBC: the statement returned no rows (not a query)");
                    return out;
                }
                case "executeUpdate": {
                    if (a.length > 1) throw unsupported("generated keys");
                    // The cursor is closed even if the SQL produced rows, since an update returns
                    // only a count.
                    run(strArg(a, 0)); closeCursor();
                    // Clamped: -1 becomes 0, and a count above Integer.MAX_VALUE becomes
                    // Integer.MAX_VALUE.
                    return (int)Math.min(Integer.MAX_VALUE, Math.max(0, updates));
                }
                case "executeLargeUpdate": {
                    if (a.length > 1) throw unsupported("generated keys");
                    run(strArg(a, 0)); closeCursor();
                    return Math.max(0, updates);
                }
                case "execute": {
                    if (a.length > 1) throw unsupported("generated keys");
                    return run(strArg(a, 0)) != null;
                }
                case "getResultSet":    return rs != null && !rs.closed ? rs.self : null;
                // the SQLRowCount of the last execute
                case "getUpdateCount":  return (rs != null && !rs.closed) ? -1 : (int)updates;
                // Only one result per execute is supported, so there is never a next one; the
                // current cursor is closed.
                case "getMoreResults":  closeCursor(); updates = -1; return false; // one result per execute here
                case "getMaxRows":              return maxRows;
                case "setMaxRows":              maxRows = Math.max(0, intArg(a, 0)); return null;
                case "getQueryTimeout":         return timeout; // JDBC: seconds, like ODBC
                case "setQueryTimeout":         timeout = Math.max(0, intArg(a, 0)); return null;
                case "clearWarnings": case "setFetchSize": case "setEscapeProcessing":
                case "setFetchDirection": case "setPoolable": case "closeOnCompletion":
                case "setCursorName": case "cancel":
                case "setLargeMaxRows": return null;
                case "getFetchSize":            return 0;
                case "getFetchDirection":       return ResultSet.FETCH_FORWARD;
                case "getWarnings":             return null;
                case "getResultSetType": return ResultSet.TYPE_FORWARD_ONLY;
                case "getResultSetConcurrency": return ResultSet.CONCUR_READ_ONLY;
                case "getResultSetHoldability": return ResultSet.CLOSE_CURSORS_AT_COMMIT;
                case "isPoolable": case "isCloseOnCompletion": return false;
                case "getConnection":           return c.self;
                case "isClosed":                return closed;
                case "close":                   close(); return null;
                case "setString": case "setNString":
                    param(a, a[1] == null ? null : String.valueOf(a[1]), Types.VARCHAR); return null;
                case "setBytes":
                    param(a, a[1], Types.VARBINARY); return null;
                case "setNull":                 // the type decides between a binary and a text NULL
                    param(a, null, intArg(a, 1)); return null;
                case "setLong": case "setInt": case "setShort": case "setByte":
                    // Every integer width is widened to long and bound as BIGINT.
                    param(a, ((Number)a[1]).longValue(), Types.BIGINT); return null;
                case "setBoolean":              // bound as 1 or 0
                    param(a, Boolean.TRUE.equals(a[1]) ? 1L : 0L, Types.BIGINT); return null;
                case "setDouble": case "setFloat": case "setBigDecimal":
                    // bound as the value's text
                    param(a, a[1] == null ? null : String.valueOf(a[1]), Types.VARCHAR); return null;
                case "setObject": {
                    Object v = a[1];
                    if      (v == null)                 param(a, null, Types.VARCHAR);
                    else if (v instanceof byte[])       param(a, v, Types.VARBINARY);
                    else if (v instanceof Long || v instanceof Integer
                          || v instanceof Short || v instanceof Byte)
                        param(a, ((Number)v).longValue(), Types.BIGINT);
                    else if (v instanceof Boolean)       // 1 or 0, not "true"/"false"
                        param(a, ((Boolean)v).booleanValue() ? 1L : 0L, Types.BIGINT);
                    else                                param(a, String.valueOf(v), Types.VARCHAR);
                    return null;
                }
                case "clearParameters":         params.clear(); return null;
                default:                        throw unsupported("Statement." + m);
            }
        }

        void param(Object[] a, Object v, int type) throws SQLException {
            live();
            if (sql == null) throw new SQLException("ODBC: parameters need a prepared statement");
            // A missing or non-numeric index reads as 0 and is rejected. Setting an index again
            // replaces the earlier value, and the TreeMap binds them in ascending order.
            int i = intArg(a, 0);
            if (i < 1) throw new SQLException("ODBC: parameter " + i + " doesn't exist");
            params.put(i, new Object[] { v, type });
        }

        /** Runs the SQL (given, or this object's own prepared one with its bindings) and
         *  returns the {@link ResultSet} when there is one, otherwise records the
         *  SQLRowCount for getUpdateCount and returns null. */
        ResultSet run(String raw) throws SQLException {
            live();
            // Order matters: this statement's own cursor closes first, then takeOver closes the
            // previous statement's cursor and any catalog cursor before anything runs.
            closeCursor();
            c.takeOver(this);          // this statement's cursor is the current one from here on
            Odbc.Api api = c.api;
            updates = -1;
            try {
                // Set on every run so a value from an earlier setMaxRows is replaced; 0 means no
                // limit in ODBC as in JDBC. The value travels in the pointer itself.
                api.SQLSetStmtAttrW(h, /*SQL_ATTR_MAX_ROWS*/1, new Pointer(maxRows), -5);
                api.SQLSetStmtAttrW(h, /*SQL_ATTR_QUERY_TIMEOUT*/0, new Pointer(timeout), -5);
            } catch (Throwable ignored) { /* a driver without the attribute: best effort, not a failure */ }
            short rc;
            // The prepared SQL and its bindings run only when no SQL text is passed.
            // executeQuery(String) on a prepared statement runs the given text directly, without
            // the parameters.
            if (sql != null && raw == null) {
                // Prepared once, at the first execute; later executes reuse the prepared handle
                // and only rebind.
                if (!prepared) { Memory w = c.dm.wide(sql); c.check(api.SQLPrepareW(h, w, c.dm.units(w)), (short)3, h, "prepare"); prepared = true; }
                // Bound again on every execute, first in the connection's current mode.
                boolean narrowed = bind(c.narrow); // true when some text went out wide
                rc = api.SQLExecute(h);
                // Retried only on SQL_ERROR and only when some text went out wide; a failure with
                // nothing wide to change is thrown as it came.
                if (rc == -1/*SQL_ERROR*/ && narrowed) {
                    // Wide text may be what the driver refused: retry once with narrow text.
                    SQLException e = c.error((short)3, h, "query", rc);
                    if (!Conn.retryable(e)) throw e;
                    bind(true);
                    rc = api.SQLExecute(h);
                    // SQL_NO_DATA counts as success here: narrow text was accepted, so the
                    // connection goes narrow.
                    if (Odbc.ok(rc) || rc == 100) c.goNarrow("parameters: " + e.getMessage());
                    else throw e;              // nothing learned: the first error is the truth
                }
            } else {
                Memory w = c.dm.wide(raw == null ? "" : raw);
                rc = api.SQLExecDirectW(h, w, c.dm.units(w));
            }
            // SQL_NO_DATA, for example an UPDATE that matched no rows, means no result set and 0
            // updates.
            if (rc == /*SQL_NO_DATA*/100) { updates = 0; return null; }
            c.check(rc, (short)3, h, "query");
            ShortByReference cols = new ShortByReference();
            c.check(api.SQLNumResultCols(h, cols), (short)3, h, "query");
            if (cols.getValue() > 0) {
                // The result set reads through this statement's handle, so closing it only closes
                // the cursor.
                rs = new Rs(c, this, h, false, maxRows); // the result set reads through this statement's handle
                return rs.self;
            }
            Memory rows = new Memory(8); rows.setLong(0, 0);
            // A failed call or a negative count, which ODBC uses for "unknown", both give 0.
            updates = Odbc.ok(api.SQLRowCount(h, rows)) ? Math.max(0, rows.getLong(0)) : 0;
            return null;
        }

        // --- parameter binding ---------------------------------------------------

        /** What the driver described each parameter as ({@link #describe}), or {@code null}. */
        Map<Integer,Object[]> described;

        /** The driver's description of parameter {@code no} -
         *  {@code [sqlType, columnSize, decimalDigits]}, or null when it gives none.
         *  Cached per statement. */
        Object[] describe(int no) {
            if (described == null) described = new java.util.HashMap<>();
            if (described.containsKey(no)) return described.get(no);
            Object[] meta = null;
            try {
                ShortByReference type = new ShortByReference(), digits = new ShortByReference(),
                                 nullable = new ShortByReference();
                Memory size = new Memory(8); size.setLong(0, 0); // SQLULEN: zeroed, or the 32-bit half is garbage
                if (Odbc.ok(c.api.SQLDescribeParam(h, (short)no, type, size, digits, nullable)))
                    meta = new Object[] { type.getValue(), size.getLong(0), digits.getValue() };
            } catch (Throwable ignored) { /* optional in ODBC: no answer is the default, not a failure */ }
            // A missing description is cached as null too, so a driver that gives none is asked
            // only once per parameter.
            described.put(no, meta);
            return meta;
        }

        /**
         * Binds every collected parameter, text as {@code ansi} bytes when {@code narrow}
         * and as wide characters otherwise. Returns {@code true} if any text (or text
         * NULL) went out wide.
         */
        boolean bind(boolean narrow) throws SQLException {
            Odbc.Api api = c.api;
            int w = c.dm.w;
            // Clears every earlier binding, including those of a failed wide attempt, before
            // rebinding. The held buffers can only be dropped once they are no longer bound.
            api.SQLFreeStmt(h, (short) /*SQL_RESET_PARAMS*/3);
            keep.clear();
            boolean wide = false;
            for (Map.Entry<Integer,Object[]> pe : params.entrySet()) {
                int pno = pe.getKey();
                Object v = pe.getValue()[0];
                int type = (Integer)pe.getValue()[1];
                Object[] meta = describe(pno); // null = the driver gave no description
                short sql;
                long size = 0;
                short digits = 0;
                int ctype;
                Memory buf, ind = new Memory(8);
                // A described binary or numeric parameter takes the driver's type; otherwise
                // the JDBC type and the value decide.
                if (v == null) {
                    boolean bin = type == Types.BINARY || type == Types.VARBINARY
                            || type == Types.LONGVARBINARY || type == Types.BLOB;
                    ctype = bin ? -2                       // SQL_C_BINARY
                        : narrow ? 1 : -8;                 // SQL_C_CHAR or SQL_C_WCHAR
                    // The driver's type is taken only for binary or numeric parameters; text falls
                    // back to the JDBC type.
                    if (meta != null && (Odbc.isBinary((short)meta[0]) || Odbc.isNumber((short)meta[0]))) {
                        sql = (short)meta[0];
                        size = Math.max(1L, (Long)meta[1]);
                        digits = (short)meta[2];
                    } else {
                        sql = bin ? (short)-3 : narrow ? (short)12 : (short)-9;
                        size = 1;
                        // A text NULL bound as WVARCHAR counts as wide, so a refused execute can
                        // be retried with it bound narrow.
                        if (!bin && !narrow) wide = true;
                    }
                    // The indicator says NULL, so the buffer is never read; it only has to be a
                    // valid non-empty block.
                    buf = new Memory(Math.max(8, w));
                    buf.clear();
                    ind.setLong(0, -1);                    // SQL_NULL_DATA
                } else if (v instanceof byte[]) {
                    byte[] b = (byte[])v;
                    ctype = -2;                            // SQL_C_BINARY - the caller's bytes, untouched
                    sql = meta != null && Odbc.isBinary((short)meta[0]) ? (short)meta[0] : (short)-4;
                    // The column size is at least 1 even for an empty array. The indicator still
                    // carries the real length, 0.
                    size = Math.max(1, b.length);
                    buf  = new Memory(Math.max(1, b.length));
                    if (b.length > 0) buf.write(0, b, 0, b.length);
                    ind.setLong(0, b.length);
                } else if (v instanceof Long) {
                    ctype = -25;                           // SQL_C_SBIGINT
                    sql = meta != null && Odbc.isNumber((short)meta[0]) ? (short)meta[0] : (short)-5;
                    // 19 digits hold any long: Long.MAX_VALUE is 9223372036854775807.
                    size = meta != null && Odbc.isNumber((short)meta[0]) && (Long)meta[1] > 0 ? (Long)meta[1] : 19;
                    digits = meta != null && Odbc.isNumber((short)meta[0]) ? (short)meta[2] : 0;
                    buf  = new Memory(8);
                    buf.setLong(0, (Long)v);
                    ind.setLong(0, 8);
                } else {                                   // text
                    int unit;
                    String text = String.valueOf(v);
                    long len;
                    if (narrow) {
                        ctype = 1;                         // SQL_C_CHAR
                        byte[] b = text.getBytes(c.ansi);
                        buf = new Memory(b.length + 1);
                        if (b.length > 0) buf.write(0, b, 0, b.length);
                        buf.setByte(b.length, (byte)0);
                        unit = 1;                          // length in bytes
                        // The column size counts whichever is larger, bytes or characters. For
                        // example "ü" is 2 UTF-8 bytes but 1 character, so the size is 2.
                        len = Math.max(b.length, text.length());
                    } else {
                        ctype = -8;                        // SQL_C_WCHAR
                        buf = c.dm.wide(text);
                        unit = w;
                        len = c.dm.units(buf);
                    }
                    if (meta != null && Odbc.isNumber((short)meta[0])) {
                        sql = (short)meta[0];              // a numeric column keeps its own type
                        size = Math.max(1L, (Long)meta[1]);
                        digits = (short)meta[2];
                    } else if (narrow) {
                        // For example a 5000-character value is bound as LONGVARCHAR and a
                        // 40-character one as VARCHAR.
                        sql = len > 4000 ? (short)-1 : (short)12; // LONGVARCHAR above 4000, else VARCHAR
                        size = Math.max(1, len);
                    } else {
                        sql = len > 4000 ? (short)-10 : (short)-9; // WLONGVARCHAR above 4000, else WVARCHAR
                        size = Math.max(1, len);
                    }
                    if (!narrow) wide = true;
                    // The indicator is the byte length without the terminator unit. For example
                    // "abc" wide with w = 2 has an 8-byte buffer and an indicator of 6; narrow it
                    // is 3.
                    ind.setLong(0, buf.size() - unit);
                }
                // The driver keeps the buffer and indicator addresses until SQLExecute, so they
                // are held here; JNA frees a Memory's native block once nothing references it.
                keep.add(buf);
                keep.add(ind);
                short rc = api.SQLBindParameter(h, (short)pno, (short)1 /*SQL_PARAM_INPUT*/,
                        (short)ctype, sql, /*ColumnSize*/size, /*Scale*/digits, buf, /*BufferLength*/buf.size(), ind);
                c.check(rc, (short)3, h, "parameter " + pno);
            }
            return wide;
        }

        /** Memories bound into this execution - they must outlive it. */
        final List<Memory> keep = new ArrayList<>();

        void closeCursor() {
            if (rs != null && !rs.closed) rs.closeCursor();
            rs = null;
        }

        void close() {
            if (closed) return;
            free();
            c.stmts.remove(this);
            if (c.active == this) c.active = null;
        }

        /** Frees the handle and marks the last result set closed too. */
        void free() {
            if (closed) return;
            closed = true;
            // Marked closed without touching the handle, which is freed just below.
            if (rs != null) rs.closed = true; // it reads through this handle
            // Skipped once the connection is closed, because its statements' handles went with the
            // disconnect.
            if (!c.closed && h != null) try {
                c.api.SQLFreeStmt(h, (short) /*CLOSE*/0);
                c.api.SQLFreeHandle((short)3, h);
            } catch (Throwable ignored) { }
            h = null;
            // Cleared only after the handle is freed, since the driver may still reference the
            // bound buffers.
            keep.clear();
        }
    }

    // --- result sets and their metadata --------------------------------------

    static final class Rs extends Base {
        final Conn c;
        final Stmt owner;                    // null = a catalog cursor, which owns its handle
        Pointer h;                           // null once freed
        final boolean whole;                 // read every column at fetch time
        final int maxRows;                   // the effective cap (Statement.setMaxRows), 0 = unlimited
        final int n;
        final String[] labels;
        final short[] types, digits, nullable;
        final long[] sizes;                  // column sizes from SQLDescribeCol
        String[] typeNames;                  // SQL_DESC_TYPE_NAME, lazily: not every driver answers it
        final Object[] row;                  // current row, lazily fetched per column
        final boolean[] got;
        boolean closed;
        boolean done;
        boolean wasNull;
        int rowNum;                          // 0 = before first
        final ResultSet self;

        Rs(Conn c, Stmt owner, Pointer h, boolean whole, int maxRows) throws SQLException {
            this.c = c; this.owner = owner; this.h = h; this.whole = whole; this.maxRows = maxRows;
            Odbc.Dm dm = c.dm;
            ShortByReference cnt = new ShortByReference();
            c.check(c.api.SQLNumResultCols(h, cnt), (short)3, h, "results");
            // A negative count from the driver is treated as no columns.
            n = Math.max(0, cnt.getValue());
            labels = new String[n];
            types = new short[n]; digits = new short[n]; nullable = new short[n]; sizes = new long[n];
            row = new Object[n]; got = new boolean[n];
            for (int i = 0; i < n; i++) {
                Memory nm = new Memory(512L*dm.w); nm.clear();
                ShortByReference nameLen = new ShortByReference(), st = new ShortByReference(),
                                 sd = new ShortByReference(), sn = new ShortByReference();
                Memory sz = new Memory(8); sz.setLong(0, 0); // SQLULEN: zeroed, or a 32-bit half is garbage
                c.check(c.api.SQLDescribeColW(h, (short)(i+1), nm, (short)511, nameLen, st, sz, sd, sn),
                        (short)3, h, "column " + (i+1));
                short L = nameLen.getValue();
                // Here the length is in characters and is scaled by the width. A name that filled
                // the 511-character buffer is read up to its terminator.
                labels[i] = L >= 0 && L <= 510 ? dm.str(nm, L*(long)dm.w) : dm.strZ(nm, 512L*dm.w);
                types[i] = st.getValue(); sizes[i] = sz.getLong(0); digits[i] = sd.getValue(); nullable[i] = sn.getValue();
            }
            self = proxy(ResultSet.class, this);
        }

        @Override Object lock() { return c; }

        @Override Object call(String m, Object[] a) throws SQLException {
            switch (m) {
                case "next":                    return next();
                case "close":                   close(); return null;
                case "isClosed":                return closed;
                case "wasNull":                 return wasNull;
                // A new metadata proxy on every call; it locks on the same connection.
                case "getMetaData":             return proxy(ResultSetMetaData.class, new RsMeta(this));
                case "findColumn":              return col(a[0]);
                case "getString":
                case "getNString": {
                    Object v = value(a[0]);
                    // a binary column read as text comes out as hex
                    return v instanceof byte[] ? hex((byte[])v) : v;
                }
                case "getBytes": {
                    // text comes out as its UTF-8 bytes
                    Object v = value(a[0]);
                    return v == null || v instanceof byte[] ? v
                         : ((String)v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                }
                case "getObject":                return value(a[0]);
                case "getLong":                 return number(a[0]);
                case "getInt":                  return (int)number(a[0]);
                case "getShort":                return (short)number(a[0]);
                case "getByte":                 return (byte)number(a[0]);
                case "getDouble":               return decimal(a[0]);
                case "getFloat":                return (float)decimal(a[0]);
                case "getBigDecimal": {
                    Object v = value(a[0]);
                    return v == null ? null : new BigDecimal(String.valueOf(v).trim());
                }
                case "getBoolean": {
                    Object v = value(a[0]);      // true for 1, -1, true, yes, y, on (any case)
                    return v != null && String.valueOf(v).trim().toLowerCase(java.util.Locale.ROOT)
                        .matches("1|-1|true|yes|y|on");
                }
                case "getHoldability":          return ResultSet.CLOSE_CURSORS_AT_COMMIT;
                case "getType":                 return ResultSet.TYPE_FORWARD_ONLY;
                case "getConcurrency":          return ResultSet.CONCUR_READ_ONLY;
                // 0 once the rows are exhausted.
                case "getRow":                  return done ? 0 : rowNum;
                case "getStatement":            return owner == null ? null : owner.self;
                case "getFetchSize":            return 0;
                case "getFetchDirection":       return ResultSet.FETCH_FORWARD;
                case "setFetchSize":            return null;
                case "setFetchDirection":       return null;
                case "clearWarnings":           return null;
                case "getWarnings":             return null;
                case "isBeforeFirst":           return rowNum == 0 && !done;
                // True only when at least one row came before the end.
                case "isAfterLast":             return done && rowNum > 0;
                case "isFirst":                 return rowNum == 1 && !done;
                default:                        throw unsupported("ResultSet." + m);
            }
        }

        boolean next() throws SQLException {
            if (closed || done) return false;
            // The row cap is enforced here as well as through SQL_ATTR_MAX_ROWS: after maxRows
            // rows, next() reports the end without fetching.
            if (maxRows > 0 && rowNum >= maxRows) { done = true; return false; }
            short rc = c.api.SQLFetch(h);
            if (rc == /*SQL_NO_DATA*/100) { done = true; return false; }
            c.check(rc, (short)3, h, "read");
            rowNum++;
            // Cleared for every row so a lazily read column never shows the previous row's value.
            java.util.Arrays.fill(row, null);
            java.util.Arrays.fill(got, false);
            // A catalog row is read in full and in column order at fetch time, so its columns can
            // then be asked for in any order and by either alias.
            if (whole) for (int i = 1; i <= n; i++) read(i);
            return true;
        }

        int col(Object ref) throws SQLException {
            if (ref instanceof Number) {
                int i = ((Number)ref).intValue();
                if (i < 1 || i > n) throw new SQLException("ODBC: there is no column " + i, "07009");
                return i;
            }
            if (byName == null) {
                byName = new HashMap<>();
                // Filled from the last column back to the first, so for duplicate labels the
                // lowest index overwrites the others and wins, as JDBC's findColumn expects.
                for (int i = n; i >= 1; i--) byName.put(labels[i-1].toUpperCase(java.util.Locale.ROOT), i);
            }
            String key = String.valueOf(ref).toUpperCase(java.util.Locale.ROOT);
            Integer hit = byName.get(key);
            if (hit == null) {
                // catalog columns have an older and a newer name (TABLE_QUALIFIER / TABLE_CAT
                // and so on); either one finds the column
                String alt = ALIASES.get(key);
                if (alt != null) hit = byName.get(alt);
            }
            if (hit == null) throw new SQLException("ODBC: there is no column " + ref, "S0022");
            return hit;
        }

        Map<String,Integer> byName;
        static final Map<String,String> ALIASES = new HashMap<>();
        static {
            for (String[] p : new String[][] {
                    {"TABLE_CAT", "TABLE_QUALIFIER"}, {"TABLE_SCHEM", "TABLE_OWNER"},
                    {"COLUMN_SIZE", "PRECISION"}, {"BUFFER_LENGTH", "LENGTH"},
                    {"DECIMAL_DIGITS", "SCALE"}, {"NUM_PREC_RADIX", "RADIX"} }) {
                ALIASES.put(p[0], p[1]); ALIASES.put(p[1], p[0]);
            }
        }

        Object value(Object ref) throws SQLException {
            if (closed) throw new SQLException("ODBC: the results are closed");
            // Before the first next() or after the end there is no row: SQLSTATE 24000.
            if (rowNum == 0 || done)
                throw new SQLException("ODBC: no current row", "24000");
            int i = col(ref);
            if (!got[i-1]) read(i);
            Object v = row[i-1];
            wasNull = v == null;
            return v;
        }

        /** A value as a whole number, whatever arrived: plain digits, a decimal, an exponent. */
        long number(Object ref) throws SQLException {
            Object v = value(ref);
            // A NULL reads as 0; value() has already set wasNull.
            if (v == null) return 0;
            String s = String.valueOf(v).trim();
            // "12" parses as a long; "12.9" becomes 12, truncated toward zero; "1e3" becomes 1000.
            try { return Long.parseLong(s); } catch (NumberFormatException ignored) { }
            try { return (long)Double.parseDouble(s); }
            catch (NumberFormatException e) {
                throw new SQLException("ODBC: \"" + s + "\" is not a number", "22018");
            }
        }

        double decimal(Object ref) throws SQLException {
            Object v = value(ref);
            if (v == null) return 0;
            try { return Double.parseDouble(String.valueOf(v).trim()); }
            catch (NumberFormatException e) {
                throw new SQLException("ODBC: \"" + v + "\" is not a number", "22018");
            }
        }

        /** The bytes as lower-case hex. */
        static String hex(byte[] b) {
            StringBuilder s = new StringBuilder(b.length*2);
            for (byte x : b) s.append(Character.forDigit((x >> 4) & 0xF, 16))
                             .append(Character.forDigit(x & 0xF, 16));
            return s.toString();
        }

        /**
         * Reads column {@code i} of the current row: binary columns as SQL_C_BINARY, text
         * as SQL_C_WCHAR, or as SQL_C_CHAR on a narrow connection. A wide read the driver
         * rejects in a retryable way is repeated narrow, and if that works the connection
         * goes narrow.
         */
        void read(int i) throws SQLException {
            if (Odbc.isBinary(types[i-1])) row[i-1] = readData(i, /*SQL_C_BINARY*/(short)-2, 0);
            else if (c.narrow) row[i-1] = readData(i, (short)1, 1);
            else try {
                row[i-1] = readData(i, /*SQL_C_WCHAR*/(short)-8, c.dm.w);
            } catch (SQLException e) {
                // a genuine answer (see Conn.retryable) is not retried
                if (!Conn.retryable(e)) throw e;
                // If the narrow read fails as well, the first, wide error is the one thrown.
                try { row[i-1] = readData(i, /*SQL_C_CHAR*/(short)1, 1); }
                catch (SQLException e2) { throw e; }
                // The connection goes narrow only after a narrow read actually worked.
                c.goNarrow("reading text: " + e.getMessage());
            }
            got[i-1] = true;
        }

        /**
         * SQLGetData in pieces, without knowing the length first. {@code unit} is the
         * size of one character (1 for narrow text, the wide width for wide text, 0 for
         * binary); a piece of unknown length ends at its first all-zero unit, or at the
         * last whole unit. The buffer grows between pieces, up to 64 MiB.
         */
        Object readData(int i, short cType, int unit) throws SQLException {
            Odbc.Api api = c.api;
            // Binary data has unit 0, but steps still need at least one byte.
            int step = Math.max(1, unit);
            Memory piece = new Memory(8192);
            Memory ind = new Memory(8);
            ByteArrayOutputStream out = null;
            // Caps the number of pieces so a driver that keeps answering cannot loop forever.
            for (int guard = 0; guard < 100_000; guard++) {
                ind.setLong(0, 0);
                short rc = api.SQLGetData(h, (short)i, cType, piece, piece.size(), ind);
                // On the first call this means an empty value: "" for text, an empty array for
                // binary.
                if (rc == /*SQL_NO_DATA*/100) break;
                if (!Odbc.ok(rc)) throw c.error((short)3, h, "read column " + labels[i-1], rc);
                long total = ind.getLong(0);
                if (total == /*SQL_NULL_DATA*/-1) return null;
                // Text keeps room for its terminator unit; binary uses the whole piece.
                long remaining = piece.size() - unit;
                // Worked example for wide text with w = 2 and a 20000-byte value. The first piece
                // has 8190 usable bytes, the total doesn't fit, and 8190 bytes are written. The
                // next piece grows to 20000 - 8190 + 2 = 11812 bytes. The second call reports
                // 11810 remaining, which fits, and the loop ends with all 20000 bytes.
                boolean known = total != /*NO_TOTAL*/-4 && total >= 0 && total <= remaining;
                // a piece whose length fits is taken whole; otherwise up to its terminator
                // (when complete) or down to whole units
                long write = known ? total
                           : rc == 0 && unit > 0 ? zeroAt(piece, remaining, step)
                           : remaining - remaining % step;
                // Sized from the first piece. A known total is used when reported, otherwise twice
                // the first piece, and never more than 64 MiB.
                if (out == null) out = new ByteArrayOutputStream(
                    (int)Math.min(64L<<20, Math.max(write,
                            known ? write : total > 0 ? total : (long)write*2)));
                if (write > 0) out.write(piece.getByteArray(0, (int)write), 0, (int)write);
                if (known) break;
                // SQL_SUCCESS means this piece was the last one. A piece that wrote nothing cannot
                // make progress, so the loop stops there too.
                if (rc == 0 || write <= 0) break;
                // next piece: the rest when the total is known, else double; rounded up to whole units
                long grown = Math.min(Math.max(total != /*NO_TOTAL*/-4 && total >= 0
                        ? total - write + unit : piece.size()*2, (long)64), 64L<<20);
                // Rounds up to whole units, for example 11811 with step 2 becomes 11812, so a
                // piece never ends inside a wide character.
                grown += (step - grown % step) % step;
                if (grown > piece.size()) piece = new Memory(grown);
            }
            if (unit == 0)
                return out == null ? new byte[0] : out.toByteArray();
            if (out == null) return "";
            byte[] b = out.toByteArray();
            // Drops a trailing partial character before decoding.
            b = java.util.Arrays.copyOf(b, b.length - b.length % step);
            // Narrow bytes decode with the connection's ansi charset, wide ones with the manager's
            // charset.
            return new String(b, cType == /*SQL_C_CHAR*/(short)1 ? c.ansi : c.dm.cs);
        }

        /** Offset of the first all-zero unit within the first {@code len} bytes, or
         *  {@code len} rounded down to whole units if there is none. */
        static long zeroAt(Memory buf, long len, int unit) {
            for (long i = 0; i + unit <= len; i += unit) {
                boolean zero = true;
                for (int k = 0; k < unit && zero; k++) zero = buf.getByte(i+k) == 0;
                if (zero) return i;
            }
            // No terminator found: the whole length counts, cut down to whole units.
            return len - len % unit;
        }

        String typeName(int i) {
            if (typeNames == null) typeNames = new String[n];
            if (typeNames[i-1] == null) {
                String tn = "";
                try {
                    // A closed result set is no longer asked; the fallback name is used instead.
                    if (!closed) {
                        Memory buf = new Memory(512); buf.clear();
                        ShortByReference len = new ShortByReference();
                        if (Odbc.ok(c.api.SQLColAttributeW(h, (short)i,
                                (short)/*SQL_DESC_TYPE_NAME*/14, buf, (short)512, len, null))) {
                            short L = len.getValue();
                            tn = L >= 0 && L <= 512 - c.dm.w ? c.dm.str(buf, L) : c.dm.strZ(buf, 512);
                        }
                    }
                } catch (Throwable ignored) { }
                // A blank or missing driver answer falls back to the name for the SQL type; the
                // result is cached per column.
                typeNames[i-1] = tn.trim().isEmpty() ? Odbc.typeName(types[i-1]) : tn.trim();
            }
            return typeNames[i-1];
        }

        /** Ends the cursor: a catalog cursor frees its own handle, a statement's cursor
         *  is only closed - the Statement frees that handle. */
        void closeCursor() {
            if (closed) return;
            closed = true;
            if (h == null || c.closed) return;
            try {
                // A catalog cursor owns its handle and frees it. A statement's cursor is only
                // closed, so the Statement can run again on the same handle.
                if (owner == null) { c.api.SQLFreeHandle((short)3, h); h = null; }
                else c.api.SQLFreeStmt(h, (short) /*SQL_CLOSE*/0);
            } catch (Throwable ignored) { }
        }

        void close() {
            closeCursor();
            // Detached from its statement so getResultSet returns null afterwards.
            if (owner != null && owner.rs == this) owner.rs = null;
        }
    }

    // --- ResultSetMetaData ----------------------------------------------------

    static final class RsMeta extends Base {
        final Rs rs;
        RsMeta(Rs rs) { this.rs = rs; }

        @Override Object lock() { return rs.c; }

        int idx(Object[] a) throws SQLException {
            int i = intArg(a, 0);
            if (i < 1 || i > rs.n) throw new SQLException("ODBC: there is no column " + i, "07009");
            return i;
        }

        @Override Object call(String m, Object[] a) throws SQLException {
            switch (m) {
                case "getColumnCount":       return rs.n;
                case "getColumnLabel": case "getColumnName":
                                             return rs.labels[idx(a)-1];
                case "getTableName": case "getSchemaName": case "getCatalogName":
                                             // The index is still checked, so a bad column fails
                                             // here as everywhere else.
                                             idx(a); return "";   // not tracked
                case "getColumnType":        return Odbc.jdbcType(rs.types[idx(a)-1]);
                case "getColumnTypeName":    return rs.typeName(idx(a));
                case "getPrecision":
                    return (int)Math.min(Integer.MAX_VALUE, Math.max(0, rs.sizes[idx(a)-1]));
                case "getScale":             return (int)rs.digits[idx(a)-1];
                case "getColumnDisplaySize": // the column size, at least 1
                    return (int)Math.min(Integer.MAX_VALUE, Math.max(1, rs.sizes[idx(a)-1]));
                // The class name follows how read() fetches the column: binary as byte[],
                // everything else as text.
                case "getColumnClassName":   return Odbc.isBinary(rs.types[idx(a)-1]) ? "[B" : "java.lang.String";
                case "isWritable":           idx(a); return true;
                case "isAutoIncrement": case "isCaseSensitive": case "isCurrency": case "isReadOnly":
                    idx(a); return false;
                case "isSearchable": case "isSigned": idx(a); return true;
                case "isDefinitelyWritable":        idx(a); return false;
                case "isNullable": {
                    short nul = rs.nullable[idx(a)-1];
                    return nul == 0 /*NO_NULLS*/ ? ResultSetMetaData.columnNoNulls
                         : nul == 1 /*NULLABLE*/ ? ResultSetMetaData.columnNullable
                         : ResultSetMetaData.columnNullableUnknown;
                }
                default:                             throw unsupported("ResultSetMetaData." + m);
            }
        }
    }

    // --- DatabaseMetaData ----------------------------------------------------

    static final class Meta extends Base {
        final Conn c;
        Meta(Conn c) { this.c = c; }

        @Override Object lock() { return c; }

        /** {@code getTables} hands the table types as a String[]; ODBC wants a comma list. */
        static String types(Object v) { return !(v instanceof String[]) ? null : String.join(",", (String[])v); }

        @Override Object call(String m, Object[] a) throws SQLException {
            switch (m) {
                case "getConnection":             return c.self;
                case "getURL":                    return c.url;
                case "getUserName":               return c.infoOr((short)/*USER_NAME*/47, "");
                case "getDatabaseProductName":    return c.infoOr((short)/*DBMS_NAME*/17, "ODBC");
                case "getDatabaseProductVersion": return c.infoOr((short)/*DBMS_VER*/18, "");
                case "getDriverName":             return c.infoOr((short)/*DRIVER_NAME*/6, "ODBC");
                case "getDriverVersion":          return c.infoOr((short)/*DRIVER_VER*/7, "");
                case "getDriverMajorVersion":     return 1;
                case "getDriverMinorVersion":     return 0;
                case "getJDBCMajorVersion":       return 4;
                case "getJDBCMinorVersion":       return 2;
                case "getIdentifierQuoteString":  // JDBC: a space when identifiers are not quoted
                    return c.quote.isEmpty() ? " " : c.quote;
                case "getSearchStringEscape":
                    return c.infoOr((short)/*SEARCH_PATTERN_ESCAPE*/14, "\\");
                case "isReadOnly":                return false;
                case "supportsTransactions":      return true;
                case "getCatalogs":
                    // "%" as the catalog with an empty schema and table is the SQLTables form that
                    // lists catalogs.
                    return c.catalog(false, "%", "", "", ""); // SQLTables' catalog enumeration
                case "getTables":
                    // getTables may be called without the types argument.
                    return c.catalog(false, strArg(a, 0), strArg(a, 1), strArg(a, 2), types(a.length > 3 ? a[3] : null));
                case "getColumns":
                    return c.catalog(true, strArg(a, 0), strArg(a, 1), strArg(a, 2), strArg(a, 3));
                default:                          throw unsupported("DatabaseMetaData." + m);
            }
        }
    }
}
