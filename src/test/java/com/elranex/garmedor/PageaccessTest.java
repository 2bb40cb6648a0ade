/*
 * Tests the Access control page against a local HTTP server that is started once for the class on
 * a free port. The tests cover a REST setup, an HTTPS setup with a self-signed certificate, the
 * Cardholders menus, automatic sends and a lost card. Every helper works on the FX thread through
 * fx. fill chooses a system and sets its form controls, click and fire press buttons by their
 * user-data tag, and withDialog and menu run actions whose dialogs test mode answers. links and
 * link read the access_links table and one link record. The saved access config is read before the
 * first test and written back after the last.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Access control page from the program's start, against the access-control stand-in. */
class PageaccessTest {
    static HttpServer srv;
    /**
     * Base URL of the local server; each test appends its system's path to it.
     */
    static String base;
    /**
     * The access config as JSON text from before the tests, written back in down.
     */
    static String saved;

    @BeforeAll
    static void up() throws Exception {
        AppHarness.signedIn();
        // Port 0 lets the system pick a free port; the second argument is false here and true for
        // the HTTPS server started in its own test.
        srv = accessserver.AccessServer.start(0, false);
        base = "http://127.0.0.1:" + srv.getAddress().getPort();
        saved = fx(() -> db._getsetting("accessConfig", "{}"));
    }

    /** The program goes on without this stand-in: the access config is put back as it was. */
    @AfterAll
    static void down() throws Exception {
        // Saves the parsed original config back and leaves the page, then stops the server.
        fx(() -> { accesssync._saveconfig(db._parsejson(saved), "tests done"); main._showpage("dashboard"); return null; });
        srv.stop(0);
    }

    static pageaccess page() throws Exception {
        // Shows the page first, so getpage returns the live page instance.
        return fx(() -> { main._showpage("access"); return (pageaccess) main._getpage("access"); });
    }

    /** Chooses the system in the combo and types values into its form. */
    static void fill(pageaccess p, String system, String... kv) throws Exception {
        fx(() -> {
            // The combo index is the system id's position in the page's id list; kv then holds
            // control names and values in turns.
            p._cbsystem.setSelectedIndex(p._sysids.IndexOf(system));
            for (int i = 0; i < kv.length; i += 2) {
                Object c = p._ctls.Get(kv[i]);
                // Text controls get the value typed in; any other control is treated as a combo
                // and selected by the value's index in that control's choice list, which is -1 for
                // a value not in the list.
                if (c instanceof javafx.scene.control.TextInputControl t) t.setText(kv[i + 1]);
                else ((javafx.scene.control.ComboBox<?>) c).getSelectionModel().select(
                        ((java.util.List<?>) p._choicevals.Get(kv[i])).indexOf(kv[i + 1]));
            }
            return null;
        });
    }

    static String note(pageaccess p) throws Exception { return fx(() -> p._lblstatus.getText()); }

    /** Clicks the page's button with that tag, as a user would. */
    static void click(pageaccess p, String tag) throws Exception {
        fx(() -> { fire(p, tag); return null; });
    }

    static void fire(pageaccess p, String tag) {
        // Fires the first button under the page root whose user data equals the tag; with no match
        // nothing happens.
        for (javafx.scene.Node n : ((javafx.scene.Parent) p._rootnode.getObject()).lookupAll(".button"))
            if (tag.equals(n.getUserData())) { ((javafx.scene.control.Button) n).fire(); break; }
    }

    /** Runs the action on the FX thread; while its dialog shows, ticks the boxes with these captions (test mode answers it). */
    interface Act { void run() throws Exception; }

    /**
     * Without the flag, a dialog is expected and waited for.
     */
    static void withDialog(Act action, String... tick) throws Exception { withDialog(true, action, tick); }

    static void withDialog(boolean asks, Act action, String... tick) throws Exception {
        // Test mode with action save answers the coming dialogs with Save; the count taken now
        // marks which dialogs are new.
        int shown = fx(() -> { main._testmode = true; main._testdialogaction = "save"; return main._testdialogcount; });
        try {
            // Queued with runLater and not awaited, so the action can be mid-dialog while the
            // boxes below are ticked.
            javafx.application.Platform.runLater(() -> { try { action.run(); } catch (Exception e) { throw new RuntimeException(e); } });
            fx(() -> {
                // Ticks each check box in any open window whose caption is one of the given ones.
                for (javafx.stage.Window w : javafx.stage.Window.getWindows())
                    for (javafx.scene.Node n : w.getScene().getRoot().lookupAll(".check-box"))
                        if (java.util.List.of(tick).contains(((javafx.scene.control.CheckBox) n).getText())) ((javafx.scene.control.CheckBox) n).setSelected(true);
                return null;
            });
            // Waits for a new dialog only when one is expected; the fixed pause then gives the
            // action's follow-up work time to run.
            if (asks) waitFor(() -> fx(() -> main._testdialogcount) > shown, 30);
            Thread.sleep(600);
        } finally {
            // Test mode is turned off even when the action fails, so later code sees real dialogs.
            fx(() -> { main._testmode = false; main._testdialogaction = ""; return null; });
        }
    }

    static int links(String system, String where) throws Exception {
        // Counts one system's link rows under an extra SQL condition; the count comes back as text
        // and is parsed.
        return Integer.parseInt(fx(() -> db._sql1.ExecQuerySingleResult("SELECT COUNT(*) FROM access_links WHERE system = '" + system + "' AND " + where)));
    }

    @Test
    void restTestLevelsMapSaveSendEveryoneAndTheSentList() throws Exception {
        pageaccess p = page();
        // Points the REST system at the server's /rest path with bearer auth and the levels path.
        fill(p, "rest", "baseUrl", base + "/rest", "authType", "bearer", "authValue", "t0k", "levelsPath", "/levels");
        click(p, "test");
        waitFor(() -> note(p).startsWith("Connected"), 30);
        click(p, "levels");
        waitFor(() -> fx(() -> p._syslevels.getSize()) > 0, 30);
        String first = fx(() -> (String) ((java.util.Map<?, ?>) p._syslevels.Get(0)).get("name"));
        // Selects the last row of the levels table before levels are chosen.
        fx(() -> { p._tvlevels.setSelectedRow(p._tvlevels.getItems().getSize() - 1); return null; });
        // Choosing levels opens a dialog; the box ticked in it is the first level read from the
        // server.
        withDialog(() -> p._chooselevels("*"), first);
        // Before saving, the page reports its unsaved changes as non-empty text.
        assertTrue(fx(() -> p._unsavedtext()).length() > 0);
        click(p, "save");
        assertEquals("rest", fx(() -> accesssync._config().Get("system")));
        withDialog(p::_sendeveryone);
        // Waits for at least one link row and for the page to stop working, then counts the rows
        // sent with success and a user reference.
        waitFor(() -> links("rest", "1=1") > 0 && !fx(() -> p._busy), 30);
        int sent = links("rest", "last_ok = 1 AND user_ref <> ''");
        assertTrue(sent > 0);

        click(p, "sent");
        assertEquals(sent, (int) fx(() -> p._tvsent.getItems().getSize()));
        // The latest last_sync before the resend; the pause of over a second lets the resent row
        // carry a different value, which the wait below compares against.
        String before = fx(() -> db._sql1.ExecQuerySingleResult("SELECT MAX(last_sync) FROM access_links WHERE system = 'rest'"));
        Thread.sleep(1100);
        fx(() -> { p._tvsent.setSelectedRow(0); return null; });
        click(p, "again");
        waitFor(() -> !before.equals(fx(() -> db._sql1.ExecQuerySingleResult("SELECT MAX(last_sync) FROM access_links WHERE system = 'rest'"))), 30);
        // The summary line counts the same people that were counted as sent.
        assertEquals(sent + " people sent to Other system (REST / webhook)", fx(() -> p._lblsent.getText()));
        fx(() -> { p._tvsent.setSelectedRow(0); return null; });
        // Show moves to the Cardholders page for the selected sent person.
        click(p, "show");
        assertEquals("cardholders", fx(() -> main._currentpage));
    }

    @Test
    void net2OverHttpsTrustsTheSelfSignedCertificateAndReadsLevels() throws Exception {
        // Its own HTTPS server, stopped in finally.
        HttpServer tls = accessserver.AccessServer.start(0, true);
        try {
            pageaccess p = page();
            // certPin starts empty, so the check below shows whether testing the connection filled
            // it.
            fill(p, "net2", "server", "https://127.0.0.1:" + tls.getAddress().getPort() + "/net2", "clientId", "A-1",
                    "username", "eng", "password", "pw", "certPin", "");
            // Goes through withDialog because this test press is expected to ask first; test mode
            // answers Save.
            withDialog(() -> fire(p, "test"));
            waitFor(() -> note(p).startsWith("Connected"), 30);
            // After connecting, the pin field holds text containing a colon.
            assertTrue(fx(() -> ((javafx.scene.control.TextField) p._ctls.Get("certPin")).getText()).contains(":"));
            click(p, "levels");
            waitFor(() -> fx(() -> p._syslevels.getSize()) > 0, 30);
        } finally {
            tls.stop(0);
        }
    }

    static String link(String key) throws Exception {
        // Sums up a person's link in source 1 for the rest system as last_op, last_ok and state
        // joined by spaces, or empty text without a link; a good send reads upsert 1 Active.
        return fx(() -> { java.util.Map<?, ?> m = accesssync._link(1, key, "rest").getObject(); return m.isEmpty() ? "" : m.get("last_op") + " " + m.get("last_ok") + " " + m.get("state"); });
    }

    /** Fires the item with that tag in the context menu that is showing; test mode answers what it asks. */
    static void menu(String tag) throws Exception {
        // Only lost and leaver are expected to ask first. The item is looked up in whichever
        // context menu is showing, the menu is hidden before the item fires, and no match throws
        // AssertionError.
        withDialog(tag.equals("lost") || tag.equals("leaver"), () -> {
            for (javafx.stage.Window w : javafx.stage.Window.getWindows())
                if (w instanceof javafx.scene.control.ContextMenu cm && cm.isShowing())
                    for (javafx.scene.control.MenuItem mi : cm.getItems())
                        if (tag.equals(mi.getUserData())) { cm.hide(); mi.fire(); return; }
            throw new AssertionError("no menu item " + tag);
        });
    }

    @Test
    void cardholdersMenuQuickMenuAndStatusChangesReachTheSystem() throws Exception {
        pageaccess p = page();
        fill(p, "rest", "baseUrl", base + "/rest", "authType", "bearer", "authValue", "t0k");
        // Ticks both check boxes before the config is saved.
        fx(() -> { for (var c : new anywheresoftware.b4j.objects.CheckboxWrapper[]{p._chkinactive, p._chksave}) c.setChecked(true); return null; });
        click(p, "save");
        pageholders h = fx(() -> { main._showpage("cardholders"); return (pageholders) main._getpage("cardholders"); });
        // Waits for more than one row in Cardholders, since the steps below use keys 1 and 2.
        waitFor(() -> fx(() -> (int) h._testaction("count", null)) > 1, 30);

        // Cardholders > Access control: send, card lost, leaver
        for (String[] step : new String[][]{{"send", "upsert 1 Active"}, {"lost", "revoke 1 Card revoked"}, {"leaver", "disable 1 Access ended"}}) {
            // Each step selects person 1 and fires the Access control button to open its menu,
            // from which menu then fires the item.
            fx(() -> { h._testaction("select", "1"); h._btnaccess.getObject().fire(); return null; });
            menu(step[0]);
            waitFor(() -> link("1").equals(step[1]), 30);
        }

        // the quick menu (right-click on a row): send; Make inactive ends access, Make active sends again (automatic)
        fx(() -> h._testaction("status", 1));   // All statuses
        for (String[] step : new String[][]{{"acsend", "upsert 1 Active"}, {"deactivate", "disable 1 Access ended"}, {"activate", "upsert 1 Active"}}) {
            // Before each step, waits for key 2 to be listed in the table.
            waitFor(() -> fx(() -> ((java.util.List<?>) h._testaction("keys", null)).contains("2")), 30);
            fx(() -> {
                h._testaction("select", "2");
                javafx.scene.control.TableView<?> tv = (javafx.scene.control.TableView<?>) h._tv.getObject();
                javafx.scene.Node row = tv.lookupAll(".table-row-cell").stream()
                        .filter(n -> ((javafx.scene.control.TableRow<?>) n).isSelected()).findFirst().get();
                // A synthetic click on the selected row opens its context menu; of the flags, the
                // secondary button is down and popupTrigger is true.
                tv.fireEvent(new javafx.scene.input.MouseEvent(row, row, javafx.scene.input.MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5,
                        javafx.scene.input.MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, true, false,
                        new javafx.scene.input.PickResult(row, 5, 5)));
                return null;
            });
            menu(step[0]);
            waitFor(() -> link("2").equals(step[1]), 30);
        }
        // Sets the status filter back to index 0 for the tests that follow.
        fx(() -> h._testaction("status", 0));
    }

    @Test
    void automaticSendsAfterPrintOnACardLinkedOrReplacedAndEndsAccessOnDelete() throws Exception {
        pageaccess p = page();
        fill(p, "rest", "baseUrl", base + "/rest", "authType", "bearer", "authValue", "t0k");
        // Ticks the three check boxes before the config is saved.
        fx(() -> { for (var c : new anywheresoftware.b4j.objects.CheckboxWrapper[]{p._chkprint, p._chkcard, p._chkinactive}) c.setChecked(true); return null; });
        click(p, "save");
        // A unique employee id per run; saveholder with id 0 returns the new holder's numeric key,
        // kept here as text.
        String emp = "AC" + System.nanoTime();
        String key = String.valueOf((int) fx(() -> db._saveholder(0, anywheresoftware.b4a.keywords.Common.createMap(new Object[]{
                "employee_id", emp, "first_name", "Lena", "last_name", "Auto", "status", "Active"}))));

        // what the print page hands over once the badge is printed
        fx(() -> { accesssync._afterprint(main._ds, anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{
                anywheresoftware.b4a.keywords.Common.createMap(new Object[]{"_key", key, "FullName", "Lena Auto", "EmployeeID", emp, "Status", "Active"}).getObject()})); return null; });
        // The print hand-over alone leads to an upsert, with no further call.
        waitFor(() -> link(key).equals("upsert 1 Active"), 30);

        // the encoder links a card: it is sent; the card lookup replaces it: the old one is switched off, the new one sent
        fx(() -> { db._linkcard(1, key, "Lena Auto", emp, "0A0B0C0D", "168496141", "Mifare", "", true); accesssync._cardlinked(1, key); return null; });
        // Waits until the link records the first card's number.
        waitFor(() -> "168496141".equals(fx(() -> accesssync._link(1, key, "rest").Get("card_number"))), 30);
        fx(() -> { db._linkcard(1, key, "Lena Auto", emp, "0F0F0F0F", "252645135", "Mifare", "", true);
            // The replaced call gets the old card number in a list; the wait below checks that the
            // link now carries the new number.
            accesssync._cardreplaced(1, key, anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{"168496141"})); return null; });
        waitFor(() -> "252645135".equals(fx(() -> accesssync._link(1, key, "rest").Get("card_number"))), 30);

        // deleted in Cardholders: access ends
        pageholders h = fx(() -> { main._showpage("cardholders"); return (pageholders) main._getpage("cardholders"); });
        // Waits for the new person to be in the table before selecting and deleting them; delete
        // asks first and test mode answers Save.
        waitFor(() -> fx(() -> ((java.util.List<?>) h._testaction("keys", null)).contains(key)), 30);
        withDialog(() -> { h._testaction("select", key); h._testaction("delete", null); });
        waitFor(() -> link(key).equals("disable 1 Access ended"), 30);
    }

    /** Lost, then sent again: the person is updated, the revoked card isn't sent again and stays off in the system, also when its number is sent converted. */
    @Test
    void aCardReportedLostStaysOffWhenThePersonIsSentAgain() throws Exception {
        pageaccess p = page();
        // cardNumberAs is set to dec2hex, so the check at the end covers a card whose number is
        // sent converted.
        fill(p, "verkada", "apiBase", base + "/verkada", "apiKey", "k-1", "cardNumberAs", "dec2hex");
        click(p, "save");
        String emp = "LC" + System.nanoTime();
        String key = String.valueOf((int) fx(() -> db._saveholder(0, anywheresoftware.b4a.keywords.Common.createMap(new Object[]{
                "employee_id", emp, "first_name", "Lou", "last_name", "Card", "card_number", "12345678", "status", "Active"}))));
        // Reads last_op and revoked as one text, such as upsert 0 before the loss and revoke 1
        // after it.
        String sql = "SELECT last_op || ' ' || revoked FROM access_links WHERE system = 'verkada' AND person_key = '" + key + "'";
        // Send, report lost, send again; only the lost step is expected to ask. The last step
        // expects revoked to stay 1.
        for (String[] step : new String[][]{{"send", "upsert 0"}, {"lost", "revoke 1"}, {"send", "upsert 1"}}) {
            withDialog(step[0].equals("lost"), () -> { if (step[0].equals("lost")) accesssync._lostcard(main._ds, key);
                else accesssync._sendnow(main._ds, anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{key})); });
            waitFor(() -> step[1].equals(fx(() -> db._sql1.ExecQuerySingleResult(sql))), 30);
        }
        var http = java.net.http.HttpClient.newHttpClient();
        var text = java.net.http.HttpResponse.BodyHandlers.ofString();
        // Gets a token from the server with the API key, then reads the person by external id as
        // the system holds them.
        String token = (String) db._parsejson(http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/verkada/token"))
                .header("x-api-key", "k-1").POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(), text).body()).Get("token");
        Object cards = db._parsejson(http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                base + "/verkada/access/v1/access_users/user?external_id=" + emp)).header("x-verkada-auth", token).build(), text).body()).Get("cards");
        // The person holds exactly one card, and it is inactive.
        assertEquals("[false]", ((java.util.List<?>) cards).stream().map(c -> ((java.util.Map<?, ?>) c).get("active")).toList().toString());
    }
}
