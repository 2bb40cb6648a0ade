package com.elranex.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharingTest {
    @TempDir
    Path dir;

    @Test
    void aDatabaseThatConnectedShowsUpAndReconnectingTurnsItBackOn() throws Exception {
        System.setProperty("garmedor.licenceApi", "http://localhost:9/");
        main.initializeProcessGlobals();
        main._eng.InitializeStatic("garmedor.engine.Engine");
        db._datadir = dir.toString();
        db._sql1.InitializeSQLite(db._datadir, "garmedor.db", true);
        db._createschema();
        sharing._init();
        String mine = (String) ((java.util.Map) main._eng.RunMethod("sharePoint", new Object[]{sharing._dbpath(), 1, "Head office", true})).get("pid");
        String theirPub = (String) ((java.util.Map) main._eng.RunMethod("sharePoint", new Object[]{sharing._dbpath(), 2, "Branch", true})).get("pub");
        sharing._info = Common.createMap(new Object[]{"points", Common.ArrayToList(new Object[]{Common.createMap(new Object[]{
                "pid", "Q", "label", "Branch", "company", "Co", "pub", theirPub, "connected", Common.ArrayToList(new Object[]{mine}).getObject()}).getObject()}).getObject()});

        sharing._syncpartners();
        String seen = sharing._partnerlabel(1, "Q");
        sharing._disconnect(1, "Q");
        String off = (String) ((java.util.Map) sharing._partners(1).Get(0)).get("state");
        sharing._connect(1, "Q");
        String on = (String) ((java.util.Map) sharing._partners(1).Get(0)).get("state");
        assertEquals("Branch off on", seen + " " + off + " " + on);
    }
}
