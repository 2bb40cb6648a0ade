/*
 * Checks that Engine.checkBarcode returns an empty string for valid input and a readable reason
 * otherwise. For example, the EAN-13 digits 400638133393 weighted 1,3,1,3 sum to 89, so the check
 * digit must be 1.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BarcodesTest {
    @Test
    void badInputGivesAReadableMessage() {
        assertEquals("", Engine.checkBarcode("EAN13", "4006381333931"));
        assertEquals("EAN13 check digit should be 1", Engine.checkBarcode("EAN13", "4006381333932"));
        assertEquals("CODE39 takes A-Z, 0-9, space and - . $ / + % only, not '_'", Engine.checkBarcode("CODE39", "A_B"));
    }
}
