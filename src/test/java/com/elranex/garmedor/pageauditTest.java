/*
 * Writes two audit entries with a target no other test uses, then works the audit page through its
 * test actions: search, refresh and count, the area, user and date filters of audit._rows, and a
 * CSV export. The export's header, oldest-first order and quote doubling are checked. The test
 * ends by clearing the search and returning to the dashboard.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Audit log: recording, browsing with filters, CSV export. */
class pageauditTest {
    @Test
    void browseAndExport() throws Exception {
        AppHarness.signedIn();
        // The target makes the search match only these two entries.
        String t = "Target" + System.nanoTime() % 100000;
        // The first detail holds quotes and a comma, so the export has to quote it.
        fx(() -> { audit._rec("A16", "First", t, "a \"quoted\" word, and more"); audit._rec("A16", "Second", t, "x; y"); return null; });
        fx(() -> main._showpage("audit"));
        pageaudit p = fx(() -> (pageaudit) main._getpage("audit"));
        fx(() -> p._testaction("search", t));
        // Refreshes and counts in one FX call, so the count sees the refreshed list.
        assertEquals(2, fx(() -> { p._testaction("refresh", ""); return p._testaction("count", ""); }));
        // the filters of the page: area and user
        assertEquals(2, fx(() -> audit._rows(t, "", "", "A16", "admin", 500).getSize()));
        // A date range before these entries were written matches none of them.
        assertEquals(0, fx(() -> audit._rows(t, "01/01/2020", "31/01/2020", "", "", 500).getSize()));
        Path csv = Files.createTempFile("a16-audit", ".csv");
        // export returns the number of rows written.
        assertEquals(2, fx(() -> p._testaction("export", csv.toString())));
        List<String> lines = Files.readAllLines(csv);
        assertTrue(lines.get(0).startsWith("Id,Date / time,User,PC,Area,Action,What,Details"), lines.get(0));
        // oldest first, quotes doubled
        assertTrue(lines.get(1).contains("First") && lines.get(1).contains("\"a \"\"quoted\"\" word, and more\""), lines.get(1));
        assertTrue(lines.get(2).contains("Second"));
        fx(() -> { p._testaction("search", ""); return main._showpage("dashboard"); });
    }
}
