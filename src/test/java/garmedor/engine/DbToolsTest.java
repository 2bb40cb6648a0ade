/*
 * Runs the list, preview and fetch jobs on a temporary SQLite file, polling dbStart, dbDone and
 * dbResult as the server tests do.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbToolsTest {
    private static Object job(String op, Object... args) throws Exception {
        int id = Engine.dbStart(op, List.of(args));
        while (!Engine.dbDone(id)) Thread.sleep(20);
        return Engine.dbResult(id);
    }

    @Test
    void listsPreviewsAndFetchesAnSqliteSource(@TempDir Path dir) throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("people.db");
        try (Connection c = DriverManager.getConnection(url)) {
            c.createStatement().execute("CREATE TABLE people (EmployeeID TEXT PRIMARY KEY, LastName TEXT)");
            c.createStatement().execute("INSERT INTO people VALUES ('E1', ' Okafor '), ('E2', 'Lund')");
        }
        // Each table comes back as a pipe-joined row, here with an empty first field.
        assertEquals(List.of("|people|TABLE"), job("list", "org.sqlite.JDBC", url, "", "", "tables", ""));
        // With a limit of 1, preview returns the header row plus one data row.
        @SuppressWarnings("unchecked")
        List<String[]> pv = (List<String[]>) job("preview", "org.sqlite.JDBC", url, "", "", "SELECT * FROM people ORDER BY 1", 1);
        assertEquals(2, pv.size());
        assertArrayEquals(new String[] { "EmployeeID", "LastName" }, pv.get(0));
        // With true, fetch puts the header first, so two people make three rows; the value stored
        // as " Okafor " comes back trimmed.
        @SuppressWarnings("unchecked")
        List<Object> rows = (List<Object>) job("fetch", "org.sqlite.JDBC", url, "", "", "SELECT * FROM people ORDER BY 1", true);
        assertEquals(3, rows.size());
        assertArrayEquals(new Object[] { "E1", "Okafor" }, (Object[]) rows.get(1));
    }
}
