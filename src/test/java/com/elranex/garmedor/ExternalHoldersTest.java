/*
 * Runs Cardholders page jobs against an external SQLite file that stays the active source for the
 * whole class. useSqliteFile runs once: it signs in, writes two staff rows keyed by StaffNo into a
 * temp file, registers that file and makes it active, and backToBefore restores the earlier source
 * id afterwards. Each test acts through the page or its dialogs and then reads the file directly
 * with cell to see what the app wrote. The static url and before are shared by all tests, and U
 * from HoldersTest keeps the inserted names apart from those of other runs.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static com.elranex.garmedor.HoldersTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cardholder jobs on an external source: an SQLite file added as a JDBC data source. */
class ExternalHoldersTest {
    /**
     * JDBC URL of the temp file, used both to register the source and to read it back in cell.
     */
    static String url;
    /**
     * Source id that was active before the class ran, restored in backToBefore.
     */
    static int before;

    @BeforeAll
    static void useSqliteFile() throws Exception {
        AppHarness.signedIn();
        // An empty file is a valid new SQLite database, so the driver can create the table in it.
        Path f = Files.createTempFile("staff", ".db");
        url = "jdbc:sqlite:" + f;
        try (Connection c = DriverManager.getConnection(url)) {
            c.createStatement().execute("CREATE TABLE staff (StaffNo TEXT PRIMARY KEY, FirstName TEXT, LastName TEXT, JobTitle TEXT, Department TEXT, Site TEXT, Photo BLOB)");
            // Only ST-0007 has a job title (Driver), which lets the driver search match exactly
            // one row.
            c.createStatement().execute("INSERT INTO staff VALUES ('ST-0007','Kim','Ext" + U + "','Driver','Fleet','North',NULL),"
                    + "('ST-0009','Lee','Ext" + U + "','','Office','South',NULL)");
        }
        // Read before the switch so backToBefore can return to it.
        before = fx(() -> main._ds._sourceid());
        fx(() -> {
            db._savesource(0, anywheresoftware.b4a.keywords.Common.createMap(new Object[]{"name", "Staff file " + U, "kind", "jdbc",
                    "driver", "org.sqlite.JDBC", "url", url, "username", "", "password", "", "query", "SELECT * FROM staff",
                    "key_field", "StaffNo", "notes", ""}));
            // The new source's id is looked up by its unique name and made active, and
            // reloadsources then makes the page use it.
            db._setactivesource(Integer.parseInt(db._scalar("SELECT id FROM sources WHERE name = ?",
                    anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{"Staff file " + U}))));
            main._reloadsources();
            return null;
        });
    }

    @AfterAll
    static void backToBefore() throws Exception {
        fx(() -> { db._setactivesource(before); main._reloadsources(); return null; });
    }

    static String cell(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url); ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    @Test
    void listSearchAndFilter() throws Exception {
        pageholders p = page();
        // At least two because other tests in this class add rows to the same file.
        waitFor(() -> fx(() -> (int) p._testaction("count", null)) >= 2, 30);
        assertEquals("Staff file " + U, fx(() -> main._ds._name()));
        fx(() -> p._testaction("search", "driver"));
        // The lower-case search finds Driver in JobTitle, a field other than the key or the names.
        assertEquals(java.util.List.of("ST-0007"), shown(p), "external search matches any field");
        fx(() -> p._testaction("search", ""));
        try (Connection c = DriverManager.getConnection(url)) {
            // The row is written directly to the file, outside the app, so only the refresh below
            // can bring it into the list.
            c.createStatement().execute("INSERT INTO staff (StaffNo, FirstName) VALUES ('ST-0100', 'Ned')");
        }
        fx(() -> p._testaction("refresh", null));
        waitFor(() -> shown(p).contains("ST-0100"), 30);
    }

    @Test
    void addWithTheNextFreeIdAndANewSite() throws Exception {
        pageholders p = page();
        waitFor(() -> fx(() -> (int) p._testaction("count", null)) >= 2, 30);
        later(() -> p._testaction("add", null));
        Stage s = stage("New cardholder");
        fx(() -> { set(s, "First Name", "Max"); set(s, "Last Name", "Ext" + U);
            // The button fills the Staff No field, and the assertions below read back which number
            // the app chose.
            button(s, "Use the next free Staff No").fire(); return null; });
        // Run with later because the button opens a modal dialog and fx would wait for its code to
        // finish.
        later(() -> { button(s, "New site (e.g. Mobile)").fire(); return null; });
        Stage site = stage("New site");
        // The padded name must be stored as Mobile plus U with single spaces, so the app trims and
        // collapses spaces.
        fx(() -> { set(site, "Site name", "  Mobile   " + U + " "); return null; });
        // The site dialog is saved first, and only then the cardholder, whose Site is the new
        // site.
        press(site, "Save");
        press(s, "Save");
        waitFor(() -> cell("SELECT StaffNo FROM staff WHERE FirstName = 'Max'") != null, 30);
        // The new key keeps the seeded ST- prefix and four-digit width.
        assertEquals("ST-0010", cell("SELECT StaffNo FROM staff WHERE FirstName = 'Max'"));
        assertEquals("Mobile " + U, cell("SELECT Site FROM staff WHERE FirstName = 'Max'"));
    }

    @Test
    void editThenDelete() throws Exception {
        pageholders p = page();
        waitFor(() -> fx(() -> (int) p._testaction("count", null)) >= 2, 30);
        // Registered before the action so the Job Title field is filled as soon as the dialog
        // shows.
        onDialog("Edit cardholder", s -> set(s, "Job Title", "Planner"));
        saving(() -> p._testaction("edit", "ST-0009"));
        waitFor(() -> "Planner".equals(cell("SELECT JobTitle FROM staff WHERE StaffNo = 'ST-0009'")), 30);
        // Lets the page finish reloading after the edit before the row is selected for deletion.
        settle(p);
        fx(() -> p._testaction("selectkeys", java.util.List.of("ST-0009")));
        saving(() -> p._testaction("delete", null));
        waitFor(() -> cell("SELECT StaffNo FROM staff WHERE StaffNo = 'ST-0009'") == null, 30);
    }
}
