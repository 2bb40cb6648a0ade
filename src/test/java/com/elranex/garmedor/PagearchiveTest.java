/*
 * Runs the Archive page through a full cycle on a three-person SQLite file it creates. It archives
 * the North site, searches for and restores one person, restores the rest of the site, archives
 * South and purges it, then opens the history, backs up and compacts the archive. Each check of
 * live data reads the file over JDBC with cell, so it sees what the page wrote rather than what
 * the program has loaded. click waits for the page to be idle before and after each button and
 * answers its dialog through test mode. The active source is put back in finally.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Archive page from the program's start on a SQLite-file data source. */
class PagearchiveTest {
    @TempDir
    Path dir;

    /**
     * First column of the first row, or null without rows; each call opens a new connection.
     */
    static String cell(Path f, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    /** Clicks the page's button with that tag; test mode answers its dialog with Save. */
    static void click(pagearchive p, String tag) throws Exception {
        // Waits for an idle page before and after the press, so that steps don't overlap.
        waitFor(() -> !fx(() -> p._busy), 30);
        int shown = fx(() -> { main._testmode = true; main._testdialogaction = "save"; return main._testdialogcount; });
        try {
            // Presses the button under the page root that carries this tag.
            AppHarness.press(p._root(), tag);
            // Each button used here is expected to show one dialog, which test mode answers with
            // Save.
            waitFor(() -> fx(() -> main._testdialogcount) > shown, 30);
            waitFor(() -> !fx(() -> p._busy), 30);
        } finally {
            fx(() -> { main._testmode = false; main._testdialogaction = ""; return null; });
        }
    }

    @Test
    void archiveASiteBrowseRestorePeopleAndTheSitePurgeHistoryBackupCompact() throws Exception {
        AppHarness.signedIn();
        String name = "Arch " + System.nanoTime();
        Path f = dir.resolve("staff.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
            c.createStatement().executeUpdate("CREATE TABLE staff (EmployeeID TEXT PRIMARY KEY, FirstName TEXT, LastName TEXT, Site TEXT)");
            c.createStatement().executeUpdate("INSERT INTO staff VALUES ('N1','Ann','Lee','North'),('N2','Bo','Kay','North'),('S1','Cy','Poe','South')");
        }
        // Kept as text and parsed back through Double in finally.
        String before = fx(() -> db._nz(db._activesource().Get("id")));
        try {
            AppHarness.useSource(name, "org.sqlite.JDBC", "jdbc:sqlite:" + f, "SELECT * FROM staff", "EmployeeID");
            pagearchive p = fx(() -> { main._showpage("archive"); return (pagearchive) main._getpage("archive"); });
            // Waits until the site list has been loaded from the new source.
            waitFor(() -> fx(() -> ((java.util.List<?>) p._testaction("sites", null)).contains("North")), 30);

            // archive North: both people leave the live table
            fx(() -> { p._cbsite.setSelectedIndex(p._sitevalues.IndexOf("North")); return null; });
            click(p, "archive");
            // Counts straight in the file: zero North rows means both people left the live table.
            waitFor(() -> "0".equals(cell(f, "SELECT COUNT(*) FROM staff WHERE Site = 'North'")), 30);
            fx(() -> p._testaction("refresh", null));
            // After a refresh the archive lists the two archived people.
            assertEquals(2, (int) fx(() -> p._testaction("count", null)));

            // search, then restore the one person found
            fx(() -> { p._tfsearch.setText("Lee"); return null; });
            // Searching Lee narrows the list to Ann alone.
            assertEquals(1, (int) fx(() -> p._testaction("count", null)));
            fx(() -> { p._tv.setSelectedRow(0); return null; });
            click(p, "restore");
            waitFor(() -> "1".equals(cell(f, "SELECT COUNT(*) FROM staff WHERE EmployeeID = 'N1'")), 30);

            // restore the rest of the site: its name goes into the history
            fx(() -> { p._tfsearch.setText(""); p._cbfilter.setSelectedIndex(1); return null; });
            click(p, "restoresite");
            waitFor(() -> "2".equals(cell(f, "SELECT COUNT(*) FROM staff WHERE Site = 'North'")), 30);
            // The source name given at the start must appear in the history text.
            assertTrue(fx(() -> archive._history(5).getObject().toString()).contains(name));

            // archive South, then delete it from the archive for good
            fx(() -> { main._ds._reload(); p._loadsites(); return null; });
            waitFor(() -> fx(() -> ((java.util.List<?>) p._testaction("sites", null)).containsAll(java.util.List.of("North", "South"))), 30);
            fx(() -> { p._cbsite.setSelectedIndex(p._sitevalues.IndexOf("South")); return null; });
            click(p, "archive");
            waitFor(() -> "0".equals(cell(f, "SELECT COUNT(*) FROM staff WHERE Site = 'South'")), 30);
            fx(() -> { p._testaction("refresh", null); p._tv.setSelectedRow(0); return null; });
            // Purges the selected archived person: the archive count goes to 0 and South stays
            // empty in the file.
            click(p, "purge");
            fx(() -> p._testaction("refresh", null));
            assertEquals(0, (int) fx(() -> p._testaction("count", null)));
            assertEquals("0", cell(f, "SELECT COUNT(*) FROM staff WHERE Site = 'South'"));

            click(p, "history");
            assertEquals("Archive history (newest first)", fx(() -> main._testlastdialog));
            // Backs the archive up into the temp dir; the check below only requires the file not
            // to be empty.
            fx(() -> archive._backupto(dir.toString(), "bk-archive.db"));
            assertTrue(Files.size(dir.resolve("bk-archive.db")) > 0);
            fx(() -> archive._compact());
        } finally {
            fx(() -> { db._setactivesource((int) Double.parseDouble(before)); main._reloadsources(); main._showpage("dashboard"); return null; });
        }
    }
}
