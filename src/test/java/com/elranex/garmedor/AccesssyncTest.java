package com.elranex.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccesssyncTest {
    @TempDir
    Path dir;

    @Test
    void aFailedSendKeepsWhatWasSentBeforeInAccessLinks() throws Exception {
        main.initializeProcessGlobals();
        main._eng.InitializeStatic("garmedor.engine.Engine");
        db._datadir = dir.toString();
        db._sql1.InitializeSQLite(db._datadir, "garmedor.db", true);
        db._createschema();
        Map person = Common.createMap(new Object[]{"key", "7", "fullName", "Ann Lee", "employeeId", "E7", "cardNumber", "1234", "active", true});
        accesssync._store(3, "rest", person, "upsert", Common.createMap(new Object[]{"ok", true, "userRef", "u-9", "cardNumber", "1234", "message", "Created"}));
        accesssync._store(3, "rest", person, "upsert", Common.createMap(new Object[]{"ok", false, "error", "HTTP 500"}));
        accesssync._keychanged(3, "7", "8");

        Map row = new Map();
        row.setObject((java.util.Map) accesssync._recentlinks("rest", "Ann", 10).Get(0));
        assertEquals("8|1234|u-9|0|HTTP 500|Active", row.Get("person_key") + "|" + row.Get("card_number") + "|" + row.Get("user_ref")
                + "|" + row.Get("last_ok") + "|" + row.Get("last_result") + "|" + row.Get("state"));
    }
}
