/*
 * Runs two sites, each with its own SQLite file, through the sharing exchange: Side holds one
 * site's database, its partner id and public key, and the records it currently holds. Sites
 * register each other with sharePartner, then settle passes packages both ways through prepare, a
 * split-and-join upload, commit and receive until neither side has anything left. Received changes
 * appear as review items; shareDecided records which fields a site took, and the next round
 * carries the outcome back. Tests cover conflicts with photos, details kept at one site, resending
 * unacknowledged packages, reconnecting a partner, a reverted partner key and PEM fingerprints.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two garmedor.db files exchanging packages through Engine's share* calls, as the sharing module makes them. */
class SharingExchangeTest {
    /**
     * The fields every prepare, receive and decision compares.
     */
    static final List<Object> FIELDS = List.of("EmployeeID", "FirstName", "LastName", "JobTitle");

    static final class Side {
        final String db;
        final String pid, pub;
        /**
         * The site's current records, each keyed by _key; prepare and receive both read this list,
         * so edits to its maps are what the next package carries.
         */
        final List<Object> recs = new ArrayList<>();

        Side(Path dir, String name) throws Exception {
            db = dir.resolve(name + "-garmedor.db").toString();
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
                // holder_photos is where photo() puts a holder's picture for the sharing calls to
                // pick up; photo_cache is made alongside it.
                c.createStatement().execute("CREATE TABLE holder_photos (holder_id INTEGER PRIMARY KEY, photo BLOB)");
                c.createStatement().execute("CREATE TABLE photo_cache (source_id INTEGER, key TEXT, photo BLOB, PRIMARY KEY (source_id, key))");
            }
            Engine.shareInit(db);
            // Registers this site's own sharing point; pid and pub identify it to the partner.
            Map<String, Object> me = Engine.sharePoint(db, 1, name, true);
            pid = (String) me.get("pid");
            pub = (String) me.get("pub");
        }

        Map<String, Object> add(String key, String id, String first, String job) {
            Map<String, Object> r = new LinkedHashMap<>(Map.of("_key", key, "EmployeeID", id, "FirstName", first,
                    "LastName", "Ash", "JobTitle", job));
            recs.add(r);
            return r;
        }

        void photo(String key, byte[] png) throws Exception {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
                 PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO holder_photos VALUES (?, ?)")) {
                ps.setLong(1, Long.parseLong(key));
                ps.setBytes(2, png);
                ps.executeUpdate();
                // Also drops the share_photo row kept for this holder key (scope 'h'), so the
                // sharing state noted for the old photo is not taken for the new one.
                c.createStatement().execute("DELETE FROM share_photo WHERE scope = 'h' AND rec_key = '" + key + "'");
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> job(String kind, Object... args) throws Exception {
            // Passes a mutable copy of the arguments, polls every 10 ms and fails on any result
            // whose ok is not true.
            int id = Engine.shareStart(kind, new ArrayList<>(List.of(args)));
            while (!Engine.shareDone(id)) Thread.sleep(10);
            Map<String, Object> r = Engine.shareResult(id);
            assertEquals(true, r.get("ok"), String.valueOf(r.get("error")));
            return r;
        }

        Map<String, Object> prepare(Side to, Map<String, Object> opts) throws Exception {
            return job("prepare", db, 1, to.pid, recs, FIELDS, true, opts);
        }

        /** Prepares, uploads in pieces and commits; the joined bytes, or null when nothing goes. */
        byte[] send(Side to) throws Exception {
            // An incremental package: with full and force off, only what changed since the last
            // commit goes.
            Map<String, Object> r = prepare(to, new LinkedHashMap<>(Map.of("full", false, "force", false)));
            if (Boolean.TRUE.equals(r.get("empty"))) return null;
            byte[] bytes = (byte[]) r.get("bytes");
            // Splits into 1000-byte parts and rejoins them, as an upload would; the 2500-byte
            // photos below need several parts.
            byte[] joined = Engine.shareJoin(Engine.shareParts(bytes, 1000));
            assertEquals(Engine.shareSha256(bytes), Engine.shareSha256(joined));
            // Committing the token marks the package as sent, so the next prepare is empty unless
            // something changes.
            assertTrue(Engine.shareCommit(db, r.get("token")));
            return joined;
        }

        void settle(Side b) throws Exception {
            // Each round sends A to B and then B to A; six rounds bound the exchange, and the
            // asserts after it catch anything still pending.
            for (int i = 0; i < 6; i++) {
                byte[] ab = send(b);
                if (ab != null) b.job("receive", b.db, 1, pid, ab, b.recs, FIELDS, true);
                byte[] ba = b.send(this);
                if (ba != null) job("receive", db, 1, b.pid, ba, recs, FIELDS, true);
                if (ab == null && ba == null) return;
            }
        }
    }

    static Side[] pair(Path dir) throws Exception {
        Side a = new Side(dir, "A"), b = new Side(dir, "B");
        // Each side registers the other by pid and public key before any package opens; a first
        // registration returns "new".
        assertEquals("new", Engine.sharePartner(a.db, 1, b.pid, "B", "B Ltd", b.pub));
        assertEquals("new", Engine.sharePartner(b.db, 1, a.pid, "A", "A Ltd", a.pub));
        return new Side[] { a, b };
    }

    @Test
    void aConflictWithAPhotoIsReviewedAndDecided(@TempDir Path dir) throws Exception {
        Side[] s = pair(dir);
        Side a = s[0], b = s[1];
        a.add("100", "E1", "Ann", "Cleaner");
        Map<String, Object> annB = b.add("200", "E1", "Ann", "Driver");
        byte[] png = new byte[2500];
        new java.util.Random(3).nextBytes(png);
        a.photo("100", png);
        a.settle(b);

        List<Map<String, Object>> items = Engine.shareItems(b.db, 1, a.pid);
        assertEquals(1, items.size());
        Map<String, Object> it = items.get(0);
        assertEquals("change", it.get("kind"));
        // Both sites hold E1 with different job titles, so B's item is a conflicting change that
        // carries A's photo.
        assertEquals(true, it.get("conflict"));
        assertNotNull(it.get("photo"));
        // the review dialog passes the row id as text
        assertArrayEquals(png, Engine.shareItemPhoto(b.db, String.valueOf(it.get("id"))));
        assertEquals(1, Engine.shareReviewCount(b.db));

        // B takes A's job title and photo, as the apply step writes them before it records the decision
        Map<String, Object> theirs = Engine.shareItemRecord(b.db, it.get("id"));
        annB.put("JobTitle", theirs.get("JobTitle"));
        b.photo("200", png);
        // An empty string means the decision was recorded; the fields-taken list names what B took
        // from A.
        assertEquals("", Engine.shareDecided(b.db, 1, true, it.get("id"), true, "200", annB, FIELDS,
                List.of("JobTitle"), true));
        a.settle(b);
        assertTrue(Engine.shareItems(b.db, 1, a.pid).isEmpty());
        assertTrue(Engine.shareItems(a.db, 1, b.pid).isEmpty());
        // Once the decision has gone back to A, neither side has items left to review.
        assertEquals(0, Engine.shareReviewCount(b.db));
    }

    /** B changes a person, A keeps its own details: they go back to B, who takes them, and both agree. */
    @Test
    void detailsKeptAtOneSiteGoToThePartnerForReview(@TempDir Path dir) throws Exception {
        Side[] s = pair(dir);
        Side a = s[0], b = s[1];
        byte[] png = new byte[2500];
        new java.util.Random(5).nextBytes(png);
        Map<String, Object> carlA = a.add("100", "E3", "Carl", "Cleaner");
        a.photo("100", png);
        a.settle(b);
        Map<String, Object> item = Engine.shareItems(b.db, 1, a.pid).get(0);
        Map<String, Object> carlB = b.add("200", "E3", "Carl", "Cleaner");
        b.photo("200", png);
        // B takes all of A's fields.
        assertEquals("", Engine.shareDecided(b.db, 1, true, item.get("id"), true, "200", carlB, FIELDS, FIELDS, true));
        a.settle(b);

        carlB.put("LastName", "Oak");
        b.photo("200", new byte[] {1, 2, 3});
        a.settle(b);
        item = Engine.shareItems(a.db, 1, b.pid).get(0);
        // A takes no fields (empty list, last flag false), keeping its own details.
        assertEquals("", Engine.shareDecided(a.db, 1, true, item.get("id"), true, "100", carlA, FIELDS, List.of(), false));
        a.settle(b);

        item = Engine.shareItems(b.db, 1, a.pid).get(0);
        // A's kept details reach B as a plain change, not a conflict.
        assertEquals(false, item.get("conflict"));
        carlB.put("LastName", "Ash");
        b.photo("200", png);
        assertEquals("", Engine.shareDecided(b.db, 1, true, item.get("id"), true, "200", carlB, FIELDS, List.of("LastName"), true));
        a.settle(b);
        assertTrue(Engine.shareItems(a.db, 1, b.pid).isEmpty());
        assertTrue(Engine.shareItems(b.db, 1, a.pid).isEmpty());
        // Both sides agree, so neither has a package left to send.
        assertNull(a.send(b));
        assertNull(b.send(a));
    }

    @Test
    void sendEverythingAgainResendsWhatWasSentButNotAcknowledged(@TempDir Path dir) throws Exception {
        Side[] s = pair(dir);
        Side a = s[0], b = s[1];
        Map<String, Object> ann = a.add("100", "E1", "Ann", "Cleaner");
        b.add("200", "E1", "Ann", "Cleaner");
        a.settle(b);
        ann.put("JobTitle", "Driver");
        assertNotNull(a.send(b)); // this package is lost on the way
        // The commit already recorded the change as sent, so a plain send finds nothing.
        assertNull(a.send(b));

        Engine.shareResendAll(a.db, 1, b.pid);
        Map<String, Object> full = new LinkedHashMap<>(Map.of("full", true, "force", true));
        // After shareResendAll, a full forced prepare carries the unacknowledged record again.
        assertEquals(1L, ((Number) a.prepare(b, full).get("recs")).longValue());
        // options given as JSON text are read too
        assertEquals(1L, ((Number) Engine.sharePrepare(a.db, 1, b.pid, a.recs, FIELDS, true,
                "{\"full\":true,\"force\":true}").get("recs")).longValue());
    }

    @Test
    void aPartnerDisconnectedAndConnectedAgainTakesTheNewPackages(@TempDir Path dir) throws Exception {
        Side[] s = pair(dir);
        Side a = s[0], b = s[1];
        a.add("100", "E1", "Ann", "Cleaner");
        b.add("200", "E1", "Ann", "Cleaner");
        a.settle(b);
        // Disconnect and Connect on A alone, as the sharing page does them; B still knows A's packages
        Engine.sharePartnerForget(a.db, 1, b.pid, false);
        // A partner forgotten with false stays known but off, so registering it again reports
        // "off" until its state is set back on.
        assertEquals("off", Engine.sharePartner(a.db, 1, b.pid, "B", "B Ltd", b.pub));
        Engine.sharePartnerSet(a.db, 1, b.pid, "state", "on");
        a.add("101", "E2", "Bea", "Driver");
        a.settle(b);
        // B still takes A's new packages after the reconnect.
        assertEquals(1, Engine.shareItems(b.db, 1, a.pid).size());
    }

    @Test
    void aPartnerKeyThatRevertsClearsTheChangedFlag(@TempDir Path dir) throws Exception {
        Side[] s = pair(dir);
        Side a = s[0], b = s[1];
        String other = new Side(dir, "C").pub;
        // Registering B's pid with C's key reports "key" and flags the change.
        assertEquals("key", Engine.sharePartner(a.db, 1, b.pid, "B", "B Ltd", other));
        assertEquals(true, Engine.sharePartners(a.db, 1).get(0).get("keyChanged"));
        // Giving back B's original key returns an empty string and clears the flag.
        assertEquals("", Engine.sharePartner(a.db, 1, b.pid, "B", "B Ltd", b.pub));
        Map<String, Object> p = Engine.sharePartners(a.db, 1).get(0);
        assertFalse((Boolean) p.get("keyChanged"));
        // trusting now keeps the key the partner uses, so its packages still open
        Engine.sharePartnerTrust(a.db, 1, b.pid);
        b.add("200", "E1", "Ann", "Cleaner");
        a.settle(b);
        // A holds the same fingerprint as B's own point, so the key kept is B's.
        assertEquals(Engine.sharePoint(b.db, 1, "", false).get("fp"), p.get("fp"));
    }

    @Test
    void theSecurityCodeOfAPemKeyIsThatOfItsBase64(@TempDir Path dir) throws Exception {
        Side a = new Side(dir, "A");
        // Wraps the base64 key at 64 characters per line, as PEM does; the fingerprint ignores the
        // armour and line breaks.
        String body = a.pub.replaceAll("(.{64})", "$1\n");
        String pem = "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----\n";
        assertEquals(Engine.sharePoint(a.db, 1, "", false).get("fp"), Engine.shareFingerprint(pem));
    }
}
