/*
 * Exercises the settings page end to end through the live app. Each test uses open, which signs in
 * and shows the page, then acts on the UI thread through fx. Results are checked in stored
 * settings, the toast label or dialog windows. saveAndClose feeds the main window's close check a
 * synthetic close request in test mode, so that the unsaved-changes prompt is answered with save
 * without a real dialog. The tests for the data folder, the card reader and the self-test change
 * local or shared state and put it back where they can.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.NodeWrapper;
import java.nio.file.Files;
import java.nio.file.Path;
import javafx.scene.control.TextField;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

/** The Settings page: general settings, AI tools, data folder, backup, compact, size, self-test, card reader, about. */
class pagesettingsTest {
    /**
     * Signs in, shows the settings page and returns the page object, so each test starts from the
     * same screen.
     */
    static pagesettings open() throws Exception {
        AppHarness.signedIn();
        fx(() -> main._showpage("settings"));
        return fx(() -> (pagesettings) main._getpage("settings"));
    }

    @Test
    void generalSettingsAndAiToolsSwitch() throws Exception {
        pagesettings p = open();
        String org = "Org " + System.nanoTime() % 100000;
        fx(() -> p._showtab("general"));
        // The spaces around the name test that the saved value is trimmed before it is stored.
        fx(() -> { ((TextField) p._fields.Get("OrgName")).setText(" " + org + " "); UserActions.press(p._root(), "save"); return null; });
        assertEquals(org, fx(() -> db._getsetting("OrgName", "")));
        // An amber threshold of 0 breaks the rule quoted in the toast, so the save is refused.
        // Revert then restores the stored values so the bad number isn't left in the form.
        fx(() -> { ((TextField) p._fields.Get("SpeedAmberMBs")).setText("0"); UserActions.press(p._root(), "save"); return null; });
        assertEquals("Network light: green must be above amber, and amber above 0", fx(() -> main._toastlbl.getText()));
        fx(() -> { UserActions.press(p._root(), "revert"); return null; });
        // The checkbox writes its setting as soon as it changes, with no save press. With a
        // default of "1", only a stored "0" can pass the first check.
        fx(() -> { p._chkaiphoto.setChecked(false); return null; });
        assertEquals("0", fx(() -> db._getsetting("AiPhotoTools", "1")));
        fx(() -> { p._chkaiphoto.setChecked(true); return null; });
        assertEquals("1", fx(() -> db._getsetting("AiPhotoTools", "1")));
    }

    /** Closes the main window and answers "Save and close"; true when the window may close. */
    static boolean saveAndClose() throws Exception {
        // Builds a close request for the main stage without firing it, then wraps it in the event
        // wrapper that the page close check takes.
        WindowEvent ev = new WindowEvent(main._mainform.stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        try {
            return fx(() -> {
                // Test mode with the action "save" makes the close check take "save" as the
                // prompt's answer and record the prompt text in _testlastdialog.
                main._testmode = true;
                main._testdialogaction = "save";
                return main._pagesreadytoclose((NodeWrapper.ConcreteEventWrapper)
                        AbsObjectWrapper.ConvertToWrapper(new NodeWrapper.ConcreteEventWrapper(), ev));
            });
        } finally {
            // Reset in finally so that a failing check never leaves later tests in test mode with
            // a preset answer.
            fx(() -> { main._testmode = false; main._testdialogaction = ""; return null; });
        }
    }

    @Test
    void saveAndCloseSavesWhatWasTyped() throws Exception {
        pagesettings p = open();
        String org = "Typed " + System.nanoTime() % 100000;
        // The text is typed but not saved, so only the close path can store it.
        fx(() -> { ((TextField) p._fields.Get("OrgName")).setText(org); return null; });
        assertTrue(saveAndClose());
        assertEquals("Save changes before closing?", main._testlastdialog);
        assertEquals(org, fx(() -> db._getsetting("OrgName", "")));
    }

    /** Access control's refused save tells why, though the page isn't on screen. */
    @Test
    void aRefusedSaveAndCloseShowsWhy() throws Exception {
        open();
        // Fills only the API key on the access page. The page is left with required fields empty,
        // so its part of the close check refuses, and the toast names the missing fields even
        // though settings is the page on screen.
        PageaccessTest.fill(PageaccessTest.page(), "brivo", "apiKey", "k-1");
        fx(() -> main._showpage("settings"));
        try {
            assertFalse(saveAndClose());
            assertTrue(fx(() -> main._toastlbl.getText()).startsWith("Access control: Fill in first: Client ID, Client secret"));
        } finally {
            fx(() -> { main._showpage("access"); return main._showpage("settings"); });
        }
    }

    @Test
    void dataFolderBackupCompactAndSize() throws Exception {
        pagesettings p = open();
        Path dir = Files.createTempDirectory("a16-data");
        Files.createDirectory(dir.resolve("shared"));
        // shared data folder (the page asks for the folder, then restarts) and back
        assertEquals("", fx(() -> db._usedatafolder(dir.resolve("shared").toString(), true)));
        assertTrue(Files.exists(dir.resolve("shared/garmedor.db")));
        assertEquals(dir.resolve("shared").toString(), fx(() -> db._localget("dataDir", "")));
        assertEquals("", fx(() -> db._usedatafolder("", false)));
        assertEquals("", fx(() -> db._localget("dataDir", "")));
        // backup
        Path bak = dir.resolve("backup.db");
        // The test action takes the target path directly, so no file chooser is involved; the only
        // check is that the file isn't empty.
        fx(() -> p._testaction("backup", bak.toString()));
        assertTrue(Files.size(bak) > 0);
        // compact and size
        fx(() -> p._showtab("data"));
        fx(() -> { UserActions.press(p._root(), "compact"); return null; });
        // Compaction finishes later than the press, so the toast is polled for its result message,
        // with 60 as the limit.
        waitFor(() -> fx(() -> main._toastlbl.getText()).startsWith("Database compacted: "), 60);
        // The size text only needs to contain a digit and a KB or MB unit; (?s) lets the dots
        // match across line breaks.
        assertTrue(fx(() -> p._testaction("dbsize", "")).toString().matches("(?s).*\\d.*(KB|MB).*"));
    }

    @Test
    void cardReaderListedAndRead() throws Exception {
        pagesettings p = open();
        fx(() -> p._showtab("reader"));
        fx(() -> p._loadreaders());
        // More than one entry is needed because index 0 is the "any reader" choice: selecting it
        // below stores an empty CardReader.
        assertTrue(fx(() -> p._cbreader.getItems().getSize()) > 1, () -> "no reader: " + p._lblreaders.getText());
        // choose the reader (kept for this PC), then any reader again
        String kept = fx(() -> db._localget("CardReader", ""));
        String reader = fx(() -> String.valueOf(p._cbreader.getItems().Get(1)));
        fx(() -> { p._cbreader.setSelectedIndex(1); return null; });
        assertEquals(reader, fx(() -> db._localget("CardReader", "")));
        fx(() -> { p._cbreader.setSelectedIndex(0); return null; });
        assertEquals("", fx(() -> db._localget("CardReader", "")));
        fx(() -> db._localput("CardReader", kept));
        // The test press opens the "Read card" window, which must show the label A1B2C3D4 within
        // the limit.
        UserActions.later(() -> { UserActions.press(p._root(), "testreader"); return null; });
        waitFor(() -> fx(() -> UserActions.window("Read card") != null), 30);
        waitFor(() -> UserActions.labelsOf("Read card").contains("A1B2C3D4"), 30);
        fx(() -> { UserActions.window("Read card").close(); return null; });
        // test write: the data is written to the virtual card and read back
        String data = "A16 test " + System.nanoTime() % 100000;
        UserActions.later(() -> { UserActions.press(p._root(), "testwrite"); return null; });
        // Fills the "Test data to write" field with a unique string and presses Save, so the
        // result label can be matched to this run.
        UserActions.answer("Test - write a card", "Save", "Test data to write", data);
        waitFor(() -> fx(() -> UserActions.window("Test - write a card") != null)
                && UserActions.labelsOf("Test - write a card").contains(data + "  -  read back and verified"), 30);
        fx(() -> { UserActions.window("Test - write a card").close(); return null; });
    }

    @Test
    void aboutAndSelfTest() throws Exception {
        pagesettings p = open();
        fx(() -> p._showtab("about"));
        // The support text must include the running app version.
        assertTrue(fx(() -> p._testaction("support", "")).toString().contains(main._app_version));
        fx(() -> p._showtab("data"));
        // Counts the finished self-test entries already in the log, so that a higher count later
        // proves this run has completed.
        int before = Integer.parseInt(fx(() -> db._scalar("SELECT COUNT(*) FROM audit_log WHERE area = 'Self-test' AND action = 'Finished'",
                Common.ArrayToList(new Object[0]))));
        fx(() -> { UserActions.press(p._root(), "selftest"); return null; });
        waitFor(() -> Integer.parseInt(fx(() -> db._scalar("SELECT COUNT(*) FROM audit_log WHERE area = 'Self-test' AND action = 'Finished'",
                Common.ArrayToList(new Object[0])))) > before, 300);
        // the report shows once the run is over
        waitFor(() -> fx(() -> UserActions.window("Diagnostics") != null), 60);
        fx(() -> { UserActions.window("Diagnostics").close(); return null; });
        // the cardholders page's rows were counted once its reload was over: the seeded people, not 0
        pageholders h = fx(() -> (pageholders) main._getpage("cardholders"));
        // Waits until the cardholders page is no longer loading, so that its table size is the
        // full count the self-test compared against.
        waitFor(() -> fx(() -> !h._waiting), 30);
        int n = fx(() -> h._tv.getItems().getSize());
        assertTrue(n > 0);
        // The newest self-test entry for the cardholders rows must equal "Passed n of n", where n
        // is the table's row count; 5 rows would give "Passed 5 of 5".
        assertEquals("Passed " + n + " of " + n, fx(() -> db._scalar("SELECT action || ' ' || detail FROM audit_log WHERE area = 'Self-test'"
                + " AND target = 'Page cardholders rows' ORDER BY id DESC LIMIT 1", Common.ArrayToList(new Object[0]))));
        fx(() -> main._showpage("dashboard"));
    }
}
