/*
 * Checks how cardholder records are shared between databases, using the engine's share calls and
 * the sharing module. The first test registers two share points in the program's database and
 * replaces sharing._info with a partner that reports being connected to this side. It then turns
 * that partner off and back on. The second test builds another SQLite database and pairs it with
 * the program's database. The two sides exchange packages until both are quiet, and then a change
 * is applied with no row taken. Both tests restore the sharing state in finally blocks.
 */
package com.elranex.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import garmedor.engine.Engine;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharingTest {
    @Test
    void aDatabaseThatConnectedShowsUpAndReconnectingTurnsItBackOn() throws Exception {
        AppHarness.signedIn();
        // Runs the whole scenario on the FX thread and returns the three results as one string, so
        // a single assertion checks all of them.
        String got = AppHarness.fx(() -> {
            // Saved so the finally block can put back the partner info this test overwrites.
            Map info = sharing._info;
            try {
                // Source 9101 stands for this side; its point id is what the partner lists as
                // connected.
                String mine = (String) ((java.util.Map) main._eng.RunMethod("sharePoint", new Object[]{sharing._dbpath(), 9101, "Head office", true})).get("pid");
                // Only the public key of this second point is needed to describe the partner.
                String theirPub = (String) ((java.util.Map) main._eng.RunMethod("sharePoint", new Object[]{sharing._dbpath(), 9102, "Branch", true})).get("pub");
                // Partner info with one point Q, labelled Branch, whose connected list holds this
                // side's point id.
                sharing._info = Common.createMap(new Object[]{"points", Common.ArrayToList(new Object[]{Common.createMap(new Object[]{
                        "pid", "Q", "label", "Branch", "company", "Co", "pub", theirPub, "connected", Common.ArrayToList(new Object[]{mine}).getObject()}).getObject()}).getObject()});
                sharing._syncpartners();
                String seen = sharing._partnerlabel(9101, "Q");
                sharing._disconnect(9101, "Q");
                // The state of the first partner of source 9101: expected off after disconnect and
                // on after connect.
                String off = (String) ((java.util.Map) sharing._partners(9101).Get(0)).get("state");
                sharing._connect(9101, "Q");
                String on = (String) ((java.util.Map) sharing._partners(9101).Get(0)).get("state");
                return seen + " " + off + " " + on;
            } finally {
                sharing._info = info;
                // Drops partner Q and both points, so ids 9101 and 9102 are free for the next run.
                main._eng.RunMethod("sharePartnerForget", new Object[]{sharing._dbpath(), 9101, "Q", true});
                db._sql1.ExecNonQuery("DELETE FROM share_point WHERE source_id IN (9101, 9102)");
            }
        });
        assertEquals("Branch off on", got);
    }

    static java.util.Map<String, Object> job(String kind, Object... args) throws Exception {
        // Starts an engine job of this kind, polls every 10 ms with no time limit until it
        // finishes, then returns its result map.
        int id = Engine.shareStart(kind, new java.util.ArrayList<>(java.util.List.of(args)));
        while (!Engine.shareDone(id)) Thread.sleep(10);
        return Engine.shareResult(id);
    }

    /** Review changes: a changed person with no row ticked has the decision recorded, but isn't saved again or counted. */
    @Test
    @SuppressWarnings("unchecked")
    void aChangedPersonWithNothingTakenIsNotSavedAgainOrCounted(@TempDir Path dir) throws Exception {
        AppHarness.signedIn();
        // a is a new database in the temp directory; me is the program's own database.
        String a = dir.resolve("A-garmedor.db").toString(), me = AppHarness.fx(() -> sharing._dbpath());
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + a)) {
            // Site A's database holds only holder_photos and photo_cache before shareInit runs on
            // it.
            c.createStatement().execute("CREATE TABLE holder_photos (holder_id INTEGER PRIMARY KEY, photo BLOB)");
            c.createStatement().execute("CREATE TABLE photo_cache (source_id INTEGER, key TEXT, photo BLOB, PRIMARY KEY (source_id, key))");
        }
        Engine.shareInit(a);
        // Point 1 at A and point 9201 here are each registered as the other's partner, with point
        // id and public key.
        java.util.Map<String, Object> pa = Engine.sharePoint(a, 1, "A", true), pb = Engine.sharePoint(me, 9201, "B", true);
        String from = (String) pa.get("pid");
        Engine.sharePartner(a, 1, pb.get("pid"), "B", "B Ltd", pb.get("pub"));
        Engine.sharePartner(me, 9201, from, "A", "A Ltd", pa.get("pub"));
        try {
            java.util.List<Object> ours = (java.util.List<Object>) DataSourcesTest.load(AppHarness.fx(() -> main._ds), "", false);
            java.util.List<Object> fields = AppHarness.fx(() -> main._ds._sharefields().getObject());
            // A's single record is a copy of this side's first record, with the key 100 and a
            // different JobTitle.
            java.util.Map<String, Object> theirs = new java.util.LinkedHashMap<>((java.util.Map<String, Object>) ours.get(0));
            String key = String.valueOf(theirs.get("_key"));
            theirs.put("_key", "100");
            theirs.put("JobTitle", "Changed at A");
            // the two sites (database, source, partner, records) exchange packages until neither has more to send
            Object[][] sides = {{a, 1, pb.get("pid"), java.util.List.of(theirs)}, {me, 9201, from, ours}};
            // Sides take turns, A first, for at most 12 rounds. Two empty packages in a row end
            // the loop. For example, A sends at n=0 and this side at n=1; A is empty at n=2, so
            // quiet is 1; this side is empty at n=3, so quiet is 2 and the loop stops.
            for (int n = 0, quiet = 0; n < 12 && quiet < 2; n++) {
                Object[] at = sides[n % 2], to = sides[1 - n % 2];
                java.util.Map<String, Object> pkg = job("prepare", at[0], at[1], at[2], at[3], fields, true, java.util.Map.of("full", false, "force", false));
                quiet = Boolean.TRUE.equals(pkg.get("empty")) ? quiet + 1 : 0;
                // An empty package is neither committed nor sent.
                if (quiet > 0) continue;
                // The package is committed with its token on the preparing side, and its bytes are
                // then received by the other side together with that side's records.
                Engine.shareCommit(at[0], pkg.get("token"));
                job("receive", to[0], to[1], to[2], pkg.get("bytes"), to[3], fields, true);
            }
            // The first review item waiting here from A.
            Object item = Engine.shareItems(me, 9201, from).get(0).get("id");
            String version = "SELECT version FROM cardholders WHERE id = " + key, before = AppHarness.fx(() -> db._sql1.ExecQuerySingleResult(version));
            // Applies the item with apply true, an empty taken list and no photo. The expected
            // result is 0 changed, 0 failed, the cardholder's version unchanged and no review
            // items left.
            Map done = (Map) DataSourcesTest.await(() -> sharing._apply(9201, from, Common.ArrayToList(new Object[]{Common.createMap(new Object[]{
                    "id", item, "apply", true, "taken", Common.ArrayToList(new Object[0]).getObject(), "photo", false}).getObject()})));
            assertEquals("0 0 " + before + " 0", done.Get("changed") + " " + done.Get("failed") + " "
                    + AppHarness.fx(() -> db._sql1.ExecQuerySingleResult(version)) + " " + Engine.shareItems(me, 9201, from).size());
        } finally {
            Engine.sharePartnerForget(me, 9201, from, true);
            AppHarness.fx(() -> { db._sql1.ExecNonQuery("DELETE FROM share_point WHERE source_id = 9201"); return null; });
        }
    }
}
