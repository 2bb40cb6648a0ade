/*
 * Checks that Odbc.takeover resolves a FreeTDS Servername through the .freetds.conf in the user's
 * home folder, which the test points at a temporary directory.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OdbcTakeoverTest {
    @TempDir
    Path home;

    @Test
    void aFreeTdsServernameIsLookedUpInFreetdsConf() throws Exception {
        Files.writeString(home.resolve(".freetds.conf"), "[global]\ntds version = 7.4\n\n[hrdb]\n\thost = db1.example.test\n\tport = 1500\n\tinstance = HR\n");
        String was = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Map<String, String> t = Odbc.takeover("FreeTDS", Map.of("Servername", "hrdb", "Database", "People"));
            // Section [hrdb] supplies host, instance and port; host and instance join as host\HR,
            // and Database passes through.
            assertEquals("mssql db1.example.test\\HR 1500 People", t.get("kind") + " " + t.get("server") + " " + t.get("port") + " " + t.get("database"));
        } finally {
            // Restores user.home so later tests see the real home.
            System.setProperty("user.home", was);
        }
    }
}
