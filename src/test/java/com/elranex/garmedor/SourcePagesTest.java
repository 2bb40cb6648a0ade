/*
 * Drives the Data sources page, the source wizard and the CSV importer through their windows, then
 * checks what reaches the sources and cardholders tables. Each test enters test mode first and
 * leaves it afterwards, passing back the active source recorded on entry. Modal forms are answered
 * ahead of time: answerNext hooks the next Stage to open and fills its labelled fields once it is
 * shown. The wizard and the importer are shown through Platform.runLater and polled until they are
 * showing, then driven through their fields directly. Tests that need a database server or an ODBC
 * setup are skipped when these can't be found.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static com.elranex.garmedor.DataSourcesTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Data sources page, the connection wizard and the CSV importer, driven as a user would. */
class SourcePagesTest {
    /**
     * A per-test temp directory for the SQLite and CSV files.
     */
    @TempDir
    Path dir;
    String activeBefore;

    @BeforeEach
    void signIn() throws Exception {
        // Keeps the active source id that enterTestMode returns, for leaveTestMode and for
        // switching back before the delete step.
        activeBefore = AppHarness.enterTestMode();
    }

    @AfterEach
    void restore() throws Exception {
        AppHarness.leaveTestMode(activeBefore);
    }

    /** The next window that opens gets these answers (field label, value) before it closes itself. */
    static void answerNext(String... labelValue) throws Exception {
        fx(() -> {
            // The listener catches the next Stage added to the window list and removes itself at
            // once, so only one window is answered. Filling waits for WINDOW_SHOWN, when the
            // window's scene is in place.
            Window.getWindows().addListener(new ListChangeListener<Window>() {
                @Override
                public void onChanged(Change<? extends Window> c) {
                    while (c.next()) {
                        for (Window w : c.getAddedSubList()) {
                            // Windows that are not Stages, such as popup windows, are passed over.
                            if (!(w instanceof javafx.stage.Stage)) continue;
                            Window.getWindows().removeListener(this);
                            w.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> fill(w.getScene().getRoot(), labelValue));
                            return;
                        }
                    }
                }
            });
            return null;
        });
    }

    static void fill(Node n, String[] lv) {
        if (!(n instanceof Parent)) return;
        var kids = ((Parent) n).getChildrenUnmodifiable();
        // A field row is a Parent with exactly two children, a Label and then its control. A pair
        // applies when the label text starts with the given prefix, so "Name" also matches a label
        // "Name:".
        if (kids.size() == 2 && kids.get(0) instanceof Label) {
            for (int i = 0; i < lv.length; i += 2) {
                if (!((Label) kids.get(0)).getText().startsWith(lv[i])) continue;
                Node c = kids.get(1);
                // Text fields take the value as it stands. Check boxes are ticked only for "true",
                // ignoring case. A combo box selects the last item whose text contains the value.
                if (c instanceof TextInputControl) ((TextInputControl) c).setText(lv[i + 1]);
                if (c instanceof CheckBox) ((CheckBox) c).setSelected(Boolean.parseBoolean(lv[i + 1]));
                if (c instanceof ComboBox) {
                    ComboBox<?> cb = (ComboBox<?>) c;
                    for (int j = 0; j < cb.getItems().size(); j++)
                        if (String.valueOf(cb.getItems().get(j)).contains(lv[i + 1])) cb.getSelectionModel().select(j);
                }
            }
        }
        // Recurses into every child, so field rows nested at any depth are found.
        for (Node k : kids) fill(k, lv);
    }

    /** Clicks the button with this tag under the node, as a user would. */
    static void click(Object root, String tag) throws Exception {
        fx(() -> {
            // Finds buttons by the .button style class and matches only their user-data tag, never
            // their text.
            for (Node b : ((Node) root).lookupAll(".button"))
                if (tag.equals(b.getUserData())) { ((Button) b).fire(); return null; }
            throw new AssertionError("no button " + tag);
        });
    }

    static Object page(String name) throws Exception {
        // Shows the page and returns it in a single FX call.
        return fx(() -> { main._showpage(name); return main._getpage(name); });
    }

    static String one(String sql, Object... args) throws Exception {
        return fx(() -> db._scalar(sql, anywheresoftware.b4a.keywords.Common.ArrayToList(args)));
    }

    @Test
    void sourcesPageAddsEditsTestsUsesAndDeletesASource() throws Exception {
        Path f = dir.resolve("staff.db");
        // A two-row SQLite table for the new source to read; the connection test later reports
        // those 2 records.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            c.createStatement().executeUpdate("CREATE TABLE staff (EmployeeID TEXT PRIMARY KEY, FirstName TEXT, LastName TEXT)");
            c.createStatement().executeUpdate("INSERT INTO staff VALUES ('S1','Ann','Lee'),('S2','Bo','Kay')");
        }
        String name = "Manual " + System.nanoTime();
        pagesources p = (pagesources) page("sources");
        // Answers for the add form: combo values are matched by contains, and the URL points at
        // the file above.
        answerNext("Name", name, "Type", "JDBC database", "JDBC driver class", "SQLite file",
                "Connection URL", "jdbc:sqlite:" + f, "SQL query", "SELECT * FROM staff", "Key field", "EmployeeID");
        click(p._root(), "add");
        String id = one("SELECT id FROM sources WHERE name = ?", name);
        // Choosing SQLite file stores the driver class org.sqlite.JDBC.
        assertEquals("org.sqlite.JDBC", one("SELECT driver FROM sources WHERE id = ?", id));

        // select returns true when the row was found and selected.
        assertEquals(true, fx(() -> p._testaction("select", id)));
        answerNext("Notes", "edited by hand");
        click(p._root(), "edit");
        assertEquals("edited by hand", one("SELECT notes FROM sources WHERE id = ?", id));

        fx(() -> p._testaction("select", id));
        click(p._root(), "test");
        // The connection test runs in the background, and its toast reports the row count, 2 here.
        waitFor(() -> fx(() -> main._toastlbl.getText()).equals("Connected - 2 records"), 30);

        click(p._root(), "activate");
        // After activate, both the program's data source and the active row in sources refer to
        // this source.
        assertEquals(name, fx(() -> main._ds._name()));
        assertEquals(id, fx(() -> db._nz(db._activesource().Get("id"))));

        // Switches back to the source that was active on entry, reloads, and selects the row
        // again, so the delete acts on a source no longer in use. Parsing as a double first
        // accepts both "3" and "3.0".
        fx(() -> { db._setactivesource((int) Double.parseDouble(activeBefore)); main._reloadsources(); return p._testaction("select", id); });
        click(p._root(), "delete");
        assertEquals("0", one("SELECT COUNT(*) FROM sources WHERE id = ?", id));
    }

    @Test
    void wizardListsConnectsPreviewsSavesAndImportsFromMariaDb() throws Exception {
        // Opens and closes a connection only to find out whether the server answers; any failure
        // skips the test instead of failing it.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/garmedor_test", "garmedor", "garmedor")) {
        } catch (Exception e) {
            assumeTrue(false, "MariaDB can't be reached: run stubs/dbservers/setup.sh");
        }
        sourcewizard w = openWizard();
        // Sets the kind to mysql and types the host, port, user and password into the wizard.
        fx(() -> {
            w._setkind("mysql");
            w._tfhost.setText("127.0.0.1");
            w._tfhostport.setText("3306");
            w._tfuser.setText("garmedor");
            w._tfpass.setText("garmedor");
            return null;
        });
        Object root = fx(() -> w._frm.stage.getScene().getRoot());
        // dbs lists the server's databases in the background; the test waits for garmedor_test to
        // appear and then selects it.
        click(root, "dbs");
        waitFor(() -> fx(() -> w._lvdbs.getItems().IndexOf("garmedor_test") >= 0), 30);
        fx(() -> { w._lvdbs.setSelectedIndex(w._lvdbs.getItems().IndexOf("garmedor_test")); return null; });
        click(root, "connect");
        // Connecting fills tableitems with rows whose fields are separated by '|'. The row
        // containing |cardholders| is selected, and the preview must then reach at least 3 rows
        // with SQL naming FirstName.
        waitFor(() -> fx(() -> w._tableitems.IsInitialized() && w._tableitems.getSize() > 0), 30);
        fx(() -> {
            for (int i = 0; i < w._tableitems.getSize(); i++)
                if (String.valueOf(w._tableitems.Get(i)).contains("|cardholders|")) w._lvtables.setSelectedIndex(i);
            return null;
        });
        waitFor(() -> fx(() -> w._tvpreview.getItems().getSize()) >= 3, 30);
        assertTrue(fx(() -> w._tasql.getText()).contains("FirstName"));

        click(root, "import");
        // import copies the rows into the program's cardholders table, so the test polls for a
        // known employee's last name.
        waitFor(() -> "Okafor".equals(one("SELECT last_name FROM cardholders WHERE employee_id = 'E1002'")), 30);

        String name = "Wizard " + System.nanoTime();
        // Saved without activating, so the active source stays as it was.
        fx(() -> { w._tfname.setText(name); w._chkactivate.setChecked(false); return null; });
        click(root, "save");
        waitFor(() -> fx(() -> !w._frm.stage.isShowing()), 30);
        assertTrue(one("SELECT url FROM sources WHERE name = ?", name).startsWith("jdbc:mariadb://127.0.0.1:3306/garmedor_test"));
        int id = Integer.parseInt(one("SELECT id FROM sources WHERE name = ?", name));
        // A separate datasource pointed at the saved source reads one record by its key through
        // the stored URL.
        datasource ds = fx(() -> { datasource d = new datasource(); d._initialize(main.ba); d._usesource(id); return d; });
        assertEquals("Nair", ((java.util.Map<?, ?>) DataSourcesTest.load(ds, "E1003", true).get(0)).get("LastName"));
    }

    @Test
    void wizardListsOdbcSourcesAndTakesOneOver() throws Exception {
        String ini = System.getenv("ODBCSYSINI");
        // Runs only when ODBCSYSINI names a directory that holds odbc.ini.
        assumeTrue(ini != null && new java.io.File(ini, "odbc.ini").isFile(), "ODBCSYSINI: run stubs/dbservers/setup.sh");
        sourcewizard w = openWizard();
        fx(() -> { w._setkind("odbc"); return null; });
        // Choosing odbc lists the configured sources in the background into odbcrows, whose
        // entries have fields separated by '|'.
        waitFor(() -> fx(() -> w._odbcrows.IsInitialized() && w._odbcrows.getSize() > 0), 30);
        int at = fx(() -> {
            for (int i = 0; i < w._odbcrows.getSize(); i++)
                if (String.valueOf(w._odbcrows.Get(i)).contains("|garmedor_pgsql|")) return i;
            return -1;
        });
        assertTrue(at >= 0);
        // Selecting the garmedor_pgsql entry copies its settings into the form; the assertion
        // reads back the kind, host, port, database and user.
        fx(() -> { w._lvodbc.setSelectedIndex(at); return null; });
        assertEquals("pgsql 127.0.0.1 5432 garmedor_test garmedor",
                fx(() -> w._kind + " " + w._tfhost.getText() + " " + w._tfhostport.getText() + " " + w._tfdb.getText() + " " + w._tfuser.getText()));
        fx(() -> { w._frm.Close(); return null; });
    }

    @Test
    void wizardFindsSqlServersOnlyThroughAStandInBrowserOnThisMachine() throws Exception {
        // A UDP socket on a free loopback port answers exactly one query with a single server
        // entry.
        try (java.net.DatagramSocket browser = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    // Reads one datagram of up to 16 bytes and replies to its sender.
                    java.net.DatagramPacket ask = new java.net.DatagramPacket(new byte[16], 16);
                    browser.receive(ask);
                    byte[] body = "ServerName;DB1;InstanceName;SQLEXPRESS;IsClustered;No;Version;16.0.1000.6;tcp;1433;;".getBytes();
                    // Reply layout: byte 0 is 0x05, byte 1 is the body length, byte 2 is left at
                    // 0, and the semicolon-separated body starts at offset 3.
                    byte[] reply = new byte[body.length + 3];
                    reply[0] = 0x05;
                    reply[1] = (byte) body.length;
                    System.arraycopy(body, 0, reply, 3, body.length);
                    browser.send(new java.net.DatagramPacket(reply, reply.length, ask.getSocketAddress()));
                } catch (Exception ignored) { }
            });
            t.start();
            // Points the wizard's server search at this socket through a system property, which is
            // cleared in finally.
            System.setProperty("garmedor.sqlbrowser", "127.0.0.1:" + browser.getLocalPort());
            sourcewizard w = openWizard();
            try {
                fx(() -> { w._setkind("mssql"); return null; });
                click(fx(() -> w._frm.stage.getScene().getRoot()), "find");
                waitFor(() -> fx(() -> w._lvservers.getItems().getSize()) > 0, 30);
                fx(() -> { w._lvservers.setSelectedIndex(0); w._tfdb.setText("HR"); return null; });
                // The URL built from the chosen entry carries the server and instance names from
                // the reply, followed by the typed database.
                assertTrue(fx(() -> w._url(true)).startsWith("jdbc:sqlserver://;serverName=DB1;instanceName=SQLEXPRESS;databaseName=HR;"));
            } finally {
                System.clearProperty("garmedor.sqlbrowser");
                fx(() -> { w._frm.Close(); return null; });
            }
        }
    }

    static sourcewizard openWizard() throws Exception {
        pagesources p = (pagesources) page("sources");
        // Creates the wizard on the FX thread with the sources page's ba, then shows it through
        // runLater so this thread isn't held while it is open.
        sourcewizard w = fx(() -> { sourcewizard x = new sourcewizard(); x._initialize(p.ba); return x; });
        Platform.runLater(() -> { try { w._show(); } catch (Exception e) { throw new RuntimeException(e); } });
        waitFor(() -> fx(() -> w._frm != null && w._frm.stage != null && w._frm.stage.isShowing()), 30);
        return w;
    }

    @Test
    void csvImportBuildsADatabaseAndSavesItAsASource() throws Exception {
        Path csv = dir.resolve("visitors.csv");
        // A semicolon-separated CSV with a header and three rows, where V1 and v1 differ only in
        // case.
        Files.writeString(csv, "Badge;First name;Surname;Site\nV1;Ann;Lee;North\nv1;Ann;Lower;North\nV2;Bo;Kay;South\n");
        pagesources p = (pagesources) page("sources");
        csvimporter ci = fx(() -> { csvimporter x = new csvimporter(); x._initialize(p.ba); return x; });
        Platform.runLater(() -> { try { ci._show(); } catch (Exception e) { throw new RuntimeException(e); } });
        waitFor(() -> fx(() -> ci._frm != null && ci._frm.stage != null && ci._frm.stage.isShowing()), 30);
        String dbfile = dir.resolve("visitors.db").toString();
        // Reading the file fills the importer, and the import button is enabled once the read
        // completes.
        fx(() -> { ci._tffile.setText(csv.toString()); ci._readfile(); return null; });
        waitFor(() -> fx(() -> ci._btnimport.getEnabled()), 30);
        // The target SQLite file goes in the temp directory, and the new source is not made
        // active.
        fx(() -> { ci._tfdb.setText(dbfile); ci._chkactivate.setChecked(false); return null; });
        click(fx(() -> ci._frm.stage.getScene().getRoot()), "import");
        // The importer closes itself when the import finishes; 60 is passed as the wait limit.
        waitFor(() -> fx(() -> !ci._frm.stage.isShowing()), 60);
        // The saved source is found by its jdbc:sqlite URL pointing at the new file.
        String id = one("SELECT id FROM sources WHERE url = ?", "jdbc:sqlite:" + dbfile);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbfile);
             var r = c.createStatement().executeQuery("SELECT COUNT(*) FROM visitors")) {
            // All three rows are kept, so keys that differ only in case stay as separate rows.
            assertEquals(3, r.getInt(1));
        }
        // The first header column, Badge, becomes the source's key field.
        assertEquals("Badge", one("SELECT key_field FROM sources WHERE id = ?", id));
    }
}
