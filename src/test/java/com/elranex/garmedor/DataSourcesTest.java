/*
 * Drives the program's datasource through load, search, add, save and delete against database
 * servers, a temporary SQLite file, the built-in database and a local jRDC2 server. All program
 * code runs on the FX thread through fx(), and resumable subs are awaited with await(). Writes are
 * checked over a separate JDBC connection and polled with waitFor, because queued edits reach the
 * database later. Each test saves its own source and deletes it at the end.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Load, search, add, save and delete through the program's datasource on each kind of source. */
class DataSourcesTest {
    @BeforeAll
    static void start() throws Exception { AppHarness.signedIn(); }

    /** Runs a resumable sub of the program on its FX thread and waits for what it completes with. */
    static Object await(Callable<Common.ResumableSubWrapper> c) throws Exception {
        // getObject unwraps the ResumableSub; its completed flag is then polled on the FX thread,
        // where the sub runs.
        BA.ResumableSub rs = fx(() -> c.call().getObject());
        waitFor(() -> fx(() -> rs.completed), 60);
        // The sub's result sits in a private field, read here by reflection once completed is
        // true.
        java.lang.reflect.Field f = BA.ResumableSub.class.getDeclaredField("returnValue");
        f.setAccessible(true);
        return f.get(rs);
    }

    /** Saves a source as the Data sources page does and returns a datasource pinned to it. */
    static datasource source(String name, String driver, String url, String query) throws Exception {
        return fx(() -> {
            db._savesource(0, Common.createMap(new Object[]{"name", name, "kind", "jdbc", "driver", driver, "url", url,
                    "username", "garmedor", "password", "garmedor", "query", query, "key_field", "EmployeeID"}));
            datasource ds = new datasource();
            ds._initialize(main.ba);
            // The highest id is taken to be the source just saved; _scalar answers text, so it is
            // parsed as a double before the int cast.
            ds._usesource((int) Double.parseDouble(db._scalar("SELECT MAX(id) FROM sources", new List())));
            return ds;
        });
    }

    @SuppressWarnings("unchecked")
    static java.util.List<Object> load(datasource ds, String search, boolean force) throws Exception {
        Object r = await(() -> ds._loadrecords(search, 0, "", force));
        // A load may complete with the program's List wrapper or with a plain java.util.List; both
        // come back as a plain list.
        return (java.util.List<Object>) (r instanceof List ? ((List) r).getObject() : r);
    }

    static String lastName(Connection c, String id) throws Exception {
        // Null when no row has that id, which is what the delete check waits for.
        try (ResultSet r = c.createStatement().executeQuery("SELECT LastName FROM cardholders WHERE EmployeeID = '" + id + "'")) {
            return r.next() ? r.getString(1) : null;
        }
    }

    /**
     * The columns are split on '!' because the queries contain commas; the SQLite row's FILE is
     * replaced with a temporary file's path.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '!', value = {
        "mariadb!org.mariadb.jdbc.Driver!jdbc:mariadb://127.0.0.1:3306/garmedor_test!SELECT EmployeeID, FirstName, LastName, Department, Status FROM cardholders",
        "pgsql!org.postgresql.Driver!jdbc:postgresql://127.0.0.1:5432/garmedor_test!SELECT employeeid AS \"EmployeeID\", firstname AS \"FirstName\", lastname AS \"LastName\", department AS \"Department\" FROM cardholders",
        "odbc!garmedor.engine.OdbcJdbc!jdbc:odbc:garmedor_sqlite!SELECT EmployeeID, FirstName, LastName, Department FROM cardholders",
        "sqlite!org.sqlite.JDBC!jdbc:sqlite:FILE!SELECT * FROM cardholders"})
    void loadsSearchesAddsSavesAndDeletesOnEachKind(String kind, String driver, String url, String query) throws Exception {
        Connection direct;
        try {
            Class.forName(driver);
            // A missing driver or unreachable server turns the test into a skipped one through
            // assumeTrue(false) rather than a failure.
            direct = kind.equals("sqlite") ? null : DriverManager.getConnection(url, "garmedor", "garmedor");
        } catch (Exception e) {
            assumeTrue(false, kind + " can't be reached: run stubs/dbservers/setup.sh");
            return;
        }
        // The SQLite case makes its own table with the one row E1002 that the search below
        // expects; the server databases must already hold it.
        if (kind.equals("sqlite")) {
            java.nio.file.Path f = java.nio.file.Files.createTempFile("people", ".db");
            url = "jdbc:sqlite:" + f;
            direct = DriverManager.getConnection(url);
            direct.createStatement().executeUpdate("CREATE TABLE cardholders (EmployeeID TEXT PRIMARY KEY, FirstName TEXT, LastName TEXT, Department TEXT, Photo BLOB)");
            direct.createStatement().executeUpdate("INSERT INTO cardholders VALUES ('E1002','James','Okafor','Facilities',NULL)");
        }
        // The new key is K followed by up to five digits from nanoTime, and the source name
        // includes it.
        String id = "K" + (System.nanoTime() % 100000);
        datasource ds = source("Kind " + kind + " " + id, driver, url, query);

        // only a SQLite file takes its edits through the upload queue
        assertEquals(kind.equals("sqlite"), fx(() -> ds._queued()));
        // force reloads from the source; the second load searches in lower case for a name stored
        // as Okafor.
        assertTrue(load(ds, "", true).size() >= 1);
        java.util.List<Object> found = load(ds, "okafor", false);
        assertEquals("E1002", ((java.util.Map<?, ?>) found.get(0)).get("EmployeeID"));

        // An empty key adds the record; each save or delete completes with "" on success.
        assertEquals("", await(() -> ds._saverecord("", map("EmployeeID", id, "FirstName", "Kim", "LastName", "Added"), new Map())));
        // The current record is passed as the previous values for the update that follows.
        Map rec = fx(() -> ds._peekrecord(id));
        assertEquals("", await(() -> ds._saverecord(id, map("LastName", "Saved"), rec)));
        Connection c = direct;
        // Polled because a SQLite source takes its edits through the upload queue, so the file
        // changes only after the queue runs.
        waitFor(() -> "Saved".equals(lastName(c, id)), 30);
        assertEquals(1, load(ds, id, false).size());

        assertEquals("", await(() -> ds._deleterecords(listOf(id))));
        waitFor(() -> lastName(c, id) == null, 30);
        assertEquals(0, load(ds, id, false).size());
        direct.close();
        fx(() -> db._deletesource(ds._sourceid()));
    }

    @org.junit.jupiter.api.Test
    void loadsSearchesAddsSavesAndDeletesOnTheBuiltInDatabase() throws Exception {
        // The built-in database needs no server, so this test never skips.
        datasource ds = fx(() -> { datasource d = new datasource(); d._initialize(main.ba); d._usebuiltin(); return d; });
        String id = "B" + System.nanoTime();
        // _saveholder answers the new row's id, which the update and delete below reuse.
        int row = fx(() -> db._saveholder(0, map("employee_id", id, "first_name", "Bea", "last_name", "Built")));
        assertEquals(1, load(ds, id, true).size());
        fx(() -> db._saveholder(row, map("employee_id", id, "first_name", "Bea", "last_name", "Rebuilt")));
        // The stored employee id is searched in lower case, and the built-in columns come back
        // under the name LastName.
        assertEquals("Rebuilt", ((java.util.Map<?, ?>) load(ds, id.toLowerCase(), true).get(0)).get("LastName"));
        fx(() -> db._deleteholders(listOf(row)));
        assertEquals(0, load(ds, id, true).size());
    }

    @org.junit.jupiter.api.Test
    void listsThePeopleOfAJrdc2Server() throws Exception {
        java.nio.file.Path f = java.nio.file.Files.createTempFile("rdc", ".db"), conf = java.nio.file.Files.createTempFile("rdc", ".properties");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            c.createStatement().executeUpdate("CREATE TABLE people (EmployeeID TEXT, FirstName TEXT, LastName TEXT)");
            c.createStatement().executeUpdate("INSERT INTO people VALUES ('R1','Rita','Remote'),('R2','Raj','Remote')");
        }
        // sql.people defines the command named people, which the source's query names.
        java.nio.file.Files.writeString(conf, "url=jdbc:sqlite:" + f + "\nsql.people=SELECT * FROM people\n");
        int port;
        // Opening and closing a socket on port 0 yields a free port for the server.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        jrdcserver.JrdcServer.main(new String[]{String.valueOf(port), conf.toString()});
        String link = "http://127.0.0.1:" + port + "/rdc";
        datasource ds = fx(() -> {
            db._savesource(0, map("name", "Remote " + port, "kind", "jrdc2", "url", link, "query", "people", "key_field", "EmployeeID"));
            datasource d = new datasource();
            d._initialize(main.ba);
            d._usesource((int) Double.parseDouble(db._scalar("SELECT MAX(id) FROM sources", new List())));
            return d;
        });
        // The rows come back in their insert order, R1 then R2.
        assertEquals(java.util.List.of("R1 Rita", "R2 Raj"), load(ds, "", true).stream()
                .map(r -> ((java.util.Map<?, ?>) r).get("EmployeeID") + " " + ((java.util.Map<?, ?>) r).get("FirstName")).toList());
        // an unknown command gets an HTTP error, which the program takes as no answer
        assertEquals("No response from jRDC2 server", await(() -> ds._test(map("kind", "jrdc2", "url", link, "query", "nobody"))));
        fx(() -> db._deletesource(ds._sourceid()));
    }

    /**
     * Builds the program's Map from alternating keys and values.
     */
    static Map map(Object... kv) { return Common.createMap(kv); }

    /**
     * Wraps the values in the program's List type, as the delete calls expect.
     */
    static List listOf(Object... v) { return Common.ArrayToList(v); }
}
