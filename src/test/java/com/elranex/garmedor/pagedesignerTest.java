/*
 * Works the card designer through its own subs and controls. open() signs in, shows the designer,
 * waits for it to hold a card, then makes a new card in the database and opens it, so each test
 * edits its own card. Dialogs are answered in two ways: main._testmode with _testdialogaction, or
 * answer(). answer() snapshots the open windows and starts a daemon thread that, for each button
 * text in turn, waits for a new stage holding that button, runs the fill and presses it. mouse()
 * and key() fire synthetic events at the card pane, at millimetre positions scaled by _pxpermm.
 * restore() clears test mode, the test answer and the dirty flag after every test.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.Consumer;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The card designer's jobs from the program's start, driven through the page's own subs. */
class pagedesignerTest {
    /**
     * JUnit gives each test a new folder, used for export files and the other installation's
     * database.
     */
    @TempDir
    Path dir;
    /**
     * Set by open(); restore() checks it for null in case a test failed before opening.
     */
    pagedesigner p;

    /** Opens the designer (D1) on a new card of its own. */
    int open(String name) throws Exception {
        AppHarness.signedIn();
        fx(() -> main._showpage("designer"));
        // Waits until the designer exists and has loaded a card, before switching it to the test's
        // own card.
        waitFor(() -> fx(() -> main._getpage("designer") != null && ((pagedesigner) main._getpage("designer"))._tplid > 0), 30);
        p = fx(() -> (pagedesigner) main._getpage("designer"));
        // Id 0 makes savetemplate insert a card; nanoTime keeps its name apart from earlier runs.
        int id = fx(() -> db._savetemplate(0, db._newtemplate(name + " " + System.nanoTime(), false)));
        fx(() -> p._testaction("open", id));
        return id;
    }

    @AfterEach
    void restore() throws Exception {
        fx(() -> { main._testmode = false; main._testdialogaction = ""; if (p != null) p._dirty = false; return null; });
    }

    static <T> T find(Node n, Class<T> c, java.util.function.Predicate<T> ok) {
        // Depth-first: the node itself, then its children, then a ScrollPane's content, since that
        // content is reached through getContent; the first match wins, else null.
        if (c.isInstance(n) && ok.test(c.cast(n))) return c.cast(n);
        if (n instanceof Parent) for (Node k : ((Parent) n).getChildrenUnmodifiable()) {
            T t = find(k, c, ok);
            if (t != null) return t;
        }
        if (n instanceof javafx.scene.control.ScrollPane && ((javafx.scene.control.ScrollPane) n).getContent() != null)
            return find(((javafx.scene.control.ScrollPane) n).getContent(), c, ok);
        return null;
    }

    /** Answers the next dialogs in turn: fill runs on each one's content, then its button is pressed. */
    static void answer(Consumer<Parent> fill, String... buttons) throws Exception {
        // Windows open now are skipped, so answer() must be called before the action that opens
        // the dialogs.
        java.util.List<Window> before = fx(() -> new java.util.ArrayList<>(Window.getWindows()));
        // A separate thread waits for the dialogs while the test goes on to open them; each button
        // text waits with a limit of 30.
        Thread t = new Thread(() -> {
            try {
                for (String text : buttons) waitFor(() -> fx(() -> {
                    for (Window w : Window.getWindows()) {
                        // Considers only new, showing stages with a scene.
                        if (before.contains(w) || !(w instanceof javafx.stage.Stage) || !w.isShowing() || w.getScene() == null) continue;
                        Button b = find(w.getScene().getRoot(), Button.class, x -> text.equals(x.getText()));
                        if (b == null) continue;
                        try {
                            // The fill runs in try with the press in finally, so the dialog is
                            // answered even if the fill throws.
                            if (fill != null) fill.accept(w.getScene().getRoot());
                        } finally {
                            b.fire();
                        }
                        // Returning true ends the wait for this text; the next text then waits for
                        // its own dialog.
                        return true;
                    }
                    return false;
                }), 30);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        // As a daemon, a thread still waiting for a dialog does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    static Consumer<Parent> type(String text) {
        // Fills the first text field found in the dialog.
        return root -> find(root, TextField.class, x -> true).setText(text);
    }

    String json(int id) throws Exception {
        // After the card is deleted this reads "", as the delete test checks.
        return fx(() -> db._scalar("SELECT json FROM templates WHERE id = ?", Common.ArrayToList(new Object[]{id})));
    }

    /** The i-th node of the row that holds property key's text field (0 = the field). */
    Button rowButton(String key, int i) {
        // The property's text field is child 0 of its row, and the row's buttons follow it.
        return (Button) ((TextField) p._propctl.Get(key)).getParent().getChildrenUnmodifiable().get(i);
    }

    Map selected() throws Exception {
        return fx(() -> p._selel());
    }

    void mouse(javafx.event.EventType<MouseEvent> type, double xmm, double ymm) throws Exception {
        fx(() -> {
            // Millimetres become pane pixels through _pxpermm, then scene coordinates, which this
            // MouseEvent constructor takes; at 12 px per mm, 15 mm is 180 px.
            javafx.geometry.Point2D s = p._cardpane.getObject().localToScene(xmm * p._pxpermm, ymm * p._pxpermm);
            Event.fireEvent(p._cardpane.getObject(), new MouseEvent(type, s.getX(), s.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
    }

    void key(KeyCode code, boolean ctrl) throws Exception {
        fx(() -> {
            // A key press with only the ctrl flag as given.
            Event.fireEvent(p._cardpane.getObject(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
            return null;
        });
    }

    @Test
    void opensAndSwitchesCardsAndTheListFollowsADeclinedSave() throws Exception {
        int a = open("Switch A");
        int b = fx(() -> db._savetemplate(0, db._newtemplate("Switch B " + System.nanoTime(), false)));
        // With test mode on and the answer "cancel", adding a text element marks card A dirty
        // before the switch.
        fx(() -> { p._loadtemplatelist(a); main._testmode = true; main._testdialogaction = "cancel"; p._testaction("add", "text"); return null; });
        // D3: pick B in the list; Cancel in "Unsaved changes" discards and switches
        fx(() -> { p._cbtpl.setSelectedIndex(p._tplids.IndexOf(b)); return null; });
        waitFor(() -> fx(() -> p._tplid == b), 30);
        // B is a new card with no elements.
        assertEquals(0, fx(() -> p._testaction("count", null)));
        // A failed save (someone else saved B; "Save mine" and "Load theirs" both declined) keeps B open and the list on B.
        fx(() -> { main._testmode = false; p._testaction("add", "rect"); db._savetemplate(b, db._templatejson(b)); return null; });
        // Presses Save in the unsaved-changes dialog, then Cancel in each of the two dialogs that
        // follow the failed save.
        answer(null, "Save", "Cancel", "Cancel");
        fx(() -> { p._cbtpl.setSelectedIndex(p._tplids.IndexOf(a)); return null; });
        // The switch to A did not happen: B stays open, the list shows B's name and the edit stays
        // unsaved.
        assertEquals(b, (int) fx(() -> p._tplid));
        assertEquals(fx(() -> p._tpl.Get("name")), fx(() -> p._cbtpl.getObject().getValue()));
        assertTrue((boolean) fx(() -> p._dirty));
        // D2: the Print page or the quick menu opens a given card on its back with a given cardholder
        String key = fx(() -> { p._dirty = false; return db._nz(((java.util.Map<?, ?>) p._allrecs.Get(p._allrecs.getSize() - 1)).get("_key")); });
        fx(() -> main._opendesigner(Common.createMap(new Object[]{"id", a, "side", "back", "rec", key})));
        // Waits until card A shows its back, with the record at _recpos carrying that key.
        waitFor(() -> fx(() -> p._tplid == a && p._side.equals("back") && p._recpos >= 0
                && key.equals(db._nz(((java.util.Map<?, ?>) p._filteredrecs.Get(p._recpos)).get("_key")))), 30);
    }

    @Test
    void newDuplicatePropertiesAndDeleteACard() throws Exception {
        open("Cards");
        String name = "New card " + System.nanoTime();
        // answer() goes first, so its snapshot is taken before the name dialog opens; Create takes
        // the typed name.
        answer(type(name), "Create");
        fx(() -> p._testaction("new", null));
        int made = fx(() -> p._tplid);
        assertEquals(name, fx(() -> p._tpl.Get("name")));
        // The new card is stored at once under its name.
        assertTrue(json(made).contains(name));

        answer(null, "Duplicate");
        fx(() -> p._testaction("duplicate", null));
        int copy = fx(() -> p._tplid);
        assertTrue(copy != made);
        // The copy is stored under "Copy of " plus the name.
        assertEquals("Copy of " + name, fx(() -> db._templatejson(copy).Get("name")));

        // D6: portrait, double-sided, saved at once
        answer(root -> find(root, javafx.scene.control.ComboBox.class, c -> c.getItems().contains("Portrait")).getSelectionModel().select("Portrait"), "Save");
        fx(() -> p._testaction("props", null));
        Map saved = fx(() -> db._templatejson(copy));
        // Read from the database, so the change was saved at once, with a tolerance of 0.01.
        assertEquals(53.98, (double) saved.Get("widthMm"), 0.01);
        assertFalse((boolean) fx(() -> p._dirty));

        // "save" is the test answer to the delete confirmation.
        fx(() -> { main._testmode = true; main._testdialogaction = "save"; return p._testaction("deltpl", null); });
        assertEquals("", json(copy));
        // After the delete the row is empty and the designer shows another card.
        assertTrue(fx(() -> p._tplid) != copy);
    }

    @Test
    void addsEveryElementKindAndSavesThemWithThePromptOnLeaving() throws Exception {
        int id = open("Kinds");
        // the Logo tool asks for a file first: its element goes in as the tool makes it
        fx(() -> p._testaction("addmap", Common.createMap(new Object[]{"type", "image", "name", "Logo", "src", "logo.png", "x", 60, "y", 5, "w", 15, "h", 15}).getObject()));
        // D10, D11: the "Add to card" buttons
        for (String t : new String[]{"text", "field", "photo", "barcode", "qr", "rect", "ellipse", "line", "magstripe"})
            fx(() -> { find((Parent) p._rootnode.getObject(), Button.class, b -> t.equals(b.getUserData())).fire(); return null; });
        // The designer reports the back side as current after these additions.
        assertEquals("back", fx(() -> p._testaction("sideof", null)));
        fx(() -> p._testaction("chip", null));
        // The card already has its stripe, so this selects it instead of adding another.
        fx(() -> p._testaction("mag", null)); // one stripe a card: the one there is selected
        // The back side then holds two elements.
        assertEquals(2, fx(() -> p._testaction("count", null)));
        // D9: leaving with unsaved edits names the card and asks; "Save and sign out" stores it
        assertTrue(fx(() -> p._unsavedtext()).startsWith("Card design"));
        // "save" answers the leaving prompt, and the sub returns true.
        assertTrue(fx(() -> { main._testmode = true; main._testdialogaction = "save"; return p._savebeforeleaving(); }));
        String j = json(id);
        // Each kind must appear in the stored JSON as "type":"kind".
        for (String t : new String[]{"\"text\"", "\"photo\"", "\"barcode\"", "\"qr\"", "\"rect\"", "\"ellipse\"", "\"line\"", "\"image\"", "\"magstripe\"", "\"chip\""})
            assertTrue(j.contains("\"type\":" + t), t);
        assertTrue(fx(() -> ((java.util.Map<?, ?>) db._templatejson(id).Get("mag")).get("enabled").equals(true)));
        // After the save there is nothing unsaved to name.
        assertEquals("", fx(() -> p._unsavedtext()));
    }

    @Test
    void selectsMovesAndResizesWithTheMouseAndTheKeys() throws Exception {
        open("Mouse");
        fx(() -> { p._testaction("addmap", Common.createMap(new Object[]{"type", "rect", "x", 10, "y", 10, "w", 20, "h", 10, "fill", "#FF0000"}).getObject());
            // The rect spans 10 to 30 mm across and 10 to 20 mm down; -1 leaves nothing selected.
            return p._testaction("select", -1); });
        // A press at (15, 15) falls inside the rect; dragging to (20, 17) moves it by (+5, +2), so
        // x goes 10 to 15 and y 10 to 12.
        mouse(MouseEvent.MOUSE_PRESSED, 15, 15);
        mouse(MouseEvent.MOUSE_DRAGGED, 20, 17);
        mouse(MouseEvent.MOUSE_RELEASED, 20, 17);
        assertEquals(0, (int) fx(() -> p._selindex));
        assertEquals(15.0, Double.parseDouble(selected().Get("x").toString()), 0.01);
        assertEquals(12.0, Double.parseDouble(selected().Get("y").toString()), 0.01);
        // the south-east handle
        mouse(MouseEvent.MOUSE_PRESSED, 35, 22);
        mouse(MouseEvent.MOUSE_DRAGGED, 40, 25);
        mouse(MouseEvent.MOUSE_RELEASED, 40, 25);
        assertEquals(25.0, Double.parseDouble(selected().Get("w").toString()), 0.3);
        // Focus goes to the stage, then the card pane, before the key events.
        fx(() -> { main._mainform.stage.requestFocus(); p._cardpane.getObject().requestFocus(); return null; });
        key(KeyCode.RIGHT, false);
        // Right arrow moves the element 0.5 mm: x 15 to 15.5.
        assertEquals(15.5, Double.parseDouble(selected().Get("x").toString()), 0.01);
        key(KeyCode.Z, true);
        // Ctrl+Z undoes that move, back to 15.
        assertEquals(15.0, Double.parseDouble(selected().Get("x").toString()), 0.01);
        key(KeyCode.DELETE, false);
        assertEquals(0, fx(() -> p._testaction("count", null)));
    }

    @Test
    void layersPropertiesAndSideBackground() throws Exception {
        open("Layers");
        // After the move, the text element, added last, sits at index 0 of the elements list.
        fx(() -> { p._testaction("add", "rect"); p._testaction("add", "text"); return p._testaction("move", -1); });
        assertEquals("text", fx(() -> ((java.util.Map<?, ?>) p._elements().Get(0)).get("type")));
        // The lock tool button is found by its user data and fired; it sets locked on the selected
        // element.
        fx(() -> { find((Parent) p._rootnode.getObject(), Button.class, b -> "lock".equals(b.getUserData())).fire(); return null; });
        assertTrue(db._istrue(selected().Get("locked")));
        // the font list holds the system's fonts (Debian's DejaVu and Liberation)
        assertTrue(fx(() -> ((javafx.scene.control.ComboBox<?>) p._propctl.Get("font")).getItems().contains("DejaVu Sans")));
        // setprop takes a key and a value; the placeholder text is stored as written.
        fx(() -> p._testaction("setprop", new Object[]{"text", "Hello {FirstName}"}));
        assertEquals("Hello {FirstName}", selected().Get("text"));
        // M1: a photo without "fit" shows contain, a chip without "enabled" shows ticked, as they are drawn
        fx(() -> p._testaction("addmap", Common.createMap(new Object[]{"type", "photo", "x", 1, "y", 1, "w", 20, "h", 25}).getObject()));
        assertEquals("contain", fx(() -> ((javafx.scene.control.ComboBox<?>) p._propctl.Get("fit")).getValue()));
        fx(() -> p._testaction("addmap", Common.createMap(new Object[]{"type", "chip", "x", 60, "y", 5, "w", 12, "h", 9}).getObject()));
        assertTrue(fx(() -> ((javafx.scene.control.CheckBox) p._propctl.Get("enabled")).isSelected()));
        // With nothing selected, properties apply to the side: bgColor lands on the front.
        fx(() -> p._testaction("select", -1));
        fx(() -> p._testaction("setprop", new Object[]{"bgColor", "#102030"}));
        assertEquals("#102030", fx(() -> ((java.util.Map<?, ?>) p._tpl.Get("front")).get("bgColor")));
    }

    @Test
    void backgroundsLibraryAndPictureEditing() throws Exception {
        open("Pictures");
        // With no element selected, the side's properties, including bgImage, are shown.
        fx(() -> p._testaction("select", -1));
        String first = fx(() -> db._backgroundfiles().Get(0).toString());
        // In the library dialog, presses the picture button whose user data is the first file
        // name, then Close.
        answer(root -> find(root, Button.class, b -> first.equals(b.getUserData())).fire(), "Close");
        // Button 1 of the bgImage row opens the background library answered above.
        fx(() -> { rowButton("bgImage", 1).fire(); return null; });
        // The side stores the library picture's path under backgrounds/.
        assertEquals("backgrounds/" + first, fx(() -> ((java.util.Map<?, ?>) p._tpl.Get("front")).get("bgImage")));
        // D18: edit the card's logo picture; the edited copy lands in assets and the field points at it
        fx(() -> p._testaction("addmap", Common.createMap(new Object[]{"type", "image", "src", "logo.png", "x", 2, "y", 2, "w", 10, "h", 10}).getObject()));
        // Apply answers the picture editor that button 2 of the src row opens.
        answer(null, "Apply");
        fx(() -> { rowButton("src", 2).fire(); return null; });
        String edited = selected().Get("src").toString();
        // The edited copy gets a logo_edit_ name and exists in the assets folder.
        assertTrue(edited.startsWith("logo_edit_") && new File(fx(() -> db._assetsdir), edited).isFile(), edited);
    }

    @Test
    void dataSourceRecordsZoomUndoAndRedo() throws Exception {
        open("Records");
        // Takes the lowest id of a local source; an empty list has no parameters.
        int src = fx(() -> Integer.parseInt(db._scalar("SELECT MIN(id) FROM sources WHERE kind = 'local'", new anywheresoftware.b4a.objects.collections.List())));
        fx(() -> { p._testaction("select", -1); return null; });
        fx(() -> { javafx.scene.control.ComboBox<?> c = (javafx.scene.control.ComboBox<?>) p._propctl.Get("_source");
            // The source is chosen by its position in _sourceoptids, which follows the combo's
            // order.
            c.getSelectionModel().select(p._sourceoptids.IndexOf(src)); return null; });
        assertEquals(src, fx(() -> p._testaction("getsource", null)));
        // Records load after the source is set, so the test polls for more than one.
        waitFor(() -> fx(() -> p._allrecs.getSize() > 1), 30);
        assertEquals(0, fx(() -> p._testaction("recsearch", "zzz-nobody")));
        assertTrue((int) fx(() -> p._testaction("recsearch", "")) > 1);
        int at = fx(() -> p._recpos);
        // Steps back one record, or forward one from the first, so the step stays in range: at 0
        // it expects 1, at 3 it expects 2.
        assertEquals(at == 0 ? 1 : at - 1, fx(() -> p._testaction("recstep", at == 0 ? 1 : -1)));
        fx(() -> p._testaction("zoom", 4));
        // Zoom index 4 gives 12 pixels per millimetre.
        assertEquals(12.0, fx(() -> p._pxpermm), 0.01);
        // Undo removes the line added last, leaving one element; redo brings it back.
        fx(() -> { p._testaction("add", "ellipse"); p._testaction("add", "line"); p._testaction("undo", null); return null; });
        assertEquals(1, fx(() -> p._testaction("count", null)));
        fx(() -> p._testaction("redo", null));
        assertEquals(2, fx(() -> p._testaction("count", null)));
    }

    @Test
    void zoomKeepsThePropertiesColumnInTheWindowAndFitComesBack() throws Exception {
        open("Zoom");
        javafx.scene.Scene s = fx(() -> main._mainform.stage.getScene());
        // The third child of the page root is the properties column: tools, canvas, properties.
        Node props = fx(() -> ((Parent) p._rootnode.getObject()).getChildrenUnmodifiable().get(2)); // tools, canvas, properties
        double[] fit = new double[1];
        // Zoom indexes 0, 4, then 0; after each layout, the properties column's right edge must
        // stay inside the scene width.
        for (int z : new int[]{0, 4, 0}) {
            fx(() -> { p._cbzoom.setSelectedIndex(z); s.getRoot().layout(); return null; });
            assertTrue(fx(() -> props.localToScene(props.getBoundsInLocal()).getMaxX()) <= s.getWidth(), "zoom " + z);
            // The scale from the first pass, at index 0, is kept and compared after returning to
            // index 0.
            if (fit[0] == 0) fit[0] = fx(() -> p._pxpermm);
        }
        assertEquals(fit[0], fx(() -> p._pxpermm), 0.01);
        // The Front button's text is read from its .text node.
        assertEquals("Front", fx(() -> ((javafx.scene.text.Text) ((Node) p._btnfront.getObject()).lookup(".text")).getText()));
    }

    @Test
    void exportsADesignAndImportsItFromTheFileAndFromAnotherDatabase() throws Exception {
        open("Round trip");
        // Copies logo.png to a new name, so the export must carry this picture inside its package.
        Files.write(new File(fx(() -> db._assetsdir), "rt_pic.png").toPath(), Files.readAllBytes(new File(fx(() -> db._assetsdir), "logo.png").toPath()));
        fx(() -> { p._testaction("addmap", Common.createMap(new Object[]{"type", "image", "src", "rt_pic.png", "x", 2, "y", 2, "w", 10, "h", 10}).getObject());
            p._testaction("add", "qr"); return null; });
        String name = fx(() -> p._tpl.Get("name").toString());
        String file = dir.resolve("card.badge").toString();
        // export returns 1 once the package is written.
        assertEquals(1, fx(() -> p._testaction("export", file)));
        String pkg = Files.readString(Path.of(file));
        // The package names its format and carries an images section.
        assertTrue(pkg.contains("\"format\":\"garmedor-template\"") && pkg.contains("\"images\""), pkg);
        // The "cancel" test answer covers any prompt during the import.
        fx(() -> { main._testmode = true; main._testdialogaction = "cancel"; return null; });
        int id = fx(() -> (int) p._testaction("import", file));
        assertEquals(id, (int) fx(() -> p._tplid));
        // Importing into a database that already has this name adds " (2)".
        assertEquals(name + " (2)", fx(() -> p._tpl.Get("name")));
        assertEquals(2, fx(() -> p._testaction("count", null)));

        // D25: another installation's database with its assets folder beside it
        Path other = dir.resolve("other");
        // The other installation's folder, with an assets folder beside its files.
        Files.createDirectories(other.resolve("assets"));
        Files.copy(new File(fx(() -> db._assetsdir), "logo.png").toPath(), other.resolve("assets/theirs.png"));
        // A new design whose front holds one image pointing at theirs.png, turned into JSON.
        String design = fx(() -> { Map t = db._newtemplate("Theirs " + System.nanoTime(), false);
            ((java.util.List<Object>) ((java.util.Map<String, Object>) t.Get("front")).get("elements")).add(
                    Common.createMap(new Object[]{"type", "image", "src", "theirs.png", "x", 1, "y", 1, "w", 9, "h", 9}).getObject());
            return db._tojson(t); });
        // an older export: the design itself, its pictures in "assets" beside it
        Files.writeString(other.resolve("old.json"), design);
        // Importing the bare JSON copies its picture from the assets folder beside it into this
        // program's assets.
        fx(() -> p._testaction("import", other.resolve("old.json").toString()));
        assertTrue(fx(() -> p._tpl.Get("name").toString()).startsWith("Theirs"));
        assertTrue(new File(fx(() -> db._assetsdir), fx(() -> ((java.util.Map<?, ?>) p._elements().Get(0)).get("src").toString())).isFile());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + other.resolve("garmedor.db"))) {
            // A minimal templates table holding one row with the design.
            c.createStatement().execute("CREATE TABLE templates(id INTEGER PRIMARY KEY, name TEXT, updated_at TEXT, json TEXT)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO templates(name, updated_at, json) VALUES (?, '2026-01-01', ?)");
            ps.setString(1, "Theirs");
            ps.setString(2, design);
            ps.execute();
        }
        // "save" answers the prompt the database import shows.
        fx(() -> { main._testdialogaction = "save"; return p._importfromdatabase(other.resolve("garmedor.db").toString()); });
        assertTrue(fx(() -> p._tpl.Get("name").toString()).startsWith("Theirs"));
        String src = fx(() -> ((java.util.Map<?, ?>) p._elements().Get(0)).get("src").toString());
        // The imported element's picture exists in this program's assets folder.
        assertTrue(new File(fx(() -> db._assetsdir), src).isFile(), src);
    }
}
