/*
 * Checks the licence state with no server token: printing stays off, saving a malformed token
 * throws, a reset code is refused, and licenceKey normalises keys.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest {
    @Test
    void withNoServerTokenPrintingIsRefused(@TempDir Path app) {
        Map<String, Object> st = LicJson.map(Engine.licenceInit(app.toString()));
        assertEquals("none", st.get("state"));
        assertEquals(false, st.get("canPrint"));
        // Saving a malformed licence token throws rather than returning a status.
        assertThrows(RuntimeException.class, () -> Engine.licenceSave("licence", "e30.AAAA"));
        assertEquals(false, LicJson.map(Engine.licenceStatus()).get("canPrint"));
    }

    @Test
    void everyResetCodeIsRefused() {
        String nonce = Engine.licenceResetNonce();
        Map<String, Object> r = LicJson.map(Engine.licenceResetCheck("ABCDE\nFGHIJ", nonce));
        assertEquals(false, r.get("ok"));
        assertFalse(LicJson.s(r, "error").isEmpty());
    }

    @Test
    void keysAreThirtyLettersAndDigits() {
        // Spaces and dashes are dropped and letters upper-cased; anything but 30 characters after
        // that gives an empty string.
        assertEquals("ABCDE12345ABCDE12345ABCDE12345", Engine.licenceKey(" abcde-12345-ABCDE-12345-abcde-12345 "));
        assertEquals("", Engine.licenceKey("ABCDE-12345"));
    }
}
