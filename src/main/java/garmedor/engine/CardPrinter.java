package garmedor.engine;

import static garmedor.engine.CardRenderer.applyInk;
import static garmedor.engine.CardRenderer.b;
import static garmedor.engine.CardRenderer.d;
import static garmedor.engine.CardRenderer.guideOnly;
import static garmedor.engine.CardRenderer.list;
import static garmedor.engine.CardRenderer.map;
import static garmedor.engine.CardRenderer.s;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterURI;
import javax.print.attribute.standard.Sides;

/** Desktop card printing. Each card side goes out as one page of the card's size: through Java2D on
 *  Windows, and as a print file handed to the CUPS queue on macOS / Linux. After spooling, the print
 *  queue is followed so a card that never leaves it is reported. */
public final class CardPrinter {

    private CardPrinter() {}

    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<Integer, Job> JOBS = new ConcurrentHashMap<>();
    /** Serialises spooling: one job renders and spools at a time, whatever the printer. */
    private static final Object SPOOL = new Object();

    public static final class Job {
        public final int id;
        public volatile String state = "queued";   // queued, printing, watching, done, warning, cancelled, error
        /** What the print queue says about the job while it is watched; empty otherwise. */
        public volatile String queue = "";
        public volatile int done;
        public volatile int total;
        public volatile String error = "";
        public volatile boolean cancel;
        /** The side whose raster is currently held: rendering another side drops it, so a job keeps
         *  one card bitmap at a time. */
        SidePrintable lastRendered;
        volatile long renderMs;
        volatile int  dpi;

        Job(int id) {
            this.id = id;
        }
    }

    /** Installed printer names, sorted case-insensitively. */
    public static String[] printers() {
        PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
        String[] names = new String[ps.length];
        for (int i = 0; i < ps.length; i++) names[i] = ps[i].getName();
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);   // deterministic across runs
        return names;
    }

    public static String defaultPrinter() {
        PrintService p = PrintServiceLookup.lookupDefaultPrintService();
        return p == null ? "" : p.getName();
    }

    /** The print service for a name (case ignored); null if it isn't installed. */
    static PrintService find(String printer) {
        // The first service whose name matches is used.
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
            if (s.getName().equalsIgnoreCase(printer)) return s;
        return null;
    }

    public static Map<String, Object> capabilities(String printer) {
        Map<String, Object> m = new LinkedHashMap<>();
        PrintService svc = find(printer);
        if (svc == null) { m.put("found", false); return m; }
        m.put("found", true);
        Object sides = svc.getSupportedAttributeValues(Sides.class, null, null);
        boolean duplex = false;
        // Any supported value other than one-sided counts as duplex.
        if (sides instanceof Sides[]) for (Sides x : (Sides[]) sides) if (x != Sides.ONE_SIDED) duplex = true;
        m.put("duplex", duplex);
        List<String> media = new ArrayList<>();
        Object mv = svc.getSupportedAttributeValues(Media.class, null, null);
        if (mv instanceof Media[]) for (Media x : (Media[]) mv) media.add(x.toString());
        m.put("media", media);
        m.put("isMagicard", printer.toLowerCase().contains("magicard") || printer.toLowerCase().contains("rio") || printer.toLowerCase().contains("enduro"));
        return m;
    }

    /** Printer capabilities without blocking on the printer driver. capabilities() asks the driver,
     *  which can hang when the printer doesn't answer, so the query runs on a daemon thread and each
     *  call waits at most waitMs for it. While it is still running the answer is null ("don't know
     *  yet"). Answers are cached for 60 s; a query that failed counts as an answer. */
    private static final Map<String, CapsQuery> CAPS = new HashMap<>();
    static final class CapsQuery {
        final long started = System.currentTimeMillis();
        volatile long doneAt;
        volatile Map<String, Object> result;
        volatile boolean reported;
    }
    public static Map<String, Object> capabilitiesAsync(String printer, long waitMs) {
        // A null printer is keyed as "".
        final String key = printer == null ? "" : printer;
        CapsQuery q;
        synchronized (CAPS) {
            q = CAPS.get(key.toLowerCase());
            // One query per printer name, case ignored. A query still running is never restarted.
            // A finished one is replaced only once its answer is more than 60 s old.
            if (q == null || (q.result != null && System.currentTimeMillis() - q.doneAt > 60_000)) {
                final CapsQuery f = new CapsQuery();
                CAPS.put(key.toLowerCase(), f);
                Thread th = new Thread(() -> {
                    Map<String, Object> r;
                    try { r = capabilities(key); }
                    catch (Throwable e) {
                        // A query that throws is an answer, not a retry trigger: otherwise every poll
                        // would start a new query against a broken printer.
                        r = new LinkedHashMap<>(); r.put("found", false); r.put("error", String.valueOf(e.getMessage()));
                    }
                    f.doneAt = System.currentTimeMillis();
                    f.result = r;
                    // A driver that answered only after the 15 s report gets a second line, so the
                    // log shows it came back.
                    if (f.reported) Diagnostics.write("[Print] " + key + ": the printer driver answered after " + (f.doneAt - f.started) / 1000 + " s");
                }, "printer-info");
                th.setDaemon(true);
                th.start();
                q = f;
            }
        }
        long end = System.currentTimeMillis() + Math.max(0, waitMs);
        while (q.result == null && System.currentTimeMillis() < end) {
            // An interrupt ends the wait early. The answer so far, possibly null, is returned.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        // The 15 s count from when the query started, not from this call, so repeated short polls
        // still reach the report.
        if (q.result == null && !q.reported && System.currentTimeMillis() - q.started > 15_000) {
            // Logged once, so a printer that never answers doesn't add a line on every poll.
            q.reported = true;
            Diagnostics.write("[Print] " + key + ": the printer driver has not answered for 15 s (is the printer switched on and ready?) - ID Badge Designer carries on without it");
        }
        return q.result;   // null while unanswered
    }

    public static Job job(int id) { return JOBS.get(id); }

    @SuppressWarnings("unchecked")
    public static int start(String printer, Map<String, Object> tpl, List<Object> recordsIn, Map<String, Object> opts) {
        Job job = new Job(IDS.incrementAndGet());
        // The count is records × copies, with no records counting as one card. Example: 4 records
        // × 3 copies give 12.
        job.total = Math.max(1, recordsIn.size())
                  * (int) Math.max(1, d(opts.get("copies"), 1));
        // Drops finished jobs more than 20 ids old. Example: starting job 30 removes ids below 10
        // unless they are still queued or printing.
        JOBS.entrySet().removeIf(e -> e.getKey() < job.id - 20 && !e.getValue().state.equals("queued") && !e.getValue().state.equals("printing"));
        JOBS.put(job.id, job);
        // Deep copies first: the render runs on another thread and must not share the request's maps.
        final Map<String, Object> tplC = (Map<String, Object>) map(deep(tpl));
        final List<Object> records = new ArrayList<>();
        for (Object r : recordsIn) records.add(deep(r));
        final Map<String, Object> optsC = (Map<String, Object>) map(deep(opts));
        // Spooled on another thread: the driver round trip takes as long as the printer lets it.
        Thread t = new Thread(() -> {
            // One job at a time spools. A job waiting for the lock keeps the state "queued" until
            // run() sets "printing".
            synchronized (SPOOL) { run(job, printer, tplC, records, optsC); }
        }, "card-print-" + job.id);
        t.setDaemon(true);
        t.start();
        return job.id;
    }

    @SuppressWarnings("unchecked")
    static void run(Job job, String printer, Map<String, Object> tplIn, List<Object> records, Map<String, Object> optsIn) {
        DriverSettings.Applied reset = null;
        try {
          job.state = "printing";
          PrintService svc = find(printer);
          if (svc == null) throw new IllegalStateException("Printer not found: " + printer);
          // The service's own name, not the requested string (the lookup ignores case).
          String spoolName = svc.getName();

          // The newest job id in the Windows queue BEFORE this job, so the watch after spooling can
          // tell this job from older ones. Looked up in the background while the job is prepared.
          final String mQueue = spoolName;
          final long[] mBefore = { -1 };
          Thread mWatch = null;
          if (isWindows()) {
              // lastJobId gives -1 on any failure, and that becomes the watch's baseline.
              mWatch = new Thread(() -> mBefore[0] = lastJobId(mQueue), "print-queue-snapshot");
              mWatch.setDaemon(true);
              mWatch.start();
          }

          long tPrep = System.currentTimeMillis();
          // Driver settings before the render and the spool; they are restored after the job,
          // cancel included.
          try { reset = DriverSettings.apply(svc.getName(), s(optsIn.get("driverSettings"), "")); }
          catch (Exception e) { throw new IllegalStateException("The profile's driver settings could not be applied: " + e.getMessage(), e); }

          // Defaults are the ID-1 card size in mm.
          double cw = d(tplIn.get("widthMm"), 85.6), ch = d(tplIn.get("heightMm"), 53.98);
          boolean landscape = cw > ch;
          // Duplex is used only when asked for and the template has a back worth printing.
          boolean duplex = b(optsIn.get("duplex")) && hasBack(tplIn);
          int copies = (int) Math.max(1, d(optsIn.get("copies"), 1));
          String jobName = s(optsIn.get("jobName"), "ID Badge Designer");

          PrinterJob pj = PrinterJob.getPrinterJob();
          pj.setPrintService(svc);
          pj.setJobName(jobName);

          // From here on sW is the short side and sH the long side, whatever the template's
          // orientation.
          double sW = Math.min(cw, ch), sH = Math.max(cw, ch);
          MediaSizeName media = closestMedia(svc, sW, sH);
          // The page the printer reports: on Windows the driver's own page, elsewhere the paper
          // Java2D chooses for the nearest named media.
          double[] pageMm = isWindows() ? windowsPageMm(spoolName) : null;
          String sizeFrom = "the printer driver";
          if (pageMm == null) {
              try {
                  PrintRequestAttributeSet size = new HashPrintRequestAttributeSet();
                  if (media != null) size.add(media);
                  Paper pp = pj.getPageFormat(size).getPaper();
                  pageMm = new double[] { Math.min(pp.getWidth(), pp.getHeight()) * 25.4 / 72.0,
                                         Math.max(pp.getWidth(), pp.getHeight()) * 25.4 / 72.0 };
                  sizeFrom = "the paper size";
              } catch (Exception e) { /* no size reported: the card's own size is used */ }
          }
          // The reported page replaces the card size only when it is within 3 mm of the card.
          if (pageMm != null && Math.abs(pageMm[0] - sW) <= 3 && Math.abs(pageMm[1] - sH) <= 3) {
              sW = pageMm[0];
              sH = pageMm[1];
          } else if (pageMm != null) {
              sizeFrom = "";
          }
          // The page the card is laid out on, in the card's own orientation. A turned landscape
          // card still gets the long side as width here.
          double pageW = landscape ? sH : sW, pageH = landscape ? sW : sH;
          if (!sizeFrom.isEmpty())
              Diagnostics.write(String.format(Locale.ROOT,
                      "[Print] card page %.2f x %.2f mm from %s (card %.2f x %.2f mm) - the card covers it edge to edge",
                      sH, sW, sizeFrom, Math.max(cw, ch), Math.min(cw, ch)));
          // mm to points. Example: 85.6 mm × 72 / 25.4 = 242.65 pt.
          double pw = sW * 72 / 25.4, ph = sH * 72 / 25.4;
          Paper paper = new Paper();
          paper.setSize(pw, ph);
          paper.setImageableArea(0, 0, pw, ph);
          PageFormat pf = new PageFormat();
          pf.setPaper(paper);
          // Only an explicit appOrientation=false leaves the orientation to the driver.
          boolean appPortrait = !optsIn.containsKey("appOrientation") || b(optsIn.get("appOrientation"));
          // macOS / Linux with the app deciding: the landscape card is drawn rotated onto a portrait page.
          boolean turn = landscape && !isWindows() && appPortrait;
          // Windows always gets a landscape page for a landscape card. Elsewhere it gets one only
          // when the profile leaves orientation to the driver.
          pf.setOrientation(landscape && !turn ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
          if (turn) Diagnostics.write("[Print] landscape card turned onto the portrait card page (macOS / Linux - application determines orientation)");
          else if (landscape && !isWindows()) Diagnostics.write("[Print] landscape card sent as a landscape page (profile: the printer driver determines orientation)");

          List<Map<String, Object>> recs = new ArrayList<>();
          for (Object r : records) recs.add((Map<String, Object>) map(r));
          // With no records, one empty record still prints one card of the template.
          if (recs.isEmpty()) recs.add(new HashMap<>());
          // One book with every page: front (and back) per copy of each record.
          Book book = new Book();
          for (Map<String, Object> rec : recs)
              for (int c = 0; c < copies; c++) {
                  // Only the front counts as a card. The back is passed false.
                  book.append(new SidePrintable(tplIn, "front", rec, optsIn, job, cw, ch, pageW, pageH, true).turned(turn), pf);
                  if (duplex) book.append(new SidePrintable(tplIn, "back", rec, optsIn, job, cw, ch, pageW, pageH, false).turned(turn), pf);
              }
          pj.setPageable(book);

          PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
          // Long-edge turning for the back.
          attrs.add(duplex ? Sides.TWO_SIDED_LONG_EDGE : Sides.ONE_SIDED);
          attrs.add(landscape && !turn ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
          attrs.add(new JobName(s(optsIn.get("jobName"), "ID Badge Designer"), null));
          if (media != null) attrs.add(media);
          // The whole card is printable area, so nothing is reserved for a margin.
          attrs.add(new MediaPrintableArea(0f, 0f, (float) sW, (float) sH, MediaPrintableArea.MM));

          if (b(optsIn.get("showDialog"))) {
              // A cancelled dialog still runs the finally block, so the driver settings are
              // restored.
              if (!pj.printDialog(attrs)) { job.state = "cancelled"; return; }
          }

          // The queue snapshot has to be in before this job reaches the queue.
          if (mWatch != null) mWatch.join();
          long spoolStart = System.currentTimeMillis();
          // Null on Windows, or when no CUPS queue can be found. Either way the book goes through
          // Java2D.
          String queue = isWindows() ? null : cupsQueue(svc);
          String warning = "";
          // Taken before anything is submitted, so a request id lp doesn't report can still be
          // found as the newest job above it.
          long mBeforeId = queue == null ? -1 : cupsNewestId(queue);
          List<String> cupsJobIds = new ArrayList<>();
          // With the print dialog shown, the file path is skipped and the dialog's choices go
          // through Java2D.
          if (queue != null && !b(optsIn.get("showDialog"))) {
              // macOS / Linux: the book is printed to a file and handed to the CUPS queue with lp,
              // together with the profile's driver settings as -o options. Each card is its own job.
              String pJobName = s(optsIn.get("jobName"), "ID Badge Designer");
              String pProfile = s(optsIn.get("driverSettings"), "");
              int pagesPerCard = duplex ? 2 : 1;
              int totalSides = book.getNumberOfPages();
              // Ceiling division. Example: 3 records × 2 copies double-sided make 12 sides and so
              // 6 lp jobs. One record single-sided makes 1 job, and the whole book is sent as it
              // is.
              int jobs = Math.max(1, (totalSides + pagesPerCard - 1) / pagesPerCard);
              if (duplex) {
                  // Where the system turns the back relative to Windows, flipping rotateBack keeps the
                  // profile's setting meaning the same on both paths.
                  String driverTurned = DriverSettings.backTurnedBySystem(queue);
                  if (driverTurned != null) {
                      boolean rot180 = b(optsIn.get("rotateBack"));
                      // The SidePrintables hold this same options map and read rotateBack only
                      // when they print, so flipping it here, before any card is printed, changes
                      // every back of this job. optsIn is this job's deep copy, so the caller's
                      // options are untouched.
                      optsIn.put("rotateBack", !rot180);
                      Diagnostics.write("[Print] job " + job.id + ": this print path turns the back 180 compared with Windows (" + driverTurned + ") - Rotate back 180 " + (rot180 ? "on: the back is sent as designed" : "off: the back is sent turned round") + ", the driver's own back rotation none");
                  }
              }
              int jobTry = 0;
              while (jobTry < jobs && !job.cancel) {
                  Book book1 = book;
                  if (jobs > 1) {
                      book1 = new Book();
                      // Example: the third card (jobTry 2) with 2 pages per card takes pages 4 and
                      // 5. The min() stops at the book's last page.
                      for (int p = jobTry * pagesPerCard; p < Math.min(totalSides, (jobTry + 1) * pagesPerCard); p++)
                          book1.append(book.getPrintable(p), book.getPageFormat(p));
                  }
                  // "(n/m)" in the job name tells the cards apart in the print queue.
                  String[] pr = printViaCups(job, svc, queue, book1, attrs,
                          jobs == 1 ? pJobName : pJobName + " (" + (jobTry + 1) + "/" + jobs + ")", pProfile, duplex);
                  // Only a successful submission, or one Java sent straight to the printer, moves on
                  // to the next card. Every other outcome falls through to the break.
                  if (pr[0] != null) { cupsJobIds.add(pr[0]); jobTry++; continue; }
                  if (jobTry > 0 && pr.length <= 2) {
                      // Earlier cards are already in the queue: only the rest is reported as not sent.
                      String left = (jobs - jobTry == 1) ? ("Card " + jobs) : ("Cards " + (jobTry + 1) + " to " + jobs);
                      warning = left + " of " + jobs + " not sent (" + pr[1] + "). ";
                      Diagnostics.write("[Print] job " + job.id + ": " + warning);
                  } else if (pr.length > 2) {
                      // Java already sent the job straight to the printer instead of into the file.
                      Diagnostics.write("[Print] job " + job.id + ": " + pr[1] + (duplex ? " - the back may not print" : ""));
                      warning = duplex ? "Sent the usual way, so the back may not print (" + pr[1] + "). " : "";
                      jobTry++;
                      continue;
                  } else if (!job.cancel) {
                      Diagnostics.write("[Print] job " + job.id + ": printing through CUPS did not work (" + pr[1] + ") - sent the usual way" + (duplex ? ", the back may not print" : ", without the profile's driver settings"));
                      if (duplex) warning = "Sent the usual way, so the back may not print (" + pr[1] + "). ";
                      PrinterJob pj2 = PrinterJob.getPrinterJob();
                      pj2.setPrintService(svc);
                      pj2.setJobName(pJobName);
                      pj2.setPageable(book);
                      pj2.print(attrs);
                  }
                  break;   // a failure ends the submission; cards already queued stay there
              }
              if (cupsJobIds.size() > 1)
                  Diagnostics.write("[Print] job " + job.id + ": " + cupsJobIds.size() + " cards queued as one job each (" + cupsJobIds.get(0) + " - " + cupsJobIds.get(cupsJobIds.size() - 1) + ")");
          } else {
              pj.print(attrs);
          }
          long spooled = System.currentTimeMillis();
          double iC = d(optsIn.get("inkCyan"), 0), iM = d(optsIn.get("inkMagenta"), 0), iY = d(optsIn.get("inkYellow"), 0);
          if (iC != 0 || iM != 0 || iY != 0)
              Diagnostics.write(String.format(Locale.ROOT,
                  "[Print] job %d colour adjustment (profile, this PC): cyan %+.0f%%, magenta %+.0f%%, yellow %+.0f%%",
                  job.id, CardRenderer.clampPct(iC), CardRenderer.clampPct(iM), CardRenderer.clampPct(iY)));
          // Timing: driver settings before the spool, then render + spool together.
          Diagnostics.write("[Print] job " + job.id + " on " + svc.getName() + ": " + book.getNumberOfPages()
                  + " side(s), driver settings " + (spoolStart - tPrep) + " ms, rendered + spooled in "
                  + (spooled - spoolStart) + " ms (render " + job.renderMs + " ms at " + job.dpi + " dpi)");

          // Set to the total even when only some cards were queued. A partial send shows up in the
          // warning instead.
          job.done = job.total;
          // Spooled is not printed: the print queue is followed (state watching) to find a card that
          // never leaves it.
          String note = "";
          if (!job.cancel) {
              if (isWindows()) {
                  job.state = "watching";
                  String printerNote = watchWindowsJob(spoolName, s(optsIn.get("jobName"), "ID Badge Designer"),
                          mBefore[0], book.getNumberOfPages(), job);
                  // With no verdict from the watch, the queue is checked once instead.
                  note = (warning + (printerNote != null ? printerNote : queueProblem(svc))).trim();
              } else {
                  String printerNote = queueProblem(svc);
                  // The CUPS queue is followed only when a first check found nothing and the queue
                  // name is known.
                  if (printerNote.isEmpty() && queue != null) {
                      job.state = "watching";
                      printerNote = followCupsJobs(queue, cupsJobIds, mBeforeId, job);
                  }
                  note = (warning + printerNote).trim();
              }
          }
          if (!note.isEmpty()) { job.error = note; Diagnostics.write("[Print] job " + job.id + " spooled, but: " + note); }
          // A cancel wins over any warning.
          job.state = job.cancel ? "cancelled" : (note.isEmpty() ? "done" : "warning");
        } catch (PrinterAbortException cancelled) {
          job.state = "cancelled";
        } catch (Throwable e) {
          // IllegalStateException messages are written for the user and shown as they are.
          // Anything else gets its class name as a prefix.
          job.error = e instanceof IllegalStateException ? e.getMessage() : (e.getClass().getSimpleName() + ": " + e.getMessage());
          job.state = "error";
        } finally {
          DriverSettings.restore(reset);
        }
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** The id of the newest job in the Windows print queue, 0 when the queue is empty, -1 when it
     *  can't be read. Runs BEFORE the job is spooled. */
    static long lastJobId(String printer) {
        try {
            String csv = DriverSettings.run(Arrays.asList("powershell", "-NoProfile", "-NonInteractive", "-Command",
                "$m = (@(Get-PrintJob -PrinterName '" + printer.replace("'", "''") + "' -ErrorAction SilentlyContinue) | Measure-Object -Property Id -Maximum).Maximum; 'MAX=' + [int]$m"), 20);
            for (String line : csv.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("MAX=")) return Long.parseLong(line.substring(4).trim());
            }
            return -1;
        } catch (Exception e) { return -1; }
    }

    /** Follows this job through the Windows print queue with a PowerShell watch. Returns "" when
     *  the printer took the job (or it was still printing when the watch ended), a message when the
     *  queue shows a printer error, an offline printer or an earlier job blocking it, and null when
     *  the watch gave no verdict. */
    static String watchWindowsJob(String printer, String docName, long baseline, int pages, Job job) {
        // Example: 3 pages give 60 + 120 = 180 s. From 21 pages on, 60 + 840 reaches the 900 s
        // cap.
        int seconds = (int) Math.min(900, 60 + (long) 40 * pages);   // 60 s plus 40 s per page, at most 15 minutes
        String script = watchScript(printer, docName, baseline, seconds);
        // Sent encoded (UTF-16LE, Base64) so the script's quotes survive the command line.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Process ps = null;
        long tq = System.currentTimeMillis();
        String result = "";
        try {
            ps = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                                    "-EncodedCommand", encoded).redirectErrorStream(true).start();
            final Process watchdog = ps;
            // Kills PowerShell if it runs a minute past the watch window.
            Thread bark = new Thread(() -> {
                // Waits a minute longer than the script's own window, so a script that ends
                // normally always gets to print its RESULT line first.
                try { if (!watchdog.waitFor(seconds + 60, TimeUnit.SECONDS)) watchdog.destroyForcibly(); }
                catch (InterruptedException ignore) {}
            }, "print-watch-timeout");
            bark.setDaemon(true);
            bark.start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(ps.getInputStream()))) {
                String ln;
                while ((ln = r.readLine()) != null) {
                    ln = ln.trim();
                    if (ln.startsWith("STATUS=")) {
                        String st = ln.substring(7).trim();
                        // An empty, 0 or Normal status means the job has no fault yet.
                        job.queue = (st.isEmpty() || st.equals("0") || st.equalsIgnoreCase("Normal"))
                                ? "waiting in the queue" : st;
                        Diagnostics.write("[Print] job " + job.id + " in the Windows queue: " + job.queue);
                    } else if (ln.startsWith("RESULT=")) result = ln.substring(7).trim();
                }
            }
        } catch (Exception e) {
            // Could not follow the queue: no verdict, the caller checks the queue once instead.
            Diagnostics.write("[Print] job " + job.id + ": the Windows queue could not be followed (" + e.getMessage() + ")");
            return null;
        } finally {
            if (ps != null) ps.destroy();
        }
        // The -1 limit keeps empty trailing fields. at() then returns "" for any field the result
        // line doesn't have.
        String[] v = result.split("\\|", -1);
        String took = (System.currentTimeMillis() - tq) / 1000 + " s";
        switch (v[0]) {
            case "GONE":
                Diagnostics.write("[Print] job " + job.id + ": the printer took it (left the queue after " + took + ")");
                return "";
            case "ERROR":
                String what = "the printer reported an error (Windows print queue: job " + at(v, 1)
                        + " is \"" + at(v, 2) + "\", printer " + at(v, 3)
                        + "). Look at the printer's display for the reason - ribbon, cards, cover, card jam, or a feature it doesn't have (double-sided, magnetic encoding)";
                Diagnostics.write("[Print] job " + job.id + ": " + what);
                return what;
            case "OFFLINE":
                String off = "the card has not started printing and Windows reports the printer as " + at(v, 1)
                        + " - check the printer is on and connected (cable / network), then the card prints from the queue";
                Diagnostics.write("[Print] job " + job.id + ": " + off);
                return off;
            case "BLOCKED":
                String block = "an earlier job is stuck in the printer's queue (job " + at(v, 1) + " \"" + at(v, 3) + "\": "
                        + at(v, 2) + ") and this card waits behind it. Cancel that job in the queue (Settings > Printers & scanners > the printer > Open print queue)";
                Diagnostics.write("[Print] job " + job.id + ": " + block);
                return block;
            case "TIMEOUT":
                // "1": the job had started printing and is still at it - not a problem.
                // "0": it never started, so there is no verdict.
                Diagnostics.write("[Print] job " + job.id + ": still in the Windows queue after " + took
                        + " (" + at(v, 1) + ") - not followed further");
                // A TIMEOUT line with no third field counts as "never started".
                return at(v, 2).equals("1") ? "" : null;
            default:
                return null;
        }
    }

    /** The PowerShell watch: a STATUS= line whenever the job's status changes and one final RESULT=
     *  line (GONE, ERROR, BLOCKED, OFFLINE or TIMEOUT). */
    static String watchScript(String printer, String docName, long baseline, int seconds) {
        // The watch picks the job with the lowest id above the baseline that has this document
        // name. GONE means that job was seen and then left the queue, or it was never seen after
        // 10 s. ERROR needs four polls in a fault state, about 6 s at one poll every 1.5 s.
        // BLOCKED needs an earlier faulty job for more than 15 s. OFFLINE needs the job unstarted
        // after 25 s while the printer itself reports a fault. If the window runs out, TIMEOUT
        // reports the last status and whether printing ever started.
        return
            "$n='" + printer.replace("'", "''") + "'; $d='" + docName.replace("'", "''") + "'; $before=" + baseline + "\n"
          + "$t0=Get-Date; $seen=$false; $errs=0; $last='-'; $started=$false\n"
          + "while (((Get-Date)-$t0).TotalSeconds -lt " + seconds + ") {\n"
          + "  $jobs = @(Get-PrintJob -PrinterName $n -ErrorAction SilentlyContinue)\n"
          + "  $mine = $jobs | Where-Object { $_.Id -gt $before -and $_.DocumentName -eq $d } | Sort-Object Id | Select-Object -First 1\n"
          + "  if (-not $mine) { if ($seen -or ((Get-Date)-$t0).TotalSeconds -gt 10) { 'RESULT=GONE'; exit } }\n"
          + "  else {\n"
          + "    $seen = $true; $s = [string]$mine.JobStatus\n"
          + "    if ($s -match 'Printing|Printed') { $started = $true }\n"
          + "    if ($s -ne $last) { 'STATUS=' + $s; $last = $s }\n"
          + "    if ($s -match 'Error|Offline|Paused|Blocked|UserIntervention|PaperOut') { $errs++ }\n"
          + "    if ($errs -ge 4) { $p = Get-Printer -Name $n -ErrorAction SilentlyContinue; 'RESULT=ERROR|' + $mine.Id + '|' + $s + '|' + [string]$p.PrinterStatus; exit }\n"
          // An earlier job in error, paused or blocked holds this one up.
          + "    $ahead = $jobs | Where-Object { $_.Id -lt $mine.Id -and ([string]$_.JobStatus) -match 'Error|Paused|Blocked' } | Select-Object -First 1\n"
          + "    if ($ahead -and ((Get-Date)-$t0).TotalSeconds -gt 15) { 'RESULT=BLOCKED|' + $ahead.Id + '|' + [string]$ahead.JobStatus + '|' + $ahead.DocumentName; exit }\n"
          // Not started after 25 s while the printer itself reports a fault.
          + "    if (-not $started -and ((Get-Date)-$t0).TotalSeconds -gt 25) {\n"
          + "      $pst = [string](Get-Printer -Name $n -ErrorAction SilentlyContinue).PrinterStatus\n"
          + "      if ($pst -match 'Offline|Paused|Error|NotAvailable|PaperOut|DoorOpen|UserIntervention') { 'RESULT=OFFLINE|' + $pst; exit }\n"
          + "    }\n"
          + "  }\n"
          + "  Start-Sleep -Milliseconds 1500\n"
          + "}\n"
          + "'RESULT=TIMEOUT|' + $last + '|' + $(if ($started) { '1' } else { '0' })\n";
    }

    static String at(String[] a, int i) { return i < a.length ? a[i] : ""; }

    /** After spooling, a card printer can still take nothing: switched off, a cover open, out of
     *  cards, while the queue quietly holds the job. Returns what the queue says is wrong, or empty
     *  when it has nothing to report. */
    static String queueProblem(PrintService svc) {
        String name = svc.getName();
        try {
            if (svc.getAttribute(PrinterIsAcceptingJobs.class) == PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)
                return "the printer queue is not accepting jobs";
        } catch (Exception ignore) {}
        try {
            if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                // The printer's status and the states of the jobs in its queue.
                String n = name.replace("'", "''");
                String csv = DriverSettings.run(Arrays.asList("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "$p = Get-Printer -Name '" + n + "' -ErrorAction SilentlyContinue; if ($p) { 'STATUS=' + $p.PrinterStatus }; Get-PrintJob -PrinterName '" + n + "' -ErrorAction SilentlyContinue | ForEach-Object { 'JOB=' + $_.JobStatus }"), 20);
                StringBuilder sb = new StringBuilder();
                for (String line : csv.split("\\r?\\n")) {
                    line = line.trim();
                    if (line.startsWith("STATUS=")) {
                        String st = line.substring(7);
                        if (st.matches("(?i).*(Paused|Error|Offline|PaperOut|PaperJam|PaperProblem|NotAvailable|UserIntervention|DoorOpen|OutOfMemory|NoToner).*"))
                            sb.append("Windows reports the printer as ").append(st).append(". ");
                    } else if (line.startsWith("JOB=") && line.matches("(?i).*(Error|Paused|Offline|Blocked|UserIntervention|PaperOut).*")) {
                        sb.append("A job in its queue is ").append(line.substring(4)).append(". ");
                    }
                }
                return sb.toString().trim();
            }
            String out = DriverSettings.run(Arrays.asList("lpstat", "-p", DriverSettings.queueFor(name)), 10, true);
            if (out.toLowerCase().contains("disabled"))
                return "the printer queue is paused (" + out.trim().replaceAll("\\s+", " ")
                       + ") - open the queue in System Settings > Printers, read the error and resume it";
        } catch (Exception ignore) { /* no queue tool: nothing to report */ }
        return "";
    }

    /** The CUPS queue behind a print service, or null when it can't be determined. */
    static String cupsQueue(PrintService svc) {
        String matched = DriverSettings.findQueue(svc.getName());
        if (matched != null) return matched;
        // Otherwise the queue name is the last part of the printer URI's .../printers/ path.
        try {
            PrinterURI u = svc.getAttribute(PrinterURI.class);
            String path = u == null || u.getURI() == null ? "" : u.getURI().getPath();
            if (path == null || !path.contains("/printers/")) return null;
            // The last path segment, decoded. Example: ".../printers/Card%20Printer" gives "Card
            // Printer".
            return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /** Prints the book into a temporary file through Java2D and hands that file to the CUPS queue
     *  with lp, adding the profile's settings, the app defaults, the sides and the driver's duplex and
     *  back-rotation choices as -o options. Returns {requestId, null} when lp took it (the id may be
     *  empty), {null, why} when it failed, and {null, why, "sent"} when Java printed straight to the
     *  printer instead of into the file. */
    static String[] printViaCups(Job job, PrintService svc, String queue, Book book,
                                         PrintRequestAttributeSet attrs, String jobName, String profile, boolean duplex) {
        File tmp = null;
        try {
            tmp = File.createTempFile("badge-print-" + job.id + "-", ".pdf");
            // The placeholder is removed so the print creates the file itself. Its existence
            // afterwards then shows that Java wrote it.
            if (!tmp.delete()) return new String[] { null, "no temporary file" };
            Destination dest = new Destination(tmp.toURI());
            if (!svc.isAttributeValueSupported(dest, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null))
                return new String[] { null, "this Java can't print this printer's cards into a file" };
            PrinterJob pj2 = PrinterJob.getPrinterJob();
            pj2.setPrintService(svc);
            pj2.setJobName(jobName);
            pj2.setPageable(book);
            PrintRequestAttributeSet fileAttrs = new HashPrintRequestAttributeSet(attrs);
            fileAttrs.add(dest);
            pj2.print(fileAttrs);
            if (job.cancel) return new String[] { null, "cancelled" };
            // Fewer than 64 bytes counts as no file. "sent" tells the caller not to resend.
            if (!tmp.isFile() || tmp.length() < 64) return new String[] { null, "Java printed without making the print file", "sent" };
            byte[] head = new byte[5];
            // A header shorter than 4 bytes is replaced by zeros, which reads as "unknown format".
            try (InputStream in = new FileInputStream(tmp)) { if (in.read(head) < 4) head = new byte[5]; }
            String fmt = new String(head, StandardCharsets.ISO_8859_1).startsWith("%PDF") ? "PDF"
                       : new String(head, 0, 2, StandardCharsets.ISO_8859_1).equals("%!") ? "PostScript" : "unknown format";
            // The file gets the extension of what Java actually wrote.
            if (!fmt.equals("PDF")) {
                // Only the .pdf suffix is swapped: .ps for PostScript, .prn for anything else.
                File renamed = new File(tmp.getPath().replaceAll("\\.pdf$", fmt.equals("PostScript") ? ".ps" : ".prn"));
                if (tmp.renameTo(renamed)) tmp = renamed;
            }
            List<String> cmd = new ArrayList<>(Arrays.asList("lp", "-d", queue, "-t", jobName));
            StringBuilder done = new StringBuilder();
            // The profile's own saved driver settings.
            Map<String, Object> profOpts = profile.startsWith("cups:") ? DriverSettings.parseFlat(profile.substring(5)) : null;
            if (profOpts != null) {
                int n = 0;
                for (Map.Entry<String, Object> e : profOpts.entrySet()) {
                    if (e.getKey().startsWith("_")) continue;   // internal entries are not driver options
                    cmd.add("-o");
                    cmd.add(e.getKey() + "=" + e.getValue());
                    n++;
                }
                done.append(n).append(" profile setting(s)");
            }
            cmd.add("-o");
            cmd.add(duplex ? "sides=two-sided-long-edge" : "sides=one-sided");
            try {
                List<Map<String, Object>> opts = DriverSettings.parseLpoptions(DriverSettings.run(
                        Arrays.asList("lpoptions", "-p", queue, "-l"), 20, true));
                // The profile's PageSize wins over the queue's current one when choosing app
                // defaults.
                String sizeKey = profOpts != null && profOpts.containsKey("PageSize") ? String.valueOf(profOpts.get("PageSize")) : null;
                if (sizeKey == null)
                    for (Map<String, Object> o : opts)
                        if ("PageSize".equals(o.get("key"))) sizeKey = String.valueOf(o.get("current"));
                Map<String, String> card = DriverSettings.ppdDefaults(queue);
                // App defaults for options the profile didn't choose.
                Map<String, String> appDefs = DriverSettings.appDefaults(opts, sizeKey);
                for (Map.Entry<String, String> d : appDefs.entrySet()) {
                    // An option the profile already set is never overridden by an app default.
                    if (DriverSettings.profileChose(profOpts, d.getKey(), card)) continue;   // the profile's choice wins
                    cmd.add("-o");
                    cmd.add(d.getKey() + "=" + d.getValue());
                    done.append(done.length() > 0 ? "; " : "").append(d.getKey()).append('=').append(d.getValue()).append(" (app default)");
                }
                // The driver's own duplex (or simplex) options matching the sides asked for.
                for (String[] c : duplex ? DriverSettings.duplexChoices(opts, profOpts) : DriverSettings.simplexChoices(opts)) {
                    cmd.add("-o");
                    cmd.add(c[0] + "=" + c[1]);
                    done.append(done.length() > 0 ? "; " : "").append(c[0]).append('=').append(c[1])
                        .append(" (").append(c[2]).append(')');
                }
                // The back's rotation is done by the app, so the driver's own back rotation is set accordingly.
                if (duplex)
                    for (String[] c : DriverSettings.backRotationChoices(opts)) {
                        cmd.add("-o");
                        cmd.add(c[0] + "=" + c[1]);
                        done.append(done.length() > 0 ? "; " : "").append(c[0]).append('=').append(c[1])
                            .append(" (back rotation by the app; ").append(c[2]).append(')');
                    }
            } catch (Exception e) {
                done.append(done.length() > 0 ? "; " : "").append("driver options not read: ").append(e.getMessage());
            }
            cmd.add(tmp.getAbsolutePath());
            // The request id lp answers with is what the queue watch follows.
            String out = DriverSettings.run(cmd, 60, true).trim();
            // Example: "request id is Q-12 (1 file(s))" gives "Q-12". Without a match the id is
            // "", and the watch falls back to the newest job.
            Matcher n = Pattern.compile("request id is (\\S+)").matcher(out);
            String id = n.find() ? n.group(1) : "";
            Diagnostics.write("[Print] job " + job.id + (duplex ? " double-sided" : " single-sided")
                    + " through CUPS: " + fmt + " " + tmp.length() / 1024 + " KB to " + queue
                    + " with sides=" + (duplex ? "two-sided-long-edge" : "one-sided")
                    + (done.length() > 0 ? ", " + done : (duplex ? ", no driver duplex option found" : ""))
                    + " - " + (id.isEmpty() ? out : id));
            return new String[] { id, null };
        } catch (PrinterAbortException cancelled) {
            return new String[] { null, "cancelled" };
        } catch (Throwable e) {
            return new String[] { null, e.getMessage() == null ? e.toString() : e.getMessage() };
        } finally {
            // The temporary file is removed on every outcome, or at exit if it can't be deleted
            // now.
            if (tmp != null && tmp.exists() && !tmp.delete()) tmp.deleteOnExit();
        }
    }

    /** Follows each submitted request in the CUPS queue, one after the other, and returns why one
     *  stays there, or "" when they all left it. Without request ids, the newest job after
     *  nowServing is followed briefly instead. */
    static String followCupsJobs(String queue, List<String> requestIds, long nowServing, Job job) {
        if (requestIds.isEmpty()) {
            String v = followCupsJob(queue, null, nowServing, job, 40_000, "");
            return v == null ? "" : v;
        }
        int n = requestIds.size();
        for (int i = 0; i < n; i++) {
            if (job.cancel) return "";
            String who = n > 1 ? "card " + (i + 1) + " of " + n : "";
            // The first card gets a shorter watch; the later ones wait behind it.
            String v = followCupsJob(queue, requestIds.get(i), nowServing, job,
                                     i == 0 ? 60_000 : 150_000, who);
            // A card still queued without a fault ends the follow-up with no message. Cards after
            // it are not checked.
            if (v == null) return "";
            if (!v.isEmpty()) return (n > 1 ? "Card " + (i + 1) + " of " + n + ": " : "") + v;
        }
        return "";
    }

    /** Follows ONE request in its queue. Returns "" when it leaves the queue (or can't be followed),
     *  a message when the queue paused itself or the printer state looks like a fault at the end of
     *  the watch, and null when it is still queued without a fault. */
    static String followCupsJob(String queue, String requestId, long nowServing, Job job, long timeoutMs, String who) {
        long watchStart = System.currentTimeMillis();
        long watchDeadline = watchStart + timeoutMs;
        String verdict = null;
        String lastNote = null;
        try {
            Thread.sleep(800);   // let CUPS enqueue the request
            while (System.currentTimeMillis() < watchDeadline && !job.cancel) {
                String queued = DriverSettings.run(Arrays.asList("lpstat", "-o", queue), 10, true);
                if (requestId == null || requestId.isEmpty())
                    requestId = nowServing < 0 ? null : newestJob(queued, queue, nowServing);   // no request id: follow the newest new job
                // Leaving the queue counts as taken by the printer.
                if (requestId == null || !containsJob(queued, requestId)) {
                    if (requestId != null)
                        Diagnostics.write("[Print] job " + job.id + ": " + requestId + " left the Mac print queue after "
                                + (System.currentTimeMillis() - watchStart) / 1000 + " s");
                    return "";
                }
                String states = DriverSettings.run(Arrays.asList("lpstat", "-p", queue), 10, true);
                // "disabled" in lpstat -p means the queue stopped itself.
                if (states.toLowerCase(Locale.ROOT).contains("disabled")) {
                    String detail = stateMessage(states);
                    return "the Mac print queue paused itself" + (detail.isEmpty() ? "" : " (macOS: " + detail + ")")
                            + ". The printer usually still holds the broken connection: switch the printer off and on, then resume the queue (System Settings > Printers > the printer > Print Queue > Resume, or: bash ~/Java/card-printer.sh "
                            + queue + " --fix). The cards still in the queue print then.";
                }
                verdict = stateMessage(states);
                job.queue = (who.isEmpty() ? "" : who + ": ") + (verdict.isEmpty() ? "waiting in the queue" : verdict);
                if (!job.queue.equals(lastNote)) {
                    Diagnostics.write("[Print] job " + job.id + " in the Mac print queue (" + requestId + "): " + job.queue);
                    lastNote = job.queue;
                }
                Thread.sleep(1500);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception ignore) {
            return "";   // could not follow the queue: the job was spooled
        }
        // Still queued when the watch ended: only a printer state that reads like a fault is reported.
        if (verdict != null && verdict.matches("(?i).*(not responding|unable|error|fail|stopped|busy|offline|connect|jam|ribbon|empty|cover|door|waiting for printer).*")
                && !verdict.matches("(?i).*(no errors|completed|exited with no).*"))
            return "the card is still waiting in the Mac print queue - macOS says: " + verdict
                    + (verdict.toLowerCase(Locale.ROOT).contains("not responding")
                       ? " The printer does not take the connection: it is off, unreachable, or still holds another connection (a card printer takes one at a time - switch it off and on; a Windows PC with \"Enable bidirectional support\" on its port can hold it). The card prints from the queue once it can."
                       : "");
        return null;
    }

    /** The printer's state message from `lpstat -p`: its indented lines, joined. */
    static String stateMessage(String statesOut) {
        StringBuilder msg = new StringBuilder();
        for (String line : statesOut.split("\\r?\\n"))
            if (!line.isEmpty() && Character.isWhitespace(line.charAt(0)) && !line.trim().isEmpty())
                msg.append(msg.length() > 0 ? " " : "").append(line.trim());
        return msg.toString();
    }

    static boolean containsJob(String lpstatOut, String requestId) {
        for (String line : lpstatOut.split("\\r?\\n"))
            if (line.trim().startsWith(requestId + " ") || line.trim().equals(requestId)) return true;
        return false;
    }

    /** The newest request number in this queue, 0 when it is empty, -1 when it can't be read. */
    static long cupsNewestId(String queue) {
        try {
            String prefix = queue + "-";
            String current = newestJob(DriverSettings.run(Arrays.asList("lpstat", "-o", queue), 10, true), queue, 0);
            // Example: "Q-12" gives 12. An empty queue gives null and so 0.
            return current == null ? 0 : Long.parseLong(current.substring(prefix.length()));
        } catch (Exception e) { return -1; }
    }

    /** The request id "<queue>-N" with the highest N above nowServing, or null when there is none. */
    static String newestJob(String lpstatOut, String queue, long nowServing) {
        String prefix = queue + "-";
        String best = null;
        // Starting at nowServing keeps only ids above it.
        long bestId = nowServing;
        for (String line : lpstatOut.split("\\r?\\n")) {
            line = line.trim();
            if (!line.startsWith(prefix)) continue;
            String id = line.split("\\s+")[0];
            try {
                long n = Long.parseLong(id.substring(prefix.length()));
                if (n > bestId) { bestId = n; best = id; }
            } catch (NumberFormatException ignore) { /* not a request id */ }
        }
        return best;
    }

    @SuppressWarnings("unchecked")
    static Object deep(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) m.put(e.getKey(), deep(e.getValue()));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) o) l.add(deep(x));
            return l;
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    static boolean hasBack(Map<String, Object> tpl) {
        Map<String, Object> back = map(tpl.get("back"));
        // A back counts when the template is marked double-sided, has a background image, or holds
        // any element that is not a guide.
        if (b(tpl.get("duplex")) || !s(back.get("bgImage"), "").isEmpty()) return true;
        for (Object o : list(back.get("elements"))) {   // only printable content counts: a back holding nothing but
            if (!guideOnly(map(o))) return true;        // guides must not add blank pages
        }
        return false;
    }

    /** The driver's physical page in mm {short, long}, from the printer's device caps. Windows only;
     *  null when it can't be read. */
    static double[] windowsPageMm(String printer) {
        if (!DriverSettings.jnaAvailable()) return null;
        Object dc = null;
        try {
            dc = DriverSettings.callPtr("gdi32", "CreateDCW",
                    DriverSettings.wstr("WINSPOOL"), DriverSettings.wstr(printer), null, null);
            if (dc == null) return null;
            int w = DriverSettings.callInt("gdi32", "GetDeviceCaps", dc, 110);   // PHYSICALWIDTH, dots
            int h = DriverSettings.callInt("gdi32", "GetDeviceCaps", dc, 111);   // PHYSICALHEIGHT
            int dx = DriverSettings.callInt("gdi32", "GetDeviceCaps", dc, 88);   // LOGPIXELSX
            int dy = DriverSettings.callInt("gdi32", "GetDeviceCaps", dc, 90);   // LOGPIXELSY
            if (w <= 0 || h <= 0 || dx <= 0 || dy <= 0) return null;
            // Example: 1011 dots at 300 dpi give 1011 × 25.4 / 300 = 85.6 mm.
            double wMm = w * 25.4 / dx, hMm = h * 25.4 / dy;
            Diagnostics.write("[Print] " + printer + ": driver page " + w + " x " + h + " dots at " + dx + " x " + dy + " dpi");
            return new double[] { Math.min(wMm, hMm), Math.max(wMm, hMm) };
        } catch (Throwable e) {
            return null;   // no size: the paper size is asked for instead
        } finally {
            if (dc != null) try { DriverSettings.callInt("gdi32", "DeleteDC", dc); } catch (Throwable ignore) {}
        }
    }

    /** Supported named media closest to the target, or null when none can be read or none is within
     *  4 mm (short and long side differences added up). */
    static MediaSizeName closestMedia(PrintService svc, double sW, double sH) {
        Object v = svc.getSupportedAttributeValues(Media.class, null, null);
        if (!(v instanceof Media[])) return null;
        MediaSizeName best = null;
        // Only media strictly closer than 4 mm can win.
        double bestDist = 4.0;
        for (Media m : (Media[]) v) {
            if (!(m instanceof MediaSizeName)) continue;
            MediaSize ms = MediaSize.getMediaSizeForName((MediaSizeName) m);
            if (ms == null) continue;
            double mw = ms.getX(MediaSize.MM), mh = ms.getY(MediaSize.MM);
            // Example: 86 × 54 mm against a card of 85.6 × 53.98 gives 0.4 + 0.02 = 0.42.
            double dist = Math.abs(Math.min(mw, mh) - sW) + Math.abs(Math.max(mw, mh) - sH);
            if (dist < bestDist) { bestDist = dist; best = (MediaSizeName) m; }
        }
        return best;
    }

    // ---- Test card -------------------------------------------------------------------

    /** Prints a test card of the given size through the normal spool path, so it comes out with the
     *  printer profile applied: a border 1 mm inside the edge, a TOP mark, and a label per side.
     *  Never touches a template. */
    public static int testPage(String printer, double widthMm, double heightMm, Map<String, Object> opts) {
        boolean duplex = b(opts.get("duplex"));
        Map<String, Object> tpl = new LinkedHashMap<>();
        tpl.put("widthMm", widthMm);
        tpl.put("heightMm", heightMm);
        tpl.put("duplex", duplex);
        tpl.put("front", testSide("FRONT", "ID Badge Designer test card" + (duplex ? " - double-sided" : "")
                + "\n1 mm border should be even on all sides\n" + printer, widthMm, heightMm));
        if (duplex) tpl.put("back", testSide("BACK", "Arrow should point to the same edge as on the front.\n"
                + "Upside down? Tick \"Rotate back side 180 degrees\"\nin the printer profile.", widthMm, heightMm));
        List<Object> recs = new ArrayList<>();
        recs.add(new HashMap<String, Object>());
        Map<String, Object> o = new HashMap<>(opts);
        o.put("duplex", duplex);
        o.put("skipMag", true);    // the test card exercises layout and driver settings, not magnetic encoding
        return start(printer, tpl, recs, o);
    }

    static Map<String, Object> testSide(String title, String text, double w, double h) {
        List<Object> els = new ArrayList<>();
        Map<String, Object> border = new LinkedHashMap<>();
        border.put("type", "rect"); border.put("x", 1.0); border.put("y", 1.0);
        // 1 mm inset on every side: width and height shrink by 2 mm.
        border.put("w", w - 2.0); border.put("h", h - 2.0);
        border.put("fill", "transparent"); border.put("stroke", "#000000"); border.put("strokeWidth", 0.3);
        els.add(border);
        Map<String, Object> top = new LinkedHashMap<>();
        // The text boxes keep 4 mm from the left and right edges.
        top.put("type", "text"); top.put("x", 4.0); top.put("y", 2.5); top.put("w", w - 8.0); top.put("h", 6.0);
        top.put("text", "\u25b2 TOP \u25b2"); top.put("size", 8); top.put("bold", true); top.put("align", "center");
        els.add(top);
        Map<String, Object> big = new LinkedHashMap<>();
        big.put("type", "text"); big.put("x", 4.0); big.put("y", 9.0); big.put("w", w - 8.0); big.put("h", 14.0);
        big.put("text", title); big.put("size", 26); big.put("bold", true); big.put("align", "center"); big.put("valign", "middle");
        els.add(big);
        Map<String, Object> note = new LinkedHashMap<>();
        // The note fills the rest of the card below 25 mm, leaving 4 mm at the bottom.
        note.put("type", "text"); note.put("x", 4.0); note.put("y", 25.0); note.put("w", w - 8.0); note.put("h", h - 29.0);
        note.put("text", text); note.put("size", 7); note.put("align", "center"); note.put("wrap", true);
        els.add(note);
        Map<String, Object> side = new LinkedHashMap<>();
        side.put("elements", els);
        return side;
    }

    static final class SidePrintable implements Printable {
        final Map<String, Object> tpl, rec, opts;
        final String side;
        final Job job;
        final double W, H;
        final boolean countsCard;
        // Indexes of the elements drawn as vectors on top of the raster; computed once.
        Set<Integer> idx;
        // Landscape card on a portrait page: print() rotates the drawing onto the page.
        boolean turn;
        SidePrintable turned(boolean t) { this.turn = t; return this; }
        // The page size; it can differ from the card size W/H (a landscape card on a portrait page).
        final double PW, PH;
        // The cached raster of this side and the dpi it was rendered at.
        BufferedImage img;
        int imgDpi;

        SidePrintable(Map<String, Object> t, String side, Map<String, Object> rec, Map<String, Object> opts, Job job, double w, double h, boolean countsCard) {
            this(t, side, rec, opts, job, w, h, w, h, countsCard);
        }
        SidePrintable(Map<String, Object> t, String side, Map<String, Object> rec, Map<String, Object> opts, Job job,
                      double w, double h, double pw, double ph, boolean countsCard) {
            this.tpl = t; this.side = side; this.rec = rec; this.opts = opts; this.job = job; this.W = w; this.H = h; this.PW = pw; this.PH = ph; this.countsCard = countsCard;
        }

        /** The elements drawn as vectors instead of rasterised. Empty when they can't be determined,
         *  so everything is rasterised then. */
        Set<Integer> vectors() {
            if (idx == null) {
                try { idx = CardRenderer.vectorElements(tpl, side, rec); }
                catch (Exception ignore) { idx = new HashSet<>(); }
            }
            return idx;
        }

        @Override
        public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
            if (job.cancel) throw new PrinterAbortException("Cancelled");

            Graphics2D g2 = (Graphics2D) g;
            AffineTransform base = g2.getTransform();
            // Work in mm from here on
            final double mm = 72.0 / 25.4;
            g2.scale(mm, mm);

            double pOffX = d(opts.get("offsetX"), 0), pOffY = d(opts.get("offsetY"), 0);
            double pScale = d(opts.get("scale"), 1);
            // After these two steps a card point (x, y) lands at page point (y, PW − x), where PW
            // is the long side here. The card's top edge therefore runs along the page's left
            // edge, and the card's left edge along the page's bottom.
            if (turn) { g2.translate(0, PW); g2.rotate(-Math.PI / 2); }   // landscape card -> portrait page (CUPS)
            g2.translate(pOffX, pOffY);
            if (pScale != 1) g2.scale(pScale, pScale);
            // Turns the back about the page centre, after the profile offset and scale, so the
            // offset moves the back the same way on the page as it moves the front.
            if (side.equals("back") && b(opts.get("rotateBack"))) g2.rotate(Math.PI, PW / 2, PH / 2);

            // The card is scaled to cover the page and centred on it.
            double scale = Math.max(PW / W, PH / H);
            g2.translate((PW - W * scale) / 2, (PH - H * scale) / 2);
            g2.scale(scale, scale);

            int dpi = deviceDpi(g2.getTransform());
            // A change in device resolution renders the side again.
            if (img == null || imgDpi != dpi) {
                // Free the previously rendered side's image first, so the job holds one bitmap at a time.
                if (job.lastRendered != null && job.lastRendered != this) job.lastRendered.img = null;
                job.lastRendered = this;
                long t = System.currentTimeMillis();
                img = rasterise(dpi);
                imgDpi = dpi;
                job.renderMs += System.currentTimeMillis() - t;
                job.dpi = dpi;
            }
            // The image is already at device resolution: no smoothing when it is drawn
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Maps the raster's pixels onto exactly W × H mm of the card.
            g2.drawImage(img, AffineTransform.getScaleInstance(W / img.getWidth(), H / img.getHeight()), null);

            // The vector elements the raster skipped, drawn on top with the same ink adjustment.
            if (!vectors().isEmpty()) {
                CardRenderer.Opts vo = new CardRenderer.Opts();
                vo.printing = true;
                vo.onlySet = vectors();
                // The ink tables are set for the vector render and removed even when the render
                // throws.
                CardRenderer.INK.set(ink());
                try { CardRenderer.render(g2, tpl, side, rec, vo); }
                finally { CardRenderer.INK.remove(); }
            }
            // Back to the page's own transform, so the mag-stripe text is drawn in plain page
            // points, neither turned nor scaled.
            g2.setTransform(base);

            if (side.equals("front")) drawMag(g2);

            return PAGE_EXISTS;
        }

        /** The device resolution read from the page transform: 300 when it reads below 150 dpi,
         *  at most 600. */
        static int deviceDpi(AffineTransform at) {
            // Scale is the length of each transformed unit axis, so a 90° turn or a 180° back
            // rotation reads the same as an upright page. Example: with a device at 300 dpi, user
            // space in mm is about 11.81 device pixels per mm, and 11.81 × 25.4 = 300. A transform
            // still in 72 dpi points reads 72, which is below 150 and becomes 300.
            double s = Math.max(Math.hypot(at.getScaleX(), at.getShearY()), Math.hypot(at.getShearX(), at.getScaleY()));
            int d = (int) Math.round(s * 25.4);
            if (d < 150) d = 300;
            return Math.min(d, 600);
        }

        /** Per-channel ink adjustment tables from the profile's cyan, magenta and yellow settings. */
        int[][] ink() {
            return CardRenderer.inkTables(d(opts.get("inkCyan"), 0), d(opts.get("inkMagenta"), 0), d(opts.get("inkYellow"), 0));
        }

        /** The side rendered onto a white RGB image at the given dpi, without the vector elements,
         *  with the ink adjustment applied. */
        BufferedImage rasterise(int dpi) {
            // Example: 85.6 mm at 300 dpi gives 1011 px, and 53.98 mm gives 638 px. The image is
            // never smaller than 1 × 1.
            int pw = Math.max(1, (int) Math.round(W / 25.4 * dpi));
            int ph = Math.max(1, (int) Math.round(H / 25.4 * dpi));
            BufferedImage b = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = b.createGraphics();
            try {
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, pw, ph);
                g2.scale(pw / W, ph / H);
                CardRenderer.Opts o = new CardRenderer.Opts();
                o.printing = true;
                o.skip = vectors();   // drawn as vectors on top in print()
                CardRenderer.render(g2, tpl, side, rec, o);
            } finally {
                g2.dispose();
            }
            applyInk(b, ink());
            return b;
        }

        /** The mag-stripe encoding commands, drawn as text at the top left of the front when the
         *  template has a mag stripe and the options don't skip it. */
        void drawMag(Graphics2D g2) {
            Map<String, Object> ms = MagStripe.settingsOf(tpl);
            // Nothing is drawn when the stripe is disabled or the options set skipMag.
            if (!b(ms.get("enabled")) || b(opts.get("skipMag"))) return;

            List<String> cmds = MagStripe.commands(ms, rec, s(opts.get("magProfile"), "magicard"), map(opts.get("magPatterns")));
            if (cmds.isEmpty()) return;

            g2.setColor(Color.BLACK);
            g2.setFont(new Font(s(opts.get("magFont"), "Arial"), Font.PLAIN, 8));
            // The first baseline is 10 pt down and 6 pt in, with one command per 10 pt line.
            float y = 10f;
            for (String c : cmds) { g2.drawString(c, 6f, y); y += 10f; }
        }
    }
}
