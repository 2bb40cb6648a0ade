// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JDBC connection (jSQL); ExecQueryAsync raises <prefix>_QueryComplete(success, ResultSet) on the FX thread.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQL extends AbsObjectWrapper<Connection> {
    public void InitializeSQLite(String dir, String file, boolean createIfNecessary) throws Exception {
        java.io.File f = new java.io.File(dir, file);
        if (!createIfNecessary && !f.exists())
            throw new java.io.FileNotFoundException(f.getPath());
        Class.forName("org.sqlite.JDBC");
        setObject(DriverManager.getConnection("jdbc:sqlite:" + f.getPath()));
    }

    private PreparedStatement prepare(String sql, List args) throws SQLException {
        PreparedStatement ps = getObject().prepareStatement(sql);
        if (args != null && args.IsInitialized())
            for (int i = 0; i < args.getSize(); i++)
                ps.setObject(i + 1, args.Get(i));
        return ps;
    }

    public void ExecNonQuery(String sql) throws SQLException {
        try (Statement st = getObject().createStatement()) {
            st.execute(sql);
        }
    }

    public void ExecNonQuery2(String sql, List args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.execute();
        }
    }

    public ResultSetWrapper ExecQuery(String sql) throws SQLException {
        return ExecQuery2(sql, null);
    }

    public ResultSetWrapper ExecQuery2(String sql, List args) throws SQLException {
        PreparedStatement ps = prepare(sql, args);
        ps.closeOnCompletion();
        return (ResultSetWrapper) AbsObjectWrapper.ConvertToWrapper(new ResultSetWrapper(), ps.executeQuery());
    }

    /** The first column of the first row, or null when there are no rows. */
    public String ExecQuerySingleResult(String sql) throws SQLException {
        return ExecQuerySingleResult2(sql, null);
    }

    public String ExecQuerySingleResult2(String sql, List args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs the query on another thread; returns the sender of the event. */
    public Object ExecQueryAsync(BA ba, String eventName, String sql, List args) {
        Object sender = new Object();
        String ev = eventName.toLowerCase() + "_querycomplete";
        new Thread(() -> {
            ResultSetWrapper rs = new ResultSetWrapper();
            boolean ok;
            try {
                rs = ExecQuery2(sql, args);
                ok = true;
            } catch (Exception e) {
                ba.setLastException(e);
                ok = false;
            }
            boolean success = ok;
            ResultSetWrapper result = rs;
            FxBA.runLater(() -> ba.raiseEvent(sender, ev, success, result));
        }).start();
        return sender;
    }

    public void BeginTransaction() throws SQLException {
        getObject().setAutoCommit(false);
    }

    public void TransactionSuccessful() throws SQLException {
        getObject().commit();
        getObject().setAutoCommit(true);
    }

    public void Rollback() throws SQLException {
        getObject().rollback();
        getObject().setAutoCommit(true);
    }

    public void Close() throws SQLException {
        if (IsInitialized())
            getObject().close();
        setObject(null);
    }

    /** A query's rows; column indexes start at 0. */
    public static class ResultSetWrapper extends AbsObjectWrapper<ResultSet> {
        public boolean NextRow() throws SQLException {
            return getObject().next();
        }

        public String GetString(String column) throws SQLException {
            return getObject().getString(column);
        }

        public String GetString2(int index) throws SQLException {
            return getObject().getString(index + 1);
        }

        public int GetInt(String column) throws SQLException {
            return getObject().getInt(column);
        }

        public byte[] GetBlob2(int index) throws SQLException {
            return getObject().getBytes(index + 1);
        }

        public String GetColumnName(int index) throws SQLException {
            return getObject().getMetaData().getColumnLabel(index + 1);
        }

        public int getColumnCount() throws SQLException {
            return getObject().getMetaData().getColumnCount();
        }

        public void Close() throws SQLException {
            getObject().close();
        }
    }
}
