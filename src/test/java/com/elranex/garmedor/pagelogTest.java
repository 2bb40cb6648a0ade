/*
 * Drives the print-history and reports pages inside the running app, with every page or database
 * call run through fx and with print_log rows seeded by db._logprint. filterExportDeleteAndClear
 * is one chain of steps that each depend on the rows the step before left behind. It narrows the
 * list by a unique holder name and then by a date range, exports, deletes one selected row and
 * finally clears the whole table. reportsCountThePrintsOfThisMonth reads this month's report row
 * before and after logging one print. Both tests sign in first and end on the dashboard.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anywheresoftware.b4a.keywords.Common;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Print history: list and filter, export CSV, delete selected, clear. */
class pagelogTest {
    /**
     * Refreshes the page before asking for its row count, so the number reflects the filters just
     * applied; the page's test action returns the count as an Integer, which is unboxed here.
     */
    static int count(pagelog p) throws Exception {
        return (Integer) fx(() -> { p._refresh(); return p._testaction("count", ""); });
    }

    @Test
    void filterExportDeleteAndClear() throws Exception {
        AppHarness.signedIn();
        // The nanoTime suffix makes a match with names from other runs unlikely, so the search
        // should find only the two rows logged below.
        String who = "Pat Log" + System.nanoTime() % 100000;
        fx(() -> {
            db._logprint("K1", who, "Staff", "CardPrinter", 1, false, "Printed", "", "", "");
            db._logprint("K2", who, "Visitor", "CardPrinter", 2, true, "Failed", "", "", "");
            // Moves K2 into January 2020 so that the date range set later keeps only that row and
            // the count drops from 2 to 1.
            db._sql1.ExecNonQuery2("UPDATE print_log SET ts = '2020-01-05 10:00:00' WHERE holder_key = 'K2' AND holder_name = ?",
                    Common.ArrayToList(new Object[]{who}));
            main._showpage("log");
            return null;
        });
        pagelog p = fx(() -> (pagelog) main._getpage("log"));
        fx(() -> p._testaction("search", who));
        assertEquals(2, count(p));
        fx(() -> p._testaction("dates", new Object[]{"2020-01-01", "2020-01-31"}));
        assertEquals(1, count(p));
        // Empty dates lift the range but keep the search, so the export should write both rows.
        fx(() -> p._testaction("dates", new Object[]{"", ""}));
        Path csv = Files.createTempFile("a16-history", ".csv");
        assertEquals(2, fx(() -> p._testaction("export", csv.toString())));
        String text = Files.readString(csv);
        assertTrue(text.contains(who) && text.contains("Visitor"), text);
        // delete the selected row (after the filter boxes' 300 ms refresh)
        Thread.sleep(600);
        // Refreshing first makes sure the table holds the current rows before index 0 is selected
        // as the row to delete.
        fx(() -> { p._refresh(); ((javafx.scene.control.TableView<?>) p._tv.getObject()).getSelectionModel().select(0); return null; });
        // The press opens a confirmation, so it is started with later, which leaves this thread
        // free to answer the dialog.
        UserActions.later(() -> { UserActions.press(p._root(), "delete"); return null; });
        UserActions.answer("Delete history entries", "Delete");
        waitFor(() -> count(p) == 1, 30);
        // clear everything
        UserActions.later(() -> { UserActions.press(p._root(), "clear"); return null; });
        UserActions.answer("Clear print history", "Clear history");
        // Clearing is checked in the database itself: the count of all print_log rows must come
        // back as the string "0".
        waitFor(() -> fx(() -> db._scalar("SELECT COUNT(*) FROM print_log", Common.ArrayToList(new Object[0]))).equals("0"), 30);
        // Resets the search box so later tests see an unfiltered list.
        fx(() -> { p._testaction("search", ""); return main._showpage("dashboard"); });
    }

    @Test
    void reportsCountThePrintsOfThisMonth() throws Exception {
        AppHarness.signedIn();
        // Keeps the year-month prefix of today's date, which is the form of the first column in
        // the report's monthly rows.
        String month = fx(() -> db._today().substring(0, 7));
        fx(() -> main._showpage("reports"));
        pagereports r = fx(() -> (pagereports) main._getpage("reports"));
        // Records the count first, so prints that other tests logged this month don't affect the
        // result.
        int before = fx(() -> jobs(r, month));
        fx(() -> { db._logprint("K9", "Rita Report", "Staff", "CardPrinter", 3, false, "Printed", "", "", ""); r._refresh(); return null; });
        assertEquals(before + 1, fx(() -> jobs(r, month)));
        fx(() -> main._showpage("dashboard"));
    }

    /**
     * Each report row is an Object array holding the month in slot 0 and the job count in slot 2.
     * The loop returns the parsed count of the first row whose month matches, or 0 when no row
     * matches.
     */
    static int jobs(pagereports r, String month) {
        for (Object row : r._tvprints.getItems().getObject())
            if (((Object[]) row)[0].equals(month)) return Integer.parseInt(String.valueOf(((Object[]) row)[2]));
        return 0;
    }
}
