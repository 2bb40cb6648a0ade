package garmedor.engine;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Camera capture, via whichever webcam library the runtime has.
 *
 * Two backends, discovered reflectively so the server still starts when
 * neither is present:
 *   * org.openpnp.capture       - openpnp-capture, preferred when it loads.
 *   * webcam-capture (sarxos)    - used when openpnp-capture is missing or
 *     its native library cannot be loaded.
 *
 * {@link #grab} returns the most recent frame, or null when nothing is open.
 * Camera failures (no device, no formats, library errors) come back as an
 * error message rather than being swallowed.
 */
public final class Camera {

    // ONE worker thread for every camera call. A camera call that never returns
    // parks only this daemon thread; callers wait a bounded time and get a
    // fallback answer instead of hanging.
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "garmedor-camera");
        t.setDaemon(true);                // never keeps the JVM alive
        return t;
    });
    /**
     * Null means no backend has been chosen yet. Once set, even to "", it is kept for the rest of
     * the process. These fields are not volatile and must only be touched on the camera thread.
     */
    private static String backend;                 // "openpnp" | "sarxos" | ""
    private static String backendError = "";       // why the preferred backend was skipped
    private static Object opCapture;               // OpenPnpCapture
    private static Object opStream;                // Capture.Stream
    private static Object sxCam;                   // webcam-capture Webcam
    private static volatile BufferedImage last;
    private static String openInfo = "";
    // openpnp-capture's native messages are routed into Diagnostics through the
    // library's custom log function (Cap_installCustomLogFunction), installed once
    // when the backend is first loaded.
    static final String OPENPNP = "org.openpnp.capture.OpenPnpCapture";
    static final String OPLIB = "org.openpnp.capture.library.OpenpnpCaptureLibrary";
    private static Object opLogFunc;               // held so the JNA callback is never collected
    private static boolean pathNoticeLogged;       // one explanation, not many copies
    private static boolean devicesLogged;          // announce the camera list once
    // -Dgarmedor.camera=<class> names a device class of webcam-capture's shape (the stand-in
    // virtualcamera.VirtualCamera in stubs/); it is then used in place of both libraries.
    static final String CHOSEN = System.getProperty("garmedor.camera", "");
    static final String SARXOS = CHOSEN.isEmpty() ? "com.github.sarxos.webcam.Webcam" : CHOSEN;
    private static volatile Future<BufferedImage> grabbing; // the grab currently in flight, if any

    private Camera() {}

    static boolean hasClass(String name) {
        try { Class.forName(name); return true; } catch (Throwable t) { return false; }
    }

    /** Run thunk on the camera thread, waiting at most 30 seconds. On timeout or failure
     *  we return {@code fallback} rather than hang; a stuck job keeps only the dedicated
     *  camera thread. */
    static <T> T run(Callable<T> thunk, T fallback) {
        // A timeout does not cancel the job. It keeps the single thread busy, and later jobs queue
        // behind it. An exception thrown by the thunk also yields the fallback, so list() answers
        // an empty array on any camera error.
        try { return EXEC.submit(thunk).get(30, TimeUnit.SECONDS); }
        catch (Exception e) { return fallback; }
    }

    static Throwable root(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t;
    }

    // ----- backend ----------------------------------------------------------

    /** Runs only on the camera thread. */
    static String backendNow() {
        if (backend != null) return backend;
        backendError = "";
        // Prefer openpnp-capture when it is present and loads.
        if (hasClass(OPENPNP) && CHOSEN.isEmpty()) {
            // Installed before the constructor runs so messages produced while the library loads
            // are routed too.
            quietNativeLog();
            try {
                opCapture = Class.forName(OPENPNP).getConstructor().newInstance();
                return backend = "openpnp";
            } catch (Throwable t) {
                // The jar is present but the backend could not be created
                // (e.g. its native library can't be loaded). Fall through.
                String why = String.valueOf(root(t).getMessage());
                // Keep only the first line, cut to 140 characters. A message that starts with a
                // newline (nl == 0) is kept whole.
                int nl = why.indexOf('\n');
                if (nl > 0) why = why.substring(0, nl);
                if (why.length() > 140) why = why.substring(0, 140) + "...";
                backendError = "openpnp-capture unavailable here (" + why + ")";
                // Cleared so no later call uses a half-built instance.
                opCapture = null;
            }
        }
        if (hasClass(SARXOS)) return backend = "sarxos";
        return backend = "";
    }

    /**
     * Installs a log function on the openpnp-capture native library so its
     * messages go to Diagnostics, and sets the log level. Done once; any
     * failure here is logged and leaves capture itself unaffected.
     */
    static void quietNativeLog() {
        if (opLogFunc != null) return;
        try {
            Class<?> lib = Class.forName(OPLIB);
            Object instance = lib.getField("INSTANCE").get(null);
            Class<?> cb = Class.forName(OPLIB + "$CapCustomLogFunc");
            // The callback interface is implemented with a proxy. hashCode and equals answer by
            // identity so the callback object behaves consistently when hashed or compared.
            Object tap = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[]{cb}, (p, m, a) -> {
                switch (m.getName()) {
                    case "apply": if (a != null && a.length == 2) nativeLog((int) ((Number) a[0]).intValue(), a[1]); return null;
                    case "hashCode": return System.identityHashCode(p);
                    case "equals": return a != null && a.length == 1 && (p == a[0]);
                    case "toString": return "GarmeDor camera log";
                    default: return null;
                }
            });
            lib.getMethod("Cap_installCustomLogFunction", cb).invoke(instance, tap);
            lib.getMethod("Cap_setLogLevel", int.class).invoke(instance, 4);
            // Set only after both calls succeed, so a failed install leaves nativeLogRedirected()
            // false.
            opLogFunc = tap;
        } catch (Throwable t) {
            Diagnostics.write("[Camera] native messages not redirected: " + root(t));
        }
    }

    /** True once the native messages have been routed into our own log. */
    public static boolean nativeLogRedirected() { return opLogFunc != null; }

    /**
     * One message from the native library's log function. Empty messages are
     * dropped, the "device path not found" notice is explained once, and
     * everything else is written to Diagnostics (levels up to 3 marked as errors).
     */
    static void nativeLog(int level, Object msg) {
        try {
            if (msg == null) return;
            // getString(0) reads the message text.
            String s = String.valueOf(msg.getClass().getMethod("getString", long.class)
                    .invoke(msg, 0L)).trim();
            if (s.isEmpty()) return; // nothing to report
            // This notice can repeat many times; explain it once.
            if (s.toLowerCase().startsWith("device path not found")) {
                if (pathNoticeLogged) return;
                pathNoticeLogged = true;
                Diagnostics.write("[Camera] a camera on this PC has no Windows device path (usually a virtual or IR camera) - it is opened by its position in the camera list instead. Harmless.");
                return;
            }
            Diagnostics.write("[Camera] " + (level <= 3 ? "error: " : "") + s);
        } catch (Throwable ignored) {}
    }

    /**
     * Checks only that the classes exist. It can be true while backendNow still settles on ""
     * because the native library fails to load.
     */
    public static boolean available() {
        return hasClass(OPENPNP) || hasClass(SARXOS);
    }

    /** Which implementation was selected - reported in the app so a weak camera is explainable. */
    public static String backendName() {
        return run(() -> {
            String b = backendNow();
            if (b.equals("openpnp")) {
                try { return "openpnp-capture " + opCapture.getClass().getMethod("getLibraryVersion").invoke(opCapture); }
                catch (Throwable t) { return "openpnp-capture"; }
            }
            if (b.equals("sarxos")) return "webcam-capture (sarxos)"
                    + (backendError.isEmpty() ? "" : " - " + backendError);
            return backendError.isEmpty() ? "no camera library" : backendError;
        }, "camera thread not responding");
    }

    // ----- enumeration ------------------------------------------------------

    /** Camera listing via openpnp-capture. Runs only on the camera thread.
     *  With {@code reopen} set and no stream open, the backend instance is rebuilt
     *  first so the device list is fresh. */
    static List<?> opDevices(boolean reopen) throws Exception {
        // The instance is rebuilt only when no stream is open, so an open stream's owning capture
        // is never closed beneath it.
        if (reopen && opStream == null) {
            try { opCapture.getClass().getMethod("close").invoke(opCapture); } catch (Throwable ignored) {}
            opCapture = Class.forName(OPENPNP).getConstructor().newInstance();
        }
        List<?> out = (List<?>) opCapture.getClass().getMethod("getDevices").invoke(opCapture);
        // The list is announced once per session.
        if (!devicesLogged) {
            devicesLogged = true;
            try {
                Diagnostics.write("[Camera] " + out.size() + " camera(s): "
                        + String.join(", ", uniqueNames(out)));
            } catch (Throwable ignored) {}
        }
        return out;
    }

    static String name(Object dev) throws Exception {
        Object n = dev.getClass().getMethod("getName").invoke(dev);
        return (n == null || n.toString().trim().isEmpty()) ? "Camera" : n.toString().trim();
    }

    /** Names de-duplicated (two identical webcams would otherwise be a useless picker). */
    static List<String> uniqueNames(List<?> devs) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object d : devs) {
            String base = name(d);
            String nm = base;
            // Three devices named "Cam" become "Cam", "Cam (2)" and "Cam (3)". open() matches
            // against these same names, so pass a value from list().
            for (int i = 2; out.contains(nm); i++) nm = base + " (" + i + ")";
            out.add(nm);
        }
        return out;
    }

    public static String[] list() {
        return run(() -> {
            String b = backendNow();
            List<String> names = new ArrayList<>();
            if (b.equals("openpnp")) {
                names = uniqueNames(opDevices(true));
            } else if (b.equals("sarxos")) {
                Class<?> wc = Class.forName(SARXOS);
                names = uniqueNames((List<?>) wc.getMethod("getWebcams").invoke(null));
            }
            return names.toArray(new String[0]);
        }, new String[0]);
    }

    // ----- open / close / grab ---------------------------------------------

    /** {@code name} null/empty opens the first camera. Returns "" on success, else an error. */
    public static String open(String name) {
        return run(() -> {
            // Any current device is closed first, so a failed open leaves nothing open.
            closeNow();
            String b = backendNow();
            if (b.isEmpty()) return backendError.isEmpty()
                    ? "Camera support is not included (openpnp-capture jar - see README)"
                    : "Camera not available: " + backendError;
            try {
                return b.equals("openpnp") ? openOpenPnp(name) : openSarxos(name);
            } catch (Throwable t) {
                // Drops whatever the failed open had partly set up.
                closeNow();
                return "Camera error: " + root(t).getMessage();
            }
        }, "Camera did not respond - unplug and reconnect it, then try again");
    }

    static String openOpenPnp(String name) throws Exception {
        List<?> devs = opDevices(true);
        if (devs.isEmpty()) return "No camera found - check it is plugged in and allowed "
                    + "(macOS: System Settings > Privacy & Security > Camera)";
        List<String> names = uniqueNames(devs);
        // An unknown name gives indexOf -1, which Math.max turns into the first camera instead of
        // an error.
        int idx = (name == null || name.isEmpty()) ? 0 : Math.max(0, names.indexOf(name));
        Object dev = devs.get(idx);
        List<?> formats = (List<?>) dev.getClass().getMethod("getFormats").invoke(dev);
        if (formats.isEmpty()) return "The camera reports no video formats";
        Object fmt = bestFormat(formats);
        Object stream = dev.getClass().getMethod("openStream", fmt.getClass()).invoke(dev, fmt);
        if (stream == null) return "Could not start " + names.get(idx)
                    + " - is another program using it?";
        opStream = stream;
        last = null;                       // a new device - never show the previous one's frame
        openInfo = names.get(idx) + " - " + fmt;
        return "";
    }

    /**
     * Pick a capture format: prefer the most pixels up to 1920x1080 (larger
     * formats score negatively), penalise anything below 10 fps, and break
     * ties with a small bonus for frame rate (capped at 60).
     * Runs only on the camera thread.
     */
    static Object bestFormat(List<?> formats) throws Exception {
        Object best = null; double bestScore = Double.NEGATIVE_INFINITY;
        for (Object f : formats) {
            Object fi = f.getClass().getMethod("getFormatInfo").invoke(f);
            int width = fi.getClass().getField("width").getInt(fi);
            int height = fi.getClass().getField("height").getInt(fi);
            int fps = fi.getClass().getField("fps").getInt(fi);
            // Score pixels up to 1080p; above that, more resolution scores worse.
            double pixels = (double) width * height;
            // 1920x1080 scores 2,073,600, while 3840x2160 scores -8,294,400, so any format within
            // 1080p beats any larger one.
            double score = (width <= 1920 && height <= 1080) ? pixels : -pixels;
            // A cap below 10 fps is not a preview you can follow.
            if (fps > 0 && fps < 10) score -= 1e7;
            // The bonus is at most 0.6, less than one pixel, so frame rate only decides between
            // equal pixel counts.
            score += Math.min(fps, 60) * 0.01;
            if (score > bestScore) { bestScore = score; best = f; }
        }
        // The caller rejects an empty list and every score is finite, so this is never null.
        return best;
    }

    static String openSarxos(String name) throws Exception {
        Class<?> wc = Class.forName(SARXOS);
        List<?> cams = (List<?>) wc.getMethod("getWebcams").invoke(null);
        if (cams.isEmpty()) return "No camera found";
        List<String> names = uniqueNames(cams);
        int idx = (name == null || name.isEmpty()) ? 0 : Math.max(0, names.indexOf(name));
        Object cam = cams.get(idx);
        Dimension[] sizes = (Dimension[]) cam.getClass().getMethod("getViewSizes").invoke(cam);
        Dimension big = null;
        // The largest area wins, and on equal areas the first listed size is kept.
        for (Dimension d : sizes) if (big == null || d.width * d.height > big.width * big.height) big = d;
        if (big != null) cam.getClass().getMethod("setViewSize", Dimension.class).invoke(cam, big);
        cam.getClass().getMethod("open").invoke(cam);
        sxCam = cam;
        last = null;
        openInfo = names.get(idx) + (big == null ? "" : " - " + big.width + " x " + big.height);
        return "";
    }

    /**
     * The newest frame.
     *
     * The grab runs on the camera thread and is waited on for at most 300 ms.
     * If it is still running, the last good frame is returned and the same
     * pending grab is reused by the next call instead of queueing another.
     */
    public static BufferedImage grab() {
        Future<BufferedImage> c = grabbing;
        if (c == null || c.isDone()) {
            // If the submit is rejected, the last frame is served.
            try { c = EXEC.submit(Camera::grabNow); } catch (Exception e) { return last; }
            grabbing = c;
        }
        try {
            // A timed-out grab stays in grabbing, so the next call waits on the same job. A grab
            // that threw is done, so the next call submits a fresh one. With no device open this
            // returns null.
            return c.get(300, TimeUnit.MILLISECONDS);
        } catch (Exception pending) { return last; } // stuck this instant: serve the last good frame, ask again next poll
    }

    /** Runs only on the camera thread. */
    static BufferedImage grabNow() throws Exception {
        return run0(() -> {
            BufferedImage img = null;
            if (opStream != null) {
                // No new frame yet: reuse the last one rather than capturing again.
                if (!(boolean) opStream.getClass().getMethod("hasNewFrame").invoke(opStream)
                        && last != null) return last;
                try { img = (BufferedImage) opStream.getClass().getMethod("capture").invoke(opStream); }
                catch (Throwable t) { return last; }
            } else if (sxCam != null) {
                img = (BufferedImage) sxCam.getClass().getMethod("getImage").invoke(sxCam);
            }
            // A null from the device never overwrites the last good frame, but that poll still
            // returns null.
            if (img != null) last = img;
            return img;
        });
    }

    // Identity hook that runs the given work directly.
    static <T> T run0(Callable<T> t) throws Exception { return t.call(); }

    /** Most recent frame without touching the device. */
    public static BufferedImage lastFrame() { return last; }

    public static String info() { return openInfo; }

    public static void close() { run(() -> { closeNow(); return Boolean.TRUE; }, Boolean.FALSE); }

    /** Runs only on the camera thread. */
    static void closeNow() {
        if (opStream != null) {
            try { opStream.getClass().getMethod("close").invoke(opStream); } catch (Throwable ignored) {}
            opStream = null;
        }
        if (sxCam != null) {
            try { sxCam.getClass().getMethod("close").invoke(sxCam); } catch (Throwable ignored) {}
            sxCam = null;
        }
        // last is not cleared here, so lastFrame() keeps returning the old device's frame until
        // the next open resets it.
        openInfo = "";
    }
}
