/*
 * Prints through Engine to a local CUPS setup whose CardPrinter queue writes each job as a PDF to
 * a spool folder, then reads those PDFs back. Each print test snapshots the folder first and waits
 * for new files. A job's status string is polled until it leaves its running states. All tests are
 * skipped when lpstat is missing.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Printing on the card-printer stand-in: stubs/cupsprinter/setup.sh (CUPS, the cups-pdf queue CardPrinter whose
 *  jobs land as PDFs in /var/spool/cups-pdf/CardPrinter, and CardPrinterNet at 127.0.0.1:9100). */
class CardPrinterTest {
    static final File OUT = new File("/var/spool/cups-pdf/CardPrinter");
    /**
     * A standard 85.6 by 53.98 mm card with one text element per side; the front fills its text
     * from each record's fields.
     */
    static final Map<String, Object> CARD = LicJson.obj("name", "Staff", "widthMm", 85.6, "heightMm", 53.98,
            "front", LicJson.obj("elements", List.of(LicJson.obj("type", "text", "x", 4, "y", 4, "w", 70, "h", 10,
                    "text", "{FirstName} {LastName}", "size", 14, "color", "#000000"))),
            "back", LicJson.obj("elements", List.of(LicJson.obj("type", "text", "x", 4, "y", 40, "w", 70, "h", 8,
                    "text", "If found, return to reception", "size", 8, "color", "#000000"))));

    @BeforeAll
    static void cups() {
        assumeTrue(new File("/usr/bin/lpstat").canExecute(), "no CUPS on this machine");
    }

    @Test
    void printsTwoPeopleFrontAndBackAsCardPages() throws Exception {
        List<File> before = pdfs();
        int id = Engine.print("CardPrinter", CARD, List.of(LicJson.obj("FirstName", "Ada", "LastName", "Okafor"),
                LicJson.obj("FirstName", "Ben", "LastName", "Ruiz")), options(true, ""));
        assertEquals("done|2|2|", finish(id));
        List<File> made = newPdfs(before, 2);
        for (File pdf : made) {
            String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
            // The pattern counts page objects and skips the /Pages tree node, so duplex gives two
            // pages per card.
            assertEquals(2, count(text, "/Type\\s*/Page[^s]"), pdf + ": one card, front and back");
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0 0 ([\\d.]+) ([\\d.]+)").matcher(text);
            assertTrue(box.find());
            // The box width is the short side converted from mm to points at 72 per inch: 53.98 *
            // 72 / 25.4 ≈ 153.0, and the height ≈ 242.6, within 1 point.
            assertEquals(53.98 * 72 / 25.4, Double.parseDouble(box.group(1)), 1);
            assertEquals(85.6 * 72 / 25.4, Double.parseDouble(box.group(2)), 1);
        }
    }

    @Test
    void printsASingleSidedTestCard() throws Exception {
        List<File> before = pdfs();
        assertEquals("done|1|1|", finish(Engine.printTest("CardPrinter", 85.6, 53.98, options(false, ""))));
        String text = new String(Files.readAllBytes(newPdfs(before, 1).get(0).toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(1, count(text, "/Type\\s*/Page[^s]"));
    }

    @Test
    void appliesTheProfilesDriverSettingsOnlyForTheJob() throws Exception {
        String panel = Engine.driverCupsPanel("CardPrinter");
        assertTrue(panel.contains("\"key\":\"CBRotate\""), panel);
        assertTrue(panel.contains("\"appRole\":\"backRotation\",\"appValue\":\"NoRotation\""), panel);
        // Captured before the job so the queue's options can be checked after it.
        String defaults = lpoptions();
        int id = Engine.print("CardPrinter", CARD, List.of(LicJson.obj("FirstName", "Ada")),
                options(false, "cups:{\"Duplex\":\"DuplexNoTumble\",\"_app\":\"1\"}"));
        // The job may end between a status look and the lpoptions that follows it, so any sample
        // taken while it runs that shows the setting counts.
        boolean seen = false;
        while (!status(id).matches("(done|warning|error|cancelled).*")) {
            if (status(id).startsWith("watching") && lpoptions().contains("*DuplexNoTumble")) seen = true;
            Thread.sleep(20);
        }
        assertTrue(seen, "the profile's Duplex setting was never in force during the job");
        // After the job the queue's options must match the saved defaults again.
        assertEquals(defaults, lpoptions());
    }

    @Test
    void listsTheQueuesWithTheirCapabilities() {
        assertTrue(Arrays.asList(Engine.printers()).contains("CardPrinter"));
        assertEquals("1|1|0", Engine.printerInfoWait("CardPrinter", 10_000));
        // An unknown queue reports all zeros instead of failing.
        assertEquals("0|0|0", Engine.printerInfoWait("No Such Printer", 10_000));
    }

    @Test
    void statusCheckConnectsToThePrintersAddress() throws Exception {
        ServerSocket own = null;
        // Binds 9100 on loopback if it is free so the connection check finds a listener. If the
        // port is already taken, the setup's listener answers.
        try { own = new ServerSocket(9100, 5, InetAddress.getLoopbackAddress()); }
        catch (BindException taken) { /* setup.sh's listener answers */ }
        try {
            Engine.driverStatusStart("CardPrinterNet");
            while (Engine.driverStatusBusy()) Thread.sleep(50);
            String report = Engine.driverStatusResult();
            assertTrue(report.contains("OK|The queue is running\nOK|No jobs waiting\nOK|The printer takes a connection on 127.0.0.1 port 9100"), report);
        } finally {
            // Only a socket this test opened is closed.
            if (own != null) own.close();
        }
    }

    static Map<String, Object> options(boolean duplex, String driver) {
        // Default job options; driver settings are added only when a non-empty string is given.
        Map<String, Object> o = LicJson.obj("copies", 1, "duplex", duplex, "rotateBack", false, "appOrientation", true,
                "offsetX", 0.0, "offsetY", 0.0, "scale", 1.0, "magProfile", "magicard", "skipMag", true,
                "magPatterns", LicJson.obj(), "jobName", "ID Badge Designer", "inkCyan", "0", "inkMagenta", "0", "inkYellow", "0");
        if (!driver.isEmpty()) o.put("driverSettings", driver);
        return o;
    }

    static String status(int id) { return Engine.jobStatus(id); }

    static String finish(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (status(id).matches("(queued|printing|watching).*") && System.currentTimeMillis() < end) Thread.sleep(100);
        return status(id);
    }

    static String lpoptions() throws Exception {
        return DriverSettings.run(List.of("lpoptions", "-p", "CardPrinter", "-l"), 20, true);
    }

    static List<File> pdfs() {
        // listFiles gives null when the folder is missing or unreadable, which becomes an empty
        // list. The list is mutable so removeAll works on it.
        File[] f = OUT.listFiles((d, n) -> n.endsWith(".pdf"));
        return f == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(f));
    }

    /** The PDFs cups-pdf wrote since [before], once [n] of them are there. */
    static List<File> newPdfs(List<File> before, int n) throws InterruptedException {
        List<File> made = new ArrayList<>();
        // Polls up to 150 times at 200 ms, about 30 s, for the files not in the earlier snapshot.
        for (int i = 0; i < 150 && made.size() < n; i++) {
            Thread.sleep(200);
            made = pdfs();
            made.removeAll(before);
        }
        assertEquals(n, made.size(), "PDFs in " + OUT);
        // Pauses before returning so files that have just appeared can be completed before the
        // caller reads them.
        Thread.sleep(500);
        return made;
    }

    static int count(String text, String regex) {
        int n = 0;
        // Counts non-overlapping matches.
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); ) n++;
        return n;
    }
}
