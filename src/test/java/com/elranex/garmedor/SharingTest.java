package com.elranex.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import org.junit.jupiter.api.Test;

class SharingTest {
    @Test
    void aDatabaseThatConnectedShowsUpAndReconnectingTurnsItBackOn() throws Exception {
        AppHarness.signedIn();
        String got = AppHarness.fx(() -> {
            Map info = sharing._info;
            try {
                String mine = (String) ((java.util.Map) main._eng.RunMethod("sharePoint", new Object[]{sharing._dbpath(), 9101, "Head office", true})).get("pid");
                String theirPub = (String) ((java.util.Map) main._eng.RunMethod("sharePoint", new Object[]{sharing._dbpath(), 9102, "Branch", true})).get("pub");
                sharing._info = Common.createMap(new Object[]{"points", Common.ArrayToList(new Object[]{Common.createMap(new Object[]{
                        "pid", "Q", "label", "Branch", "company", "Co", "pub", theirPub, "connected", Common.ArrayToList(new Object[]{mine}).getObject()}).getObject()}).getObject()});
                sharing._syncpartners();
                String seen = sharing._partnerlabel(9101, "Q");
                sharing._disconnect(9101, "Q");
                String off = (String) ((java.util.Map) sharing._partners(9101).Get(0)).get("state");
                sharing._connect(9101, "Q");
                String on = (String) ((java.util.Map) sharing._partners(9101).Get(0)).get("state");
                return seen + " " + off + " " + on;
            } finally {
                sharing._info = info;
                main._eng.RunMethod("sharePartnerForget", new Object[]{sharing._dbpath(), 9101, "Q", true});
                db._sql1.ExecNonQuery("DELETE FROM share_point WHERE source_id IN (9101, 9102)");
            }
        });
        assertEquals("Branch off on", got);
    }
}
