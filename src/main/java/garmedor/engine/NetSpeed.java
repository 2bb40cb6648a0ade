package garmedor.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network speed analyser.
 *
 * Measures the throughput or latency of the I/O paths an app uses (folder, file, database, web service)
 * and rates each one green, amber or red.
 *
 * Measurements:
 *  - Folder: write a pseudo-random probe file and fsync it -> WRITE throughput plus open latency.
 *  - File: write probe in the file's folder; if that folder is read-only, read a block of the file itself -> READ throughput.
 *  - Database: a timed isValid() round trip on a cached connection -> latency.
 *  - Web service: a timed TCP connect to host:port -> latency.
 *
 * The probe size adapts per folder so that each write takes roughly the same time on links of very different speeds.
 *
 * Runs happen on one background daemon worker; callers poll {@link #result()} for the outcome.
 */
public final class NetSpeed {
    private NetSpeed() {}

    /* Probe size limits. FAST_SIZE is the size used for links faster than 200 MB/s. */
    static final int MIN_SIZE = 64 * 1024;
    static final int MAX_SIZE = 1024 * 1024;
    static final int FAST_SIZE = 256 * 1024;
    static final int START_SIZE = 256 * 1024;

    /* Latency thresholds in milliseconds for latency-only tests. */
    static final double LAT_GREEN = 30.0;
    static final double LAT_AMBER = 150.0;
    /* A test that has not answered for this long is reported as Not responding rather than silently waited on. */
    static final long STUCK_MS = 10000L;

    /* Last probe size per folder - the adaption survives between runs on the same folder. */
    private static final Map<String /*abs folder*/, Integer> SIZES = new HashMap<String, Integer>();

    /* Open database connections, reused across runs. Key is url|user|password so a password change reconnects. */
    private static final Map<String, Connection> CONNS = new HashMap<String, Connection>();

    /* State of the last run, read by result(). */
    private static volatile long startedAt;
    private static volatile long checkedAt;
    private static volatile String level = "grey";
    private static volatile String headline = "checking...";
    private static volatile String detail = "Checking the connection...";
    private static volatile double slowestBps = -1;
    private static volatile double worstMs = -1;

    /* Only one run at a time, so a single worker slot is enough. */
    private static Thread worker;

    /* Pulls host and optional port out of the authority part of a URL. */
    private static final Pattern HOSTPORT = Pattern.compile(
            "//\\[?([A-Za-z0-9_.\\-:]+?)\\]?(?:\\\\[^:;/]*)?(?::(\\d+))?(?:[/;?]|$)");

    private static String probeName;

    /* ---------- value helpers ---------- */

    /** Byte rate as B/s, KB/s, MB/s or GB/s. Network convention: decimal kilo (x1000), upper-case K. */
    public static String formatRate(double bps) {
        // A negative or NaN rate means no value.
        if (bps < 0 || Double.isNaN(bps)) return "-";
        if (bps < 1000) return Math.round(bps) + " B/s";
        if (bps < 1e6) return Math.round(bps / 1e3) + " KB/s";
        // Two decimals below 10 MB/s, one above. Example: 2,345,678 B/s gives "2.35 MB/s",
        // 12,345,678 gives "12.3 MB/s".
        if (bps < 1e9) return trim(bps / 1e6, bps < 1e7 ? 2 : 1) + " MB/s";
        return trim(bps / 1e9, 2) + " GB/s";
    }

    /** Fixed decimals with trailing zeros stripped: "1.00" -> "1", "1.50" -> "1.5". */
    static String trim(double v, int decimals) {
        // Locale.ROOT guarantees '.' as the decimal mark, which the stripping below relies on.
        String s = String.format(Locale.ROOT, "%." + decimals + "f", v);
        // Only strips when a '.' is present, so "100" from zero decimals stays "100".
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    /** Latency display: "14 ms", "<1 ms" for anything under one millisecond. */
    static String formatMs(double ms) {
        if (ms < 0) return "-";
        if (ms < 1) return "<1 ms";
        return Math.round(ms) + " ms";
    }

    /**
     * The test target of a database or web service URL.
     * Returns "file|path" for a sqlite database file, "jdbc" for every other JDBC URL, "tcp|host:port" for http(s)
     * URLs, and "" for a null, in-memory or otherwise untestable URL.
     */
    public static String targetFor(String url) {
        if (url == null) return "";
        url = url.trim();
        String low = url.toLowerCase(Locale.ROOT);
        if (low.startsWith("jdbc:sqlite:")) {
            String s = url.substring("jdbc:sqlite:".length());
            int q = s.indexOf('?');
            if (q >= 0) s = s.substring(0, q);
            if (s.toLowerCase(Locale.ROOT).startsWith("file:")) s = s.substring(5);
            // A name starting with ':', such as an in-memory database, has no file to test.
            if (s.isEmpty() || s.startsWith(":")) return "";
            return "file|" + s;
        }
        if (low.startsWith("jdbc:")) return "jdbc";
        if (!(low.startsWith("http://") || low.startsWith("https://"))) return "";
        Matcher m = HOSTPORT.matcher(url);
        if (!m.find()) return "";
        // With no explicit port, 443 is used for https and 80 for http.
        String port = m.group(2) != null ? m.group(2) : (low.startsWith("https") ? "443" : "80");
        return "tcp|" + m.group(1) + ":" + port;
    }

    /* ---------- start / poll ---------- */

    /**
     * Starts the measurements for one test set and returns at once.
     * @param tests rows of "kind|label|target", kind one of dir|file|jdbc|tcp
     * @param green / amber minimum rates in bytes per second for a green or amber rating
     * @return false when a run is already in progress
     */
    public static synchronized boolean start(List<?> tests, double green, double amber) {
        // This is checked and set under the class lock, so a second start() returns false until
        // runAll clears running.
        if (running) return false;
        final List<String> ts = new ArrayList<String>();
        // Copies the rows into a new list, so later changes to the caller's list do not reach the
        // worker.
        if (tests != null) for (Object o : tests) if (o != null && !o.toString().trim().isEmpty()) ts.add(o.toString());
        running = true;
        startedAt = System.currentTimeMillis();
        worker = new Thread(() -> runAll(ts, green, amber), "garmedor-netspeed");
        // A daemon thread, so a hanging probe does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    private static volatile boolean running;

    /* The result handed to the app: { running, checked_at, level, headline, detail, slowest_bps, worst_latency_ms }. */
    public static List<Object> result() {
        List<Object> r = new ArrayList<>();
        // After STUCK_MS the run is reported red, and the previous run's detail is kept in the
        // text.
        boolean stuck = running && (System.currentTimeMillis() - startedAt) > STUCK_MS;
        r.add(running);
        r.add(checkedAt);
        r.add(stuck ? "red" : level);
        r.add(stuck ? "Not responding" : headline);
        r.add(stuck ? "No answer for " + ((System.currentTimeMillis() - startedAt) / 1000)
                + " s - the network folder or server is not responding." + (detail.isEmpty() ? "" : "\nLast result:\n" + detail)
                : detail);
        r.add(slowestBps);
        r.add(worstMs);
        return r;
    }

    static void runAll(List<String> tests, double green, double amber) {
        StringBuilder d = new StringBuilder();
        String lvl = "green";
        double slow = -1, worst = -1;
        boolean any = false, failed = false;
        try {
            for (String line : tests) {
                // The limit of 3 keeps any '|' inside the target as part of the target.
                String[] p = line.split("\\|", 3);
                if (p.length < 3) continue;
                String kind = p[0], label = p[1], target = p[2];
                double bps, ms;
                String err = "";
                try {
                    double[] m = probe(kind, target);
                    bps = m[0]; ms = m[1];
                } catch (Throwable t) {
                    bps = -1; ms = -1; err = shortMsg(t);
                }
                String lev;
                if (!err.isEmpty()) { lev = "red"; failed = true; }
                else if (bps >= 0) {
                    lev = bps >= green ? "green" : bps >= amber ? "amber" : "red";
                    any = true; slow = slow < 0 ? bps : Math.min(slow, bps);
                } else {
                    // Latency bounds are inclusive: exactly 30 ms is green and exactly 150 ms is
                    // amber.
                    lev = ms <= LAT_GREEN ? "green" : ms <= LAT_AMBER ? "amber" : "red";
                }
                // Throughput probes also report their open latency, so the worst latency covers
                // every kind of test.
                if (ms >= 0) worst = Math.max(worst, ms);
                lvl = worse(lvl, lev);
                if (d.length() > 0) d.append('\n');
                d.append(lev.equals("green") ? "\u25cf " : lev.equals("amber") ? "\u25b2 " : "\u2716 ").append(label).append(": ");
                if (!err.isEmpty()) d.append("not reachable - ").append(err);
                else if (bps >= 0) d.append(formatRate(bps)).append(", ").append(formatMs(ms)).append(" response");
                else d.append(formatMs(ms)).append(" response");
            }
        } finally {
            // An empty list, after start() drops null and blank rows, reports grey with "Nothing
            // to check" instead of green.
            if (tests.isEmpty()) { lvl = "grey"; d.append("Nothing to check"); }
            String h;
            // The headline shows "No connection" only when something failed and no throughput was
            // measured. Otherwise it shows the slowest rate, then the worst latency.
            if (failed && !any) h = "No connection";
            else if (any) h = formatRate(slow);
            else if (worst >= 0) h = formatMs(worst);
            else h = "-";
            // running is written last. A poller that reads running as false therefore also sees
            // this run's level, headline, detail and figures.
            level = lvl;
            headline = h;
            detail = d.toString();
            slowestBps = slow;
            worstMs = worst;
            checkedAt = System.currentTimeMillis();
            running = false;
        }
    }

    /** Escalates an overall level grey<green<amber<red. */
    static String worse(String a, String b) {
        // On a tie the first level is kept. Unknown names rank like grey.
        return rank(b) > rank(a) ? b : a;
    }

    static int rank(String s) {
        switch (s) {
            case "green": return 1;
            case "amber": return 2;
            case "red": return 3;
            default: return 0;
        }
    }

    /** The deepest cause's message on one line, cut to 120 characters. */
    static String shortMsg(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String m = c.getMessage();
        if (m == null || m.trim().isEmpty()) m = c.getClass().getSimpleName();
        m = m.replace('\n', ' ').trim();
        return m.length() > 120 ? m.substring(0, 120) + "..." : m;
    }

    /* ---------- the probes ---------- */

    /** @return { bytes_per_second, latency_ms } - bytes_per_second is -1 for latency-only kinds. */
    static double[] probe(String kind, String target) throws Exception {
        switch (kind) {
            case "dir": return probeDir(new File(target), null);
            case "file": {
                File f = new File(target);
                if (!f.isFile()) throw new FileNotFoundException("file not found: " + target);
                // The absolute form makes sure a bare file name still has a parent folder.
                return probeDir(f.getAbsoluteFile().getParentFile(), f);
            }
            case "tcp": return probeTcp(target);
            case "jdbc": return probeJdbc(target);
            default: throw new IllegalArgumentException("unknown test kind " + kind);
        }
    }

    /** Runs one probe synchronously. {bps, ms, error} - empty error on success. */
    public static List<Object> probeNow(String kind, String target) {
        List<Object> r = new ArrayList<Object>();
        try {
            double[] m = probe(kind, target);
            r.add(m[0]); r.add(m[1]); r.add("");
        } catch (Throwable t) {
            r.add(-1.0); r.add(-1.0); r.add(shortMsg(t));
        }
        return r;
    }

    /**
     * Write probe on a folder. When the folder cannot be written and a file is given, the test falls back to a
     * read probe against that file.
     */
    static double[] probeDir(File dir, File fallbackRead) throws Exception {
        if (dir == null || !dir.isDirectory()) throw new FileNotFoundException("folder not found: " + dir);
        // Lower-cased, so paths differing only in case share one adapted size.
        String key = dir.getAbsolutePath().toLowerCase(Locale.ROOT);
        int size;
        // SIZES is locked because probeNow can run on caller threads while the worker is also
        // probing.
        synchronized (SIZES) { size = SIZES.getOrDefault(key, START_SIZE); }
        File probe = new File(dir, probeName());
        byte[] data = new byte[size];
        ThreadLocalRandom.current().nextBytes(data);

        final long t0 = System.nanoTime();
        final long t1;
        final long t2;
        FileChannel ch;
        try {
            ch = FileChannel.open(probe.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (FileSystemException | ReadOnlyFileSystemException ro) {
            // A read-only folder falls back to reading the given file, using the folder's current
            // size. The read probe never changes the adapted size.
            if (fallbackRead != null) return probeRead(fallbackRead, size);
            throw new IOException("folder is read-only");
        }
        try {
            t1 = System.nanoTime();
            ByteBuffer bb = ByteBuffer.wrap(data);
            while (bb.hasRemaining()) ch.write(bb);
            ch.force(true);                  // fsync: without it the OS caches the write and reports speed it cannot sustain
            t2 = System.nanoTime();
        } finally {
            try { ch.close(); } catch (Exception ignore) {}
            try { Files.deleteIfExists(probe.toPath()); } catch (Exception ignore) {} // never leave a probe behind
        }
        // Open time stands in for latency, measured apart from the transfer.
        double latencyMs = (t1 - t0) / 1e6;           // open + create - the wire round trip for a network share
        // Clamps to 1 µs so a write faster than the timer resolution cannot divide by zero.
        double secs = Math.max(1e-6, (t2 - t1) / 1e9);
        double bps = size / secs;
        adapt(key, size, secs, bps);
        return new double[] { bps, latencyMs };
    }

    /** Next probe size for a folder: aims at a write of about a quarter second, rounded down to 64 KiB steps. */
    static void adapt(String key, int size, double secs, double bps) {
        // Scales the size so the next write takes about 0.25 s, clamped to 64 KiB..1 MiB. Example:
        // 262,144 bytes written in 1.0 s gives 65,536. The same write in 0.1 s gives 655,360.
        int next = bps > 200e6 ? FAST_SIZE
                : (int) Math.max(MIN_SIZE, Math.min(MAX_SIZE, size * (0.25 / secs)));
        // Rounds down to a multiple of MIN_SIZE, so 300,000 becomes 262,144. The result is never
        // below MIN_SIZE.
        next = Math.max(MIN_SIZE, (next / MIN_SIZE) * MIN_SIZE);
        synchronized (SIZES) { SIZES.put(key, next); }
    }

    /**
     * Read probe: one seek + one sequential {@code size}-byte read (positioned randomly inside the file, 4 KiB aligned) -
     * read bandwidth plus the open latency.
     * @return { bytes_per_second, latency_ms } - same shape as the directory probe
     */
    static double[] probeRead(File file, int size) throws Exception {
        long len = file.length();
        if (len <= 0) throw new IOException("empty file");
        // A file smaller than the probe size is read whole.
        int n = (int) Math.min(size, len);
        long maxOff = Math.max(0, len - n);
        // Picks a random offset in [0, len - n] and rounds it down to a 4096 boundary, so the read
        // always stays inside the file. Example: len 1,000,000 and n 262,144 give maxOff 737,856,
        // which rounds down to 737,280.
        long off = maxOff == 0 ? 0 : (ThreadLocalRandom.current().nextLong(maxOff + 1) / 4096) * 4096;
        byte[] buf = new byte[n];
        long t0 = System.nanoTime();
        int got = 0;
        long t1, t2;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            t1 = System.nanoTime();                  // open = the round trip to the file's server for a share
            raf.seek(off);
            while (got < n) {
                int r = raf.read(buf, got, n - got);
                // Stops at end of file. The rate uses the bytes actually read.
                if (r < 0) break;
                got += r;
            }
            t2 = System.nanoTime();
        }
        double secs = Math.max(1e-6, (t2 - t1) / 1e9);
        return new double[] { got / secs, (t1 - t0) / 1e6 };
    }

    static double[] probeTcp(String target) throws Exception {
        int colon = target.lastIndexOf(':');
        // lastIndexOf leaves colons inside an IPv6 host intact. A leading colon means there is no
        // host and is rejected.
        if (colon <= 0) throw new IllegalArgumentException("host:port expected");
        String host = target.substring(0, colon);
        int port = Integer.parseInt(target.substring(colon + 1));
        // The timing starts before the address is built, so it includes name resolution as well as
        // the connect. The connect gives up after 5 s.
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 5000);
        }
        return new double[] { -1, (System.nanoTime() - t0) / 1e6 };
    }

    /**
     * Timed round-trip on an open connection - never open/close on the timed path, or connection setup would dominate
     * the measurement. The connection is cached per url+user+password; isValid() is JDBC's own ping.
     */
    static double[] probeJdbc(String payload) throws Exception {
        // The fields are url, user, password and vari, separated by U+001F. The -1 limit keeps
        // trailing empty fields.
        String[] p = payload.split("\u001f", -1);
        String url = p.length > 0 ? p[0] : "", user = p.length > 1 ? p[1] : "", pass = p.length > 2 ? p[2] : "",
                vari = p.length > 3 ? p[3] : "";
        String key = url + "|" + user + "|" + pass + "|" + vari;
        Connection c;
        synchronized (CONNS) { c = CONNS.get(key); }
        // The connection is reopened when it is missing or closed. Setup stays outside the timed
        // section below.
        if (c == null || c.isClosed()) {
            Connection fresh = DbTools.open(url, user, pass, vari, false);
            synchronized (CONNS) {
                Connection cur = CONNS.get(key);
                if (cur != null && cur != c && !cur.isClosed()) c = cur;
                else { CONNS.put(key, fresh); c = fresh; }
            }
            if (c != fresh) DbTools.quietClose(fresh);
        }
        long t0 = System.nanoTime();
        boolean ok;
        // Waits at most 5 s. An exception counts as not valid.
        try { ok = c.isValid(5); } catch (Exception e) { ok = false; }
        double ms = (System.nanoTime() - t0) / 1e6;
        if (!ok) {                                               // a dead cached connection is dropped and reopened next time
            synchronized (CONNS) { CONNS.remove(key); }
            DbTools.quietClose(c);
            throw new IOException("database not responding");
        }
        return new double[] { -1, ms };
    }

    /** Unique per machine and process so two processes never delete each other's probe. */
    static String probeName() {
        // The name is computed once per process and reused for every folder.
        if (probeName == null) {
            String host = System.getenv("COMPUTERNAME");
            if (host == null || host.isEmpty()) host = System.getenv("HOSTNAME");
            if (host == null || host.isEmpty()) host = "pc";
            // Only letters, digits, '_' and '-' from the host name are kept.
            probeName = ".garmedor-speed-" + host.replaceAll("[^A-Za-z0-9_-]", "") + "-"
                    + ProcessHandle.current().pid() + ".tmp";
        }
        return probeName;
    }

    /** Closes all cached database connections. */
    public static void close() {
        synchronized (CONNS) {
            for (Connection c : CONNS.values()) DbTools.quietClose(c);
            CONNS.clear();
        }
    }
}
