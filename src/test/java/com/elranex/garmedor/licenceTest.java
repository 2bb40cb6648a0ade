/*
 * Checks the licence parts against a licence server that refuses every request. The tests cover
 * the pill's text and visibility, the resend request ending in a refusal toast, a licence check
 * that completes but leaves printing off, and the print gate whose Cancel writes no print_log row.
 * They also cover the administrator reset from the login page, which shows a request code and
 * refuses every entered code. The reset test signs out and always signs back in as the
 * administrator.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.BA;
import java.lang.reflect.Field;
import javafx.scene.control.TextArea;
import org.junit.jupiter.api.Test;

/** The licence pill and dialog, the check, the print gate and the administrator reset, against the refusing stand-in. */
class licenceTest {
    @Test
    void pillDialogAndCheckAgainstTheRefusingServer() throws Exception {
        AppHarness.signedIn();
        assertEquals("Licence needed", fx(() -> main._btnlicence.getText()));
        assertTrue(fx(() -> main._btnlicence.getVisible()));
        // the pill opens the licence dialog; "Email me my key" asks the server and shows its refusal
        UserActions.later(() -> main._licencebtn_click());
        // The pill's dialog is answered with its "Email me my key" button, which opens the next
        // dialog answered below.
        UserActions.answer("Licence", "Email me my key");
        UserActions.answer("Email me my licence key", "Send", "Email", "ada@example.org");
        // Polls until the toast shows the server's refusal of the resend.
        waitFor(() -> fx(() -> main._toastlbl.getText()).contains("refuses this request (resend)"), 30);
        // a check reaches the server, stays refused and clears _checking
        BA.ResumableSub check = fx(() -> licence._checknow(true).getObject());
        waitFor(() -> check.completed, 30);
        // returnValue is not public, so it is read by reflection; the check's own result must be
        // true while the licence stays refused.
        Field answered = BA.ResumableSub.class.getDeclaredField("returnValue");
        answered.setAccessible(true);
        assertEquals(true, answered.get(check));
        assertFalse(fx(() -> licence._checking));
        // After the refused check, printing stays off and the pill keeps its text.
        assertFalse(fx(() -> licence._canprint()));
        assertEquals("Licence needed", fx(() -> main._btnlicence.getText()));
    }

    @Test
    void printBadgesStopsAtTheLicenceMessage() throws Exception {
        AppHarness.signedIn();
        fx(() -> main._showpage("print"));
        pageprint p = fx(() -> (pageprint) main._getpage("print"));
        // Counts print_log rows before the attempt; the scalar comes back as text.
        int logged = Integer.parseInt(fx(() -> db._scalar("SELECT COUNT(*) FROM print_log", anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[0]))));
        // Selects all again on each poll until the selected keys are no longer "[]", since the
        // records may arrive after the page opens.
        waitFor(() -> { fx(() -> p._testaction("selectall", "")); return !fx(() -> p._testaction("keys", "")).toString().equals("[]"); }, 30);
        // Printing waits in the licence dialog, so it starts with later.
        UserActions.later(() -> p._testaction("print", ""));
        waitFor(() -> fx(() -> UserActions.window("Licence needed") != null), 30);
        assertTrue(UserActions.labelsOf("Licence needed").contains("Printing badges needs a licence"));
        UserActions.answer("Licence needed", "Cancel");
        // Cancel in the licence dialog leaves print_log at the same count.
        assertEquals(logged, Integer.parseInt(fx(() -> db._scalar("SELECT COUNT(*) FROM print_log", anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[0])))));
        fx(() -> main._showpage("dashboard"));
    }

    @Test
    void adminResetMakesARequestAndRefusesEveryCode() throws Exception {
        AppHarness.signedIn();
        try {
            UserActions.later(() -> main._signoutnow(""));
            waitFor(() -> fx(() -> main._loginpage._isshowing()), 30);
            UserActions.later(() -> main._loginpage._lgreset_click());
            String title = "Reset the administrator password";
            waitFor(() -> fx(() -> UserActions.window(title) != null), 30);
            // (?s) lets .* cross lines; the request code shows as two groups of five uppercase hex
            // digits joined by a hyphen.
            assertTrue(UserActions.labelsOf(title).matches("(?s).*\\b[0-9A-F]{5}-[0-9A-F]{5}\\b.*"));
            fx(() -> {
                javafx.scene.Parent r = UserActions.window(title).getScene().getRoot();
                ((TextArea) UserActions.find(r, n -> n instanceof TextArea)).setText("ABCDE-FGHIJ-KLMNO\nPQRST");
                UserActions.press(r, "check");
                return null;
            });
            assertTrue(UserActions.labelsOf(title).contains("every code is refused"));
            fx(() -> { UserActions.press(UserActions.window(title).getScene().getRoot(), "close"); return null; });
        } finally {
            // The shared program goes back to the administrator even when an assertion fails.
            authTest.signInAs("admin", "Secret-pass-1", false);
        }
    }
}
