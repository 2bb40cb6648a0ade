/*
 * Checks that a large photo in an external PostgreSQL table is rewritten smaller after the program
 * downloads it. The test fills an 1800 by 2400 image with seeded random pixels, which compress
 * poorly and give a large JPEG, and stores it in a new table. It then registers that table as a
 * JDBC source and makes it active. Opening the page brings up the question about smaller photos.
 * Answering it must shrink the stored bytes, keep one original under photo-originals for the
 * source, and turn the source's photoOptimise setting on.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static com.elranex.garmedor.HoldersTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import javax.imageio.ImageIO;

import anywheresoftware.b4a.keywords.Common;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** After a download, large photos of an external source (PostgreSQL of stubs/dbservers) are saved back smaller. */
class PhotoOptimiseTest {
    /**
     * Needs a PostgreSQL server on the local default port; the test and the source use the same
     * credentials.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/garmedor_test";

    /**
     * Byte length of the first row's Photo, or -1 when the table is empty.
     */
    static long photoLength(String table) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "garmedor", "garmedor");
                ResultSet r = c.createStatement().executeQuery("SELECT length(\"Photo\") FROM " + table)) {
            return r.next() ? r.getLong(1) : -1;
        }
    }

    @Test
    void largePhotosAreSavedBackSmaller() throws Exception {
        String table = "opt_" + U;
        BufferedImage big = new BufferedImage(1800, 2400, BufferedImage.TYPE_INT_RGB);
        // Seed 1 gives the same noise on every run.
        Random rnd = new Random(1);
        for (int y = 0; y < 2400; y++) for (int x = 0; x < 1800; x++) big.setRGB(x, y, rnd.nextInt());
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(big, "jpg", jpg);
        try (Connection c = DriverManager.getConnection(URL, "garmedor", "garmedor")) {
            c.createStatement().execute("CREATE TABLE " + table + " (\"StaffNo\" TEXT PRIMARY KEY, \"FirstName\" TEXT, \"Photo\" BYTEA)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES ('P1', 'Opal', ?)");
            ps.setBytes(1, jpg.toByteArray());
            ps.executeUpdate();
        }
        AppHarness.signedIn();
        int before = fx(() -> main._ds._sourceid());
        try {
            fx(() -> {
                db._savesource(0, Common.createMap(new Object[]{"name", "Big photos " + U, "kind", "jdbc", "driver", "org.postgresql.Driver",
                        "url", URL, "username", "garmedor", "password", "garmedor", "query", "SELECT * FROM " + table,
                        "key_field", "StaffNo", "notes", ""}));
                // Looks up the id of the source just saved by its name and makes it the active
                // one.
                db._setactivesource(Integer.parseInt(db._scalar("SELECT id FROM sources WHERE name = ?",
                        Common.ArrayToList(new Object[]{"Big photos " + U}))));
                main._reloadsources();
                return null;
            });
            page();
            Stage ask = stage("Make the photos smaller?");
            press(ask, "Save smaller photos");
            // Done once the stored length drops below the original JPEG's size.
            waitFor(() -> photoLength(table) < jpg.size(), 60);
            // Originals are kept in a folder named after the source id under the app folder;
            // exactly one file is expected there.
            Path kept = Path.of(main._appfolder, "photo-originals", String.valueOf(fx(() -> main._ds._sourceid())));
            waitFor(() -> Files.exists(kept) && Files.list(kept).count() == 1, 30);
            assertEquals("on", fx(() -> db._getsetting("photoOptimise." + main._ds._sourceid(), "")));
        } finally {
            fx(() -> { db._setactivesource(before); main._reloadsources(); return null; });
        }
    }
}
