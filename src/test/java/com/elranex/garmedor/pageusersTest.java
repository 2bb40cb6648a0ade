/*
 * Drives the users page and the account rules behind it. The first test takes one new user through
 * add, search, edit, password reset, disable, enable and delete, and checks each step in the users
 * table through one. It also checks that the row stays selected after add and after edit. The
 * second test deactivates every other active administrator so that the signed-in user is the only
 * one left. It then checks that the one-administrator rule refuses changes to that user, adds and
 * removes a second administrator, and reactivates the others in finally.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The Users page: list, search, add, edit, reset password, disable/enable, delete, and the one-administrator rule. */
class pageusersTest {
    /**
     * Runs a single-value query on the UI thread with the arguments as its parameter list; results
     * come back as text, so the checks below compare against "0", "1" and ids as strings.
     */
    static String one(String sql, Object... args) throws Exception {
        return fx(() -> db._scalar(sql, Common.ArrayToList(args)));
    }

    @Test
    void addSearchEditResetToggleDelete() throws Exception {
        AppHarness.signedIn();
        String u = "uu" + System.nanoTime() % 100000;
        fx(() -> main._showpage("users"));
        pageusers p = fx(() -> (pageusers) main._getpage("users"));
        Object root = fx(() -> p._root());
        UserActions.later(() -> { UserActions.press(root, "add"); return null; });
        // The role is chosen as "Operator" but stored as "operator", as the check below shows.
        UserActions.answer("New user", "Save", "Full name", "Uma Unit", "Username", u, "Role", "Operator",
                "Password (at least", "pass-word-1", "Repeat password", "pass-word-1");
        // The dialog closing marks the end of the save, so the id is read only after that.
        waitFor(() -> fx(() -> UserActions.window("New user") == null), 30);
        String id = one("SELECT id FROM users WHERE username = ?", u);
        assertEquals("operator", one("SELECT role FROM users WHERE id = ?", id));
        // the new user is the selected row
        assertEquals(id, fx(() -> String.valueOf(ui._rowkey(p._tv.getSelectedRowValues()))));
        // search
        fx(() -> { p._tfsearch.setText(u); return null; });
        // Setting the search text filters at once; the unique username leaves exactly 1 row.
        assertEquals(1, fx(() -> p._testaction("count", "")));
        // edit: saved and still selected
        UserActions.later(() -> { UserActions.press(root, "edit"); return null; });
        UserActions.answer("Edit user", "Save", "Full name", "Uma Renamed");
        waitFor(() -> one("SELECT full_name FROM users WHERE id = ?", id).equals("Uma Renamed"), 30);
        assertEquals(id, fx(() -> String.valueOf(ui._rowkey(p._tv.getSelectedRowValues()))));
        // reset password
        UserActions.later(() -> { UserActions.press(root, "password"); return null; });
        UserActions.answer("Reset password", "Reset password", "New password", "new-pass-22", "Repeat new password", "new-pass-22");
        // _verify returns a map that holds "_error" when sign-in fails, so the loop waits until
        // the new password is accepted.
        waitFor(() -> !fx(() -> auth._verify(u, "new-pass-22").ContainsKey("_error")), 30);
        // disable, enable
        fx(() -> { UserActions.press(root, "toggle"); return null; });
        assertEquals("0", one("SELECT active FROM users WHERE id = ?", id));
        fx(() -> { UserActions.press(root, "toggle"); return null; });
        assertEquals("1", one("SELECT active FROM users WHERE id = ?", id));
        // delete
        UserActions.later(() -> { UserActions.press(root, "delete"); return null; });
        UserActions.answer("Delete user", "Delete");
        waitFor(() -> one("SELECT COUNT(*) FROM users WHERE id = ?", id).equals("0"), 30);
        // Clears the search so later tests see every user.
        fx(() -> { p._tfsearch.setText(""); return null; });
    }

    @Test
    void oneActiveAdministratorAlwaysStays() throws Exception {
        AppHarness.signedIn();
        int me = fx(() -> auth._userid());
        List<Object> others = fx(() -> {
            List<Object> l = new java.util.ArrayList<>();
            for (Object m : db._query("SELECT id FROM users WHERE role = 'admin' AND active = 1 AND id <> ?",
                    Common.ArrayToList(new Object[]{me})).getObject()) l.add(((java.util.Map<?, ?>) m).get("id"));
            return l;
        });
        try {
            for (Object o : others) fx(() -> { db._sql1.ExecNonQuery2("UPDATE users SET active = 0 WHERE id = ?", Common.ArrayToList(new Object[]{o})); return null; });
            // With the signed-in user as the only active administrator, both of these changes to
            // that user get the same refusal.
            assertEquals("There must always be at least one active administrator.", fx(() -> auth._adminproblem(me, "operator", true, false)));
            assertEquals("There must always be at least one active administrator.", fx(() -> auth._adminproblem(me, "", false, true)));
            // Saving with id 0 creates a new active administrator and returns its id.
            int other = fx(() -> auth._saveuser(0, Common.createMap(new Object[]{"username", "ad" + System.nanoTime() % 100000,
                    "full_name", "Second Admin", "role", "admin", "active", true})));
            // With a second active administrator, the same role change is allowed, shown by an
            // empty message.
            assertEquals("", fx(() -> auth._adminproblem(me, "operator", true, false)));
            fx(() -> auth._deleteuser(other));
            // After the second administrator is deleted, keeping the signed-in user as an active
            // administrator raises no problem.
            assertFalse(fx(() -> auth._adminproblem(me, "admin", true, false)).length() > 0);
        } finally {
            // Reactivates each administrator switched off above, even when an assertion failed.
            for (Object o : others) fx(() -> { db._sql1.ExecNonQuery2("UPDATE users SET active = 1 WHERE id = ?", Common.ArrayToList(new Object[]{o})); return null; });
        }
    }
}
