/*
 * Tests archiving a site's people out of an SQLite source into a separate archive file, and
 * restoring them, through Engine's asynchronous database jobs. Each test gets a fresh folder with
 * a three-person source, a main file whose photo cache holds one photo for source 7, and an
 * initialised archive. The archive and restore jobs take the source connection, query and key
 * column positionally, and the tests then read all three files directly.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Archive and restore of a site of an SQLite data source, through Engine's database jobs as the data source module starts them. */
class ArchiveTest {
    static final String Q = "SELECT * FROM staff";
    /**
     * Stored both in E1's source row and in the cache, so restored photos can be compared byte for
     * byte.
     */
    static final byte[] PHOTO = { 1, 2, 3, 4 };
    @TempDir Path dir;
    String src, arch, main;

    static Object job(String op, Object... args) throws Exception {
        // Arguments go in a mutable list in the order the job expects. The job is polled every 10
        // ms with no time limit.
        int id = Engine.dbStart(op, new ArrayList<>(List.of(args)));
        while (!Engine.dbDone(id)) Thread.sleep(10);
        return Engine.dbResult(id);
    }

    /**
     * Returns the first column of each row as text.
     */
    static List<String> col(String file, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    @BeforeEach
    void setUp() throws Exception {
        src = dir.resolve("staff.db").toString();
        arch = dir.resolve("garmedor-archive.db").toString();
        main = dir.resolve("garmedor.db").toString();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + src)) {
            c.createStatement().execute("CREATE TABLE staff (id INTEGER PRIMARY KEY, EmployeeID TEXT, FirstName TEXT, LastName TEXT, Site TEXT, Photo BLOB)");
            c.createStatement().execute("INSERT INTO staff (EmployeeID, FirstName, LastName, Site) VALUES "
                    + "('E1','Ann','Ash','North'), ('E2','Bob','Birch',' North '), ('E3','Cy','Cedar','South')");
            PreparedStatement ps = c.prepareStatement("UPDATE staff SET Photo = ? WHERE EmployeeID = 'E1'");
            ps.setBytes(1, PHOTO);
            ps.executeUpdate();
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + main)) {
            c.createStatement().execute("CREATE TABLE photo_cache (source_id INTEGER, key TEXT, photo BLOB, PRIMARY KEY (source_id, key))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO photo_cache VALUES (7, 'E1', ?)");
            ps.setBytes(1, PHOTO);
            ps.executeUpdate();
        }
        Engine.archiveInit(arch);
    }

    List<?> archiveNorth() throws Exception {
        return (List<?>) job("archive", "org.sqlite.JDBC", "jdbc:sqlite:" + src, "", "", Q, "EmployeeID", "Site",
                "North", arch, main, 7, "Staff DB", "moved", "admin");
    }

    List<?> restore(List<?> ids) throws Exception {
        return (List<?>) job("restore", "org.sqlite.JDBC", "jdbc:sqlite:" + src, "", "", Q, "EmployeeID", arch, main,
                7, ids, "admin");
    }

    @Test
    void archivesASiteAndRestoresSelectedPeopleWithTheirPhotos() throws Exception {
        List<?> r = archiveNorth();
        // Two people are archived, only E3 stays live, and E1's cached photo leaves the main file.
        assertEquals(2, r.get(0));
        assertEquals(0, r.get(2));
        assertEquals(List.of("E3"), col(src, "SELECT EmployeeID FROM staff"));
        assertEquals(List.of(), col(main, "SELECT key FROM photo_cache"));
        // what the archive page lists and searches
        assertEquals(List.of("Ann Ash|E1|North|1", "Bob Birch|E2|North|0"), col(arch,
                "SELECT full_name || '|' || employee_id || '|' || site || '|' || (cached_photo IS NOT NULL) FROM archived_people ORDER BY full_name"));

        String ann = col(arch, "SELECT id FROM archived_people WHERE employee_id = 'E1'").get(0);
        List<?> back = restore(List.of(ann));
        // One restored and none skipped; the result's fourth entry holds a label row followed by
        // Ann's row.
        assertEquals(1, back.get(0));
        assertEquals(0, back.get(1));
        assertEquals(2, ((List<?>) back.get(3)).size()); // labels, then Ann's row
        assertEquals(List.of("E1", "E3"), col(src, "SELECT EmployeeID FROM staff ORDER BY 1"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + src);
             ResultSet rs = c.createStatement().executeQuery("SELECT Photo FROM staff WHERE EmployeeID = 'E1'")) {
            assertArrayEquals(PHOTO, rs.getBytes(1));
        }
        assertEquals(List.of("E1"), col(main, "SELECT key FROM photo_cache"));
        assertEquals(List.of("E2"), col(arch, "SELECT employee_id FROM archived_people"));
    }

    @Test
    void aPersonWhoseKeyIsLiveAgainStaysInTheArchive() throws Exception {
        archiveNorth();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + src)) {
            // A new live row reuses E2's key, so restoring the archived E2 must be skipped.
            c.createStatement().execute("INSERT INTO staff (EmployeeID, FirstName, Site) VALUES ('E2','Bo','North')");
        }
        List<?> back = restore(List.of(col(arch, "SELECT id FROM archived_people WHERE employee_id = 'E2'").get(0)));
        assertEquals(0, back.get(0));
        assertEquals(1, back.get(1));
        assertTrue(((String) back.get(2)).contains("already in the live data"));
        // The skipped person stays in the archive beside E1.
        assertEquals(List.of("E1", "E2"), col(arch, "SELECT employee_id FROM archived_people ORDER BY 1"));
    }

    @Test
    void restoringAWholeSiteEmptiesTheArchiveAndKeepsTheSourceInTheHistory() throws Exception {
        archiveNorth();
        List<String> ids = col(arch, "SELECT id FROM archived_people WHERE source_id = 7 AND site = 'North'");
        assertEquals(2, restore(ids).get(0));
        assertEquals(List.of("E1", "E2", "E3"), col(src, "SELECT EmployeeID FROM staff ORDER BY 1"));
        // Once both archived people are restored, the batch and value tables are empty, while the
        // log keeps both entries, newest first.
        assertEquals(List.of("0", "0"), col(arch, "SELECT COUNT(*) FROM archive_batches UNION ALL SELECT COUNT(*) FROM archived_values"));
        assertEquals(List.of("restore|Staff DB|North|2", "archive|Staff DB|North|2"), col(arch,
                "SELECT action || '|' || source_name || '|' || site || '|' || people FROM archive_log ORDER BY id DESC"));
    }
}
