/*
 * Checks sign-in and session work against the shared signed-in program. The tests cover the
 * kept-session token and its resume, an operator's page limits, password change and profile edit
 * through the program's dialogs, a forced sign-out after the password changes elsewhere, password
 * rules, and the per-PC and per-account lock-outs. signInAs is also used by licenceTest. Each test
 * ends signed in as the administrator with the standard password, so later tests start from the
 * same state.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import org.junit.jupiter.api.Test;

/** Sign-in and session jobs from the login page and the profile menu. */
class authTest {
    /**
     * Built once for the class: "op" plus the last five digits of nanoTime, for example 123456789
     * gives "op56789", so repeated runs on one database seldom reuse a name.
     */
    static final String U = "op" + System.nanoTime() % 100000;

    static void signInAs(String user, String pass, boolean keep) throws Exception {
        if (fx(() -> auth._signedin())) {
            // Signing out runs through later, so the test does not wait on a dialog the sign-out
            // may show.
            UserActions.later(() -> main._signoutnow(""));
            waitFor(() -> fx(() -> !auth._signedin() && main._loginpage._isshowing()), 30);
        }
        fx(() -> {
            main._loginpage._tfuser.setText(user);
            main._loginpage._pfpass.setText(pass);
            main._loginpage._chkremember.setChecked(keep);
            main._loginpage._submit();
            return null;
        });
        // Sign-in only counts as done once the dashboard is current.
        waitFor(() -> fx(() -> auth._signedin() && main._currentpage.equals("dashboard")), 30);
    }

    static int operator(String user, String pass) throws Exception {
        // Id 0 makes saveuser create a new user; the returned id is used to change this user's row
        // directly.
        return fx(() -> auth._saveuser(0, Common.createMap(new Object[]{"username", user, "full_name", "Olga Operator",
                "role", "operator", "active", true, "password", pass})));
    }

    @Test
    void signOutSignInKeptAndResume() throws Exception {
        AppHarness.signedIn();
        signInAs("admin", "Secret-pass-1", true);
        // Keeping the session stores a local token, read back as authToken.
        String token = fx(() -> db._localget("authToken", ""));
        assertFalse(token.isEmpty());
        // the program starting again finds the kept session
        fx(() -> { auth._user = new Map(); return null; });
        assertTrue(fx(() -> auth._resumesession()));
        assertEquals("admin", fx(() -> auth._signedinname()));
        // signing out drops this PC's token
        UserActions.later(() -> main._signoutnow(""));
        waitFor(() -> fx(() -> main._loginpage._isshowing()), 30);
        assertEquals("", fx(() -> db._localget("authToken", "")));
        // The token table holds the token's SHA-256 hash, computed here by the program's own
        // sha256 method; the scalar comes back as text.
        assertEquals("0", fx(() -> db._scalar("SELECT COUNT(*) FROM user_tokens WHERE token_hash = ?",
                Common.ArrayToList(new Object[]{main._eng.RunMethod("sha256", new Object[]{token})}))));
        signInAs("admin", "Secret-pass-1", false);
    }

    @Test
    void operatorJobsAndForcedSignOut() throws Exception {
        AppHarness.signedIn();
        int id = operator(U, "first-pass-1");
        try {
            signInAs(U, "first-pass-1", false);
            // role-based access: an operator opens no admin page
            fx(() -> main._showpage("users"));
            assertEquals("dashboard", fx(() -> main._currentpage));
            assertFalse(fx(() -> auth._canopen("settings")));
            assertTrue(fx(() -> auth._canopen("log")));
            // change own password from the profile menu
            UserActions.later(() -> main._changemypassword());
            UserActions.answer("Change password", "Change password", "Current password", "first-pass-1",
                    "New password", "second-pass-2", "Repeat new password", "second-pass-2");
            waitFor(() -> fx(() -> UserActions.window("Change password") == null), 30);
            // verify returns a map; with no _error key, the new password is accepted.
            assertFalse(fx(() -> auth._verify(U, "second-pass-2").ContainsKey("_error")));
            // edit own profile
            UserActions.later(() -> main._editmyprofile());
            UserActions.answer("My profile", "Save", "Your name", "Olga Renamed");
            waitFor(() -> fx(() -> auth._displayname(auth._user).equals("Olga Renamed")), 30);
            // an administrator resets the password on another PC: the next account check signs out
            fx(() -> { db._sql1.ExecNonQuery2("UPDATE users SET pw_changed = 'elsewhere' WHERE id = ?", Common.ArrayToList(new Object[]{id})); return null; });
            // Runs the timer's account check at once instead of waiting for its next tick.
            fx(() -> main._speedtimer_tick());
            assertFalse(fx(() -> auth._signedin()));
            assertTrue(fx(() -> main._loginpage._isshowing()));
        } finally {
            signInAs("admin", "Secret-pass-1", false);
        }
    }

    @Test
    void passwordRulesAndLockOut() throws Exception {
        AppHarness.signedIn();
        assertEquals("The password needs at least 8 characters.", fx(() -> auth._passwordproblem("short")));
        // Ten spaces pass the length rule and hit the spaces-only rule.
        assertEquals("The password can't be only spaces.", fx(() -> auth._passwordproblem("          ")));
        String user = U + "L";
        operator(user, "right-pass-1");
        try {
            String last = "";
            for (int i = 1; i <= 10; i++) {
                // The per-PC lock is cleared before each try, so the account's own count can reach
                // ten.
                fx(() -> { auth._lockeduntil = 0; return null; });
                final String pw = "wrong-" + i;
                last = fx(() -> auth._signin(user, pw, false));
                // After the fifth wrong password, the PC-level lock refuses even the right
                // password.
                if (i == 5) assertTrue(fx(() -> auth._signin(user, "right-pass-1", false)).startsWith("Too many failed attempts"));
            }
            // The tenth wrong password still gets the plain message.
            assertEquals("Wrong username or password.", last);
            fx(() -> { auth._lockeduntil = 0; return null; });
            // ten wrong passwords lock the account even for the right one
            assertTrue(fx(() -> auth._signin(user, "right-pass-1", false)).startsWith("Too many wrong passwords for this account"));
            // Failed sign-in attempts leave the administrator signed in.
            assertTrue(fx(() -> auth._signedinname()).equals("admin"));
        } finally {
            // Both counters are cleared, so later sign-ins in any class are not refused.
            fx(() -> { auth._lockeduntil = 0; auth._failures = 0; return null; });
        }
    }
}
