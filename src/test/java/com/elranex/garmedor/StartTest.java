package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsToTheLoginPageAndCreatesTheFirstAdministrator() throws Exception {
        AppHarness.start();
        assertTrue(fx(() -> main._mainform.stage.isShowing()));
        AppHarness.signedIn();
        assertEquals("dashboard", fx(() -> main._currentpage));
        assertEquals(auth._role_admin, fx(() -> auth._role()));
    }
}
