/*
 * Tests the updates module: release notes split into per-release maps, dotted versions compared
 * part by part, and a full update check started from the settings page's About tab against a local
 * update server. The update check points the module's API address and key at that server and puts
 * both back in the finally block.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import updateserver.UpdateServer;

class updatesTest {
    @Test
    void releaseNotesAreSplitIntoReleasesNewestFirst() throws Exception {
        // Two releases under two heading styles, the older first. The parsed list puts the newer
        // first and drops the '-' and '*' bullet markers from its items.
        String notes = "1.21.30 (2026-10-28)\n- fixed a crash\n\nVersion 1.22.0 - 2026-11-02\n- Printing: faster preview\n* README.md: updated";
        anywheresoftware.b4a.objects.collections.List r = updates._releasenotes(notes, "1.22.0");
        assertEquals(2, r.getSize());
        Map<?, ?> first = (Map<?, ?>) r.Get(0);
        assertEquals("1.22.0", first.get("ver"));
        assertEquals("2026-11-02", first.get("date"));
        assertEquals(List.of("Printing: faster preview", "README.md: updated"), first.get("items"));
        // _notelead gives the text before the colon, or an empty string when the line has none.
        assertEquals("Printing", updates._notelead("Printing: faster preview"));
        assertEquals("", updates._notelead("fixed a crash"));

        // Notes with no version heading are filed under the version passed in.
        Map<?, ?> plain = (Map<?, ?>) updates._releasenotes("- one change", "2.0.0").Get(0);
        assertEquals("2.0.0", plain.get("ver"));
    }

    @Test
    void versionsCompareByNumberPerPart() throws Exception {
        // Parts compare as numbers, so 20 beats 9 and 1.9.0 is older than 1.21.0, unlike a string
        // comparison. An extra trailing zero part does not make a version newer.
        assertTrue(updates._isnewer("1.21.20", "1.21.9"));
        assertTrue(updates._isnewer("1.22", "1.21.20"));
        assertFalse(updates._isnewer("1.21.20", "1.21.20.0"));
        assertFalse(updates._isnewer("1.9.0", "1.21.0"));
    }

    @Test
    void checkForUpdatesFindsTheSignedOfferAndItsNotes() throws Exception {
        AppHarness.signedIn();
        // Port 0 takes any free port, which is read back when the API address is built.
        UpdateServer server = new UpdateServer(0, "1.22.0");
        // The current address and key are saved so the finally block can restore them.
        String api = fx(() -> updates._api), key = fx(() -> updates._key);
        try {
            fx(() -> {
                updates._api = "http://127.0.0.1:" + server.server.getAddress().getPort() + "/";
                updates._key = server.publicKey;
                main._showpage("settings");
                pagesettings p = (pagesettings) main._getpage("settings");
                p._showtab("about");
                UserActions.press(p._root(), "updates");
                return null;
            });
            waitFor(() -> fx(() -> UserActions.window("Update ID Badge Designer") != null), 30);
            assertEquals("managed", fx(() -> updates._state));
            String shown = UserActions.labelsOf("Update ID Badge Designer");
            assertTrue(shown.contains("1.22.0") && shown.contains("the preview follows the chosen printer") && shown.contains("Download"), shown);
            fx(() -> { UserActions.window("Update ID Badge Designer").close(); return null; });
        } finally {
            server.server.stop(0);
            fx(() -> { updates._api = api; updates._key = key; return main._showpage("dashboard"); });
        }
    }
}
