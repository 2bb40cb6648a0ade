/*
 * Drives the running program's printer, badge-printing and card reader screens through their
 * JavaFX windows, then checks the results in the program's database. Each test signs in first and
 * opens a page through main. It then presses buttons found by their text or user-data tag. A click
 * that opens a modal window is queued with Platform.runLater, so the test thread can poll for that
 * window by its title and label text before answering it. Database checks go through one, which
 * runs db._scalar on the FX thread and returns text. The printer tests create their own profiles
 * and delete them before finishing.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Printers, Print badges and the card reader jobs, driven from the running program as a user would. */
class PrintingTest {
    /**
     * A fresh temporary directory for each test; only the export test writes into it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void signIn() throws Exception {
        // Runs before every test, so every page opened below is reached as a signed-in user.
        AppHarness.signedIn();
    }

    // ---- driving the program's windows --------------------------------------------------------

    static List<Node> nodes(Object root) {
        // Walks the tree depth-first with the parent before its children, so a root with children
        // A and B, where A holds C, yields root, A, C, B. The root is cast to Node, so passing any
        // other object throws ClassCastException.
        List<Node> out = new ArrayList<>(List.of((Node) root));
        if (root instanceof Parent) for (Node n : ((Parent) root).getChildrenUnmodifiable()) out.addAll(nodes(n));
        return out;
    }

    /** Runs a click that opens a modal window without waiting for it to close. */
    static void later(Callable<?> c) {
        // Queues the call on the FX thread and returns at once, because a button whose handler
        // shows a modal window would hold a blocking fx() call until that window closed. A checked
        // exception is rethrown unchecked on the FX thread, not on the caller's thread.
        Platform.runLater(() -> { try { c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    /** Waits for a showing window with this title whose labels contain the text, and returns its labels. */
    static Stage window(String title, String text) throws Exception {
        // A one-element array lets the lambda record the match, since a captured local can't be
        // reassigned.
        Stage[] found = new Stage[1];
        // Polls on the FX thread until a showing window has this title and its joined label text
        // contains the text, with 30 passed as the wait limit. Every window is cast to Stage. If
        // several windows match, the last one in list order wins.
        waitFor(() -> fx(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && title.equals(((Stage) w).getTitle()) && texts(((Stage) w).getScene().getRoot()).contains(text)) found[0] = (Stage) w;
            return found[0] != null;
        }), 30);
        return found[0];
    }

    static String texts(Object root) {
        StringBuilder b = new StringBuilder();
        // Appends each Labeled's text followed by '|'. A Button "Save" and a Label "Name"
        // therefore give "Save|Name|", and callers test this with contains or startsWith.
        for (Node n : nodes(root)) if (n instanceof Labeled) b.append(((Labeled) n).getText()).append('|');
        return b.toString();
    }

    /** Clicks the button with this text (or this tag) under the root, on the FX thread. */
    static Object press(Object root, String textOrTag) {
        // Fires the first Button in walk order whose text or user data equals the argument. fire
        // runs the handler on the calling thread, so this must be called on the FX thread. The
        // null return only lets the method serve as a Callable for fx.
        for (Node n : nodes(root))
            if (n instanceof Button && (textOrTag.equals(((Button) n).getText()) || textOrTag.equals(n.getUserData()))) {
                ((Button) n).fire();
                return null;
            }
        throw new AssertionError("no button " + textOrTag);
    }

    static void click(Object root, String textOrTag) throws Exception {
        // Waits until the handler returns, so use it only for buttons that don't open a blocking
        // window; clickLater is the non-blocking form.
        fx(() -> press(root, textOrTag));
    }

    static void clickLater(Object root, String textOrTag) {
        later(() -> press(root, textOrTag));
    }

    static Object page(String name) throws Exception {
        // Shows the page in one FX call and fetches it in a second; callers cast the result to the
        // page's class.
        fx(() -> main._showpage(name));
        return fx(() -> main._getpage(name));
    }

    static String one(String sql, Object... args) throws Exception {
        // Wraps the arguments as a list for the query placeholders; the result comes back as text,
        // so counts are compared as strings such as "0".
        return fx(() -> db._scalar(sql, Common.ArrayToList(args)));
    }

    /** A profile whose shared device names another PC's printer; this PC's own choice is CardPrinter. */
    static int newProfile(String name) throws Exception {
        // Id 0 saves a new profile, and its id is then read back as the largest id in printers.
        fx(() -> db._saveprinter(0, Common.createMap(new Object[]{"name", name, "device", "Printer of another PC", "duplex", 1,
                "mag_profile", "magicard", "offset_x", 0, "offset_y", 0, "scale", 1, "copies", 1})));
        int id = Integer.parseInt(one("SELECT MAX(id) FROM printers"));
        // Stores this PC's own device under the local key printer.<id>.device, apart from the
        // shared device column, so the tests can tell which of the two a form or a print job uses.
        fx(() -> db._localput("printer." + id + ".device", "CardPrinter"));
        return id;
    }

    // ---- Printers page ------------------------------------------------------------------------

    @Test
    void printerProfilesAreAddedEditedMadeDefaultAndDeleted() throws Exception {
        pageprinters p = (pageprinters) page("printers");
        Object root = fx(p::_root);
        // Remembers the current default profile so it can be restored after this test makes its
        // own profile the default.
        String name = "Desk printer " + System.nanoTime(), wasDefault = one("SELECT id FROM printers WHERE is_default = 1");
        // The add button opens a modal form, so the click is queued and the form is then found by
        // its title and a label.
        clickLater(root, "add");
        Stage form = window("New printer profile", "Profile name");
        // Fills the first TextField in walk order, which here takes the profile name.
        fx(() -> { ((TextField) nodes(form.getScene().getRoot()).stream().filter(n -> n instanceof TextField).findFirst().get()).setText(name); return null; });
        click(form.getScene().getRoot(), "Save");
        String id = one("SELECT id FROM printers WHERE name = ?", name);
        // A profile saved from the form with only a name gets CardPrinter as its device.
        assertEquals("CardPrinter", one("SELECT device FROM printers WHERE id = ?", id));

        // Selects the row so the next button acts on it; the row is selected again before each
        // later action.
        fx(() -> p._testaction("select", id));
        clickLater(root, "edit");
        Stage edit = window("Edit printer profile", "Profile name");
        fx(() -> { ((TextField) nodes(edit.getScene().getRoot()).stream().filter(n -> n instanceof TextField).findFirst().get()).setText(name + " B"); return null; });
        click(edit.getScene().getRoot(), "Save");
        // The renamed row keeps the same id, so the edit updated the row rather than adding a new
        // one.
        assertEquals(id, one("SELECT id FROM printers WHERE name = ?", name + " B"));

        fx(() -> p._testaction("select", id));
        click(root, "default");
        assertEquals(id, one("SELECT id FROM printers WHERE is_default = 1"));
        fx(() -> p._testaction("select", id));
        clickLater(root, "delete");
        // The confirmation window is found by the profile's new name, and its Delete button is
        // pressed.
        click(window("Delete printer profile", name + " B").getScene().getRoot(), "Delete");
        assertEquals("0", one("SELECT COUNT(*) FROM printers WHERE id = ?", id));
        // Gives the default back to the profile that held it before; this is skipped when no row
        // was the default.
        if (wasDefault != null && !wasDefault.isEmpty()) fx(() -> db._setdefaultprinter(Integer.parseInt(wasDefault)));
    }

    @Test
    void installedPrintersTestCardDriverSettingsAndStatus() throws Exception {
        pageprinters p = (pageprinters) page("printers");
        Object root = fx(p::_root);
        // The shared device names another PC's printer while this PC's choice is CardPrinter, so
        // the test button below must use the local choice.
        int id = newProfile("Test card " + System.nanoTime());
        fx(() -> p._testaction("refresh", ""));
        fx(() -> p._testaction("devices", ""));
        // Flattens each row of the device list with texts and joins the rows, so the first row
        // must read CardPrinter followed by Duplex.
        String devices = fx(() -> p._lvdevices.getItems().getObject().stream().map(PrintingTest::texts).reduce("", String::concat));
        assertTrue(devices.startsWith("CardPrinter|Duplex|"), devices);
        fx(() -> p._testaction("select", id));
        click(root, "test");   // on this PC's printer, not the shared column's
        // The test card is sent in the background, so the toast text is polled, with 60 passed as
        // the limit.
        waitFor(() -> fx(() -> main._toastlbl.getText()).equals("Test card sent to the printer"), 60);

        // Driver settings: tick double-sided and save, then restore the driver's defaults and save.
        clickLater(root, "driver");
        Stage d = window("Driver settings", "Front and back");
        // Ticks every CheckBox labelled Front and back.
        fx(() -> { nodes(d.getScene().getRoot()).stream().filter(n -> n instanceof CheckBox && ((CheckBox) n).getText().equals("Front and back"))
                .forEach(n -> ((CheckBox) n).setSelected(true)); return null; });
        click(d.getScene().getRoot(), "Save");
        // driver_cups is written in the background, so the test waits for a value before checking
        // that it holds the pair "Duplex":"DuplexNoTumble".
        waitFor(() -> one("SELECT driver_cups FROM printers WHERE id = ?", id) != null, 30);
        assertTrue(one("SELECT driver_cups FROM printers WHERE id = ?", id).contains("\"Duplex\":\"DuplexNoTumble\""));
        fx(() -> p._testaction("select", id));
        // Opens the driver window again on the same profile, first to check the status and then to
        // reset the settings.
        clickLater(root, "driver");
        Stage again = window("Driver settings", "Front and back");
        click(again.getScene().getRoot(), "status");
        Stage status = window("Printer status", "The queue is running");
        click(status.getScene().getRoot(), "Close");
        click(again.getScene().getRoot(), "defaults");
        click(again.getScene().getRoot(), "Save");
        // Waits until defaults followed by Save has removed DuplexNoTumble from the stored
        // settings.
        waitFor(() -> !one("SELECT driver_cups FROM printers WHERE id = ?", id).contains("DuplexNoTumble"), 30);
        fx(() -> db._deleteprinter(id));
    }

    @Test
    void printerSettingsAreExportedAndImported() throws Exception {
        pageprinters p = (pageprinters) page("printers");
        int id = newProfile("Exported " + System.nanoTime());
        String file = dir.resolve("desk.badgeprinters").toString();
        // The profile count before the round trip; the import must add exactly one profile.
        int before = fx(() -> (Integer) p._testaction("count", ""));
        try {
            // Sets test mode with the dialog action save for the export and import steps. The
            // finally block clears both even when an assertion fails.
            fx(() -> { main._testmode = true; main._testdialogaction = "save"; return null; });
            // exportto takes the file path and the profile id and returns how many profiles it
            // wrote, here 1.
            assertEquals(1, fx(() -> p._testaction("exportto", List.of(file, id))));
            assertTrue(Files.readString(Path.of(file)).contains("garmedor-printers"));
            // The file must carry the garmedor-printers marker, and importing it must return a
            // non-empty result.
            assertFalse(fx(() -> p._testaction("importfrom", file)).equals(""));
        } finally {
            fx(() -> { main._testmode = false; main._testdialogaction = ""; return null; });
        }
        assertEquals(before + 1, fx(() -> p._testaction("count", "")));
        // The imported row, taken as the largest id, has CardPrinter as its device and not the
        // shared device newProfile stored.
        int imported = Integer.parseInt(one("SELECT MAX(id) FROM printers"));
        assertEquals("CardPrinter", one("SELECT device FROM printers WHERE id = ?", imported));
        fx(() -> { db._deleteprinter(id); db._deleteprinter(imported); return null; });
    }

    // ---- Print badges -------------------------------------------------------------------------

    @Test
    void printPageShowsTheSummaryAndExportingCardImagesStopsAtTheLicence() throws Exception {
        pageprint p = (pageprint) page("print");
        // Waits for at least one row to load, so that selectall gives a summary with a positive
        // count.
        waitFor(() -> fx(() -> p._tv.getItems().getSize() > 0), 30);
        fx(() -> p._testaction("selectall", ""));
        // The summary must open with a positive count and then card or cards, for example "1 card
        // ..." or "12 cards ...".
        assertTrue(fx(() -> p._testaction("summary", "")).toString().matches("[1-9]\\d* cards? .*"));
        clickLater(fx(p::_root), "export");
        // Exporting card images stops at a licence prompt, and Cancel closes that prompt.
        click(window("Licence needed", "Exporting card images needs a licence").getScene().getRoot(), "Cancel");
    }

    // ---- Card reader --------------------------------------------------------------------------

    @Test
    void testWriteWritesTheCardAndReadsItBack() throws Exception {
        pagesettings s = (pagesettings) page("settings");
        // Switches the settings page to its reader tab before testwrite is pressed.
        fx(() -> s._showtab("reader"));
        clickLater(fx(s::_root), "testwrite");
        // The first dialog asks for test data, and Save is pressed with whatever its field already
        // holds.
        click(window("Test - write a card", "Test data to write").getScene().getRoot(), "Save");
        // The result window has the same title, so it is told apart from the first dialog by its
        // verification message.
        Stage done = window("Test - write a card", "Test card written and verified");
        assertTrue(texts(fx(() -> done.getScene().getRoot())).contains("read back and verified"));
        click(done.getScene().getRoot(), "Done");
    }
}
