/*
 * Drives the upload queue end to end against a SQLite file the test creates and controls. It makes
 * that file the active data source and opens Cardholders. It then moves the file away so a save
 * can't reach it and must wait, and checks the pill text and the prompt on closing. Next it edits
 * the row straight in the file to make a competing change, moves the file back, and resolves the
 * conflict once by keeping the local value and once by keeping the other. cell and exec open a new
 * connection on f at each call, so f must be set before either runs.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anywheresoftware.b4a.keywords.Common;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload queue from the program's start: saves on a SQLite-file source wait in the queue, the pill, conflicts, flush before close. */
class OutboxUiTest {
    @TempDir
    Path dir;
    /**
     * Path of the database file, set inside the test and read by cell and exec.
     */
    Path f;

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows.
     */
    String cell(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f); ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    void exec(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) { c.createStatement().executeUpdate(sql); }
    }

    /**
     * Reads the sync button on the FX thread; a hidden button reads as empty text, so the waits
     * can compare against exact captions.
     */
    static String pill() throws Exception { return fx(() -> main._btnsync.getVisible() ? main._btnsync.getText() : ""); }

    /** The person's change as the Cardholders form saves it: new values over the values it was opened with. */
    static void save(String first, String openedWith) throws Exception {
        // The two maps differ only in FirstName; the second one carries the value the form was
        // opened with.
        fx(() -> main._ds._saverecord("N1", Common.createMap(new Object[]{"EmployeeID", "N1", "FirstName", first, "LastName", "Lee"}),
                Common.createMap(new Object[]{"EmployeeID", "N1", "FirstName", openedWith, "LastName", "Lee"})));
    }

    /** Clicks the pill and presses the dialog's button whose caption starts so. */
    static void pillDialog(String button) throws Exception {
        // The click is queued with runLater and not waited on, so the polling below can find and
        // press the dialog's button while the click handler is still running.
        javafx.application.Platform.runLater(() -> { try { main._syncbtn_click(); } catch (Exception e) { throw new RuntimeException(e); } });
        waitFor(() -> fx(() -> press(button)), 30);
    }

    static boolean press(String caption) {
        // Looks only at showing stages that have an owner, which leaves out the main window; fires
        // the first button whose text starts with the caption and reports whether one was found.
        for (Window w : Window.getWindows())
            if (w instanceof Stage s && s.isShowing() && s.getOwner() != null)
                for (Node n : s.getScene().getRoot().lookupAll(".button"))
                    if (n instanceof Button b && b.getText() != null && b.getText().startsWith(caption)) { b.fire(); return true; }
        return false;
    }

    @Test
    void aQueuedChangeWaitsInThePillUploadsAndConflictsAreDecided() throws Exception {
        AppHarness.signedIn();
        // The nanoTime suffix keeps this source's name apart from names left by earlier runs.
        String name = "Queue " + System.nanoTime();
        f = dir.resolve("staff.db");
        exec("CREATE TABLE staff (EmployeeID TEXT PRIMARY KEY, FirstName TEXT, LastName TEXT, Site TEXT)");
        exec("INSERT INTO staff VALUES ('N1','Ann','Lee','North')");
        // The active source id is kept as text; the finally block parses it back through Double,
        // so a value formatted as a decimal still converts.
        String before = fx(() -> db._nz(db._activesource().Get("id")));
        try {
            AppHarness.useSource(name, "org.sqlite.JDBC", "jdbc:sqlite:" + f, "SELECT * FROM staff", "EmployeeID");
            fx(() -> { main._showpage("cardholders"); return null; });
            // Waits until the source reports queued saving and has writable fields, before any
            // save is attempted.
            waitFor(() -> fx(() -> main._ds._queued() && main._ds._writablefields().getSize() > 0), 30);

            // the office file can't be reached: the change waits on this PC, and closing asks first
            Path off = dir.resolve("away.db");
            // With the file moved, the JDBC URL no longer leads to the staff table, so the save
            // below can't be written and is held on this PC.
            Files.move(f, off);
            save("Anna", "Ann");
            waitFor(() -> pill().equals("1 waiting to upload"), 30);
            // Test mode records dialogs instead of showing them; the count taken first lets the
            // wait tell a new dialog from earlier ones.
            int shown = fx(() -> { main._testmode = true; main._testdialogaction = ""; return main._testdialogcount; });
            try {
                fx(() -> main._uploadsbeforeleaving("close"));
                waitFor(() -> fx(() -> main._testdialogcount) > shown, 30);
                assertEquals("Changes not uploaded yet", fx(() -> main._testlastdialog));
            } finally {
                fx(() -> { main._testmode = false; return null; });
            }

            // meanwhile another user changed Ann: back online the change needs a decision; keep mine
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + off)) {
                // Edits the moved file directly, so the row no longer holds the Ann that the
                // queued change was opened with.
                c.createStatement().executeUpdate("UPDATE staff SET FirstName = 'Annie' WHERE EmployeeID = 'N1'");
            }
            Files.move(off, f);
            // Retrying with the file back in place finds the row changed, which turns the waiting
            // change into a decision.
            pillDialog("Try again now");
            waitFor(() -> pill().equals("1 change needs a decision"), 30);
            pillDialog("Keep mine");
            // Done when the pill mentions neither a decision nor waiting, which includes the pill
            // being hidden and reading as empty text.
            waitFor(() -> !pill().matches(".*(decision|waiting).*"), 30);
            assertEquals("Anna", cell("SELECT FirstName FROM staff WHERE EmployeeID = 'N1'"));

            // once more, keeping theirs
            exec("UPDATE staff SET FirstName = 'Zed' WHERE EmployeeID = 'N1'");
            // Opened with Anna while the file now holds Zed, so this save meets a conflict at
            // once, without any offline step.
            save("Bea", "Anna");
            waitFor(() -> pill().equals("1 change needs a decision"), 30);
            pillDialog("Keep theirs");
            waitFor(() -> !pill().matches(".*(decision|waiting).*"), 30);
            assertEquals("Zed", cell("SELECT FirstName FROM staff WHERE EmployeeID = 'N1'"));
        } finally {
            // Puts back the source that was active before, so later tests find the program as it
            // was.
            fx(() -> { db._setactivesource((int) Double.parseDouble(before)); main._reloadsources(); main._showpage("dashboard"); return null; });
        }
    }
}
