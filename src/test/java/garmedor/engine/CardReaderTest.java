/*
 * Runs NFC read and write jobs against a virtual card served through pcscd, and checks UID
 * formatting and the reverse lookup from a formatted UID. Each job starts through Engine.nfcStart
 * and is polled until it leaves the waiting and working states. Card tests are skipped when no
 * reader is present.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The card tests use the virtual card on pcscd (stubs/virtualcard/start.sh, default MIFARE Classic A1B2C3D4). */
class CardReaderTest {

    private static final Map<String, Object> CHIP = LicJson.obj("type", "chip", "enabled", true, "data", "{EmployeeID}",
            "dataFormat", "text", "sector", 1, "key", "FFFFFFFFFFFF", "keyType", "A");

    private static Map<String, Object> job(String mode, Map<String, Object> rec, String lastUid) throws Exception {
        Assumptions.assumeFalse(Engine.nfcReaders().isEmpty(), "no card reader: " + Engine.nfcError());
        // Waits up to 15000 for a card, reports UIDs in dec format, and passes lastUid so the card
        // just encoded can be refused.
        Engine.nfcStart(mode, "", CHIP, rec, 15000, "dec", lastUid);
        Map<String, Object> m;
        do {
            Thread.sleep(100);
            m = LicJson.map(Engine.nfcPoll());
        } while (List.of("waiting", "working").contains(LicJson.s(m, "state")));
        return m;
    }

    @Test
    void writesARecordReadsItBackAndFormatsTheUid() throws Exception {
        Map<String, Object> w = job("write", LicJson.obj("EmployeeID", "E-20417"), "");
        assertEquals("done", w.get("state"), LicJson.s(w, "message"));
        assertEquals(true, w.get("written"));
        Map<String, Object> r = job("read", LicJson.obj(), "");
        assertEquals("E-20417", r.get("data"));
        assertEquals("MIFARE Classic 1K", r.get("cardType"));
        // The UID A1B2C3D4 read as one hex number is 0xA1B2C3D4 = 2712847316; reversed, 0xD4C3B2A1
        // = 3569595041.
        assertEquals("2712847316", r.get("uid"));
        String hex = LicJson.s(r, "uidHex");
        String[] want = {"A1B2C3D4", "D4C3B2A1", "2712847316", "3569595041", "3569595041"};
        String[] fmts = {"hex", "hexrev", "dec", "decrev", "dec10"};
        for (int i = 0; i < fmts.length; i++) assertEquals(want[i], Engine.nfcFormatUid(hex, fmts[i]));
    }

    @Test
    void theCardJustEncodedForSomeoneElseIsRefused() throws Exception {
        // lastUid is the virtual card's own UID in lower case, so the write is refused and the
        // match ignores case.
        Map<String, Object> m = job("write", LicJson.obj("EmployeeID", "E-1"), "a1b2c3d4");
        assertEquals("error", m.get("state"));
        assertEquals("A1B2C3D4", m.get("uidHex"));
    }

    @Test
    void everyFormatOfAUidLeadsBackToIt() {
        for (String uid : new String[]{"04A1B2C3D4E5F6", "00A1B2C3"})
            for (String f : new String[]{"hex", "hexrev", "dec", "decrev"})
                assertTrue(Engine.nfcCandidates(Engine.nfcFormatUid(uid, f)).contains(uid), uid + " " + f);
        // For the seven-byte UID, dec10 gives its first four bytes reversed as decimal: 0xC3B2A104
        // = 3283263748, which leads back to 04A1B2C3.
        assertEquals("3283263748", Engine.nfcFormatUid("04A1B2C3D4E5F6", "dec10"));
        assertTrue(Engine.nfcCandidates("3283263748").contains("04A1B2C3"));
    }

    @Test
    void selfTestPassesOnSimulatedCards() {
        assertEquals("", Engine.nfcSelfTest());
    }
}
