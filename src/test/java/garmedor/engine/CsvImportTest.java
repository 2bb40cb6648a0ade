/*
 * Imports a semicolon-separated CSV into an SQLite table: csvPeek sniffs the delimiter, csvBuild
 * starts the import from a JSON column map and a key column, and csvPoll is polled until the job
 * stops. Column names with spaces come out with underscores, and DATE columns store ISO dates.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvImportTest {
    @Test
    void importsACsvFileIntoSqliteByKey(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("staff.csv");
        Files.writeString(csv, "Employee ID;Last Name;Start\nE1;Okafor;2024-03-01\nE2;Lund;01/02/2023\n");
        Map<String, Object> peek = LicJson.map(Engine.csvPeek(csv.toString(), "", "", true, 20));
        assertEquals(true, peek.get("ok"), LicJson.s(peek, "error"));
        assertEquals(";", peek.get("delimiter"));

        String cols = "[{\"src\":0,\"name\":\"Employee ID\",\"type\":\"TEXT\"},{\"src\":1,\"name\":\"Last Name\",\"type\":\"TEXT\"},"
                + "{\"src\":2,\"name\":\"Start\",\"type\":\"DATE\"}]";
        // The sources folder is not made here, so csvBuild has to create it for the result to be
        // ok.
        Path db = dir.resolve("sources/staff.db");
        assertTrue(Engine.csvBuild(csv.toString(), "", "", true, cols, "Employee ID", db.toString(), "staff", "replace", ""));
        // csvPoll gives a list whose first item stays true while the import runs; its fourth item
        // holds the result as JSON.
        List<Object> p;
        while ((Boolean) (p = Engine.csvPoll()).get(0)) Thread.sleep(50);
        Map<String, Object> res = LicJson.map(p.get(3));
        assertEquals(true, res.get("ok"), LicJson.s(res, "error"));
        assertEquals(2L, res.get("added"));

        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT Employee_ID, Last_Name, Start FROM staff ORDER BY 1")) {
            rs.next();
            assertEquals("E1 Okafor 2024-03-01", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            rs.next();
            // The DATE column read 01/02/2023 day first and stored 2023-02-01.
            assertEquals("E2 Lund 2023-02-01", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        }
    }
}
