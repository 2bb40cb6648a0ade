/*
 * Turns a design's magstripe element into encoder commands for one record: settingsOf reads the
 * stripe off the back side, and commands or magPreview merge the record into each track and format
 * it for a printer profile.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MagStripeTest {
    private static final Map<String, Object> REC = LicJson.obj("EmployeeID", "20417", "LastName", "Okafor", "FirstName", "Ada");

    @Test
    void printCommandsForARecordFromTheDesignsStripe() {
        Map<String, Object> stripe = LicJson.obj("type", "magstripe", "coercivity", "L",
                "t1", "{EmployeeID}^{LastName}/{FirstName}", "t2", "{EmployeeID}=1");
        Map<String, Object> design = LicJson.obj("back", LicJson.obj("elements", List.of(stripe)));
        Map<String, Object> ms = MagStripe.settingsOf(design);
        assertEquals(true, ms.get("enabled"));
        // Track 1 is upper-cased and wrapped in % and ?, track 2 in ; and ?; coercivity L becomes
        // COEL, and each track gets its own BPI and MPC setting.
        assertEquals(List.of("~1,BPI210,MPC7,COEL,%20417^OKAFOR/ADA?", "~2,BPI75,MPC5,COEL,;20417=1?"),
                MagStripe.commands(ms, REC, "magicard", LicJson.obj()));
        // A pattern of the printer profile replaces the profile's own syntax for its track.
        assertEquals(List.of("~1%20417^OKAFOR/ADA?", "T2:;20417=1?"),
                MagStripe.commands(ms, REC, "magicard-short", LicJson.obj("2", "T2:{data}")));
    }

    @Test
    void printPagePreviewTakesTheMagBlockAndNamesABadTrack() {
        Map<String, Object> mag = LicJson.obj("enabled", true, "t1", "", "t2", "{LastName}", "t3", "", "coercivity", "H");
        // Track 2 holds digits only, so a merged surname is reported by track instead of encoded;
        // empty tracks are left out.
        assertEquals("Track 2 takes digits only: OKAFOR", Engine.magPreview(mag, REC, "fargo", LicJson.obj()));
        mag.put("t2", "{EmployeeID}");
        assertEquals("~2=;20417?", Engine.magPreview(mag, REC, "fargo", LicJson.obj()));
    }
}
