package garmedor.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Crash diagnostics.
 * <p>
 * Three things:
 * <ol>
 *   <li><b>Log file:</b> everything that {@code System.out/err} shows is also appended to a file - in the background,
 *       by wrapping the print streams once at startup. Works unchanged for ALL existing
 *       {@code println} statements - nothing anywhere else has to be touched.</li>
 *   <li>Uncaught thread exceptions go into the file too (not only to the terminal).</li>
 *   <li>{@link #systemInfo()} data for the bug report: versions, memory, OS.</li>
 * </ol>
 */
public final class Diagnostics {

    private static File logFile;
    private static long maxBytes = 1024 * 1024;
    private static final Object LOCK = new Object();
    private static PrintStream origOut, origErr;
    private static final ThreadLocal<SimpleDateFormat> STAMP =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSXXX"));

    private Diagnostics() {}

    /**
     * Starts the logging. Returns "" on success, otherwise the error text (unwritable folder, etc.) -
     * then everything simply stays on the terminal.
     */
    public static synchronized String start(String folder, String file, long maxBytes) {
        try {
            File dir = new File(folder);
            if (!dir.exists() && !dir.mkdirs())
                return "Log folder could not be created: " + folder;
            logFile = new File(dir, file);
            // Values of 10_000 or less are ignored, so the previous limit stays (1048576 bytes by
            // default).
            if (maxBytes > 10_000) Diagnostics.maxBytes = maxBytes;

            // A later start() only switches the file and size; the streams, handlers and uncaught
            // handler stay as installed by the first call.
            if (origOut == null) {          // only once - splitting streams stacks with every other start()
                origOut = System.out;
                origErr = System.err;
                // Both streams encode as UTF-8 because Tee.flushLine decodes the buffered bytes as
                // UTF-8; with another charset, non-ASCII text would be garbled in the file.
                System.setOut(new PrintStream(new Tee(origOut, ""), true, "UTF-8"));
                System.setErr(new PrintStream(new Tee(origErr, "ERR "), true, "UTF-8"));

                // Go through the logger into the stream = end up in the file too. Re-bind the console
                // handler onto the new (teed) System.err, and take over uncaught exceptions.
                Logger root = Logger.getLogger("");
                for (Handler h : root.getHandlers())
                    if (h instanceof ConsoleHandler) {
                        root.removeHandler(h);
                        // A new ConsoleHandler picks up System.err when it is built, so it now
                        // writes into the teed stream; only the level is carried over.
                        ConsoleHandler ch = new ConsoleHandler();
                        ch.setLevel(h.getLevel());
                        root.addHandler(ch);
                    }
                // The previous handler is captured before replacing it so it still runs after the
                // trace is logged.
                Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    write("UNCAUGHT in thread " + t.getName() + ": " + sw);
                    // Without a previous handler, the trace is printed to origErr, not System.err,
                    // which would log it a second time.
                    if (prev != null) prev.uncaughtException(t, e);
                    else e.printStackTrace(origErr);
                });
            }
            return "";
        } catch (Throwable t) {
            return t.toString();
        }
    }

    private static volatile boolean uiWatching;

    /** Watchdog for the FX thread: pauses longer than {@value #HANG_NEW_MS} ms get reported, with what it's busy with. */
    private static final int HANG_NEW_MS = 10_000;

    /**
     * Hang watchdog for the JavaFX thread: if the thread does not run anything for more than
     * {@value #HANG_NEW_MS} ms ("the window stays white"), it writes its current stack trace into the log file.
     * Accidental endless loops often don't throw - and then there's no exception, only what the thread
     * is doing. Started at most once per process (the FX thread never changes).
     */
    public static synchronized void startUiWatchdog() {
        if (uiWatching) return;
        uiWatching = true;
        // Must be called on the FX thread, because this thread's stack is what gets reported.
        final Thread ui = Thread.currentThread();
        Method runLater;
        try {
            // Looked up by reflection so this class works without JavaFX; if it is absent,
            // uiWatching stays true and no retry happens.
            runLater = Class.forName("javafx.application.Platform").getMethod("runLater", Runnable.class);
        } catch (Throwable t) { return; }
        final Method RUN_LATER = runLater;
        Thread w = new Thread(() -> {
            final AtomicLong alive = new AtomicLong(System.currentTimeMillis());
            long lastReported = 0;
            boolean reported = false;
            while (true) {
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                long now = System.currentTimeMillis();
                // alive starts at the current time and lastReported at 0, so the first check
                // always posts a heartbeat. Later checks pass only once the last posted heartbeat
                // has run.
                if (alive.get() >= lastReported) {       // FX event ("heartbeat") arrived -> all is well
                    if (reported) {
                        // The time from posting the last heartbeat to its run is roughly how long
                        // the thread was blocked.
                        write("[Watchdog] the window is responding again after "
                                + (alive.get() - lastReported) / 1000 + " s");
                        reported = false;
                    }
                    // Only one heartbeat is outstanding at a time, so a hung thread does not pile
                    // up queued runnables.
                    lastReported = now;
                    try {
                        RUN_LATER.invoke(null, (Runnable) () -> alive.set(System.currentTimeMillis()));
                    } catch (Throwable t) { return; }    // FX already gone - end watchdog
                } else if (!reported && now - lastReported > HANG_NEW_MS) {
                    reported = true;
                    StringBuilder sb = new StringBuilder("[Watchdog] the window has not responded for "
                            + (now - lastReported) / 1000 + " s - it is busy in:");
                    StackTraceElement[] st = ui.getStackTrace();
                    for (int i = 0; i < Math.min(st.length, 30); i++)
                        sb.append(System.lineSeparator()).append("        at ").append(st[i]);
                    write(sb.toString());
                }
            }
        }, "ui-watchdog");
        // Daemon, so the watchdog never keeps the JVM alive.
        w.setDaemon(true);
        w.start();
    }

    /** Writes one line to the log file (also called internally by the streams). */
    public static void write(String line) {
        // Before start() nothing is written and the line is dropped.
        File f = logFile;
        if (f == null || line == null) return;
        // Nothing in here may print to System.out/err: Tee calls this method, so a print would
        // re-enter it.
        synchronized (LOCK) {
            try {
                // Checked before appending, so the file can exceed maxBytes by one line.
                if (f.length() > maxBytes) {             // simple rotation: .log -> .log.1 (old one goes)
                    File old = new File(f.getParentFile(), f.getName() + ".1");
                    Files.deleteIfExists(old.toPath());
                    if (!f.renameTo(old))
                        Files.copy(f.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.deleteIfExists(f.toPath());
                }
                // The file is opened and closed per line, so each line is on disk even if the
                // process dies right after.
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
                    out.write(STAMP.get().format(new Date()) + "  " + line + System.lineSeparator());
                }
            } catch (Throwable ignored) {}   // a broken logger must never break anything
        }
    }

    public static String logPath() { return logFile == null ? "" : logFile.getAbsolutePath(); }

    /**
     * Size of the log including the rollover file (.1) - log rotation must not make it look
     * like previous runs have vanished.
     */
    public static long logBytes() {
        File f = logFile;
        if (f == null) return 0;
        // A missing .1 file has length 0, so no existence check is needed.
        return f.length() + new File(f.getParentFile(), f.getName() + ".1").length();
    }

    public static boolean logRotated() {
        File f = logFile;
        return f != null && new File(f.getParentFile(), f.getName() + ".1").exists();
    }

    /** The last max. {@code maxChars} characters of the log - for the in-app log view. */
    public static String logTail(int maxChars) {
        File f = logFile;
        if (f == null || !f.exists()) return "(no log yet)";
        try {
            long len = f.length();
            // For example, maxChars 1000 reads the last 2000 bytes.
            long readFrom = Math.max(0, len - maxChars * 2L);   // reads about 2 bytes per character
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(readFrom);
                byte[] buf = new byte[(int) (len - readFrom)];
                raf.readFully(buf);
                // The cut may split a multi-byte character at the start; that part is dropped with
                // the first line below.
                String s = new String(buf, StandardCharsets.UTF_8);
                if (s.length() > maxChars) s = s.substring(s.length() - maxChars);
                // cut off the potentially broken first (partial) line
                int nl = readFrom > 0 ? s.indexOf('\n') : -1;
                return nl >= 0 ? s.substring(nl + 1) : s;
            }
        } catch (Throwable t) {
            return "(log unreadable: " + t + ")";
        }
    }

    // ---- system info -----------------------------------------------------------------------

    /** Compact system info for the bug report. */
    public static String systemInfo() {
        StringBuilder s = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        line(s, "os", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");
        line(s, "java", System.getProperty("java.version") + " - "
                + System.getProperty("java.vendor") + " - " + System.getProperty("java.vm.name"));
        line(s, "javaHome", System.getProperty("java.home"));
        line(s, "javafx", System.getProperty("javafx.runtime.version",
                System.getProperty("javafx.version", "?")));
        line(s, "processors", String.valueOf(rt.availableProcessors()));
        line(s, "memory", mb(rt.totalMemory() - rt.freeMemory()) + " used of " + mb(rt.totalMemory())
                + " (max " + mb(rt.maxMemory()) + ")");
        line(s, "osUser", System.getProperty("user.name"));
        line(s, "locale", Locale.getDefault() + ", charset " + Charset.defaultCharset());
        TimeZone tz = TimeZone.getDefault();
        // A zero offset prints as "Z", not "+00:00".
        line(s, "timeZone", tz.getID() + " (UTC" + new SimpleDateFormat("XXX").format(new Date()) // ISO -07:00, locale-independent
                + (tz.inDaylightTime(new Date()) ? ", summer time" : "") + ")");
        // Whole minutes, so a run under one minute shows 0.
        line(s, "uptime", (ManagementFactory.getRuntimeMXBean().getUptime() / 60000) + " min since start");
        line(s, "workingDir", System.getProperty("user.dir"));
        return s.toString();
    }

    static void line(StringBuilder s, String k, String v) {
        // Keys are left-aligned in 14 columns; a null value prints as empty.
        s.append(String.format("%-14s: ", k)).append(v == null ? "" : v).append(System.lineSeparator());
    }

    /**
     * Truncates: 1.5 MB of bytes prints as "1 MB".
     */
    static String mb(long b) { return (b / (1024 * 1024)) + " MB"; }

    /**
     * "42 GB free of 250 GB" for the given path, or its nearest existing parent folder.
     */
    public static String diskSpace(String anyPath) {
        try {
            File f = new File(anyPath);
            while (f != null && !f.exists()) f = f.getParentFile();
            if (f == null) return "?";
            // 1073741824 bytes is 2^30, so sizes are in GiB.
            double free = f.getUsableSpace() / 1073741824.0;
            double total = f.getTotalSpace() / 1073741824.0;
            // Under 10 GB one decimal is shown, e.g. 4.25 becomes "4.3 GB". The decimal separator
            // follows the default locale.
            return (free >= 10 ? String.format("%.0f GB", free) : String.format("%.1f GB", free))
                    + " free of " + String.format("%.0f GB", total);
        } catch (Throwable t) {
            return "?";
        }
    }

    // ---- ZIP (for a one-click bug report) -----------------------------------------------------

    /** Just the entry names of a ZIP; empty if it cannot be read. */
    public static List<String> zipNames(String zipPath) {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) names.add(en.nextElement().getName());
        } catch (Throwable ignored) {}
        return names;
    }

    /**
     * Packs {@code src[i]} files as {@code nameInZip[i]} entries into {@code zipPath}.
     * Returns "" on success, otherwise the error text.
     */
    public static String zip(String zipPath, List<?> nameInZip, List<?> src) {
        // An existing file at zipPath is overwritten.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // Extra elements in the longer list are ignored.
            for (int i = 0; i < nameInZip.size() && i < src.size(); i++) {
                File f = new File(String.valueOf(src.get(i)));
                // Missing sources are skipped silently, so the ZIP can have fewer entries. A
                // duplicate entry name throws, and the error text is returned with a partial file
                // left behind.
                if (!f.isFile()) continue;
                out.putNextEntry(new ZipEntry(String.valueOf(nameInZip.get(i))));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
            return "";
        } catch (Throwable t) {
            return t.toString();
        }
    }

    // ---- print stream tee --------------------------------------------------------------------

    /** Writes every line into the log file, forwards everything to the original stream. */
    static final class Tee extends OutputStream {
        final PrintStream orig;
        final String prefix;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Tee(PrintStream orig, String prefix) { this.orig = orig; this.prefix = prefix; }

        @Override public synchronized void write(int b) {
            // Raw bytes go to the terminal first, so console output is unchanged.
            orig.write(b);
            if (b == '\n') flushLine();
            else if (b != '\r') buf.write(b);
        }

        @Override public synchronized void write(byte[] b, int off, int len) {
            orig.write(b, off, len);
            for (int i = off; i < off + len; i++) {
                if (b[i] == '\n') flushLine();
                else if (b[i] != '\r') buf.write(b[i]);
            }
        }

        /**
         * Does not write a pending partial line; text without a trailing newline stays buffered
         * until the next newline.
         */
        @Override public synchronized void flush() { orig.flush(); }

        void flushLine() {
            String line = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            buf.reset();
            // The prefix marks stderr lines with "ERR ".
            Diagnostics.write(prefix + line);
        }
    }
}
