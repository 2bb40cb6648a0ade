/*
 * Checks the diagnostics report, the Diagnostics and Terms windows opened from the settings page's
 * About tab, and the support bundle. The bundle test adds a data source with a password both in
 * its column and inside its URL, writes the bundle, then deletes the row. It opens the zip to
 * check its four entries and pulls out the database copy. It reads the copy over JDBC to check
 * that password hashes, tokens and both copies of the source password are gone.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;

/** Diagnostics report and the support bundle with its scrubbed database copy; the terms viewer. */
class diagTest {
    @Test
    void reportViewerAndTerms() throws Exception {
        AppHarness.signedIn();
        fx(() -> main._showpage("settings"));
        pagesettings p = fx(() -> (pagesettings) main._getpage("settings"));
        // The report names the program's version.
        assertTrue(fx(() -> diag._report()).contains(main._app_version));
        // The About tab is shown first because the diagview button sits there; later keeps the
        // viewer from holding this thread.
        UserActions.later(() -> { p._showtab("about"); UserActions.press(p._root(), "diagview"); return null; });
        waitFor(() -> fx(() -> UserActions.window("Diagnostics") != null), 30);
        fx(() -> { UserActions.window("Diagnostics").close(); return null; });
        // the terms: the bundled terms.md rendered in the viewer
        assertTrue(fx(() -> p._testaction("terms", "")).toString().contains("# Terms of use"));
        UserActions.later(() -> { UserActions.press(p._root(), "terms"); return null; });
        waitFor(() -> fx(() -> UserActions.window("Terms and conditions") != null), 30);
        // More than 200 characters of label text shows the terms were rendered, not an empty
        // window.
        assertTrue(UserActions.labelsOf("Terms and conditions").length() > 200);
        fx(() -> { UserActions.window("Terms and conditions").close(); return null; });
    }

    @Test
    void bundleCarriesAScrubbedDatabaseCopy() throws Exception {
        AppHarness.signedIn();
        String name = "A16 source " + System.nanoTime() % 100000;
        fx(() -> { db._sql1.ExecNonQuery2("INSERT INTO sources (name, kind, url, username, password) VALUES (?, 'jdbc', ?, 'sa', 'pw-in-clear')",
                Common.ArrayToList(new Object[]{name, "jdbc:postgresql://db.local/x?user=sa&password=pw-in-url"})); return null; });
        Path zip = Files.createTempDirectory("a16-bundle").resolve("bundle.zip");
        try {
            // An empty string from savebundle means the bundle was written.
            assertEquals("", fx(() -> diag._savebundle(zip.toString(), true)));
        } finally {
            // The row is deleted even if the bundle fails, so the live database keeps no extra
            // source.
            fx(() -> { db._sql1.ExecNonQuery2("DELETE FROM sources WHERE name = ?", Common.ArrayToList(new Object[]{name})); return null; });
        }
        Path copy = zip.resolveSibling("copy.db");
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (String e : new String[]{"diagnostics.txt", "audit-trail.csv", "print-history.csv", "garmedor-copy.db"})
                assertTrue(z.getEntry(e) != null, e);
            // The copy is unpacked to a file because the SQLite driver opens files.
            Files.copy(z.getInputStream(z.getEntry("garmedor-copy.db")), copy);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + copy);
             ResultSet r = c.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM users WHERE pass_hash <> ''),"
                     + " (SELECT COUNT(*) FROM user_tokens), (SELECT password || url FROM sources WHERE name = '" + name + "')")) {
            // No user keeps a password hash and no tokens remain in the copy.
            assertEquals(0, r.getInt(1));
            assertEquals(0, r.getInt(2));
            // The password and URL are joined, so either one still holding "pw-in" fails.
            assertTrue(!r.getString(3).contains("pw-in"), r.getString(3));
        }
    }
}
