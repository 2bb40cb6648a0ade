/*
 * Holds the helpers that other test classes import statically, plus tests on the built-in
 * database. page signs in and shows the Cardholders page, and settle waits until its _waiting flag
 * drops. later, onDialog, stage, press, button and set drive JavaFX dialogs, saving sets main's
 * test-mode flags around an action, and add combines onDialog and saving to create a person. Code
 * that opens a modal window goes through later or is answered by a listener set up in onDialog,
 * because fx waits for its code to finish.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Cardholder jobs on the built-in database, driven through the Cardholders page. */
class HoldersTest {
    /**
     * A base-36 suffix of up to four characters, fixed once per run; nanoTime mod 1000000 of
     * 123456 gives 2n9c.
     */
    static final String U = Long.toString(System.nanoTime() % 1000000, 36);

    static pageholders page() throws Exception {
        AppHarness.signedIn();
        fx(() -> main._showpage("cardholders"));
        pageholders p = fx(() -> (pageholders) main._getpage("cardholders"));
        settle(p);
        return p;
    }

    static void settle(pageholders p) throws Exception {
        // The short sleep gives a reload that has just started time to set _waiting before polling
        // begins.
        Thread.sleep(150);
        waitFor(() -> fx(() -> !p._waiting), 30);
    }

    /** Runs code on the FX thread without waiting (for jobs that open a modal window). */
    static void later(Callable<?> c) {
        // An exception is rethrown on the FX thread and never reaches the test.
        Platform.runLater(() -> { try { c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    /** Answers a dialog as soon as the window with that title shows (before test mode closes it). */
    static void onDialog(String title, Consumer<Stage> fill) throws Exception {
        fx(() -> {
            // The listener fires when the dialog's window is added to the window list, before test
            // mode can answer or close it.
            Window.getWindows().addListener(new ListChangeListener<Window>() {
                public void onChanged(Change<? extends Window> c) {
                    while (c.next()) for (Window w : c.getAddedSubList())
                        if (w instanceof Stage s && title.equals(s.getTitle())) {
                            // Removes itself so only the first matching window is filled.
                            Window.getWindows().removeListener(this);
                            s.getScene().getRoot().applyCss(); // makes the skins, which would reset typed text
                            fill.accept(s);
                        }
                }
            });
            return null;
        });
    }

    static Stage stage(String title) throws Exception {
        Callable<Stage> find = () -> {
            for (Window w : Window.getWindows())
                if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) return s;
            return null;
        };
        // Polls until the window is showing, then looks it up once more to return it.
        waitFor(() -> fx(find) != null, 30);
        return fx(find);
    }

    static void press(Stage s, String text) throws Exception {
        fx(() -> { button(s, text).fire(); return null; });
    }

    static Button button(Stage s, String text) {
        // Matches visible, enabled buttons by text or tooltip, and returns the first match in
        // lookup order.
        for (Node n : s.getScene().getRoot().lookupAll(".button"))
            if (n instanceof Button b && b.isVisible() && !b.isDisabled()
                    && (text.equals(b.getText()) || b.getTooltip() != null && text.equals(b.getTooltip().getText()))) return b;
        // Thrown as an AssertionError, so a missing button fails the test.
        throw new AssertionError("no button " + text);
    }

    /** Sets a dialog field (text or combo) found by its label. */
    static void set(Stage s, String label, String value) {
        for (Node n : s.getScene().getRoot().lookupAll(".field-label")) {
            // Labels of required fields carry a trailing space and asterisk, so both forms match.
            if (n instanceof Label l && (l.getText().equals(label) || l.getText().equals(label + " *"))) {
                // The field is taken to be the second child of the label's parent.
                Node f = ((Parent) l.getParent()).getChildrenUnmodifiable().get(1);
                Node c = f;
                // For a wrapper node, a non-editable combo is preferred, otherwise its text field
                // is used.
                if (f instanceof Parent pa && !(f instanceof TextField) && !(f instanceof ComboBox))
                    c = pa.lookup(".combo-box") instanceof ComboBox<?> cb && !cb.isEditable() ? cb : pa.lookup(".text-field");
                if (c instanceof ComboBox<?> cb) {
                    if (cb.isEditable()) { ((ComboBox<Object>) cb).setValue(value); cb.getEditor().setText(value); return; }
                    // Selects every item whose text equals the value or ends with a bar and the
                    // value, so an item 7|Sales is chosen by Sales; the last match stays selected.
                    for (Object it : cb.getItems())
                        if (String.valueOf(it).equals(value) || String.valueOf(it).endsWith("|" + value))
                            ((ComboBox<Object>) cb).getSelectionModel().select(it);
                } else ((TextField) c).setText(value);
                return;
            }
        }
        // The failure lists every label found, to show what the dialog offered.
        throw new AssertionError("no field " + label + " in " + s.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList());
    }

    /** Runs a page action with dialogs answered "save" (test mode), restoring the flags. */
    static Object saving(Callable<?> c) throws Exception {
        // The flags are cleared in finally, so a failing action cannot leave later tests in test
        // mode.
        main._testmode = true;
        main._testdialogaction = "save";
        try { return fx(c); } finally { main._testmode = false; main._testdialogaction = ""; }
    }

    /** Adds a person through "New cardholder"; returns the key. */
    static String add(pageholders p, String first, String last, String empid, String job) throws Exception {
        onDialog("New cardholder", s -> {
            set(s, "First name", first); set(s, "Last name", last); set(s, "Employee ID", empid);
            if (!job.isEmpty()) set(s, "Job title", job);
        });
        saving(() -> p._testaction("add", null));
        settle(p);
        // The id found for the Employee ID, as text; 0 means no such person, as the delete test
        // expects.
        return fx(() -> String.valueOf(db._findholderbyemployeeid(empid)));
    }

    static java.util.List<?> shown(pageholders p) throws Exception {
        // Waits for the page to settle before reading keys, so a pending filter or reload has been
        // applied.
        settle(p);
        return fx(() -> (java.util.List<?>) p._testaction("shownkeys", null));
    }

    @Test
    void listSearchFilterAndReload() throws Exception {
        pageholders p = page();
        String a = add(p, "Ann", "Search" + U, "S1-" + U, "");
        String b = add(p, "Bob", "Search" + U, "S2-" + U, "");
        // Written straight to the database, bypassing the page, which is why the page is refreshed
        // next.
        fx(() -> { db._sql1.ExecNonQuery2("UPDATE cardholders SET status = 'Inactive', department_id = ? WHERE id = ?",
                anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{db._departmentidbyname("Dept " + U), b})); return null; });
        fx(() -> p._testaction("refresh", null));
        fx(() -> p._testaction("search", "search" + U));
        assertEquals(java.util.List.of(a), shown(p), "current statuses hide the inactive person");
        // Status index 1 shows both people, the inactive one included.
        fx(() -> p._testaction("status", 1));
        assertEquals(2, shown(p).size());
        // Reactivating the page reloads the department list so Dept plus U can be found in it.
        fx(() -> { p._activate(); return null; });
        settle(p);
        int dept = fx(() -> p._cbdept.getItems().IndexOf("Dept " + U));
        fx(() -> p._testaction("dept", dept));
        assertEquals(java.util.List.of(b), shown(p));
        // Index 0 removes the department filter again.
        fx(() -> p._testaction("dept", 0));
        fx(() -> p._testaction("search", "S1-" + U));
        assertEquals(java.util.List.of(a), shown(p), "search matches the employee ID");
        fx(() -> p._testaction("search", "Dept " + U));
        assertEquals(java.util.List.of(b), shown(p), "and the department name");
        // Resets the search and status filters so later tests start with an unfiltered page.
        fx(() -> { p._tfsearch.setText(""); p._cbstatus.setSelectedIndex(0); return null; });
    }

    @Test
    void missingDataChecksAndBadgePreview() throws Exception {
        pageholders p = page();
        String k = add(p, "Cleo", "Check" + U, "C-" + U, "");
        java.util.Map<?, ?> counts = fx(() -> (java.util.Map<?, ?>) p._testaction("checkcounts", null));
        // At least one because Cleo was added without a job title.
        assertTrue(((Number) counts.get("job")).intValue() >= 1);
        fx(() -> p._testaction("check", "job"));
        assertTrue(shown(p).contains(k));
        assertTrue(fx(() -> p._lblcheck.getText()).contains("job title"), fx(() -> p._lblcheck.getText()));
        fx(() -> p._testaction("check", "card"));
        assertTrue(shown(p).contains(k));
        fx(() -> p._testaction("check", ""));
        settle(p);
        // a click on the row selects the person and shows them on the badge, front and back
        int row = shown(p).indexOf(k);
        // Clearing first makes setSelectedRow a real change even when the row was already
        // selected.
        fx(() -> { ((javafx.scene.control.TableView<?>) p._tv.getObject()).getSelectionModel().clearSelection(); return null; });
        fx(() -> { p._tv.setSelectedRow(row); return null; });
        assertEquals(k, fx(() -> p._selkey));
        assertEquals("Cleo Check" + U, fx(() -> p._lblname.getText()));
        javafx.scene.image.Image front = fx(() -> ((javafx.scene.image.ImageView) p._ivpreview.getObject()).getImage());
        assertNotNull(front);
        fx(() -> { button(main._mainform.stage, "Back").fire(); return null; });
        // The back side must produce a different image object from the front.
        assertNotSame(front, fx(() -> ((javafx.scene.image.ImageView) p._ivpreview.getObject()).getImage()));
        fx(() -> p._testaction("side", "front"));
    }

    @Test
    void addWithTheNextFreeIdThenEdit() throws Exception {
        pageholders p = page();
        add(p, "Dee", "Next" + U, "N-" + U + "-41", "");
        // The expected ID is read before the dialog so it can be compared with what the button
        // fills in.
        String expect = fx(() -> p._nextfreeid("employee_id"));
        onDialog("New cardholder", s -> {
            set(s, "First name", "Eve"); set(s, "Last name", "Next" + U);
            button(s, "Use the next free Employee ID").fire();
        });
        saving(() -> p._testaction("add", null));
        settle(p);
        int id = fx(() -> db._findholderbyemployeeid(expect));
        // The last dialog error is appended to the message to explain a failed save.
        assertTrue(id > 0, "saved with " + expect + main._testlastdialogerror);
        onDialog("Edit cardholder", s -> set(s, "Job title", "Tester " + U));
        saving(() -> p._testaction("edit", String.valueOf(id)));
        assertEquals("Tester " + U, fx(() -> db._holder(id).Get("job_title")), main._testlastdialog + ": " + main._testlastdialogerror);
    }

    @Test
    void deleteAsksThenRemoves() throws Exception {
        pageholders p = page();
        String k = add(p, "Finn", "Gone" + U, "G-" + U, "");
        fx(() -> p._testaction("search", "Gone" + U));
        settle(p);
        fx(() -> p._testaction("selectkeys", java.util.List.of(k)));
        saving(() -> p._testaction("delete", null));
        assertEquals(0, (int) fx(() -> db._findholderbyemployeeid("G-" + U)));
        fx(() -> p._testaction("search", ""));
    }

    @Test
    void csvImportUpdatesAndExport() throws Exception {
        pageholders p = page();
        String k = add(p, "Gil", "Csv" + U, "V1-" + U, "");
        Path dir = Files.createTempDirectory("csv");
        // Type 1 is TYPE_INT_RGB, giving a readable 60 by 80 PNG; bad.png has the name of a
        // picture but not its content.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 80, 1), "png", dir.resolve("gil.png").toFile());
        Files.writeString(dir.resolve("bad.png"), "not a picture");
        Path csv = dir.resolve("in.csv");
        // The first row updates the existing Gil, whose job title reads back as Importer from the
        // Role column, and the second, with empty fields, creates Hal.
        Files.writeString(csv, "EmployeeID,FirstName,LastName,Role,PhotoFile\n"
                + "V1-" + U + ",Gil,Csv" + U + ",Importer,gil.png\n" + "V2-" + U + ",Hal,Csv" + U + ",,\n");
        // The arguments are the file path, the separator and whether existing people are updated.
        fx(() -> p._testaction("import", new Object[]{csv.toString(), ",", true}));
        int id = Integer.parseInt(k);
        assertEquals("Importer", fx(() -> db._holder(id).Get("job_title")));
        assertTrue(fx(() -> db._holderphoto(id)).length > 0);
        assertTrue(fx(() -> db._findholderbyemployeeid("V2-" + U)) > 0);
        // without "Update existing" a known Employee ID is skipped
        Files.writeString(csv, "EmployeeID,FirstName,JobTitle\nV1-" + U + ",Gil,Skipped\n");
        fx(() -> p._testaction("import", new Object[]{csv.toString(), ",", false}));
        assertEquals("Importer", fx(() -> db._holder(id).Get("job_title")));
        // a picture that can't be read keeps the stored photo
        Files.writeString(csv, "EmployeeID,FirstName,PhotoFile\nV1-" + U + ",Gil,bad.png\n");
        fx(() -> p._testaction("import", new Object[]{csv.toString(), ",", true}));
        assertTrue(fx(() -> db._holderphoto(id)).length > 0);
        fx(() -> p._testaction("search", "Csv" + U));
        settle(p);
        Path out = dir.resolve("out.csv");
        // Two rows are exported, Gil and Hal, the only people matching the current search.
        assertEquals(2, fx(() -> p._testaction("export", out.toString())));
        assertTrue(Files.readString(out).contains("V2-" + U));
        fx(() -> p._testaction("search", ""));
        // new people are Active; an update from a file without a Status column keeps the stored status
        int hal = fx(() -> db._findholderbyemployeeid("V2-" + U));
        assertEquals("Active", fx(() -> db._holder(hal).Get("status")));
        fx(() -> { db._sql1.ExecNonQuery2("UPDATE cardholders SET status = 'Inactive' WHERE id = ?",
                anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{hal})); return null; });
        Files.writeString(csv, "EmployeeID,FirstName\nV2-" + U + ",Hal\n");
        fx(() -> p._testaction("import", new Object[]{csv.toString(), ",", true}));
        assertEquals("Inactive", fx(() -> db._holder(hal).Get("status")));
    }

    @Test
    void importFromDatabaseOpensTheWizard() throws Exception {
        pageholders p = page();
        later(() -> { button(main._mainform.stage, "Import from database").fire(); return null; });
        Stage w = stage("Connect to a database");
        fx(() -> { w.close(); return null; });
        waitFor(() -> fx(() -> !w.isShowing()), 30);
    }

    @Test
    void quickMenuAndJumpToAPerson() throws Exception {
        pageholders p = page();
        String k = add(p, "Ida", "Quick" + U, "Q-" + U, "");
        fx(() -> main._showpage("dashboard"));
        fx(() -> main._opencardholder(k));
        settle(p);
        assertEquals("cardholders", fx(() -> main._currentpage));
        assertEquals(k, fx(() -> p._selkey));
        // right-click on the row, then "Copy employee ID"
        fx(() -> {
            javafx.scene.control.TableView<?> tv = (javafx.scene.control.TableView<?>) p._tv.getObject();
            Node row = null;
            for (Node n : tv.lookupAll(".table-row-cell"))
                if (n instanceof javafx.scene.control.TableRow<?> r && r.getItem() instanceof Object[] v && k.equals(String.valueOf(v[v.length - 1]))) row = n;
            // A synthesized secondary-button click whose pick result is the person's row, so the
            // table opens that row's context menu.
            javafx.scene.input.MouseEvent e = new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 5, 5, 300, 300,
                    javafx.scene.input.MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, true, false, false,
                    new javafx.scene.input.PickResult(row, 5, 5));
            tv.fireEvent(e);
            return null;
        });
        // Waits for the context menu's window to show before using its items.
        javafx.scene.control.ContextMenu cm = (javafx.scene.control.ContextMenu) waitWindow(javafx.scene.control.ContextMenu.class);
        fx(() -> { for (var it : cm.getItems()) if (String.valueOf(it.getText()).startsWith("Copy employee ID")) it.fire(); cm.hide(); return null; });
        assertEquals("Q-" + U, fx(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString()));
        // the Sites page searches for a site's people
        fx(() -> { p._searchfor("Quick" + U); return null; });
        assertEquals(java.util.List.of(k), shown(p));
        fx(() -> p._testaction("search", ""));
    }

    static Window waitWindow(Class<?> c) throws Exception {
        // Finds the first showing window of the given class.
        Callable<Window> f = () -> { for (Window w : Window.getWindows()) if (c.isInstance(w) && w.isShowing()) return w; return null; };
        waitFor(() -> fx(f) != null, 30);
        return fx(f);
    }
}
