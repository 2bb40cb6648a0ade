package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Sharing page from the program's start: against the refusing licence stand-in every server action stops at the licence check. */
class PagesharingTest {
    @Test
    void thePageShowsTheStateAndEachServerActionStopsAtTheLicence() throws Exception {
        AppHarness.signedIn();
        pagesharing p = fx(() -> { main._showpage("sharing"); return (pagesharing) main._getpage("sharing"); });
        assertEquals("sharing", fx(() -> main._currentpage));
        assertTrue(fx(() -> p._lblstatus.getText()).startsWith("Sharing needs a licence"));
        assertTrue(fx(() -> p._lblthis.getText()).contains("doesn't share yet"));
        for (String tag : new String[]{"setup", "check", "connect", "invite", "send"}) {
            // an action is ignored while the page or the module still waits on the server
            waitFor(() -> fx(() -> !p._working && !sharing._busy), 30);
            int shown = fx(() -> { main._testmode = true; main._testdialogaction = ""; main._testlastdialog = ""; return main._testdialogcount; });
            try {
                AppHarness.press(p._root(), tag);
                waitFor(() -> fx(() -> main._testdialogcount) > shown, 30);
                assertEquals("Sharing needs a licence", fx(() -> main._testlastdialog), tag);
            } finally {
                fx(() -> { main._testmode = false; return null; });
            }
        }
        Thread.sleep(500);
        assertEquals(0, fx(() -> sharing._pointof(main._ds._sourceid()).getSize()));
    }
}
