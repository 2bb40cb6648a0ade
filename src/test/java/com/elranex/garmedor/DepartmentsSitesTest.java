/*
 * Drives the Departments, Sites and Data sources pages inside the app harness, then checks each
 * action's effect in the built-in database or in a scratch SQLite file. Every test enters test
 * mode first and hands the saved value back afterwards, and dialog replies are queued with
 * answerNext before the click that opens the dialog. staffFile builds a three-person SQLite table
 * in the test's temp folder and registers it as a JDBC source, and cell reads single values back
 * from that file. The Sites and Copy tests poll with waitFor because their changes reach the file
 * only after background work finishes.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static com.elranex.garmedor.DataSourcesTest.await;
import static com.elranex.garmedor.SourcePagesTest.answerNext;
import static com.elranex.garmedor.SourcePagesTest.click;
import static com.elranex.garmedor.SourcePagesTest.one;
import static com.elranex.garmedor.SourcePagesTest.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Departments, Sites and Copy cardholders, driven through their pages and dialogs. */
class DepartmentsSitesTest {
    /**
     * JUnit fills this with a fresh folder for each test method, and staffFile puts its .db files
     * there.
     */
    @TempDir
    Path dir;
    /**
     * Whatever enterTestMode returned, kept so restore can pass it back to leaveTestMode and later
     * tests start from the same state.
     */
    String activeBefore;

    @BeforeEach
    void signIn() throws Exception {
        activeBefore = AppHarness.enterTestMode();
    }

    @AfterEach
    void restore() throws Exception {
        AppHarness.leaveTestMode(activeBefore);
    }

    /** A SQLite file source with a Site column, saved as the Data sources page does. */
    Path staffFile(String name) throws Exception {
        Path f = dir.resolve(name + ".db");
        // The JDBC URL is the file path after the jdbc:sqlite: prefix, and the SQLite driver
        // creates the file on the first connection.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            c.createStatement().executeUpdate("CREATE TABLE staff (EmployeeID TEXT PRIMARY KEY, FirstName TEXT, LastName TEXT, Department TEXT, Site TEXT, Photo BLOB)");
            // Two people at North and one at South, with Department and Photo left null; the Sites
            // test relies on North counting 2.
            c.createStatement().executeUpdate("INSERT INTO staff (EmployeeID, FirstName, LastName, Site) VALUES ('N1','Ann','Lee','North'),('N2','Bo','Kay','North'),('S1','Cy','Poe','South')");
        }
        // Runs on the FX thread through fx and registers the file as a jdbc source whose query
        // reads the whole staff table, keyed on EmployeeID.
        fx(() -> db._savesource(0, Common.createMap(new Object[]{"name", name, "kind", "jdbc", "driver", "org.sqlite.JDBC",
                "url", "jdbc:sqlite:" + f, "query", "SELECT * FROM staff", "key_field", "EmployeeID"})));
        return f;
    }

    static String cell(Path f, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); ResultSet r = c.createStatement().executeQuery(sql)) {
            // Gives the first column of the first row as text, or null when the query finds no
            // row, so it serves both counts and absence checks.
            return r.next() ? r.getString(1) : null;
        }
    }

    @Test
    void departmentsAreListedSearchedAddedEditedAndDeleted() throws Exception {
        pagedepartments p = (pagedepartments) page("departments");
        // The nanoTime suffix keeps the name unique, since the built-in database is shared with
        // other tests.
        String name = "Dept " + System.nanoTime();
        answerNext("Department name", name, "Short code", "QZX");
        click(p._root(), "add");
        String id = one("SELECT id FROM departments WHERE name = ?", name);
        // The search text is lower case while the short code was saved as QZX, so exactly one
        // match means the search ignores case and finds the code.
        assertEquals(1, fx(() -> { p._testaction("search", "qzx"); return p._testaction("count", null); }));

        fx(() -> p._testaction("select", id));
        answerNext("Notes", "night shift");
        click(p._root(), "edit");
        assertEquals("night shift", one("SELECT notes FROM departments WHERE id = ?", id));

        // a taken name is told as such, and the dialog comes back with that error
        answerNext("Department name", "Finance");
        fx(() -> p._testaction("select", id));
        click(p._root(), "edit");
        assertEquals("A department with that name already exists.", fx(() -> main._testlastdialogerror));

        fx(() -> p._testaction("select", id));
        click(p._root(), "delete");
        assertEquals("0", one("SELECT COUNT(*) FROM departments WHERE id = ?", id));
        // Clears the search so the page is not left filtered for later tests.
        fx(() -> p._testaction("search", ""));
    }

    @Test
    void sitesCountPeopleAddRenameMoveAndDelete() throws Exception {
        String name = "Sites " + System.nanoTime();
        Path f = staffFile(name);
        int id = Integer.parseInt(one("SELECT id FROM sources WHERE name = ?", name));
        // Makes the new file the active source and reloads the sources so the Sites page reads its
        // people from it.
        fx(() -> { db._setactivesource(id); main._reloadsources(); return null; });
        pagesites p = (pagesites) page("sites");
        // Rows are keyed by lower-case site name, so the file's North appears as north.
        waitFor(() -> fx(() -> ((java.util.Map<?, ?>) p._testaction("rows", null)).containsKey("north")), 30);
        // _nz turns the count into text; N1 and N2 make it 2.
        assertEquals("2", fx(() -> db._nz(((java.util.Map<?, ?>) ((java.util.Map<?, ?>) p._testaction("rows", null)).get("north")).get("count"))));

        String east = "East" + System.nanoTime();
        answerNext("Site name", east, "Short code", "E");
        click(p._root(), "add");
        // The new site is looked for in the built-in sites table, not in the file.
        waitFor(() -> "1".equals(one("SELECT COUNT(*) FROM sites WHERE name = ?", east)), 30);

        // renaming a site with people moves them in the data source (through the upload queue)
        fx(() -> p._testaction("select", "north"));
        answerNext("Site name", "Nord");
        click(p._root(), "edit");
        waitFor(() -> "2".equals(cell(f, "SELECT COUNT(*) FROM staff WHERE Site = 'Nord'")), 30);

        // deleting a site with people moves them to the site chosen
        waitFor(() -> fx(() -> p._testaction("select", "south")).equals(true), 30);
        // S1 is the only South row, so after the move its Site must equal the new east site.
        answerNext("Move them to", east);
        click(p._root(), "delete");
        waitFor(() -> east.equals(cell(f, "SELECT Site FROM staff WHERE EmployeeID = 'S1'")), 30);
        // Waits until the page is no longer busy and has dropped the south row, so the test ends
        // with the page settled.
        waitFor(() -> fx(() -> !p._busy && !((java.util.Map<?, ?>) p._testaction("rows", null)).containsKey("south")), 30);
    }

    @Test
    void copiesTheBuiltInCardholdersIntoAnotherSource() throws Exception {
        String name = "Copy " + System.nanoTime();
        Path f = staffFile(name);
        pagesources p = (pagesources) page("sources");
        // Copies from the built-in Local database into the file source just made.
        answerNext("Copy from", "Local database", "Copy to", name);
        click(p._root(), "copy");
        // other test classes add people of their own (some without an id), so the copy is checked
        // against the seeded people, who are always there
        waitFor(() -> fx(() -> "Cardholders copied".equals(main._testlastdialog) && main._overlaycount == 0), 90);
        // The file must end with at least as many photo rows as the built-in database has people
        // with photos; the check uses at least because other tests add people too.
        int seeded = Integer.parseInt(one("SELECT COUNT(*) FROM cardholders WHERE has_photo = 1"));
        waitFor(() -> Integer.parseInt(cell(f, "SELECT COUNT(*) FROM staff WHERE Photo IS NOT NULL")) >= seeded, 60);
    }
}
