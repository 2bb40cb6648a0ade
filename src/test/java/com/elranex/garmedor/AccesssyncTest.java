/*
 * Checks, through the running program, that a failed upsert to an access system keeps the link
 * data of an earlier successful one.
 */
package com.elranex.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import org.junit.jupiter.api.Test;

class AccesssyncTest {
    @Test
    void aFailedSendKeepsWhatWasSentBeforeInAccessLinks() throws Exception {
        AppHarness.signedIn();
        String name = "Ann Lee " + System.nanoTime();
        String got = AppHarness.fx(() -> {
            // Source 9003 is used only here, and its rows are deleted before the answer is
            // returned.
            Map person = Common.createMap(new Object[]{"key", "7", "fullName", name, "employeeId", "E7", "cardNumber", "1234", "active", true});
            accesssync._store(9003, "rest", person, "upsert", Common.createMap(new Object[]{"ok", true, "userRef", "u-9", "cardNumber", "1234", "message", "Created"}));
            accesssync._store(9003, "rest", person, "upsert", Common.createMap(new Object[]{"ok", false, "error", "HTTP 500"}));
            accesssync._keychanged(9003, "7", "8");
            Map row = new Map();
            row.setObject((java.util.Map) accesssync._recentlinks("rest", name, 10).Get(0));
            db._sql1.ExecNonQuery("DELETE FROM access_links WHERE source_id = 9003");
            return row.Get("person_key") + "|" + row.Get("card_number") + "|" + row.Get("user_ref")
                    + "|" + row.Get("last_ok") + "|" + row.Get("last_result") + "|" + row.Get("state");
        });
        // The key follows the change from 7 to 8, while the card and user ref from the success
        // survive; last_ok and last_result show the failure.
        assertEquals("8|1234|u-9|0|HTTP 500|Active", got);
    }
}
