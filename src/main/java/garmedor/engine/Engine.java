/*
 * Static facade between the JavaFX UI and the engine. Every argument arrives as a plain Object and
 * is converted through num, str and the CardRenderer helpers before it is handed to the renderer,
 * the image tools, the database, sharing, printing, NFC, camera and update code. JavaFX itself is
 * reached only through reflection. Slow work follows a start / done / result polling pattern:
 * database jobs run one at a time on a single daemon thread and are kept by integer id until
 * dbResult collects them. The shared state is lastW/lastH, which each raw-pixel render sets and
 * renderFx reads, and the EDIT_SRC cache of downscaled photos used by both editPreviewFx and
 * portraitSuggest.
 */
package garmedor.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Static entry points for the JavaFX layer. Arguments are taken as Object and
 * JavaFX is reached only through reflection, so JavaFX types never appear in
 * this module's bytecode.
 */
public final class Engine {
    /**
     * Private and empty so the class is never instantiated; every member is static and reached as
     * Engine.something.
     */
    private Engine() {
    }

    public static String version() {
        return "1.21.20";
    }

    /** Directory the renderer loads its assets from. */
    public static void setAssetsDir(Object dir) {
        // Writes a static field on CardRenderer, so the new directory applies to every render made
        // afterwards from any caller in the process.
        CardRenderer.assetsDir = str(dir);
    }

    /**
     * Every numeric argument from the UI goes through here, with def handed to CardRenderer.d as
     * the fallback. Many callers then cast with (int) or (long), which truncates toward zero, so
     * 2.9 becomes 2 and -0.5 becomes 0.
     */
    static double num(Object o, double def) {
        return CardRenderer.d(o, def);
    }

    /**
     * Every text argument goes through here, with "" given to CardRenderer.s as the fallback.
     */
    static String str(Object o) {
        return CardRenderer.s(o, "");
    }

    // --- rendering -------------------------------------------------------

    /** side = "front" | "back". scale = pixels per mm. Returns PNG bytes. */
    public static byte[] renderPng(Object card, Object side, Object data, Object scale, Object selected, Object guides) {
        // Preview options: selected defaults to -1 and guides go through CardRenderer.b. The scale
        // defaults to 8 pixels per millimetre when the argument cannot be read as a number.
        CardRenderer.Opts o = new CardRenderer.Opts();
        o.preview = true;
        o.selected = (int) num(selected, -1);
        o.guides = CardRenderer.b(guides);
        BufferedImage img = CardRenderer.renderImage(CardRenderer.map(card), str(side), CardRenderer.map(data), num(scale, 8), o);
        // png returns an empty array if encoding fails, so callers should treat a zero-length
        // result as "no image".
        return png(img);
    }

    /** mode "only" renders just the element at index, "without" everything
     *  except it; any other mode renders the whole side. */
    public static byte[] renderPngEx(Object card, Object side, Object data, Object scale, Object selected, Object guides,
            Object mode, Object index) {
        CardRenderer.Opts o = new CardRenderer.Opts();
        o.preview = true;
        o.selected = (int) num(selected, -1);
        o.guides = CardRenderer.b(guides);
        String md = str(mode);
        int ix = (int) num(index, -1);
        // Mode names are compared case-sensitively, so "Only" or "WITHOUT" fall through to a full
        // render. "only" also makes the isolated element the selected one, so it is drawn
        // highlighted. "without" clears the selection to -1, so the hidden element is not marked.
        if (md.equals("only")) {
            o.only = ix;
            o.selected = ix;
        } else if (md.equals("without")) {
            o.without = ix;
            o.selected = -1;
        }
        // Same call as renderPng once the only / without options are set. An index of -1, the
        // default, is passed through unchanged.
        BufferedImage img = CardRenderer.renderImage(CardRenderer.map(card), str(side), CardRenderer.map(data), num(scale, 8), o);
        return png(img);
    }

    // --- Raw-pixel rendering for the JavaFX layer -------------------------

    private static int lastW, lastH;

    /** ARGB pixels of the rendered side; its size is kept for lastWidth() and
     *  lastHeight(). */
    public static int[] renderArgb(Object card, Object side, Object data, Object scale, Object selected, Object guides,
            Object mode, Object index) {
        // Builds the same options as renderPngEx, but hands back raw pixels instead of encoding a
        // PNG. This avoids an encode / decode round trip on every preview frame.
        CardRenderer.Opts o = new CardRenderer.Opts();
        o.preview = true;
        o.selected = (int) num(selected, -1);
        o.guides = CardRenderer.b(guides);
        String md = str(mode);
        int ix = (int) num(index, -1);
        if (md.equals("only")) {
            o.only = ix;
            o.selected = ix;
        } else if (md.equals("without")) {
            o.without = ix;
            o.selected = -1;
        }
        BufferedImage img = CardRenderer.renderImage(CardRenderer.map(card), str(side), CardRenderer.map(data),
                num(scale, 8), o);
        // Both sizes go into the shared static fields. Any later renderArgb or editPreviewFx call
        // overwrites them, so lastWidth()/lastHeight() must be read right after the call whose
        // pixels they describe.
        lastW = img.getWidth();
        lastH = img.getHeight();
        // The cast requires renderImage to return an image backed by a DataBufferInt, and
        // ClassCastException is thrown otherwise. getData hands out the image's own backing array
        // rather than a copy, packed row by row as width × height ARGB ints.
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }

    /**
     * Width of the most recent renderArgb or editPreviewFx result; 0 before either has run.
     */
    public static int lastWidth() {
        return lastW;
    }

    public static int lastHeight() {
        return lastH;
    }

    /** Builds a javafx.scene.image.WritableImage from packed ARGB pixels, by
     *  reflection. */
    public static Object toFxImage(Object pixels, Object w, Object h) throws Exception {
        // Sizes are truncated to int. pixels must be an int[] with at least W × H entries laid out
        // row by row, or setPixels fails inside the reflective call.
        final int W = (int) num(w, 0), H = (int) num(h, 0);
        // Resolved through Class.forName's default loader here, unlike installWheelStepper, which
        // resolves JavaFX classes through the node's own class loader.
        final Class<?> imgCls = Class.forName("javafx.scene.image.WritableImage");
        Object img = imgCls.getConstructor(int.class, int.class).newInstance(W, H);
        Object pw = imgCls.getMethod("getPixelWriter").invoke(img);
        // The reflective lookup needs the exact parameter types of PixelWriter.setPixels(x, y, w,
        // h, PixelFormat, int[], offset, scanlineStride), so PixelFormat is itself loaded by name.
        java.lang.reflect.Method setPixels = Class.forName("javafx.scene.image.PixelWriter").getMethod(
                "setPixels", int.class, int.class, int.class, int.class,
                Class.forName("javafx.scene.image.PixelFormat"), int[].class, int.class, int.class);
        // getIntArgbInstance is static, hence invoke(null). It describes non-premultiplied packed
        // ARGB ints, which is the layout produced by renderArgb and BufferedImage.getRGB.
        Object pf = Class.forName("javafx.scene.image.PixelFormat").getMethod("getIntArgbInstance").invoke(null);
        // Writes the whole image from offset 0 with a scanline stride of W, i.e. one array row per
        // image row with no padding.
        setPixels.invoke(pw, 0, 0, W, H, pf, (int[]) pixels, 0, W);
        return img;
    }

    /** renderArgb() turned straight into a JavaFX image. */
    public static Object renderFx(Object card, Object side, Object data, Object scale, Object selected, Object guides,
            Object mode, Object index) throws Exception {
        // Java evaluates arguments left to right, so renderArgb runs and stores lastW/lastH before
        // those two fields are read for the remaining arguments.
        return toFxImage(renderArgb(card, side, data, scale, selected, guides, mode, index), lastW, lastH);
    }


    /** Mouse-wheel stepping for a focused JavaFX text field; with shift held
     *  the big step is used. Reflection end to end. */
    public static void installWheelStepper(Object node, Object step, Object big, Object min, Object max) throws Exception {
        // Captured for the proxy lambda; every reflective call on the field goes through this
        // reference.
        final Object f = node;
        // Defaults: step 1, big step ten times step, and bounds of ±1e9. For example, step 0.5
        // with no big value makes the shift step 5.
        final double st = num(step, 1), bg = num(big, st * 10), lo = num(min, -1e9), hi = num(max, 1e9);
        @SuppressWarnings("unchecked")
        Class<Object> h = (Class<Object>) Class.forName("javafx.event.EventHandler", true, f.getClass().getClassLoader());
        // A dynamic proxy stands in for EventHandler because the interface cannot be implemented
        // directly without JavaFX on the compile classpath.
        Object handler = java.lang.reflect.Proxy.newProxyInstance(h.getClassLoader(), new Class<?>[] { h },
                (proxy, method, a) -> {
                    // Anything other than a one-argument handle call is treated as an Object
                    // method. hashCode, equals and toString get identity-based answers so the
                    // proxy behaves sensibly inside JavaFX's handler collections; any other method
                    // gets null.
                    if (!method.getName().equals("handle") || a == null || a.length != 1)
                        return switch (method.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            // Equality is by identity, matching hashCode's use of
                            // System.identityHashCode.
                            case "equals" -> proxy == a[0];
                            case "toString" -> "WheelStepper";
                            default -> null;
                        };
                    Object ev = a[0];
                    // When the field is not focused, the handler returns without consuming the
                    // event, so the scroll still reaches the parents and the surrounding pane
                    // scrolls normally.
                    if (!(Boolean) f.getClass().getMethod("isFocused").invoke(f))
                        return null;
                    // Only the sign of the wheel delta is used, so one event moves by exactly one
                    // step however far the wheel turned. A zero delta is ignored.
                    double dy = (Double) ev.getClass().getMethod("getDeltaY").invoke(ev);
                    if (dy == 0)
                        return null;
                    boolean shift = (Boolean) ev.getClass().getMethod("isShiftDown").invoke(ev);
                    // String.valueOf turns a null text into "null"; that fails to parse below and
                    // therefore counts as 0.
                    String cur = String.valueOf(f.getClass().getMethod("getText").invoke(f)).trim();
                    double val;
                    try {
                        // Empty or non-numeric text starts from 0, so scrolling up in an empty
                        // field with step 1 gives "1".
                        val = Double.parseDouble(cur);
                    } catch (Exception e) {
                        val = 0;
                    }
                    // Example: text "12.3", step 0.1, wheel up and no shift gives 12.3 + 0.1. The
                    // next line rounds that to 12.4 and clamps it.
                    val = val + (dy > 0 ? 1 : -1) * (shift ? bg : st);
                    // Rounding to three decimals happens before clamping, so the stored value
                    // never carries more than three decimals. For example, 12.399999999999999
                    // becomes 12.4, and with max 10 it becomes 10.
                    val = Math.max(lo, Math.min(hi, Math.round(val * 1000.0) / 1000.0));
                    // new BigDecimal(double) holds the exact binary expansion, so the value is
                    // re-rounded to three places. Trailing zeros are stripped and plain notation
                    // is forced, so 12.400 shows as "12.4" and 100 as "100" rather than "1E+2".
                    String txt = new java.math.BigDecimal(val)
                            .setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    f.getClass().getMethod("setText", String.class).invoke(f, txt);
                    // Consuming the event stops it from also scrolling an enclosing pane while the
                    // field is being stepped.
                    ev.getClass().getMethod("consume").invoke(ev);
                    return null;
                });
        // ScrollEvent.SCROLL is a static field, hence get(null).
        Object scrollEnum = Class.forName("javafx.scene.input.ScrollEvent", true, f.getClass().getClassLoader())
                .getField("SCROLL").get(null);
        Class<?> nodeC = Class.forName("javafx.scene.Node", true, f.getClass().getClassLoader());
        Class<?> etC = Class.forName("javafx.event.EventType", true, f.getClass().getClassLoader());
        // addEventHandler adds to the node's existing handlers rather than replacing them.
        // Installing twice on one field therefore steps twice per wheel notch.
        nodeC.getMethod("addEventHandler", etC, h).invoke(f, scrollEnum, handler);
    }

    // --- window management -------------------------------------------------

    /** Lets an undecorated window be resized by dragging its edges. */
    public static void resizableUndecorated(Object window, Object margin) throws Exception {
        // The grab margin defaults to 20 when it is not a number.
        WindowTools.edgeResize(window, num(margin, 20));
    }

    // --- image editing -------------------------------------------------------

    /** width|height|hasAlpha (1 or 0) of a photo, or "" when it cannot be
     *  decoded. */
    public static String imageInfo(Object photo) {
        // A decode failure, a null, or a non-byte[] argument (the cast fails) all end up in the
        // catch and give "".
        try {
            BufferedImage img = ImageTools.decode((byte[]) photo);
            // Example result: "4000|3000|0" for an opaque 4000 × 3000 photo.
            return img.getWidth() + "|" + img.getHeight() + "|" + (ImageTools.hasAlpha(img) ? "1" : "0");
        } catch (Exception e) {
            return "";
        }
    }

    /** Downscaled source photos, reused across preview calls. */
    private static final CardRenderer.ImageLru<byte[]> EDIT_SRC =
            new CardRenderer.ImageLru<>(4, 20_000_000L);

    /**
     * Live preview of the photo-edit settings. The photo is decoded and downscaled once into
     * EDIT_SRC, then prepare applies the edit settings and enhance applies the denoise / sharpen
     * amounts. The result is returned as a JavaFX WritableImage.
     */
    public static Object editPreviewFx(Object photo, Object settings, Object maxSide) throws Exception {
        byte[] src = (byte[]) photo;
        // Longest side of the working copy; defaults to 900 px.
        int ms = (int) num(maxSide, 900);
        BufferedImage ref = EDIT_SRC.get(src);
        // The cached copy is rebuilt when it is missing or when its longer side L exceeds ms,
        // because min(ms, L) then differs from L. For example, a cached 900 px copy is rebuilt for
        // ms 600 but reused for ms 1200, since min(1200, 900) is 900.
        if (ref == null || Math.max(ref.getWidth(), ref.getHeight()) != Math.min(ms, Math.max(ref.getWidth(), ref.getHeight()))) {
            ref = ImageTools.fit(ImageTools.decode(src), ms);
            EDIT_SRC.put(src, ref);
        }
        // Denoise and sharpen are read separately from the settings map, each defaulting to 0, and
        // passed to enhance after prepare has produced the edited image.
        Map<String, Object> st = CardRenderer.map(settings);
        BufferedImage out = ImageTools.enhance(ImageTools.prepare(ref, st),
                CardRenderer.d(st.get("denoise"), 0), CardRenderer.d(st.get("sharpen"), 0));
        // Also overwrites the sizes shared with renderArgb, so lastWidth()/lastHeight() describe
        // this preview afterwards.
        lastW = out.getWidth(); lastH = out.getHeight();
        // getRGB converts any image type into packed ARGB ints, so this works whatever type
        // enhance returns, unlike renderArgb's direct buffer access.
        return toFxImage(out.getRGB(0, 0, lastW, lastH, null, 0, lastW), lastW, lastH);
    }

    /** Note left by the last enhancement pass. */
    public static String editNote() {
        // Read from a static field on ImageTools, so it reflects the most recent enhancement pass
        // made by any caller.
        return ImageTools.note;
    }

    // --- AI person finder ---------------------------------------------------

    /** True when the person segmenter loaded. */
    public static boolean aiPhotoAvailable() {
        // True only when Segmenter.get() returns a non-null segmenter.
        return Segmenter.get() != null;
    }

    public static String aiPhotoError() {
        return Segmenter.error();
    }

    /** Finds the person in the rotated / flipped photo. Returns "ok" followed
     *  by the numbers from Matting.portrait, each after a '|', or
     *  "error|reason". */
    public static String portraitSuggest(Object photo, Object settings, Object maxSide) {
        try {
            byte[] src = (byte[]) photo;
            // Uses the same EDIT_SRC rule as editPreviewFx, so a preview and a suggestion for the
            // same photo share one downscaled copy.
            int ms = (int) num(maxSide, 900);
            BufferedImage ref = EDIT_SRC.get(src);
            if (ref == null || Math.max(ref.getWidth(), ref.getHeight()) != Math.min(ms, Math.max(ref.getWidth(), ref.getHeight()))) {
                ref = ImageTools.fit(ImageTools.decode(src), ms);
                EDIT_SRC.put(src, ref);
            }
            // Checked after the cache step, so the downscaled photo is cached even when the
            // segmenter is unavailable. The reason text comes from Segmenter.error().
            if (Segmenter.get() == null)
                return "error|the AI person finder could not start (" + Segmenter.error() + ")";
            Map<String, Object> st = CardRenderer.map(settings);
            // Rotation defaults to 0 and the flips go through CardRenderer.b. The same transform
            // is applied to the reference image before the person is searched for.
            double rot = num(st.get("rotate"), 0);
            boolean fh = CardRenderer.b(st.get("flipH")), fv = CardRenderer.b(st.get("flipV"));
            BufferedImage working = ImageTools.transform(ref, rot, fh, fv);
            // The mask gets a key built from rotation and flips, for example "90.0|true|false",
            // together with the untransformed reference and the transformed working image.
            float[] matte = ImageTools.mask(ref, rot + "|" + fh + "|" + fv, working, "ai");
            // A null matte and a null band both end in the same "no person" error.
            double[] band = matte == null ? null : Matting.portrait(working, matte);
            if (band == null) return "error|no person was found in the picture";
            StringBuilder sb = new StringBuilder("ok");
            // Each number is appended the way Double.toString renders it, so 1 appears as "1.0"
            // and 0.25 as "0.25".
            for (double v : band) sb.append('|').append(v);
            return sb.toString();
        } catch (Throwable e) {
            return "error|" + e;
        }
    }

    /** Edited photo bytes: in the "format" setting when one is given, else
     *  png when the result has alpha and jpeg otherwise. */
    public static byte[] editImage(Object photo, Object settings) throws Exception {
        // Works on the full decoded photo with no downscaling, unlike the preview path.
        Map<String, Object> st = CardRenderer.map(settings);
        BufferedImage out = ImageTools.apply(ImageTools.decode((byte[]) photo), st);
        String fmt = str(st.get("format")).toLowerCase();
        if (fmt.isEmpty()) fmt = ImageTools.hasAlpha(out) ? "png" : "jpg";
        // Any format starting with "jp", such as "jpg" or "jpeg", gives JPEG at quality 0.92.
        // Every other value, for example "webp", gives PNG bytes.
        return fmt.startsWith("jp") ? jpeg(out, 0.92f) : png(out);
    }

    // --- Database (runs on a single worker thread so the UI never blocks) ----

    private static final ExecutorService DB_EXEC = Executors.newSingleThreadExecutor(r -> {
        // Every database job runs on this one named thread, so jobs run one at a time in
        // submission order.
        Thread t = new Thread(r, "garmedor-db");
        // A daemon thread does not keep the JVM alive at exit, even while a job is still running.
        t.setDaemon(true);
        return t;
    });
    /**
     * Job id to Future. It is a concurrent map because dbStart, dbDone and dbResult may run on
     * different threads while the worker completes jobs.
     */
    private static final java.util.Map<Integer, java.util.concurrent.Future<Object>> DB_JOBS =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, so the 0 that num falls back to in dbDone/dbResult
     * never matches a real job.
     */
    private static final java.util.concurrent.atomic.AtomicInteger DB_SEQ =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Start a database job off the FX thread. args is a positional list (or
     *  array). Returns the job id for dbDone() / dbResult(). */
    public static int dbStart(Object kind, Object args) {
        final String k = str(kind);
        // The arguments are copied into a fresh list, so later changes by the caller do not reach
        // the running job. An Object[] is accepted as well, and anything else, including null,
        // becomes an empty list.
        final List<Object> a = args instanceof List ? new java.util.ArrayList<>((List<?>) args)
                : args instanceof Object[] ? new java.util.ArrayList<>(Arrays.asList((Object[]) args)) : new java.util.ArrayList<>();
        int id = DB_SEQ.incrementAndGet();
        // Finished jobs that are more than 100 ids old are dropped, so results that are never
        // collected do not pile up. For example, when id 250 is issued, done jobs with ids below
        // 150 are removed; unfinished ones stay.
        DB_JOBS.entrySet().removeIf(e -> e.getKey() < id - 100 && e.getValue().isDone());
        DB_JOBS.put(id, DB_EXEC.submit(() -> dbRun(k, a)));
        return id;
    }

    public static boolean dbDone(Object id) {
        // An unknown or already-collected id reports done, so a polling loop ends and dbResult
        // then reports it as unknown.
        java.util.concurrent.Future<Object> f = DB_JOBS.get((int) num(id, 0));
        return f == null || f.isDone();
    }

    // --- Access Control systems ----------------------------------------------

    public static String acSystems() {
        return AccessControl.systemsJson();
    }

    public static int acStart(Object op, Object system, Object settingsJson, Object personJson) {
        // Hands the four strings to AccessControl.start and returns whatever id that call gives,
        // for use with acDone and acResult.
        return AccessControl.start(str(op), str(system), str(settingsJson), str(personJson));
    }

    public static boolean acDone(Object id) {
        return AccessControl.done((int) num(id, 0));
    }

    public static String acResult(Object id) {
        return AccessControl.result((int) num(id, 0));
    }

    public static Object dbResult(Object id) throws Exception {
        // Removing the job means each result can be collected only once; a second call throws
        // IllegalStateException.
        java.util.concurrent.Future<Object> f = DB_JOBS.remove((int) num(id, 0));
        if (f == null)
            throw new IllegalStateException("Unknown database job " + id);
        try {
            // Blocks until the job finishes if dbDone has not yet reported it done.
            return f.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // The ExecutionException wrapper is peeled off, so the caller sees the job's own
            // message, or the cause's toString when it has none.
            Throwable c = e.getCause() == null ? e : e.getCause();
            throw new RuntimeException(c.getMessage() == null ? c.toString() : c.getMessage(), c);
        }
    }

    static String arg(List<Object> a, int i) {
        // Missing trailing arguments read as "", so callers may pass shorter lists.
        return i < a.size() ? str(a.get(i)) : "";
    }

    /**
     * Runs on the database thread. k picks the job and a holds the positional arguments. The
     * returned value becomes the Future's result for dbResult, and a thrown exception is delivered
     * there as well.
     */
    static Object dbRun(String k, List<Object> a) {
        switch (k) {
            case "info":
                // Same four positions as dbServerInfo: server, database, user and password.
                return DbTools.serverInfo(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3));
            case "list":
                // Same order as dbList: server, database, user, password, kind and container.
                return DbTools.list(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5));
            case "preview":
                // Like dbPreview, with the row limit at position 5 defaulting to 20.
                return DbTools.preview(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4),
                        (int) num(a.size() > 5 ? a.get(5) : null, 20));
            case "fetch": {
                // Positions 0–4 are connection and table, 5 a flag, 6 a number, 7 the tag, 8 the
                // key field, 9 a text passed before the options, 10 publish, 11 optimise, 12 the
                // backup folder and 13 a name. Absent flags count as false.
                boolean pub = a.size() > 10 && CardRenderer.b(a.get(10));
                boolean opt = a.size() > 11 && CardRenderer.b(a.get(11));
                DbTools.FetchOpts fo = new DbTools.FetchOpts();
                fo.publish = pub;
                fo.optimise = opt;
                fo.backupDir = arg(a, 12);
                fo.name = arg(a, 13);
                fo.tag = arg(a, 7);
                fo.keyField = arg(a, 8);
                List<Object> full = DbTools.fetchAll(
                        arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4),
                        a.size() > 5 && CardRenderer.b(a.get(5)), (int) num(a.size() > 6 ? a.get(6) : null, 0),
                        arg(a, 9), fo);
                // With at least nine arguments, the fetched rows pass through Outbox.overlay.
                // Position 7 is read there as an int id and position 8 is passed as text.
                if (a.size() > 8)
                    full = Outbox.overlay((int) num(a.get(7), 0), full, arg(a, 8));
                return full;
            }
            case "addcolumn":
                return DbTools.addSourceColumn(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5));
            case "insertmany":
                return DbTools.insertRecords(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5),
                        a.size() > 6 && a.get(6) instanceof List ? (List<?>) a.get(6) : new java.util.ArrayList<>());
            case "count":
                return DbTools.countRows(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4));
            case "columns":
                return DbTools.queryColumns(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4));
            case "save":
                // Position 7 always becomes a map. Position 8 is passed only when it really is a
                // Map and is null otherwise.
                return DbTools.saveRecord(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5),
                        arg(a, 6), CardRenderer.map(a.size() > 7 ? a.get(7) : null),
                        a.size() > 8 && a.get(8) instanceof Map ? CardRenderer.map(a.get(8)) : null);
            case "delete":
                return DbTools.deleteRecords(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5),
                        a.size() > 6 && a.get(6) instanceof List ? (List<?>) a.get(6) : new java.util.ArrayList<>());
            case "archive":
                return Archive.archiveSite(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5),
                        arg(a, 6), arg(a, 7), arg(a, 8), arg(a, 9),
                        (long) num(a.size() > 10 ? a.get(10) : null, 0), arg(a, 11), arg(a, 12), arg(a, 13));
            case "restore":
                return Archive.restore(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4), arg(a, 5),
                        arg(a, 6), arg(a, 7), (long) num(a.size() > 8 ? a.get(8) : null, 0),
                        a.size() > 9 && a.get(9) instanceof List ? (List<?>) a.get(9) : new java.util.ArrayList<>(),
                        arg(a, 10));
            case "discover":
                // The timeout defaults to 2500, as in dbDiscoverSqlServers.
                return DbTools.discoverSqlServers((int) num(a.isEmpty() ? null : a.get(0), 2500));
            case "test":
                return DbTools.test(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3));
        }
        // Reached only when no case returns. The exception surfaces through dbResult as a
        // RuntimeException carrying this message.
        throw new IllegalArgumentException("Unknown database job: " + k);
    }

    /** Installs smart sorting on a TableView. */
    public static void tableSmartSort(Object table) throws Exception {
        TableSort.install(table);
    }

    /** Gives column colIndex of a TableView a rich cell of the given kind. */
    public static void tableRichColumn(Object table, Object colIndex, Object kind) throws Exception {
        // colIndex is truncated to int and defaults to column 0.
        TableCells.install(table, (int) num(colIndex, 0), str(kind));
    }

    public static void tableSortBy(Object table, Object colIndex, Object ascending) throws Exception {
        // ascending goes through CardRenderer.b.
        TableSort.sortBy(table, (int) num(colIndex, 0), CardRenderer.b(ascending));
    }

    /** Whether the OS is in dark mode. */
    public static boolean systemDarkMode() {
        return Theme.systemDark();
    }

    /** Sets the archive root. */
    public static void archiveInit(Object root) {
        Archive.init(str(root));
    }

    /** Hash of a password, for storing. */
    public static String authHash(Object plain) {
        return Auth.hash(str(plain));
    }

    public static boolean authVerify(Object plain, Object stored) {
        return Auth.verify(str(plain), str(stored));
    }

    public static String authToken() {
        return Auth.newToken();
    }

    public static String sha256(Object text) {
        return Auth.sha256(str(text));
    }

    public static boolean authNeedsRehash(Object stored) {
        return Auth.needsRehash(str(stored));
    }

    // --- internet speed test ------------------------------------------------

    public static boolean speedStart(Object targets, Object pingMs, Object downBps) {
        // A non-list targets argument becomes an empty list. pingMs defaults to 5e6 and downBps to
        // 500000.
        return NetSpeed.start(targets instanceof List ? (List<?>) targets : new java.util.ArrayList<>(),
                num(pingMs, 5e6), num(downBps, 500000));
    }

    public static List<Object> speedResult() {
        return NetSpeed.result();
    }

    public static String speedTargetFor(Object driver) {
        return NetSpeed.targetFor(str(driver));
    }

    public static String formatRate(Object bps) {
        // -1 is passed when bps is not a number.
        return NetSpeed.formatRate(num(bps, -1));
    }

    public static List<Object> speedProbeNow(Object driver, Object table) {
        return NetSpeed.probeNow(str(driver), str(table));
    }

    public static void speedClose() {
        NetSpeed.close();
    }

    public static List<String> dbWritePlan(Object driver) {
        return DbTools.writePlan(str(driver));
    }

    public static String dbQueryAddColumn(Object query, Object column, Object paramType) {
        return DbTools.queryAddColumn(str(query), str(paramType), str(column));
    }

    public static boolean sameBytes(Object a, Object b) {
        // The same reference, including both arguments being null, counts as equal.
        if (a == b)
            return true;
        // Two byte arrays are compared element by element; any other pair of types is unequal.
        if (a instanceof byte[] x && b instanceof byte[] y)
            return Arrays.equals(x, y);
        return false;
    }

    public static void dbCloseAll() {
        DbTools.closeAll();
    }

    // --- ODBC -----------------------------------------------------------------

    public static List<String> odbcSources() {
        try {
            // Any failure, including a missing native library, is logged under "[ODBC]" and turned
            // into an empty list, so the UI shows no sources instead of an error.
            return Odbc.sourceRows();
        } catch (Throwable t) {
            Diagnostics.write("[ODBC] " + t);
            return new java.util.ArrayList<>();
        }
    }

    public static List<String> odbcDrivers() {
        try {
            return Odbc.driverRows();
        } catch (Throwable t) {
            Diagnostics.write("[ODBC] " + t);
            return new java.util.ArrayList<>();
        }
    }

    public static List<String> odbcTakeover(Object dsn) {
        try {
            return Odbc.takeoverRows(str(dsn));
        } catch (Throwable t) {
            Diagnostics.write("[ODBC] " + t);
            return new java.util.ArrayList<>();
        }
    }

    /** Parses "key=value" lines, passes them with the driver's name (or library) to Odbc.takeover
     *  and returns its answer as "key=value" rows. */
    public static List<String> odbcTakeoverOf(Object driver, Object planned) {
        // Keys are case-insensitive, so "Server=a" followed by "SERVER=b" leaves one entry holding
        // b.
        Map<String, String> linked = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Object o : planned instanceof List ? (List<?>) planned
                : planned instanceof Object[] ? Arrays.asList((Object[]) planned) : new java.util.ArrayList<>()) {
            String line = str(o);
            // Only the first '=' splits a line, so values may contain '='. Lines with no '=' or
            // with '=' first are skipped. For example, " Server = db1 " becomes key "Server",
            // value "db1".
            int eq = line.indexOf('=');
            if (eq > 0)
                linked.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        List<String> rows = new java.util.ArrayList<>();
        // The result map from Odbc.takeover is flattened back into "key=value" lines in that map's
        // iteration order.
        for (Map.Entry<String, String> e : Odbc.takeover(str(driver), linked).entrySet())
            rows.add(e.getKey() + "=" + e.getValue());
        return rows;
    }

    public static String odbcAdmin() {
        try {
            return Odbc.openAdmin();
        } catch (Throwable t) {
            return "ODBC settings: " + t.getMessage();
        }
    }

    public static String odbcQuote(Object value) {
        return OdbcJdbc.quoteFor(str(value));
    }

    public static String odbcManager() {
        try {
            return Odbc.managerInfo();
        } catch (Throwable t) {
            // Any failure yields "" instead of an error message.
            return "";
        }
    }

    public static void dbCacheClear() {
        DbTools.clearSnapshots();
    }

    public static int dbCacheCompactNow() {
        return DbTools.compactAllNow();
    }

    public static String dbCacheInfo() {
        return DbTools.cacheInfo();
    }

    public static void updateFetch(Object downloadServer, Object publicKeyBase64, Object userAgent) {
        Updater.fetch(str(downloadServer), str(publicKeyBase64), str(userAgent));
    }

    public static void updateDownload(Object downloadServer, Object file, Object sha256, Object size, Object target,
            Object userAgent) {
        // The expected size is truncated to a long and defaults to 0.
        Updater.download(str(downloadServer), str(file), str(sha256), (long) num(size, 0), str(target), str(userAgent));
    }

    public static List<Object> updatePoll() {
        return Updater.poll();
    }

    public static String updatePlatform() {
        return Updater.platform();
    }

    public static String updateInstalledAt() {
        return Updater.installedAt();
    }

    /** Whether the updater can install a new version by itself. */
    public static boolean updateCanSelfInstall() {
        return Updater.canSelfInstall();
    }

    // --- licence / trial ------------------------------------------------------

    public static String licenceInit(Object appFolder) {
        return Licence.init(str(appFolder));
    }

    public static String licenceStatus() {
        return Licence.status();
    }

    public static String licenceSave(Object kind, Object token) {
        return Licence.save(str(kind), str(token));
    }

    public static void licenceForget() {
        Licence.forget();
    }

    public static String licenceToken() {
        return Licence.token();
    }

    public static String licenceMachine() {
        return Licence.machine();
    }

    public static String licenceMachineName() {
        return Licence.machineName();
    }

    public static long licenceLocalStart() {
        return Licence.localStart();
    }

    public static String licenceKey(Object typed) {
        return Licence.normaliseKey(str(typed));
    }

    public static String licenceResetNonce() {
        return Licence.newResetNonce();
    }

    public static String licenceResetRequest(Object nonce) {
        return Licence.resetRequestCode(str(nonce));
    }

    public static String licenceResetCheck(Object code, Object nonce) {
        return Licence.checkResetCode(str(code), str(nonce));
    }

    public static String licenceClientSig(Object op, Object body) {
        return Licence.clientSignature(str(op), str(body));
    }

    // --- sharing ----------------------------------------------------------------

    public static void shareInit(Object db) throws Exception {
        Sharing.init(db);
    }

    public static Map<String, Object> sharePoint(Object db, Object table, Object idColumn, Object publicView) throws Exception {
        // The table id is truncated to int and publicView goes through CardRenderer.b.
        return Sharing.point(db, (int) num(table, 0), str(idColumn), CardRenderer.b(publicView));
    }

    public static String sharePartner(Object db, Object idJson, Object organisation, Object driver, Object url, Object user) throws Exception {
        return Sharing.partner(db, (int) num(idJson, 0), str(organisation), str(driver), str(url), str(user));
    }

    public static void sharePartnerTrust(Object db, Object idJson, Object fingerprint) throws Exception {
        Sharing.trustKey(db, (int) num(idJson, 0), str(fingerprint));
    }

    public static void sharePartnerSet(Object db, Object idJson, Object publicField, Object exchangeField, Object fields) throws Exception {
        Sharing.setPartner(db, (int) num(idJson, 0), str(publicField), str(exchangeField), fields);
    }

    public static void sharePartnerForget(Object db, Object idJson, Object fingerprint, Object notify) throws Exception {
        Sharing.forget(db, (int) num(idJson, 0), str(fingerprint), CardRenderer.b(notify));
    }

    public static List<Map<String, Object>> sharePartners(Object db, Object partnerId) throws Exception {
        return Sharing.partners(db, (int) num(partnerId, 0));
    }

    public static Map<String, Object> sharePrepare(Object db, Object partnerId, Object table,
            Object selectJson, Object excludeJson, Object cardJson, Object dataJson) throws Exception {
        // The select and exclude arguments go through CardRenderer.list. A null dataJson stays
        // null; anything else is parsed with LicJson.map.
        return Sharing.prepare(db, (int) num(partnerId, 0), str(table), CardRenderer.list(selectJson),
                CardRenderer.list(excludeJson), CardRenderer.b(cardJson),
                dataJson == null ? null : LicJson.map(dataJson));
    }

    public static boolean shareCommit(Object db, Object token) throws Exception {
        return Sharing.commit(db, str(token));
    }

    // --- share progress jobs ----------------------------------------------------
    public static int shareStart(Object url, Object payloadJson) {
        return Sharing.start(str(url), CardRenderer.list(payloadJson));
    }

    public static boolean shareDone(Object id) {
        return Sharing.done((int) num(id, 0));
    }

    public static Map<String, Object> shareResult(Object id) {
        return Sharing.result((int) num(id, 0));
    }

    public static void shareClose() {
        Sharing.closeOwn();
    }

    public static void shareForgetPending(Object url) {
        Sharing.forgetPending(str(url));
    }

    public static Map<String, Object> shareReceive(Object db, Object inboxId, Object url, Object data,
            Object fieldsJson, Object itemsJson, Object photo) throws Exception {
        // data must be a byte[], or the cast throws ClassCastException to the caller.
        return Sharing.receive(db, (int) num(inboxId, 0), str(url), (byte[]) data,
                CardRenderer.list(fieldsJson), CardRenderer.list(itemsJson), CardRenderer.b(photo));
    }

    public static List<Map<String, Object>> shareItems(Object db, Object inboxId, Object statuses) throws Exception {
        return Sharing.items(db, (int) num(inboxId, 0), str(statuses));
    }

    public static int shareReviewCount(Object db) throws Exception {
        return Sharing.reviewCount(db);
    }

    public static Map<String, Object> shareItemRecord(Object db, Object inboxItemId) throws Exception {
        return Sharing.itemRecord(db, (long) num(inboxItemId, 0));
    }

    public static byte[] shareItemPhoto(Object db, Object inboxItemId) throws Exception {
        return Sharing.itemPhoto(db, (long) num(inboxItemId, 0));
    }

    public static String shareDecided(Object db, Object inboxId, Object id, Object inboxItemId,
            Object updated, Object url, Object diff, Object addedJson, Object removedJson, Object gone) throws Exception {
        return Sharing.decided(db, (int) num(inboxId, 0), CardRenderer.b(id), (long) num(inboxItemId, 0),
                CardRenderer.b(updated), str(url), diff instanceof Map ? CardRenderer.map(diff) : null,
                CardRenderer.list(addedJson), CardRenderer.list(removedJson), CardRenderer.b(gone));
    }

    public static int shareClearDeclined(Object db, Object inboxId, Object url) throws Exception {
        return Sharing.clearDeclined(db, (int) num(inboxId, 0), str(url));
    }

    public static void shareResendAll(Object db, Object outId, Object only) throws Exception {
        Sharing.resendAll(db, (int) num(outId, 0), str(only));
    }

    public static List<String> shareParts(Object data, Object maxBytes) {
        // Chunk size defaults to 1,000,000 bytes.
        return Sharing.parts((byte[]) data, (int) num(maxBytes, 1_000_000));
    }

    public static byte[] shareJoin(Object partsJson) {
        return Sharing.join(CardRenderer.list(partsJson));
    }

    public static String shareSha256(Object data) {
        // Anything that is not a byte[] is hashed as an empty array rather than rejected.
        return Sharing.sha256Hex(data instanceof byte[] ? (byte[]) data : new byte[0]);
    }

    public static String shareFingerprint(Object publicPem) {
        // A PEM key is taken too: its armour lines and line breaks are dropped before decoding.
        return Sharing.fingerprint(str(publicPem).replaceAll("-----[^-]*-----|\\s", ""));
    }

    public static String shareSelfTest() { return SharingTest.run(); }

    public static String updateEntryKey() {
        return Updater.entryKey();
    }

    public static String updateInstallWindows(Object exe, Object relaunch, Object log) {
        return Updater.installWindows(str(exe), CardRenderer.b(relaunch), str(log));
    }

    public static List<Object> updateLastInstall(Object log) {
        return Updater.lastInstall(str(log));
    }

    public static String updateInstallMac(Object dmg, Object appPath, Object teamId, Object relaunch, Object log) {
        return Updater.installMac(str(dmg), str(appPath), str(teamId), CardRenderer.b(relaunch), str(log));
    }

    public static String updateInstallMacPkg(Object pkg, Object appPath, Object newAppPath, Object teamId, Object relaunch, Object log, Object version) {
        return Updater.installMacPkg(str(pkg), str(appPath), str(newAppPath), str(teamId), CardRenderer.b(relaunch), str(log), str(version));
    }

    // --- CSV / import ---------------------------------------------------------

    public static String csvPeek(Object path, Object kind, Object container, Object tank, Object minVersion) {
        // minVersion defaults to 50 and tank goes through CardRenderer.b.
        return CsvImport.peek(str(path), str(kind), str(container), CardRenderer.b(tank), (int) num(minVersion, 50));
    }

    public static boolean csvBuild(Object drv, Object path, Object target, Object versionsJson,
            Object trust, Object kind, Object options, Object container, Object tank, Object minVersion) {
        return CsvImport.build(str(drv), str(path), str(target), CardRenderer.b(versionsJson), str(trust), str(kind),
                str(options), str(container), str(tank), str(minVersion));
    }

    public static List<Object> csvPoll() {
        return CsvImport.poll();
    }

    public static List<Object> csvRows(Object path, Object separator) throws Exception {
        // An empty separator means "auto". The encoding argument is always "auto".
        String sep = str(separator);
        if (sep.isEmpty()) sep = "auto";
        CsvImport.Csv out = CsvImport.read(str(path), "auto", sep);
        List<Object> rows = new java.util.ArrayList<>();
        // Each row list becomes a String[], so the UI receives arrays rather than lists.
        for (List<String> r : out.rows)
            rows.add(r.toArray(new String[0]));
        return rows;
    }

    public static String csvTableInfo(Object drv, Object table) {
        return CsvImport.tableInfo(str(drv), str(table));
    }

    public static String csvCleanName(Object name) {
        return CsvImport.cleanName(str(name));
    }

    // --- Outbox ----------------------------------------------------------------------

    public static void outboxOpen(Object folder) {
        Outbox.open(str(folder));
    }

    public static void outboxRegister(Object id, Object driver, Object hostOrFile, Object port,
            Object user, Object passwordCipher, Object passwordKey, Object database) {
        Outbox.register((int) num(id, 0), str(driver), str(hostOrFile), str(port), str(user),
                str(passwordCipher), str(passwordKey), str(database));
    }

    public static boolean outboxQueued(Object body) {
        return Outbox.queued(str(body));
    }

    public static int outboxPrune(Object syncedList) {
        return Outbox.prune(syncedList instanceof List ? (List<?>) syncedList : new java.util.ArrayList<>());
    }

    public static long outboxAdd(Object id, Object table, Object key, Object body, Object base,
            Object photo, Object sides, Object cipherKey) {
        // photo is passed only when it is a Map and sides only when it is a List; otherwise null
        // is passed.
        return Outbox.add((int) num(id, 0), str(table), str(key), str(body), CardRenderer.map(base),
                photo instanceof Map ? CardRenderer.map(photo) : null,
                sides instanceof List ? (List<?>) sides : null, str(cipherKey));
    }

    public static List<Object> outboxStatus() {
        return Outbox.status();
    }

    public static List<Object> outboxItems() {
        return Outbox.items();
    }

    public static int outboxResolve(Object payloadJson) {
        return Outbox.resolveConflicts(str(payloadJson));
    }

    public static void outboxRetry() {
        Outbox.retryNow();
    }

    public static boolean outboxFlush(Object timeoutMs) {
        // Timeout defaults to 10,000 ms.
        return Outbox.flush((int) num(timeoutMs, 10_000));
    }

    public static int dbSnapshotGen() {
        // Reads the static counter on DbTools directly; its value can change between calls.
        return DbTools.snapGen;
    }

    public static String dbOfflineNote() {
        return DbTools.offlineNote();
    }

    public static void dbRefreshCheck(Object drv) {
        DbTools.refreshCheck(str(drv));
    }

    /** Sets the explicit AppUserModelID of the running process via JNA.
     *  Returns "" on success or when not on Windows with JNA, an error
     *  message otherwise. */
    public static String windowsAppId(Object appId) {
        // Does nothing and reports success when Windows or JNA is missing, so callers on other
        // platforms need no separate check.
        if (!DriverSettings.windows() || !DriverSettings.jnaAvailable()) return "";
        try {
            int r = DriverSettings.callInt("shell32", "SetCurrentProcessExplicitAppUserModelID",
                    DriverSettings.wstr(str(appId)));
            // 0 means success. Other results are shown as unsigned hex, so a negative int prints
            // as eight hex digits.
            return r == 0 ? "" : "SetCurrentProcessExplicitAppUserModelID failed: 0x" + Integer.toHexString(r);
        } catch (Throwable t) {
            return t.getMessage() == null ? t.toString() : t.getMessage();
        }
    }

    /** Sets a window's big and small icons from a .ico file with WM_SETICON
     *  and on its window class. Finds the window by title. Returns a short
     *  status line, or an error message. */
    public static String windowsWindowIcon(Object windowTitle, Object icoPath) {
        if (!DriverSettings.windows() || !DriverSettings.jnaAvailable()) return "not Windows / no JNA";
        try {
            // The class name is null, so the first top-level window whose title matches exactly is
            // used.
            Object hwnd = DriverSettings.callPtr("user32", "FindWindowW", null,
                    DriverSettings.wstr(str(windowTitle)));
            if (hwnd == null) return "window '" + str(windowTitle) + "' not found";
            final int WM_GETICON = 0x7F, WM_SETICON = 0x80, GCLP_HICON = -14, GCLP_HICONSM = -34;
            final long ICON_SMALL = 0L, ICON_BIG = 1L;
            // The icon sizes are read from the system metrics, so each image is loaded at the size
            // the system uses for that icon slot.
            int cx = DriverSettings.callInt("user32", "GetSystemMetrics", 11); // SM_CXICON
            int smallSize = DriverSettings.callInt("user32", "GetSystemMetrics", 49); // SM_CXSMICON
            // The icon in place before the change is only used for the status text.
            Object before = DriverSettings.callPtr("user32", "SendMessageW", hwnd, WM_GETICON, ICON_BIG, 0L);
            // Both images are loaded from the same .ico file, so Windows can pick the matching
            // size entry for each request.
            Object hBig = DriverSettings.callPtr("user32", "LoadImageW", null,
                    DriverSettings.wstr(str(icoPath)), 1 /*IMAGE_ICON*/, cx, cx, 0x10 /*LR_LOADFROMFILE*/);
            Object hSmall = DriverSettings.callPtr("user32", "LoadImageW", null,
                    DriverSettings.wstr(str(icoPath)), 1, smallSize, smallSize, 0x10);
            // Both images must load; otherwise nothing is changed and the last error code is
            // reported.
            if (hBig == null || hSmall == null)
                return "the icon file could not be loaded (error " + DriverSettings.lastError() + "): " + str(icoPath);
            // Setting both the window's own icons and its class icons covers views that read
            // either one.
            DriverSettings.callPtr("user32", "SendMessageW", hwnd, WM_SETICON, ICON_BIG, hBig);
            DriverSettings.callPtr("user32", "SendMessageW", hwnd, WM_SETICON, ICON_SMALL, hSmall);
            DriverSettings.callPtr("user32", "SetClassLongPtrW", hwnd, GCLP_HICON, hBig);
            DriverSettings.callPtr("user32", "SetClassLongPtrW", hwnd, GCLP_HICONSM, hSmall);
            // Example: "set from app.ico at 32 / 16 px (JavaFX's own window icon was there)".
            return "set from " + new java.io.File(str(icoPath)).getName() + " at " + cx + " / " + smallSize + " px"
                    + " (JavaFX's own window icon was "
                    + (before == null ? "missing" : "there") + ")";
        } catch (Throwable t) {
            return "failed: " + (t.getMessage() == null ? t.toString() : t.getMessage());
        }
    }

    public static List<Object> dbProgress() {
        return DbTools.progress();
    }

    public static List<Object> dbFetchPart(Object id) {
        return DbTools.fetchPart((int) num(id, 0));
    }

    public static void dbFetchPartClear(Object id) {
        DbTools.fetchPartClear((int) num(id, 0));
    }

    public static List<Object> dbPhotoStats() {
        // The three counters come back as a mutable list in the order offeredStats returns them.
        long[] s = PhotoOptimiser.offeredStats();
        return new java.util.ArrayList<>(Arrays.asList(s[0], s[1], s[2]));
    }

    public static boolean photoOptimiseStart(Object imagesDir) {
        return PhotoOptimiser.startOffered(str(imagesDir));
    }

    public static List<Object> photoOptStatus() {
        return PhotoOptimiser.status();
    }

    public static List<String> sourceAddress(Object target, Object kind) {
        // Copied into a mutable ArrayList so the UI layer may change the result.
        return new java.util.ArrayList<>(Arrays.asList(SourceInfo.of(str(target), str(kind))));
    }

    public static String uncPath(Object path) {
        return SourceInfo.unc(str(path));
    }

    public static void dbCacheDir(Object dir) {
        // The folder is set before clearOldTempSnapshots runs, so that cleanup works in the new
        // location.
        DbTools.cacheDir = str(dir);
        DbTools.clearOldTempSnapshots();
    }

    // --- Database (synchronous calls) ----------------------------------------

    public static List<String> dbDiscoverSqlServers(Object timeoutMs) {
        return DbTools.discoverSqlServers((int) num(timeoutMs, 2500));
    }

    public static String dbTest(Object server, Object database, Object user, Object password) {
        return DbTools.test(str(server), str(database), str(user), str(password));
    }

    public static String dbServerInfo(Object server, Object database, Object user, Object password) {
        return DbTools.serverInfo(str(server), str(database), str(user), str(password));
    }

    public static List<String> dbList(Object server, Object database, Object user, Object password, Object kind, Object container) {
        return DbTools.list(str(server), str(database), str(user), str(password), str(kind), str(container));
    }

    public static List<String[]> dbPreview(Object server, Object database, Object user, Object password, Object table, Object limit) {
        return DbTools.preview(str(server), str(database), str(user), str(password), str(table), (int) num(limit, 20));
    }

    // --- export / merge -------------------------------------------------------

    public static byte[] exportPng(Object card, Object side, Object data, Object dpi) {
        // Print mode without preview or selection. dpi is converted to pixels per millimetre, so
        // the default 300 dpi gives about 11.81 px/mm.
        CardRenderer.Opts o = new CardRenderer.Opts();
        o.printing = true;
        BufferedImage img = CardRenderer.renderImage(CardRenderer.map(card), str(side), CardRenderer.map(data), num(dpi, 300) / 25.4, o);
        return png(img);
    }

    public static int hitTest(Object card, Object side, Object dx, Object dy, Object data) {
        // The card side and data are converted to maps, and the point is passed as two doubles
        // defaulting to 0.
        return CardRenderer.hitTest(CardRenderer.map(card), str(side), num(dx, 0), num(dy, 0), CardRenderer.map(data));
    }

    public static String merge(Object text, Object data) {
        return CardRenderer.merge(str(text), CardRenderer.map(data));
    }

    public static double textSizePt(Object el, Object data) {
        // Divides millimetres by 25.4/72, the length of one typographic point, so a fitted size of
        // 3.5278 mm gives 10 pt.
        return CardRenderer.fittedSizeMm(CardRenderer.map(el), CardRenderer.map(data)) / 0.35277777777777775;
    }

    public static String checkBarcode(Object kind, Object text) {
        try {
            // The encoded result is thrown away. "" means the text is encodable for that kind;
            // otherwise the exception's message is returned.
            Barcodes.encode(str(kind), str(text), "M");
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public static boolean zxingAvailable() {
        return Barcodes.zxingAvailable();
    }

    /** Installed font family names. */
    public static String[] fonts() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    /** Registers every .ttf/.otf in dir. Returns "Family|file" for each file
     *  registered, or "!file|reason" for a file that did not load. */
    public static String[] registerFonts(Object dir) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // listFiles returns null when the path is missing or not a directory, which gives an empty
        // result.
        java.io.File[] files = new java.io.File(str(dir)).listFiles();
        if (files == null) return new String[0];
        // Sorting by path makes the registration and result order the same on every run.
        java.util.Arrays.sort(files);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (java.io.File f : files) {
            String lower = f.getName().toLowerCase(Locale.ROOT);
            // The extension is lower-cased with Locale.ROOT, so "Logo.OTF" is accepted in any
            // default locale and subfolders are skipped.
            if (!f.isFile() || !(lower.endsWith(".ttf") || lower.endsWith(".otf"))) continue;
            try {
                // TRUETYPE_FONT is used for both .ttf and .otf files.
                Font font = Font.createFont(Font.TRUETYPE_FONT, f);
                env.registerFont(font);
                // The family is taken in English so the same font reports the same family name in
                // every locale.
                out.add(font.getFamily(Locale.ENGLISH) + "|" + f.getName());
            } catch (Exception e) {
                // A failed file yields "!name|message" and the loop moves on to the next file.
                out.add("!" + f.getName() + "|" + e.getMessage());
            }
        }
        return out.toArray(new String[0]);
    }

    // --- printing ---------------------------------------------------------------

    public static String[] printers() {
        return CardPrinter.printers();
    }

    public static String defaultPrinter() {
        return CardPrinter.defaultPrinter();
    }

    /** "found|duplex|magicard" as 1/0 flags, waiting up to 3 s for the
     *  probe; "?|0|0" when there is no answer yet. */
    public static String printerInfo(Object name) {
        // An empty reply after three seconds becomes "?|0|0", i.e. unknown and both flags off.
        String r = printerInfoWait(name, 3000);
        return r.isEmpty() ? "?|0|0" : r;
    }

    /** Waits up to timeoutMs for the probe; "" while there is no answer, or
     *  "found|duplex|magicard" as 1/0 flags. */
    public static String printerInfoWait(Object name, Object timeoutMs) {
        // A null result means the probe has not answered within the wait; 0 ms means no waiting.
        Map<String, Object> c = CardPrinter.capabilitiesAsync(str(name), (long) num(timeoutMs, 0));
        if (c == null) return "";
        // Example: a found duplex printer that is not a Magicard gives "1|1|0".
        return (CardRenderer.b(c.get("found")) ? "1" : "0") + "|" + (CardRenderer.b(c.get("duplex")) ? "1" : "0") + "|"
                + (CardRenderer.b(c.get("isMagicard")) ? "1" : "0");
    }

    public static int print(Object printerName, Object settings, Object passes, Object dialogData) {
        List<Object> list = CardRenderer.list(passes);
        // passes is read through CardRenderer.list, and the other arguments become maps. The
        // returned int is the id for jobStatus and cancelJob.
        return CardPrinter.start(str(printerName), CardRenderer.map(settings), list, CardRenderer.map(dialogData));
    }

    public static int printTest(Object printerName, Object widthMm, Object heightMm, Object options) {
        // Paper size defaults to 85.6 × 53.98 mm.
        return CardPrinter.testPage(str(printerName), num(widthMm, 85.6), num(heightMm, 53.98),
                CardRenderer.map(options));
    }

    /** state|done|total|detail for polling a print job. */
    public static String jobStatus(Object jobId) {
        CardPrinter.Job j = CardPrinter.job((int) num(jobId, 0));
        if (j == null) return "unknown|0|0|";
        // A job in the "watching" state reports its queue as the detail; any other state reports
        // its error text.
        String detail = j.state.equals("watching") ? j.queue : j.error;
        // Pipes in the detail become '/', so the reply always splits into four fields, e.g.
        // "printing|1|2|tray/empty".
        return j.state + "|" + j.done + "|" + j.total + "|" + detail.replace("|", "/");
    }

    /** Times rasterising one side at the given dpi (no printing). Returns
     *  "WxH|millis". */
    public static String printRasterInfo(Object card, Object side, Object data, Object dpi) {
        Map<String, Object> c = CardRenderer.map(card);
        // Card size defaults to 85.6 × 53.98 mm when the design has no size.
        double w = CardRenderer.d(c.get("widthMm"), 85.6);
        double h = CardRenderer.d(c.get("heightMm"), 53.98);
        // Built with a fresh Job(0) and an empty options map, so nothing is queued or printed.
        CardPrinter.SidePrintable printable = new CardPrinter.SidePrintable(
                c, str(side), CardRenderer.map(data), new java.util.HashMap<String, Object>(),
                new CardPrinter.Job(0), w, h, true);
        // Only the rasterise call is timed, not the setup above.
        long t = System.currentTimeMillis();
        BufferedImage img = printable.rasterise((int) num(dpi, 300));
        return img.getWidth() + "x" + img.getHeight() + "|" + (System.currentTimeMillis() - t);
    }

    public static void cancelJob(Object jobId) {
        CardPrinter.Job j = CardPrinter.job((int) num(jobId, 0));
        // Only sets the job's cancel flag; an unknown id is ignored.
        if (j != null) j.cancel = true;
    }

    // --- magnetic stripe ---------------------------------------------------------

    /** The Print page sends the design's mag block, the record, the printer's mag profile and its
     *  track patterns. */
    public static String magPreview(Object mag, Object data, Object profile, Object patterns) {
        // mag, data and patterns are converted to maps and the profile to text.
        return MagStripe.preview(CardRenderer.map(mag), CardRenderer.map(data), str(profile),
                CardRenderer.map(patterns));
    }

    public static String magSettingsJson(Object card) {
        // The settings read from the card are serialised with CardReader.json.
        return CardReader.json(MagStripe.settingsOf(CardRenderer.map(card)));
    }

    public static boolean guideOnly(Object text) {
        return CardRenderer.guideOnly(CardRenderer.map(text));
    }

    // --- driver settings ------------------------------------------------------------

    public static String driverKind() {
        return DriverSettings.kind();
    }

    public static void driverEditStart(Object kind, Object name) {
        DriverSettings.editStart(str(kind), str(name));
    }

    public static boolean driverEditBusy() {
        return DriverSettings.editBusy();
    }

    public static String driverEditResult() {
        return DriverSettings.editResult();
    }

    public static String driverCupsOptions(Object printerName) {
        return DriverSettings.cupsOptionsJson(str(printerName));
    }

    public static String driverCupsPanel(Object printerName) {
        return DriverSettings.cupsPanelJson(str(printerName));
    }


    public static void driverStatusStart(Object printerName) {
        DriverSettings.cupsStatusStart(str(printerName));
    }

    public static boolean driverStatusBusy() {
        return DriverSettings.cupsStatusBusy();
    }

    public static String driverStatusResult() {
        return DriverSettings.cupsStatusResult();
    }

    public static String driverProperties(Object printerName) {
        return DriverSettings.openProperties(str(printerName));
    }

    // --- diagnostics ----------------------------------------------------------------

    public static String diagStart(Object logPath, Object backupPath, Object maxBytes) {
        // maxBytes defaults to 1,048,576, i.e. 1 MiB.
        return Diagnostics.start(str(logPath), str(backupPath), (long) num(maxBytes, 1_048_576));
    }

    public static void diagLog(Object tag, Object message) {
        // Lines are written as "[tag] message".
        Diagnostics.write("[" + str(tag) + "] " + str(message));
    }

    public static void uiWatchdogStart() {
        Diagnostics.startUiWatchdog();
    }

    public static String diagLogPath() {
        return Diagnostics.logPath();
    }

    public static long diagLogBytes() {
        return Diagnostics.logBytes();
    }

    public static boolean diagLogRotated() {
        return Diagnostics.logRotated();
    }

    public static String diagLogTail(Object maxChars) {
        // At most 200,000 characters by default.
        return Diagnostics.logTail((int) num(maxChars, 200000));
    }

    public static String diagSystemInfo() {
        return Diagnostics.systemInfo();
    }

    public static String diagDiskSpace(Object dir) {
        return Diagnostics.diskSpace(str(dir));
    }

    public static List<String> zipNames(Object zip) {
        return Diagnostics.zipNames(str(zip));
    }

    public static String diagZip(Object output, Object entries, Object prefixes) {
        return Diagnostics.zip(str(output), CardRenderer.list(entries), CardRenderer.list(prefixes));
    }

    // --- NFC / MIFARE -------------------------------------------------------------

    public static List<String> nfcReaders() {
        return CardReader.readers();
    }

    public static String nfcError() {
        return CardReader.lastError;
    }

    public static void nfcStart(Object mode, Object reader, Object chip, Object record, Object timeoutMs,
            Object uidFormat, Object lastUid) {
        // Timeout defaults to 60,000 ms.
        CardReader.start(str(mode), str(reader), CardRenderer.map(chip), CardRenderer.map(record),
                (long) num(timeoutMs, 60000), str(uidFormat), str(lastUid));
    }

    public static String nfcPoll() {
        return CardReader.poll();
    }

    public static void nfcCancel() {
        CardReader.cancel();
    }

    public static String nfcFormatUid(Object uid, Object format) {
        return CardReader.formatUidHex(str(uid), str(format));
    }

    public static List<String> nfcCandidates(Object typed) {
        return CardReader.candidates(str(typed));
    }

    public static void nfcWatchStart(Object reader, Object chip, Object uidFormat) {
        CardReader.watchStart(str(reader), CardRenderer.map(chip), str(uidFormat));
    }

    public static void nfcWatchStop() {
        CardReader.watchStop();
    }

    public static boolean nfcWatchRunning() {
        return CardReader.watchRunning();
    }

    public static String nfcWatchPoll() {
        return CardReader.watchPoll();
    }

    public static String nfcSelfTest() {
        return CardReader.selfTest();
    }

    // --- shadow checks --------------------------------------------------------

    /** Renders a white shape for each shadow style and reads one pixel in the
     *  shadow below it (dark) and one above it (bright), then checks that text
     *  under a rectangle stops being a vector element once the rectangle has
     *  a shadow. Returns "" when everything passes, else the failures. */
    public static String shadowSelfTest() {
        // All failures are collected into one "; "-separated string. Every style is checked even
        // when an earlier one fails.
        StringBuilder fail = new StringBuilder();
        try {
            // "off" is the control: the same shape without a shadow, so the pixel below it must
            // stay white.
            for (String style : new String[] { "soft", "sharp", "upside down", "ellipse", "off" }) {
                Map<String, Object> el = new java.util.HashMap<>();
                // Only "ellipse" changes the shape; every other style draws a 20 × 10 mm white
                // rectangle at (20, 10) mm.
                el.put("type", style.equals("ellipse") ? "ellipse" : "rect");
                el.put("x", 20.0); el.put("y", 10.0); el.put("w", 20.0); el.put("h", 10.0);
                el.put("fill", "#FFFFFF");
                el.put("shadow", !style.equals("off"));
                el.put("shadowColor", "#000000"); el.put("shadowOpacity", 100.0);
                // A 2 mm shadow at angle 90 with full opacity in black is expected below the
                // shape, as the sampled pixels show.
                el.put("shadowDistance", 2.0); el.put("shadowAngle", 90.0);
                // "sharp" uses zero blur; the others use 0.6.
                el.put("shadowBlur", style.equals("sharp") ? 0.0 : 0.6);
                // The upside-down case rotates the shape by 180° to check that the shadow still
                // falls below it rather than turning with the shape.
                if (style.equals("upside down")) el.put("rotation", 180.0);
                Map<String, Object> side = new java.util.HashMap<>();
                side.put("bgColor", "#FFFFFF"); side.put("elements", new java.util.ArrayList<>(Collections.singletonList(el)));
                Map<String, Object> card = new java.util.HashMap<>();
                card.put("widthMm", 85.6); card.put("heightMm", 53.98); card.put("front", side);
                // At 10 px per millimetre, one pixel is 0.1 mm, which the pixel positions below
                // rely on.
                BufferedImage img = CardRenderer.renderImage(card, "front", new java.util.HashMap<>(),
                        10.0, new CardRenderer.Opts());
                // Pixel (300, 211) is at 30 mm, 21.1 mm: centred under the shape just past its
                // bottom edge at 20 mm and inside the 2 mm shadow. & 0xff keeps the blue channel
                // as a 0–255 brightness.
                int inside = img.getRGB(300, 211) & 0xff;
                // Pixel (300, 89) is at 30 mm, 8.9 mm, just above the shape's top edge at 10 mm,
                // where no shadow should fall.
                int outside = img.getRGB(300, 89) & 0xff;
                // With a shadow, the pixel below must be dark (under 120) and the one above white
                // (over 245). For "off", only the pixel below is checked and it must be white.
                boolean ok = style.equals("off") ? inside > 245 : (inside < 120 && outside > 245);
                if (!ok) fail.append(fail.length() > 0 ? "; " : "").append(style)
                        .append(": under ").append(inside).append(", over ").append(outside);
            }
            // Text under a shadowed element must drop off the vector path.
            Map<String, Object> text = new java.util.HashMap<>();
            text.put("type", "text"); text.put("text", "Hi"); text.put("color", "#000000");
            text.put("x", 25.0); text.put("y", 20.6); text.put("w", 10.0); text.put("h", 3.0);
            Map<String, Object> rect = new java.util.HashMap<>();
            rect.put("type", "rect"); rect.put("fill", "#2563EB");
            rect.put("x", 20.0); rect.put("y", 10.0); rect.put("w", 20.0); rect.put("h", 10.0);
            Map<String, Object> side = new java.util.HashMap<>();
            side.put("elements", new java.util.ArrayList<>(Arrays.asList(text, rect)));
            Map<String, Object> card = new java.util.HashMap<>();
            card.put("widthMm", 85.6); card.put("heightMm", 53.98); card.put("front", side);
            // Index 0 is the text element. Without a shadow it must be in the vector list; after
            // the rectangle gains a shadow it must not be.
            boolean plainVector = CardRenderer.vectorElements(card, "front", new java.util.HashMap<>()).contains(0);
            // The same maps are changed in place, so the second check sees the identical card with
            // only the shadow added.
            rect.put("shadow", true); rect.put("shadowDistance", 2.0); rect.put("shadowAngle", 90.0);
            boolean afterShadow = CardRenderer.vectorElements(card, "front", new java.util.HashMap<>()).contains(0);
            if (!plainVector || afterShadow)
                fail.append(fail.length() > 0 ? "; " : "").append("text under the shadow: vector ")
                        .append(plainVector + " / " + afterShadow);
        } catch (Exception e) {
            // A thrown exception is added as a failure rather than escaping, so the method always
            // returns a string.
            fail.append(fail.length() > 0 ? "; " : "").append(e);
        }
        return fail.toString();
    }
    public static byte[] shrinkPhoto(byte[] src, int side) {
        try {
            BufferedImage img = ImageTools.decode(src);
            // An undecodable image, or one whose longer side is already within side, is returned
            // as the original bytes.
            if (img == null || Math.max(img.getWidth(), img.getHeight()) <= side) return src;
            BufferedImage scaled = ImageTools.fit(img, side);
            // Images with alpha stay PNG; opaque ones become JPEG at 0.9.
            byte[] out = ImageTools.hasAlpha(scaled) ? png(scaled) : jpeg(scaled, 0.9f);
            // For example, a 900 KB PNG that shrinks to a 1.1 MB PNG is not used; the original is
            // returned.
            return out.length < src.length ? out : src;  // never hand back a bigger file
        } catch (Throwable t) {
            return src;   // anything the decoder balks at stays untouched
        }
    }


    /** Crops photo bytes to ratio with zoom and offsets; JPEG, or null on
     *  failure. */
    public static byte[] cropImage(Object photo, Object ratio, Object zoom, Object offX, Object offY, Object maxSide) {
        try {
            // ImageIO.read returns null for an unrecognised format. cropToImage then returns null,
            // and so does this method.
            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream((byte[]) photo));
            return cropBuffered(img, num(ratio, 0.75), num(zoom, 1.0), num(offX, 0), num(offY, 0),
                    (int) num(maxSide, 900));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] cropBuffered(BufferedImage img, double ratio, double zoom, double offX, double offY, int maxSide)
            throws Exception {
        BufferedImage out = cropToImage(img, ratio, zoom, offX, offY, maxSide);
        // Always JPEG at quality 0.9.
        return out == null ? null : jpeg(out, 0.9f);
    }

    /** The source cover-cropped to ratio, zoom applied, shifted by offsets
     *  given as -1..+1 fractions of the overflow, and scaled down so the
     *  longer side is at most maxSide. */
    static BufferedImage cropToImage(BufferedImage img, double ratio, double zoom, double offX, double offY,
            int maxSide) {
        if (img == null) return null;
        int sw = img.getWidth(), sh = img.getHeight();
        double cropW, cropH;
        // Cover crop: the largest box of the wanted width / height ratio that fits the source. For
        // example, a 4000 × 3000 source with ratio 0.75 is wider than 0.75, so the box is 2250 ×
        // 3000.
        if ((double) sw / sh > ratio) { cropH = sh; cropW = sh * ratio; } else { cropW = sw; cropH = sw / ratio; }
        // Zoom below 1 is treated as 1, so the box never grows past the cover crop. Zoom 2 halves
        // both sides.
        double z = Math.max(1, zoom);
        cropW /= z; cropH /= z;
        // The offset moves the centre by a fraction of half the overflow. In the example, offX 1
        // puts cx at 2000 + 1750 / 2 = 2875, so x = 2875 − 1125 = 1750, flush with the right edge.
        double cx = sw / 2.0 + offX * (sw - cropW) / 2;
        double cy = sh / 2.0 + offY * (sh - cropH) / 2;
        // Clamping keeps the box inside the source whatever the offsets are, and the int cast
        // truncates toward the top-left.
        int x = (int) Math.max(0, Math.min(sw - cropW, cx - cropW / 2));
        int y = (int) Math.max(0, Math.min(sh - cropH, cy - cropH / 2));
        // Only downscales. In the example, 900 / 3000 gives 0.3, so the output is 675 × 900; a box
        // smaller than maxSide keeps its size.
        double scale = Math.min(1, maxSide / Math.max(cropW, cropH));
        // Each side is at least 1 px, so very small crops still produce a drawable image.
        int ow = Math.max(1, (int) Math.round(cropW * scale)), oh = Math.max(1, (int) Math.round(cropH * scale));
        // TYPE_INT_RGB drops any alpha, and it is the type jpeg accepts without flattening.
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The source box is truncated to whole pixels and stretched into the ow × oh output with
        // bicubic interpolation.
        g.drawImage(img, 0, 0, ow, oh, x, y, (int) (x + cropW), (int) (y + cropH), null);
        g.dispose();
        return out;
    }

    /** Bytes of the file at path, or null when it cannot be read. */
    public static byte[] fileBytes(Object path) {
        try {
            // Any failure, such as a missing file or a denied read, gives null instead of an
            // exception.
            return java.nio.file.Files.readAllBytes(new java.io.File(str(path)).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    // --- cameras -------------------------------------------------------------

    public static boolean cameraAvailable() {
        return Camera.available();
    }

    public static String cameraBackend() {
        return Camera.backendName();
    }

    /** True when the camera's native log output is redirected. */
    public static boolean cameraLogRedirected() {
        return Camera.nativeLogRedirected();
    }

    /** Diagnostic text about the camera. */
    public static String cameraInfo() {
        return Camera.info();
    }

    static BufferedImage mirrored(BufferedImage img) {
        BufferedImage flipped = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = flipped.createGraphics();
        // Drawing from x = width with a negative width flips the frame horizontally. The
        // TYPE_INT_RGB copy drops alpha.
        g.drawImage(img, img.getWidth(), 0, -img.getWidth(), img.getHeight(), null);
        g.dispose();
        return flipped;
    }

    /** Live preview as a JavaFX image: the grabbed frame, optionally
     *  mirrored, then cropped like cropToImage(). Null when no frame. */
    public static Object cameraPreviewFx(Object mirror, Object ratio, Object zoom, Object offX, Object offY,
            Object maxSide) throws Exception {
        // A null frame means nothing is shown; the mirror and crop steps are skipped.
        BufferedImage img = Camera.grab();
        if (img == null) return null;
        if (CardRenderer.b(mirror)) img = mirrored(img);
        // The preview crop is capped at 420 px on the longer side by default, smaller than the 900
        // px used for captures.
        img = cropToImage(img, num(ratio, 0.75), num(zoom, 1.0), num(offX, 0), num(offY, 0), (int) num(maxSide, 420));
        int w = img.getWidth(), h = img.getHeight();
        // getRGB gives packed ARGB ints in the row layout toFxImage expects.
        return toFxImage(img.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    /** The camera's last frame (or a fresh grab), optionally mirrored, as
     *  JPEG. */
    public static byte[] cameraSnapshot(Object mirror) {
        // The last frame is preferred so the snapshot matches what the preview just showed; a
        // fresh grab is made only when there is none.
        BufferedImage img = Camera.lastFrame();
        if (img == null) img = Camera.grab();
        // No frame at all gives null, as does an encoding failure.
        if (img == null) return null;
        try {
            if (CardRenderer.b(mirror)) img = mirrored(img);
            return jpeg(img, 0.92f);
        } catch (Exception e) {
            return null;
        }
    }

    public static String[] cameras() {
        return Camera.list();
    }

    public static String cameraOpen(Object name) {
        return Camera.open(str(name));
    }

    public static void cameraClose() {
        Camera.close();
    }

    /** A freshly grabbed frame, optionally mirrored, scaled to at most 960 px
     *  wide, as JPEG. */
    public static byte[] cameraFrame(Object mirror) {
        BufferedImage img = Camera.grab();
        if (img == null) return null;
        try {
            if (CardRenderer.b(mirror)) img = mirrored(img);
            int w = img.getWidth(), h = img.getHeight();
            if (w > 960) {
                // Height is scaled with integer arithmetic, so a 1920 × 1080 frame becomes 960 ×
                // 540.
                BufferedImage s = new BufferedImage(960, h * 960 / w, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = s.createGraphics();
                g.drawImage(img, 0, 0, s.getWidth(), s.getHeight(), null);
                g.dispose();
                img = s;
            }
            // Lower quality (0.75) than snapshots and captures.
            return jpeg(img, 0.75f);
        } catch (Exception e) {
            return null;
        }
    }

    /** The camera's last frame (or a fresh grab) cropped like cropToImage()
     *  with at most 900 px on the longer side, as JPEG. */
    public static byte[] cameraCapture(Object ratio, Object zoom, Object offX, Object offY) {
        // The frame may still be null here. cropToImage then returns null, so the result is null
        // without an exception.
        BufferedImage img = Camera.lastFrame();
        if (img == null) img = Camera.grab();
        try {
            // Capped at 900 px on the longer side and encoded as JPEG at 0.9.
            return cropBuffered(img, num(ratio, 0.75), num(zoom, 1.0), num(offX, 0), num(offY, 0), 900);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded fully in memory.
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            // An empty array rather than null signals failure, so callers can always read length.
            return new byte[0];
        }
    }

    /** JPEG with a chosen quality. JPEG drops alpha, so an image that is not
     *  TYPE_INT_RGB is flattened onto white first. */
    static byte[] jpeg(BufferedImage img, float quality) throws Exception {
        // Every type other than TYPE_INT_RGB is redrawn over a white fill, so transparent areas
        // become white instead of whatever the encoder would make of alpha.
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            BufferedImage flat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = flat.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, flat.getWidth(), flat.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
            img = flat;
        }
        // The first JPEG writer ImageIO offers is used.
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // Explicit mode is needed for setCompressionQuality to take effect; quality runs from 0 to
        // 1.
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the cache stream, which flushes its bytes into out before
        // toByteArray reads them.
        try (javax.imageio.stream.MemoryCacheImageOutputStream o =
                new javax.imageio.stream.MemoryCacheImageOutputStream(out)) {
            w.setOutput(o);
            w.write(null, new IIOImage(img, null, null), p);
        }
        // Disposing releases the writer's resources once the stream is closed.
        w.dispose();
        return out.toByteArray();
    }
}
