package garmedor.engine;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Rendering engine for card pages. Every element (text, image, rect, ellipse,
 * line, barcode/QR, magnetic stripe, NFC chip) is drawn here, and the same
 * drawElement() serves the designer preview, print output and
 * {@link #renderImage}. Coordinates are in mm.
 */
public final class CardRenderer {

    /** 1 pt in millimetres — font sizes are stored in points. */
    public static final double PT_TO_MM = 25.4 / 72.0;

    /**
     * Decoded images keyed by absolute path, revalidated by last-modified
     * time. Bounded LRU.
     */
    private static final Map<String, CachedImg> IMG_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, CachedImg>(16, 0.75f, true) {
                // An access-ordered LinkedHashMap reorders entries on get, so reads also change
                // its structure; the synchronized wrapper covers them too. The least recently used
                // entry goes once a 33rd is added.
                @Override protected boolean removeEldestEntry(Map.Entry<String, CachedImg> e) {
                    return size() > 32;
                }
            });

    /**
     * Decoded byte[] images (embedded photos / variable images), keyed by the
     * byte[] array identity. Bounded by a pixel budget as well as a count.
     */
    static final ImageLru<byte[]> BYTES_CACHE =
            new ImageLru<byte[]>(24, 40_000_000L);

    /** A path-keyed cache entry, invalidated when the file's mtime changes. */
    private static final class CachedImg {
        long mtime; BufferedImage img;
    }

    /** Template field placeholder: {Field|upper|date:yyyy|pad:6} */
    private static final Pattern FIELD = Pattern.compile("\\{([^}|]+)(?:\\|([^}]+))?\\}");

    /** Directory that relative image paths resolve against. */
    public static volatile String assetsDir = "";

    private CardRenderer() {}

    // ---- tolerant value accessors ---------------------------------------

    static double num(Object v, double d) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Strings are trimmed; unparseable text gives the default.
        if (v instanceof String) { try { return Double.parseDouble(((String) v).trim()); } catch (Exception e) { return d; } }
        return d;
    }
    static boolean flag(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        // Numbers are truncated, so 0.5 is false.
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        // Only "true" (any case) and "1" count as true.
        if (v instanceof String) return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        return false;
    }
    static String text(Object v, String d) { return v == null ? d : v.toString(); }
    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        // A non-map yields a new empty map, so writes to it never reach the document.
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
    }
    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    // Short names that Engine, CardPrinter, ImageTools and DbTools import statically.
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }
    static List<Object> list(Object o) { return asList(o); }
    static String s(Object v, String d) { return text(v, d); }
    static boolean b(Object v) { return flag(v); }
    static double d(Object v, double d) { return num(v, d); }

    /**
     * Parse a color the way shapes/text store them: a #rgb, #rrggbb or
     * #aarrggbb hex value, or the literal "transparent"/"none" meaning
     * "do not paint" (returns null). An empty value gives the default.
     */
    public static Color color(Object v, Color def) {
        // Every colour read through here is ink-adjusted; parseColor() gives the raw value.
        return inked(parseColor(v, def));
    }

    /** Raw colour parse — the color() form minus the ink transform. */
    static Color parseColor(Object v, Color def) {
        String s = text(v, "").trim();
        if (s.isEmpty()) return def;
        if (s.equalsIgnoreCase("transparent") || s.equalsIgnoreCase("none")) return null;
        try {
            if (s.startsWith("#")) s = s.substring(1);
            // "#f0a" expands to "ff00aa".
            if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            // A long parse keeps eight hex digits with alpha of 0x80 or more from overflowing.
            long v2 = Long.parseLong(s, 16);
            // Eight digits carry alpha first. Six digits go to Color(int), which is always opaque.
            // Non-hex text falls back to the default.
            if (s.length() == 8)   // #aarrggbb
                return new Color((int) ((v2 >> 16) & 0xFF), (int) ((v2 >> 8) & 0xFF), (int) (v2 & 0xFF), (int) ((v2 >> 24) & 0xFF));
            return new Color((int) v2);
        } catch (Exception e) { return def; }
    }

    // ---- ink adjustment -------------------------------------------------
    //
    // Writers may set per-thread ink tables ({R,G,B}, index = source 0-255 ->
    // inked 0-255). Every parsed colour is remapped through them in color(),
    // and placed rasters are adjusted with applyInk().

    static final ThreadLocal<int[][]> INK = new ThreadLocal<>();

    /** Element keys holding colours that may carry {field} tokens. */
    private static final String[] COLOR_KEYS = {
            "fill", "fill2", "stroke", "color", "bgColor", "borderColor",
            "outline", "bg", "shadowColor"};

    /**
     * Build the ink tables from per-channel darkness adjustments in percent
     * (clamped to -50..100). Each channel is a gamma curve applied to the ink
     * amount (255 - value). Returns null when every adjustment is zero.
     */
    public static int[][] inkTables(double cyanPct, double magentaPct, double yellowPct) {
        double[] g = { 1 + clampPct(cyanPct) / 100.0, 1 + clampPct(magentaPct) / 100.0,
                1 + clampPct(yellowPct) / 100.0 };
        // A null result is treated as identity by inked() and applyInk().
        if (g[0] == 1 && g[1] == 1 && g[2] == 1) return null;
        int[][] t = new int[3][256];
        for (int ch = 0; ch < 3; ch++)
            for (int i = 0; i < 256; i++) {
                // The gamma applies to the ink amount; after clamping, g is 0.5..2, so 1/g never
                // divides by zero. For example, cyan +100 % gives g = 2: source 128 has ink
                // 127/255 ≈ 0.498, which raised to 0.5 is 0.706, so ink is 180 and output is 75
                // (darker). At −50 % the same source gives 192 (lighter). 0 and 255 always map to
                // themselves.
                long e = Math.round(255.0 * Math.pow((255 - i) / 255.0, 1.0 / g[ch]));
                t[ch][i] = 255 - (int) Math.max(0, Math.min(255, e));
            }
        return t;
    }

    static double clampPct(double v) {
        return Double.isNaN(v) ? 0 : Math.max(-50, Math.min(100, v));
    }

    /** Apply the tables to a buffered image in place (placed rasters). */
    public static void applyInk(BufferedImage img, int[][] t) {
        if (t == null || img == null) return;
        for (int y = 0; y < img.getHeight(); y++) {
            int[] row = img.getRGB(0, y, img.getWidth(), 1, null, 0, img.getWidth());
            for (int x = 0; x < row.length; x++) {
                // Alpha bits pass through and only RGB is remapped. The given image is changed in
                // place.
                int a = row[x] & 0xff000000;
                row[x] = a | (t[0][(row[x] >> 16) & 0xff] << 16)
                           | (t[1][(row[x] >> 8) & 0xff] << 8)
                            | t[2][row[x] & 0xff];
            }
            img.setRGB(0, y, img.getWidth(), 1, row, 0, img.getWidth());
        }
    }

    /** Ink remap of a parsed colour (identity when no tables are set). */
    static Color inked(Color c) {
        // Tables come only from the calling thread, so a thread that never set them paints colours
        // unchanged.
        int[][] t = INK.get();
        if (c == null || t == null) return c;
        return new Color(t[0][c.getRed()], t[1][c.getGreen()], t[2][c.getBlue()],
                c.getAlpha());
    }

    // ---- magnetic stripe ------------------------------------------------
    //
    // Default stripe band offsets from the card edge, in mm.
    public static final double MAG_FROM = 5.54;    // edge -> start of band
    public static final double MAG_TO = 15.82;     // edge -> end of band

    /**
     * Magstripe elements span the full card: the full height on portrait
     * cards, the full width on landscape, never rotated. A missing position
     * or size takes the default band offsets. Other elements pass unchanged.
     */
    static Map<String, Object> band(Map<String, Object> el, double W, double H) {
        // Only magstripes change, and they get a copy, so the stored element keeps its own values.
        if (!"magstripe".equals(text(el.get("type"), ""))) return el;
        Map<String, Object> e = new HashMap<>(el);
        e.put("rotation", 0.0);
        // On portrait cards the band spans the full height, inset from the right edge. On a 53.98
        // mm-wide portrait card the default x is 38.16 mm and the width is 10.28 mm. Present x/w
        // keys are kept.
        if (H > W) {
            e.put("y", 0.0); e.put("h", H);
            if (!el.containsKey("x")) e.put("x", W - MAG_TO);
            if (!el.containsKey("w")) e.put("w", MAG_TO - MAG_FROM);
        } else {
            e.put("x", 0.0); e.put("w", W);
            // The landscape default is y 5.54 mm and height 10.28 mm, at full width.
            if (!el.containsKey("y")) e.put("y", MAG_FROM);
            if (!el.containsKey("h")) e.put("h", MAG_TO - MAG_FROM);
        }
        return e;
    }

    // ---- NFC tap chip ----------------------------------------------------
    //
    // A guide tile marking where the chip sits; drawn only when guides are on.
    static void drawChip(Graphics2D g, Map<String, Object> el,
                         Map<String, Object> data, double x, double y, double w, double h) {
        // Outlined contactless tile, drawn at the element's own box.
        g.setColor(new Color(0x25, 0x63, 0xeb, 28));
        RoundRectangle2D tile = new RoundRectangle2D.Double(x, y, w, h, 2, 2);
        g.fill(tile);
        g.setColor(new Color(0x25, 0x63, 0xeb, 200));
        g.setStroke(new BasicStroke(0.25f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1,
                new float[] { 0.9f, 0.6f }, 0));
        g.draw(tile);
        // Concentric tap waves, scaled to the box.
        double r = Math.max(0.6, Math.min(w, h) * 0.12);
        // The tap symbol sits 32 % of the short side in from the left, vertically centred. r is 12
        // % of the short side, at least 0.6 mm.
        double cx = x + Math.min(w, h) * 0.32, cy = y + h / 2;
        g.setStroke(new BasicStroke((float) Math.max(0.2, r * 0.35),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.fill(new Ellipse2D.Double(cx - r * 0.45, cy - r * 0.45, r * 0.9, r * 0.9));
        for (int i = 1; i <= 3; i++) {
            double s = r * (0.55 + i * 0.75);
            // Each arc spans −45° to +45°, opening right, and each ring is 0.75 r larger than the
            // last.
            g.draw(new Arc2D.Double(cx - s, cy - s, s * 2, s * 2, -45, 90, Arc2D.OPEN));
        }
        // The chip's data, shown only while the chip is enabled.
        String txt = flag(el.containsKey("enabled") ? el.get("enabled") : Boolean.TRUE)
                ? merge(text(el.get("data"), ""), data).trim() : "";
        // Label + data, scaled to the end of the tile — only when it fits.
        double tx = cx + r * 3.2, maxw = x + w - tx - 0.8;
        // No label is drawn when less than 3 mm remains to the right of the waves.
        if (maxw < 3) return;
        double fsz = Math.max(1.0, Math.min(2.2, h * 0.22));
        Font base = new Font("SansSerif", Font.BOLD, 1).deriveFont((float) fsz);
        g.setFont(base);
        g.setColor(new Color(0x1d, 0x4e, 0xd8));
        // Without data, the label sits 0.35 × the font size below centre. With data it moves above
        // centre, and the data line goes one font size below.
        g.drawString("NFC", (float) tx, (float) (cy - (txt.isEmpty() ? -fsz * 0.35 : fsz * 0.15)));
        if (!txt.isEmpty()) {
            Font df = base.deriveFont(Font.PLAIN, (float) (fsz * 0.8));
            FontRenderContext frc = g.getFontRenderContext();
            String shown = txt;
            // This trims one character at a time but keeps at least two. The ellipsis is added
            // only when something was cut, and it may run past maxw.
            while (shown.length() > 2 && df.getStringBounds(shown, frc).getWidth() > maxw)
                shown = shown.substring(0, shown.length() - 1);
            if (!shown.equals(txt))
                shown = shown + "…";
            g.setFont(df);
            g.drawString(shown, (float) tx, (float) (cy + fsz * 1.0));
        }
    }

    // ---- template merging ------------------------------------------------

    public static String merge(String tpl, Map<String, Object> data) {
        if (tpl == null) return "";
        Matcher m = FIELD.matcher(tpl);
        // Group 1 of FIELD is the key up to the first '|' or '}', and group 2 is everything after
        // that bar.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1).trim();
            String fmt = m.group(2);
            String val = lookup(data, key);
            // Format names not listed below leave the value unchanged.
            if (fmt != null) {
                String f = fmt.trim();
                if (f.equalsIgnoreCase("upper")) val = val.toUpperCase();
                else if (f.equalsIgnoreCase("lower")) val = val.toLowerCase();
                else if (f.equalsIgnoreCase("initial"))
                    val = val.isEmpty() ? "" : val.substring(0, 1).toUpperCase();
                else if (f.toLowerCase().startsWith("date:"))
                    val = reformatDate(val, f.substring(5));
                else if (f.toLowerCase().startsWith("pad:")) {
                    // This pads with leading zeros up to at most 64 characters, so "pad:6" turns
                    // "42" into "000042". A non-numeric width means no padding, and longer values
                    // are not cut.
                    int n = (int) Math.min(64, num(f.substring(4), 0));
                    while (val.length() < n) val = "0" + val;
                }
            }
            // quoteReplacement stops '$' and '\' in values from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String lookup(Map<String, Object> data, String key) {
        // Today and Year are reserved: they win over record fields of the same name and read the
        // current clock.
        if (key.equalsIgnoreCase("Today")) return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        if (key.equalsIgnoreCase("Year")) return new SimpleDateFormat("yyyy").format(new Date());
        if (data == null) return "";
        Object v = data.get(key);
        // The exact key is tried first, then a case-insensitive scan where the first match in
        // iteration order wins.
        if (v == null) for (Map.Entry<String, Object> e : data.entrySet())
            if (e.getKey().equalsIgnoreCase(key)) { v = e.getValue(); break; }
        // byte[] values merge as empty text.
        return v == null || v instanceof byte[] ? "" : v.toString();
    }

    static String reformatDate(String v, String outFmt) {
        // The first pattern that parses wins, so ambiguous input is read day-first (dd/MM before
        // MM/dd). parse() need not consume the whole text, so a value with a time part already
        // matches the first pattern, which ignores the time.
        String[] ins = { "yyyy-MM-dd", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy", "MM/dd/yyyy" };
        for (String in : ins) try {
            SimpleDateFormat sdf = new SimpleDateFormat(in);
            // Non-lenient parsing makes an out-of-range day or month fail, so the next pattern is
            // tried.
            sdf.setLenient(false);
            return new SimpleDateFormat(outFmt).format(sdf.parse(v));
        } catch (Exception ignore) { /* try next */ }
        // Input that fits no pattern, or an invalid output pattern, is returned as given.
        return v;
    }

    // ---- image loading ---------------------------------------------------

    /**
     * Load an image element's source. Sources are raw bytes, {Field}
     * references into the record, data URIs, absolute paths, or paths
     * relative to {@link #assetsDir}.
     */
    public static BufferedImage loadImage(Object src, Map<String, Object> data) {
        try {
            if (src instanceof byte[]) {
                byte[] raw = (byte[]) src;
                // The cache is keyed by array identity: byte[] has identity equals/hashCode, so
                // equal bytes in a new array decode again and get their own entry.
                BufferedImage hit = BYTES_CACHE.get(raw);
                if (hit != null) return hit;
                BufferedImage bi = ImageIO.read(new ByteArrayInputStream(raw));
                if (bi != null) BYTES_CACHE.put(raw, bi);
                return bi;
            }
            String s = text(src, "").trim();
            if (s.isEmpty()) return null;
            // A whole-string {Field} is looked up exactly first, then case-insensitively, where
            // the last matching key wins.
            if (s.startsWith("{") && s.endsWith("}") && data != null) {
                Object v = data.get(s.substring(1, s.length() - 1));
                if (v == null) for (Map.Entry<String, Object> e : data.entrySet())
                    if (e.getKey().equalsIgnoreCase(s.substring(1, s.length() - 1))) v = e.getValue();
                // The recursion passes null data, so a field holding another {...} string is taken
                // as a file path and not resolved again.
                return v == null ? null : loadImage(v, null);   // recurses on the field's value
            }
            if (s.startsWith("data:")) {
                // Everything after the first comma is base64-decoded, whatever the declared media
                // type. Without a comma, indexOf gives -1, so the whole string is decoded; that
                // fails and yields null.
                byte[] b = Base64.getDecoder().decode(s.substring(s.indexOf(',') + 1));
                return ImageIO.read(new ByteArrayInputStream(b));
            }
            File f = new File(s);
            // Relative paths resolve against assetsDir only when it is set, and otherwise against
            // the process working directory.
            if (!f.isAbsolute() && !assetsDir.isEmpty()) f = new File(assetsDir, s);
            if (!f.isFile()) return null;
            String path = f.getAbsolutePath();
            long mtime = f.lastModified();
            CachedImg hit = IMG_CACHE.get(path);
            // A changed mtime forces a re-decode. A null decode result, from an unsupported
            // format, is cached too until the file changes.
            if (hit != null && hit.mtime == mtime) return hit.img;
            CachedImg e = new CachedImg(); e.mtime = mtime; e.img = ImageIO.read(f);
            IMG_CACHE.put(path, e);
            return e.img;
        } catch (Exception e) {
            // Any failure, such as bad base64 or an IO error, reports as no image.
            return null;
        }
    }

    // ---- page rendering --------------------------------------------------

    /** How to render: preview adds selection handles, guides and placeholders. */
    public static final class Opts {
        /** Index of the element to draw resize handles around (preview). */
        public int selected = -1;
        /** Draw the safe-area guide and guide-only elements (preview). */
        public boolean guides;
        /** Preview mode — rounded page shape, missing-image placeholders. */
        public boolean preview;
        /** Production mode (PDF/rasters): skips noPrint and guide-only
            elements and resamples images for print. */
        public boolean printing;
        /** Render exactly this one element (no page background). */
        public int only = -1;
        /** Skip exactly this one element. */
        public int without = -1;
        /** Skip these element indices. */
        public Set<Integer> skip;
        /** Draw only these element indices (no page background). */
        public Set<Integer> onlySet;
    }

    /**
     * Render one page (front/back key of the map) at the page's mm size.
     * Coordinates inside are in mm; {@code g} must already be scaled so that
     * one unit is 1 mm.
     */
    public static void render(Graphics2D g, Map<String, Object> doc, String pageKey,
                              Map<String, Object> data, Opts opt) {
        // The defaults are the ISO/IEC 7810 ID-1 card size, 85.6 × 53.98 mm.
        double W = num(doc.get("widthMm"), 85.6);
        double H = num(doc.get("heightMm"), 53.98);
        Map<String, Object> page = asMap(doc.get(pageKey));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Clip to the page shape so backgrounds/images stay inside round corners.
        Shape prevClip = g.getClip();
        // An arc of 6.36 mm is a 3.18 mm corner radius; in preview, pixels outside it stay
        // unpainted.
        if (opt.preview) g.clip(new RoundRectangle2D.Double(0, 0, W, H, 6.36, 6.36));
        else g.clip(new Rectangle2D.Double(0, 0, W, H));

        boolean skipPage = opt.only >= 0 || opt.onlySet != null;   // element-only pass: no page background
        Color bg = skipPage ? null : color(page.get("bgColor"), Color.WHITE);
        if (bg != null) { g.setColor(bg); g.fill(new Rectangle2D.Double(0, 0, W, H)); }
        String bg2 = skipPage ? "" : text(page.get("bgColor2"), "");   // second stop = a gradient
        // The gradient runs corner to corner over the solid fill and needs the first colour, so a
        // transparent bgColor turns off both.
        if (!bg2.isEmpty() && bg != null) {
            Color c2 = color(bg2, bg);
            if (c2 == null) c2 = bg;
            g.setPaint(new GradientPaint(0, 0, bg, (float) W, (float) H, c2));
            g.fill(new Rectangle2D.Double(0, 0, W, H));
        }
        BufferedImage bgImg = skipPage ? null : loadImage(page.get("bgImage"), data);
        if (bgImg != null) { // page-level background image; fit+position honoured
            // bgScale is a percent of the page size, floored at 5 %. bgX/bgY shift the image in mm
            // after centring.
            double sc = Math.max(0.05, num(page.get("bgScale"), 100) / 100.0);
            double dw = W * sc, dh = H * sc;               // scaled draw size (centred)
            double bx = (W - dw) / 2 + num(page.get("bgX"), 0);
            double by = (H - dh) / 2 + num(page.get("bgY"), 0);
            drawImageFit(g, bgImg, bx, by, dw, dh, text(page.get("bgFit"), "cover"), opt.printing, false);
        }

        List<Object> els = asList(page.get("elements"));
        for (int i = 0; i < els.size(); i++) {
            if (opt.only >= 0 && i != opt.only) continue;           // one element only
            if (i == opt.without) continue;                         // skip this one element
            if (opt.onlySet != null && !opt.onlySet.contains(i)) continue;   // only the listed elements
            if (opt.skip != null && opt.skip.contains(i)) continue; // skip the listed elements
            Map<String, Object> el = asMap(els.get(i));
            // "visible" hides the element only when present and false.
            if (el.containsKey("visible") && !flag(el.get("visible"))) continue;
            String vif = text(el.get("visibleIf"), "");
            // visibleIf names a field; an empty or missing value hides the element.
            if (!vif.isEmpty() && lookup(data, vif).isEmpty()) continue;
            // Print output leaves out noPrint elements and guide-only overlays.
            if (opt.printing && (flag(el.get("noPrint")) || guideOnly(el))) continue;
            // band() is applied at draw time, so magstripes always get the card-spanning geometry.
            drawElement(g, band(el, W, H), data, opt);
        }
        // The clip is restored before guides and handles so they can show past the page edge.
        g.setClip(prevClip);

        // Guides are left out of single-element passes.
        if (opt.guides && opt.only < 0) {
            // Safe area: inset by 1.5 mm as a dashed frame.
            g.setStroke(new BasicStroke(0.15f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 0.8f, 0.8f }, 0));
            g.setColor(new Color(0, 150, 255, 90));
            g.draw(new Rectangle2D.Double(1.5, 1.5, W - 3, H - 3));
        }

        if (opt.selected >= 0 && opt.selected < els.size())
            drawHandles(g, band(asMap(els.get(opt.selected)), W, H));
    }

    /** Draw the selection box + resize handles for one element (preview). */
    private static void drawHandles(Graphics2D g, Map<String, Object> el) {
        double x = num(el.get("x"), 0), y = num(el.get("y"), 0);
        double w = num(el.get("w"), 10), h = num(el.get("h"), 10);
        AffineTransform saved = g.getTransform();
        rotate(g, el, x, y, w, h);
        g.setColor(new Color(0x25, 0x63, 0xeb));
        g.setStroke(new BasicStroke(0.25f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 1, 0.6f }, 0));
        g.draw(new Rectangle2D.Double(x, y, w, h));
        g.setStroke(new BasicStroke(0.2f));
        double s = 1.6;
        double[][] pts;
        // Lines get handles only at their two ends. Other elements get 1.6 mm squares at the
        // corners and edge midpoints.
        if ("line".equals(text(el.get("type"), ""))) pts = new double[][] { { x, y }, { x + w, y + h } };
        else pts = new double[][] { { x, y }, { x + w / 2, y }, { x + w, y }, { x + w, y + h / 2 },
                                    { x + w, y + h }, { x + w / 2, y + h }, { x, y + h }, { x, y + h / 2 } };
        for (double[] p : pts) {
            Rectangle2D.Double r = new Rectangle2D.Double(p[0] - s / 2, p[1] - s / 2, s, s);
            g.setColor(Color.WHITE); g.fill(r);
            g.setColor(new Color(0x25, 0x63, 0xeb)); g.draw(r);
        }
        g.setTransform(saved);
    }

    /** Apply an element's rotation (about its centre) onto the graphics. */
    private static void rotate(Graphics2D g, Map<String, Object> el, double x, double y, double w, double h) {
        double rot = num(el.get("rotation"), 0);
        // The angle is in degrees about the box centre; with y pointing down, a positive angle
        // turns clockwise.
        if (rot != 0) g.rotate(Math.toRadians(rot), x + w / 2, y + h / 2);
    }

    // ---- element drawing -------------------------------------------------

    static void drawElement(Graphics2D g, Map<String, Object> srcEl,
                            Map<String, Object> data, Opts opt) {
        // Colour values carrying a {field} token are merged against the
        // record; the element is copied only when one needs merging.
        Map<String, Object> el = srcEl;
        // Copying only on demand keeps merging from modifying the document's map.
        for (String k : COLOR_KEYS) {
            Object v = srcEl.get(k);
            if (v instanceof String && ((String) v).contains("{")) {
                if (el == srcEl) el = new HashMap<>(srcEl);
                el.put(k, merge((String) v, data));
            }
        }
        // A missing type draws as text, and an unknown type draws nothing.
        String type = text(el.get("type"), "text").toLowerCase();
        double x = num(el.get("x"), 0), y = num(el.get("y"), 0);
        double w = num(el.get("w"), 10), h = num(el.get("h"), 10);

        AffineTransform saved = g.getTransform();
        Composite savedC = g.getComposite();
        double op = num(el.get("opacity"), 1);   // whole-element transparency
        // At 1 or above the current composite stays. Below that an SRC_OVER composite is set,
        // clamped at 0.
        if (op < 1) g.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, (float) Math.max(0, op)));
        rotate(g, el, x, y, w, h);
        try {
            switch (type) {
                case "text":
                    drawText(g, el, data, x, y, w, h); break;
                case "image":
                case "logo":
                case "photo":      // personalization photo (data.Photo / el.src) — falls back to the field
                    drawImageEl(g, el, data, x, y, w, h, opt); break;
                case "rect":
                case "ellipse":
                    drawShape(g, el, type, x, y, w, h); break;
                case "line": {
                    Color c = color(el.get("stroke"), Color.BLACK); if (c == null) break;
                    g.setColor(c);
                    g.setStroke(new BasicStroke((float) num(el.get("strokeWidth"), 0.3),
                            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(new Line2D.Double(x, y, x + w, y + h));
                    break;
                }
                case "barcode":
                case "qr":
                    drawBarcode(g, el, data, x, y, w, h, type, opt.printing); break;
                case "magstripe":
                    drawMagstripe(g, el, data, x, y, w, h); break;
                case "chip":
                    // The NFC tile is a positioning guide only.
                    if (opt.guides) drawChip(g, el, data, x, y, w, h); break;
                default: break;
            }
        } catch (Exception e) {
            // An exception stops only this element; print output simply leaves it out.
            if (opt.preview) { // broken element — mark it in preview only
                g.setColor(new Color(220, 38, 38, 60));
                g.fill(new Rectangle2D.Double(x, y, w, h));
            }
        } finally {
            // Transform and composite are restored even after a failure, so the next element
            // starts from the same state.
            g.setTransform(saved); g.setComposite(savedC);
        }
    }

    /** Elements that are guides only (magnetic stripe, NFC chip) and never print. */
    public static boolean guideOnly(Map<String, Object> el) {
        String t = text(el.get("type"), "");
        return t.equals("magstripe") || t.equals("chip");
    }

    /**
     * Magnetic stripe guide: a dark oxide slab with a label naming the
     * coercivity (and whether encoding is off) plus a legend of the merged
     * Track 1/2/3 data, run along the stripe's long side.
     */
    static void drawMagstripe(Graphics2D g, Map<String, Object> el,
                              Map<String, Object> data, double x, double y, double w, double h) {
        // The stripe runs along its longer side.
        boolean vertical = h > w;   // stripe running the card's height
        g.setPaint(vertical
                ? new GradientPaint((float) x, 0, new Color(0x3a, 0x32, 0x2c),
                        (float) (x + w), 0, new Color(0x18, 0x14, 0x11))
                : new GradientPaint(0, (float) y, new Color(0x3a, 0x32, 0x2c),
                        0, (float) (y + h), new Color(0x18, 0x14, 0x11)));
        g.fill(new Rectangle2D.Double(x, y, w, h));
        // enabled defaults to true when absent.
        boolean on = !el.containsKey("enabled") || flag(el.get("enabled"));
        // Any coercivity starting with L (any case) is LoCo; anything else is HiCo.
        String coer = text(el.get("coercivity"), "H").toUpperCase().startsWith("L") ? "LoCo" : "HiCo";
        StringBuilder leg = new StringBuilder();
        for (int t = 1; t <= 3; t++) {
            String v = merge(text(el.get("t" + t), ""), data).trim();
            if (!v.isEmpty()) leg.append(leg.length() > 0 ? "    " : "").append("T")
                    .append(t).append(" ").append(v.toUpperCase());
        }
        String legend = "MAGNETIC STRIPE  ·  " + coer + (on ? "" : "  ·  encoding off");
        AffineTransform at0 = g.getTransform();
        // ww is the length along the stripe and wh its thickness, after any rotation.
        double ww = vertical ? h : w;
        double wh = vertical ? w : h;
        if (vertical) {
            g.translate(x, y + h);   // rotate -90°: text runs up the stripe
            g.rotate(-Math.PI / 2);
        } else g.translate(x, y);
        double fsz = Math.max(1.2, Math.min(2.4, wh * 0.24));
        Font lf = new Font("SansSerif", Font.BOLD, 1).deriveFont((float) fsz);
        g.setFont(lf);
        g.setColor(new Color(255, 255, 255, 170));
        // Without track data the label is centred lower. With data it moves up, and the legend row
        // goes 1.25 sizes below it.
        double yy = leg.length() > 0 ? wh / 2 - fsz * 0.15 : wh / 2 + fsz * 0.35;
        g.drawString(legend, 2.5f, (float) (yy));
        if (leg.length() > 0) {
            Font df = new Font("Monospaced", Font.PLAIN, 1).deriveFont((float) (fsz * 0.8));
            String row = leg.toString();
            // This trims two characters at a time, never below four. The 5 mm covers the 2.5 mm
            // inset at both ends.
            while (row.length() > 4 && df.getStringBounds(row, g.getFontRenderContext())
                    .getWidth() > ww - 5) row = row.substring(0, row.length() - 2);
            if (!row.equals(leg.toString())) row = row + "…";
            g.setFont(df);
            g.setColor(new Color(255, 255, 255, 120));
            g.drawString(row, 2.5f, (float) (yy + fsz * 1.25));
        }
        g.setTransform(at0);
    }

    static void drawShape(Graphics2D g, Map<String, Object> el, String type,
                          double x, double y, double w, double h) {
        double rr = num(el.get("radius"), 0);
        // Ellipses ignore radius. For rectangles, radius is a corner radius, doubled into the arc
        // diameter.
        RectangularShape shape = type.equals("ellipse") ? new Ellipse2D.Double(x, y, w, h)
                : (rr > 0 ? new RoundRectangle2D.Double(x, y, w, h, rr * 2, rr * 2)
                          : new Rectangle2D.Double(x, y, w, h));
        Color fill = color(el.get("fill"), null);
        String fill2 = text(el.get("fill2"), "");
        Color stroke = color(el.get("stroke"), null); double sw = num(el.get("strokeWidth"), 0);
        // The drop shadow paints first, under the fill and the stroke.
        if (flag(el.get("shadow")))
            try {
                // Shadow failures are logged, and the shape still draws.
                drawShadow(g, el, shape, fill != null,
                        stroke != null && sw > 0 ? sw : 0);
            } catch (Exception se) {
                Diagnostics.write("[Render] shadow: " + se);
            }
        if (fill != null) {
            // The fill2 gradient runs from the top-left to the bottom-right of the box.
            Color c2 = fill2.isEmpty() ? null : color(fill2, fill);
            if (c2 != null) g.setPaint(new GradientPaint((float) x, (float) y, fill, (float) (x + w), (float) (y + h), c2));
            else g.setColor(fill);
            g.fill(shape);
        }
        // The stroke is centred on the edge, so half its width lies outside the box.
        if (stroke != null && sw > 0) { g.setColor(stroke); g.setStroke(new BasicStroke((float) sw)); g.draw(shape); }
    }

    // ---- drop shadow ------------------------------------------------------
    //
    // Paint-time effect. The shadow is the element's own shape — fill
    // coverage plus the stroke-outline ring, grown by "size", then blurred by
    // "blur" — drawn behind the element at an angle and distance, tinted by
    // shadowColor at shadowOpacity.
    public static final double SHADOW_OPACITY = 40;      // percent
    public static final double SHADOW_DISTANCE = 0.8;    // mm from the element
    public static final double SHADOW_ANGLE = 45;        // degrees
    public static final double SHADOW_BLUR = 1;          // mm
    public static final double SHADOW_SIZE = 0;          // mm growth

    /** Blurred shadow bitmaps keyed by their effect inputs (bounded). A
        move reuses the key and merely repositions the cached image. */
    private static final Map<String, BufferedImage> SHADOW_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
                // Same access-order rule; at most 16 shadow bitmaps are kept.
                @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) {
                    return size() > 16;
                }
            });

    /**
     * Paint the element shadow. hasFill = the shape has a solid fill;
     * strokeW = its stroke width (0 = no outline to shadow). If the element
     * has neither fill nor outline, there is nothing to shadow and we skip.
     */
    static void drawShadow(Graphics2D g, Map<String, Object> el, Shape shape,
                           boolean hasFill, double strokeW) {
        if (!hasFill && strokeW <= 0) return;     // nothing opaque to cast one
        Color tint = color(el.get("shadowColor"), Color.BLACK);
        if (tint == null) return;
        double op = Math.max(0, Math.min(100, num(el.get("shadowOpacity"), SHADOW_OPACITY))) / 100;
        // Shadow alpha is the tint's own alpha times the opacity percent; black at the default 40
        // % gives 102.
        int alpha = (int) Math.round(tint.getAlpha() * op);
        if (alpha <= 0) return;

        // Offset along the card-space angle, compensated for the element's own
        // rotation so the shadow keeps its on-card direction.
        double dist = num(el.get("shadowDistance"), SHADOW_DISTANCE);
        // The shadow is drawn inside the element's rotated frame, so the element rotation is
        // subtracted to keep the angle in card space. With y pointing down, the default 45° at 0.8
        // mm lands about 0.57 mm right and 0.57 mm down.
        double ang = Math.toRadians(num(el.get("shadowAngle"), SHADOW_ANGLE)
                - num(el.get("rotation"), 0));
        double dx = dist * Math.cos(ang), dy = dist * Math.sin(ang);
        double blur = Math.max(0, Math.min(20, num(el.get("shadowBlur"), SHADOW_BLUR)));
        double grow = Math.max(0, Math.min(20, num(el.get("shadowSize"), SHADOW_SIZE)));

        // Silhouette: fill coverage unioned with the stroke-outline ring.
        Color flat = new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), alpha);
        Area ar = new Area();
        if (hasFill) ar.add(new Area(shape));
        if (strokeW > 0)
            ar.add(new Area(new BasicStroke((float) strokeW).createStrokedShape(shape)));
        // "size" growth: stroke the coverage outline with width 2×grow.
        if (grow > 0) ar.add(new Area(new BasicStroke(
                (float) (grow * 2.0), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND).createStrokedShape(ar)));
        if (ar.isEmpty()) return;   // guard the degenerate (no-footprint) case
        // Below 0.01 mm the silhouette is filled as a vector, with no raster and no cache entry.
        if (blur < 0.01) {
            g.setColor(flat);
            g.fill(AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(ar));
            return;
        }

        // Blur: rasterize the silhouette at the device scale of the active
        // transform (clamped, and capped in texture size), blur its alpha,
        // tint it, and cache the bitmap.
        double reMax = Math.sqrt(Math.abs(g.getTransform().getDeterminant()));
        // A singular or non-finite transform falls back to 8 px/mm.
        if (!(reMax > 0) || Double.isInfinite(reMax)) reMax = 8;
        double re = Math.max(1, Math.min(48, reMax));
        Rectangle2D b = ar.getBounds2D();
        // This is the margin the blur spreads into; a 1 mm blur gives 1.7 mm per side.
        double pad = blur * 1.5 + 0.2;
        double capTex = 2600;   // texture cap ~2.6k px
        // This keeps the texture's long side near 2600 px. For example, an 85.6 mm shape with a 1
        // mm blur (1.7 mm pad) at 48 px/mm would need 4272 px, so the scale drops to 2600 / 89 ≈
        // 29.2 px/mm.
        if ((Math.max(b.getWidth(), b.getHeight()) + pad * 2) * re > capTex)
            re = Math.max(0.5, capTex / (Math.max(b.getWidth(), b.getHeight()) + pad * 2));

        // Position is not part of the key, so a moved shape reuses its bitmap. Size is keyed in µm
        // and the raster scale in hundredths, so a zoom change rasterizes again. Cached bitmaps
        // are shared between draws and are never written after being stored.
        String key = Math.round(b.getWidth() * 1000) + "x" + Math.round(b.getHeight() * 1000) + "|"
                + text(el.get("type"), "") + "|" + num(el.get("radius"), 0) + "|" + hasFill + "|" + strokeW
                + "|" + grow + "|" + blur + "|" + flat.getRGB() + "|" + Math.round(re * 100);
        int padPx = (int) Math.ceil(pad * re);
        BufferedImage sh = SHADOW_CACHE.get(key);
        if (sh == null) {
            int sw = (int) Math.ceil(b.getWidth() * re) + padPx * 2;
            int sh2 = (int) Math.ceil(b.getHeight() * re) + padPx * 2;
            // The bitmap is at least 1×1 px.
            sh = new BufferedImage(Math.max(1, sw), Math.max(1, sh2), BufferedImage.TYPE_INT_ARGB);
            Graphics2D sg = sh.createGraphics();
            sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            sg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Order matters here: pad in pixels, then scale mm to px, then shift the silhouette's
            // bounds origin to zero.
            sg.translate(padPx, padPx);
            sg.scale(re, re);
            sg.translate(-b.getX(), -b.getY());
            sg.setColor(Color.WHITE);
            sg.fill(ar);            // stroke ring + any size growth included
            sg.dispose();

            // Approximate Gaussian via three box-blur passes on the alpha channel.
            int[] px = ((DataBufferInt) sh.getRaster().getDataBuffer()).getData();
            int n = px.length;
            int[] a = new int[n];
            for (int i = 0; i < n; i++) a[i] = px[i] >>> 24;
            // Box radius from the blur sigma scaled to raster resolution.
            double sigma = (blur / 2.0) * re;
            // Three box passes of radius r together have a variance of r(r+1), so r is solved from
            // r(r+1) = σ². For example, a 1 mm blur at 10 px/mm gives σ = 5 px and r = round((√101
            // − 1)/2) = 5, which is an 11-px window.
            int bw = Math.max(1, (int) Math.round((Math.sqrt(4 * sigma * sigma + 1) - 1) / 2.0));
            int[] tmp = new int[n];
            for (int pass = 0; pass < 3; pass++) {
                // The horizontal pass writes a→tmp and the vertical pass writes tmp→a, so after
                // each pair the result is back in a.
                boxBlur(a, tmp, sh.getWidth(), sh.getHeight(), bw, true);
                boxBlur(tmp, a, sh.getWidth(), sh.getHeight(), bw, false);
            }
            int rgb = tint.getRGB() & 0x00FFFFFF;
            for (int i = 0; i < n; i++) {
                // Blurred coverage is scaled by the tint alpha with rounding, so full coverage of
                // 255 becomes exactly alpha. Zero coverage gives a fully transparent pixel.
                int v = (a[i] * alpha + 127) / 255;     // at the fixed tint opacity
                px[i] = v <= 0 ? 0 : Math.min(255, v) << 24 | rgb;
            }
            SHADOW_CACHE.put(key, sh);
        }

        // Place via the active transform, offset by the shadow distance.
        AffineTransform place = new AffineTransform();
        // The origin moves back by the pixel padding converted to mm, and 1/re maps raster pixels
        // back to mm.
        place.translate(b.getX() + dx - padPx / re, b.getY() + dy - padPx / re);
        place.scale(1 / re, 1 / re);
        Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(sh, place, null);
        // The old hint is put back only when one was reported.
        if (prevInterp != null)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
    }

    /** One sliding-window box-blur pass (horizontal or vertical) on alpha. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horiz) {
        int len = horiz ? w : h, lines = horiz ? h : w, win = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horiz ? line * w : line, step = horiz ? 1 : w;
            int acc = 0;
            // This primes the window with pixels 0..r. Pixels past either end of a line count as
            // zero.
            for (int i = 0; i <= Math.min(r, len - 1); i++) acc += src[base + i * step];
            for (int i = 0; i < len; i++) {
                // Each sum is always divided by the full window width, so values fade toward
                // transparent near line ends. The padding keeps the shape clear of that fade.
                dst[base + i * step] = acc / win;
                // The window slides one step: the pixel entering on the right is added and the one
                // leaving on the left is dropped.
                int out = i - r, in = i + r + 1;
                if (in < len) acc += src[base + in * step];
                if (out >= 0) acc -= src[base + out * step];
            }
        }
    }

    static void drawImageEl(Graphics2D g, Map<String, Object> el, Map<String, Object> data,
                            double x, double y, double w, double h, Opts opt) {
        Object src = el.get("src");
        // A "photo" element falls back to its named field (default "Photo")
        // when no inline src is set.
        if ("photo".equals(text(el.get("type"), "")) && text(src, "").isEmpty())
            src = "{" + text(el.get("field"), "Photo") + "}";
        BufferedImage img = loadImage(src, data);
        double rr = num(el.get("radius"), 0);
        // "circle" is an ellipse in the box, round only when w equals h.
        RectangularShape shape = text(el.get("shape"), "").equalsIgnoreCase("circle")
                ? new Ellipse2D.Double(x, y, w, h)
                : (rr > 0 ? new RoundRectangle2D.Double(x, y, w, h, rr * 2, rr * 2)
                          : new Rectangle2D.Double(x, y, w, h));
        if (img == null) {
            // No image: in preview draw a placeholder.
            if (opt.preview) {
                g.setColor(new Color(226, 232, 240)); g.fill(shape);
                g.setColor(new Color(148, 163, 184));
                double cx = x + w / 2, cy = y + h / 2, s = Math.min(w, h);
                if ("photo".equals(text(el.get("type"), ""))) { // silhouette head + shoulders
                    Shape osa = g.getClip(); g.clip(shape);
                    g.fill(new Ellipse2D.Double(cx - s * 0.18, cy - s * 0.30, s * 0.36, s * 0.36));
                    g.fill(new Ellipse2D.Double(cx - s * 0.36, cy + s * 0.10, s * 0.72, s * 0.60));
                    g.setClip(osa);
                } else { // diagonal cross
                    g.setStroke(new BasicStroke((float) (s * 0.03)));
                    g.draw(new Line2D.Double(x, y, x + w, y + h));
                    g.draw(new Line2D.Double(x + w, y, x, y + h));
                }
            }
        } else {
            // Optional greyscale conversion at render time; the source stays in colour.
            if (flag(el.get("grayscale"))) img = CardRenderer.gray(img);
            Shape saMg = g.getClip();
            g.clip(shape);
            // On prints, photo elements take the sharpened resampling path.
            drawImageFit(g, img, x, y, w, h, text(el.get("fit"), "contain"),
                    opt.printing, opt.printing && "photo".equals(text(el.get("type"), "")));
            g.setClip(saMg);
        }
        // The border draws over the image, centred on the shape edge.
        Color bc = color(el.get("borderColor"), null); double bw = num(el.get("borderWidth"), 0);
        if (bc != null && bw > 0) { g.setColor(bc); g.setStroke(new BasicStroke((float) bw)); g.draw(shape); }
    }

    /**
     * Greyscale copy using the ITU-R BT.601 luma weighting:
     * L = 0.299·R + 0.587·G + 0.114·B, keeping alpha. The source pixels stay
     * untouched.
     */
    static BufferedImage gray(BufferedImage src) {
        // Output is always ARGB, whatever the source type.
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        for (int yy = 0; yy < src.getHeight(); yy++) {
            for (int xx = 0; xx < src.getWidth(); xx++) {
                int argb = src.getRGB(xx, yy);
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
                // The weights sum to 1, so L stays within 0–255; the cast truncates.
                int L = (int) (0.299 * r + 0.587 * gg + 0.114 * b);
                out.setRGB(xx, yy, (a << 24) | (L << 16) | (L << 8) | L);
            }
        }
        return out;
    }

    static void drawImageFit(Graphics2D g, BufferedImage img, double x, double y, double w, double h, String fit) {
        drawImageFit(g, img, x, y, w, h, fit, false, false);
    }

    /**
     * @param printing true for print output: a source much larger than its
     *                 drawn cell is first resampled down to the device
     *                 resolution, measured from the graphics transform.
     * @param photoPath always resample on the print path and sharpen the
     *                 result (print photos).
     */
    static void drawImageFit(Graphics2D g, BufferedImage img, double x, double y, double w, double h,
                             String fit, boolean printing, boolean photoPath) {
        double iw = img.getWidth(), ih = img.getHeight();
        double dw = w, dh = h, dx = x, dy = y;
        if (!"stretch".equalsIgnoreCase(fit)) {
            // contain (and any other fit value) uses the smaller scale, cover the larger. The
            // result is centred, and the caller's clip crops any overflow. For example, a 400×300
            // px image in a 40×40 mm cell with cover scales to 53.3×40 mm, starting 6.67 mm left
            // of x.
            double s = "cover".equalsIgnoreCase(fit) ? Math.max(w / iw, h / ih) : Math.min(w / iw, h / ih);
            dw = iw * s; dh = ih * s; dx = x + (w - dw) / 2; dy = y + (h - dh) / 2;
        }
        if (printing) {
            // Device scale of this cell from the active transform.
            double scale = Math.sqrt(Math.abs(g.getTransform().getDeterminant()));
            int tw = (int) Math.round(dw * scale), th = (int) Math.round(dh * scale);
            // Resample when the source exceeds the target by more than 1.2×,
            // or always on the photo path; never upscale past the source.
            if (tw >= 8 && th >= 8 && (iw > tw * 1.2 || photoPath)) {
                // min() keeps the target no larger than the source.
                img = scaledForPrint(img, Math.min(tw, (int) iw), Math.min(th, (int) ih), photoPath);
                iw = img.getWidth(); ih = img.getHeight();
            }
        }
        AffineTransform t = new AffineTransform();
        t.translate(dx, dy);
        // This scales from source pixels to mm, so a resampled image lands in the same cell.
        t.scale(dw / iw, dh / ih);
        g.drawImage(img, t, null);
    }

    /**
     * Downscale to the print resolution in halving steps (bilinear), with the
     * final step to the exact size done bicubic.
     *
     * @param photoSharpen apply a mild sharpening kernel after the final step.
     */
    static BufferedImage scaledForPrint(BufferedImage src, int w, int h, boolean photoSharpen) {
        BufferedImage cur = src;
        int cw = src.getWidth(), ch = src.getHeight();
        boolean first = true;
        // `first` forces one pass even when the source already matches the target, so the photo
        // path always gets a new ARGB copy to sharpen.
        while (cw > w || ch > h || first) {
            // Each side halves while that stays at or above the target, then jumps to the target.
            // For example, 2000 → 1000 → 500 → 295, with the last step bicubic.
            int nw = cw / 2 >= w ? cw / 2 : w;
            int nh = ch / 2 >= h ? ch / 2 : h;
            boolean last = nw == w && nh == h;
            BufferedImage step = new BufferedImage(Math.max(1, nw), Math.max(1, nh),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D gg = step.createGraphics();
            gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    last ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                         : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            gg.drawImage(cur, 0, 0, nw, nh, null);
            gg.dispose();
            cur = step; cw = nw; ch = nh; first = false;
            if (last) break;
        }
        if (!photoSharpen) return cur;
        // Mild sharpening kernel (sums to 1, so flat areas stay unchanged);
        // EDGE_NO_OP copies the border pixels unchanged.
        float a = 0.18f;
        // The centre weight is 1.72 and the four neighbours are −0.18 each.
        float[] k = { 0, -a, 0, -a, 1 + 4 * a, -a, 0, -a, 0 };
        // ConvolveOp needs separate source and destination images.
        BufferedImage sharp = new BufferedImage(cur.getWidth(), cur.getHeight(), BufferedImage.TYPE_INT_ARGB);
        new ConvolveOp(new Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null)
                .filter(cur, sharp);
        return sharp;
    }

    // ---- print vectorization ---------------------------------------------

    /**
     * Which printable elements can be painted as vectors instead of being
     * rasterized: text and codes that are fully opaque (see
     * {@link #vectorSafe}) and not overlapped by any non-vector element drawn
     * above them.
     */
    public static Set<Integer> vectorElements(Map<String, Object> doc, String pageKey,
                                              Map<String, Object> data) {
        Set<Integer> out = new HashSet<>();
        double W = num(doc.get("widthMm"), 85.6), H = num(doc.get("heightMm"), 53.98);
        List<Object> els = asList(asMap(doc.get(pageKey)).get("elements"));
        // Walk top-most first so overlap is judged against the elements
        // that draw over this one.
        List<Rectangle2D> overlays = new ArrayList<>();   // footprints of non-vector elements
        for (int i = els.size() - 1; i >= 0; i--) {
            Map<String, Object> el = band(asMap(els.get(i)), W, H);
            if (el.containsKey("visible") && !flag(el.get("visible"))) continue;
            String vif = text(el.get("visibleIf"), "");
            if (!vif.isEmpty() && lookup(data, vif).isEmpty()) continue;
            // These are the same filters render() uses when printing, so the indices match what
            // prints.
            if (flag(el.get("noPrint")) || guideOnly(el)) continue;
            Rectangle2D r = boundsOf(el);
            boolean vec = vectorSafe(el, data);
            // Overlap is judged on axis-aligned bounding boxes, so a rotated or round element
            // blocks anything its box touches.
            if (vec) for (Rectangle2D o : overlays) if (o.intersects(r)) { vec = false; break; }
            if (vec) out.add(i); else overlays.add(r);   // an excluded one becomes an overlay too
        }
        return out;
    }

    /** Text/barcode/QR elements with full opacity and no translucent colours. */
    static boolean vectorSafe(Map<String, Object> el, Map<String, Object> data) {
        String type = text(el.get("type"), "text").toLowerCase();
        if (!type.equals("text") && !type.equals("barcode") && !type.equals("qr")) return false;
        // Values just under 1 still count as opaque.
        if (num(el.get("opacity"), 1) < 0.999) return false;
        String[] keys = type.equals("text") ? new String[] { "color", "outline", "bgColor" }
                                            : new String[] { "color", "bg" };
        for (String k : keys) {
            Object v = el.get(k);
            if (v == null) continue;
            // Colours are merged first, since a {field} may supply the colour.
            String s = merge(v.toString(), data).trim();
            if (s.isEmpty()) continue;
            Color c = color(s, null);
            // "transparent"/"none" parse to null and pass, because nothing is painted with them.
            if (c != null && c.getAlpha() < 255) return false;
        }
        return true;
    }

    /** Card-space bounds of an element, including its rotation and shadow reach. */
    static Rectangle2D boundsOf(Map<String, Object> el) {
        double x = num(el.get("x"), 0), y = num(el.get("y"), 0);
        double w = num(el.get("w"), 10), h = num(el.get("h"), 10);
        String type = text(el.get("type"), "").toLowerCase();
        // Only rect and ellipse draw shadows, so only they widen. The defaults give 0.8 + 0 +
        // 1×1.5 + 0 stroke = 2.3 mm per side, capped at 70 mm.
        if (flag(el.get("shadow")) && (type.equals("rect") || type.equals("ellipse"))) {
            double reach = Math.min(Math.abs(num(el.get("shadowDistance"), SHADOW_DISTANCE))
                    + Math.max(0, num(el.get("shadowSize"), SHADOW_SIZE))
                    + Math.max(0, num(el.get("shadowBlur"), SHADOW_BLUR)) * 1.5
                    + Math.max(0, num(el.get("strokeWidth"), 0)), 70);
            x -= reach; y -= reach; w += reach * 2; h += reach * 2;
        }
        Shape r = new Rectangle2D.Double(x - 0.2, y - 0.2, w + 0.4, h + 0.4);
        double rot = num(el.get("rotation"), 0);
        // The rotation centre of the widened box matches the element's, since growth is symmetric.
        // The result is the rotated shape's bounding box.
        if (rot != 0)
            r = AffineTransform.getRotateInstance(Math.toRadians(rot), x + w / 2, y + h / 2)
                    .createTransformedShape(r);
        return r.getBounds2D();
    }

    // ---- text --------------------------------------------------------------

    static void drawText(Graphics2D g, Map<String, Object> el, Map<String, Object> data,
                         double x, double y, double w, double h) {
        String s = merge(text(el.get("text"), ""), data);
        if (flag(el.get("upper"))) s = s.toUpperCase();
        Color bg = color(el.get("bgColor"), null);
        // The background paints even when the merged text is empty.
        if (bg != null) {
            g.setColor(bg);
            double rr = num(el.get("radius"), 0);
            g.fill(rr > 0 ? new RoundRectangle2D.Double(x, y, w, h, rr * 2, rr * 2)
                          : new Rectangle2D.Double(x, y, w, h));
        }
        if (s.isEmpty()) return;
        double pad = num(el.get("padding"), 0);
        double bx = x + pad, by = y + pad;
        // Padding insets all four sides, and the text box never drops below 0.5 mm.
        double bw = Math.max(0.5, w - pad * 2), bh = Math.max(0.5, h - pad * 2);
        double ls = num(el.get("lineSpacing"), 1.1);
        FontRenderContext frc = g.getFontRenderContext();
        TextFit fit = fitText(el, s, frc, bw, bh);
        Font font = fit.font;
        List<String> lines = fit.lines;
        double sizeMm = fit.sizeMm;
        LineMetrics lm = font.getLineMetrics("Hg", frc);
        double lineH = sizeMm * ls;
        // Block height is the baseline pitch between lines plus one line's ascent and descent. For
        // example, 2 lines at 3 mm with spacing 1.1 give 3.3 mm plus ascent and descent.
        double blockH = lineH * (lines.size() - 1) + lm.getAscent() + lm.getDescent();
        String valign = text(el.get("valign"), "middle").toLowerCase();
        double baseY = (valign.equals("top") ? by
                : valign.equals("bottom") ? by + bh - blockH
                : by + (bh - blockH) / 2) + lm.getAscent();
        String align = text(el.get("align"), "left").toLowerCase();
        g.setFont(font);
        Color fg = color(el.get("color"), Color.BLACK);
        Color outline = color(el.get("outline"), null);
        for (String line : lines) {
            double lw = font.getStringBounds(line, frc).getWidth();
            // Centre and right alignment use each line's own width.
            double lx = align.equals("center") ? bx + (bw - lw) / 2 : align.equals("right") ? bx + bw - lw : bx;
            // The outline is stroked first, at 12 % of the size, and the fill then covers its
            // inner half. A transparent colour gives outline-only text.
            if (outline != null) {
                Shape glyphs = font.createGlyphVector(frc, line).getOutline((float) lx, (float) baseY);
                g.setColor(outline);
                g.setStroke(new BasicStroke((float) (sizeMm * 0.12), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(glyphs);
            }
            if (fg != null) {
                g.setColor(fg);
                g.drawString(line, (float) lx, (float) baseY);
            }
            baseY += lineH;
        }
    }

    /** Text fit mode: "fixed", "shrink" or "auto"; otherwise from the boolean "shrink" flag. */
    static String textFit(Map<String, Object> el) {
        String mode = text(el.get("textFit"), "").trim().toLowerCase();
        if (mode.equals("fixed") || mode.equals("shrink") || mode.equals("auto")) return mode;
        // Without textFit, an explicit shrink=false means fixed; anything else, including no key,
        // means shrink.
        return el.containsKey("shrink") && !flag(el.get("shrink")) ? "fixed" : "shrink";
    }

    /**
     * Choose font, lines and size for a text box. "auto" searches for the
     * largest size that fits; "shrink" steps the set size down until it fits;
     * "fixed" keeps the set size.
     */
    static TextFit fitText(Map<String, Object> el, String s, FontRenderContext frc, double maxW, double maxH) {
        int style = (flag(el.get("bold")) ? 1 : 0) | (flag(el.get("italic")) ? 2 : 0);
        String family = text(el.get("font"), "SansSerif");
        boolean wrap = !el.containsKey("wrap") || flag(el.get("wrap"));
        boolean underline = flag(el.get("underline"));
        double spacing = num(el.get("spacing"), 0);
        double ls = num(el.get("lineSpacing"), 1.1);
        String mode = textFit(el);
        TextFit fit = new TextFit();
        if (mode.equals("auto")) {
            double lo = 0.5;
            double hi = Math.max(0.6, Math.min(maxH * 1.25, 105.83333333333333));   // at most 300 pt
            // If the upper bound fits, it is used directly.
            if (fits(fit, s, family, style, hi, underline, spacing, wrap, ls, frc, maxW, maxH, true)) return fit;
            // The search stops after 26 halvings or once the range is under 0.01 mm.
            for (int i = 0; i < 26 && hi - lo > 0.01; i++) {
                double mid = (lo + hi) / 2;
                if (fits(fit, s, family, style, mid, underline, spacing, wrap, ls, frc, maxW, maxH, true)) lo = mid;
                else hi = mid;
            }
            // fit is laid out again at lo, because it holds the last size tried, which may be a
            // failing mid. lo may stay 0.5 mm even when nothing fits.
            fits(fit, s, family, style, lo, underline, spacing, wrap, ls, frc, maxW, maxH, true);
            return fit;
        }
        // The size is in points (10 pt = 3.53 mm), floored at 0.3 mm.
        double size = Math.max(0.3, num(el.get("size"), 10) * PT_TO_MM);
        boolean shrink = mode.equals("shrink");
        for (int i = 0; i < 40; i++) {
            boolean ok = fits(fit, s, family, style, size, underline, spacing, wrap, ls, frc, maxW, maxH, false);
            // Each step shrinks by 6 %. 10 pt reaches the 0.8 mm floor after 24 steps, and the
            // last layout is kept even if it does not fit. fixed lays out once.
            if (!shrink || ok || size < 0.8) break;
            size *= 0.94;
        }
        return fit;
    }

    /** Lay out the text at one size into {@code fit} and report whether it fits the box. */
    static boolean fits(TextFit fit, String s, String family, int style, double sizeMm, boolean underline,
                        double spacing, boolean wrap, double ls, FontRenderContext frc,
                        double maxW, double maxH, boolean exactHeight) {
        fit.sizeMm = sizeMm;
        fit.font = makeFont(family, style, sizeMm, underline, spacing);
        // Without wrapping, lines split on \n only and may overflow the width. This split drops
        // trailing empty lines, unlike wrapText.
        fit.lines = wrap ? wrapText(s, fit.font, frc, maxW) : Arrays.asList(s.split("\n"));
        double widest = 0;
        for (String line : fit.lines) widest = Math.max(widest, fit.font.getStringBounds(line, frc).getWidth());
        // Here every line counts at full pitch; auto mode measures the last line by exact ascent
        // and descent.
        double tall = fit.lines.size() * sizeMm * ls;
        if (exactHeight) {
            LineMetrics lm = fit.font.getLineMetrics("Hg", frc);
            tall = sizeMm * ls * (fit.lines.size() - 1) + lm.getAscent() + lm.getDescent();
        }
        // A width or height up to 0.01 mm over still counts as fitting.
        return widest <= maxW + 0.01 && tall <= maxH + 0.01;
    }

    /** The font size (mm) a text element ends up drawn at. */
    static double fittedSizeMm(Map<String, Object> el, Map<String, Object> data) {
        String s = merge(text(el.get("text"), ""), data);
        if (flag(el.get("upper"))) s = s.toUpperCase();
        double size = num(el.get("size"), 10) * PT_TO_MM;
        // Empty text reports the set size, unfitted.
        if (s.isEmpty()) return size;
        double pad = num(el.get("padding"), 0);
        double bw = Math.max(0.5, num(el.get("w"), 10) - pad * 2);
        double bh = Math.max(0.5, num(el.get("h"), 10) - pad * 2);
        // An identity context with antialiasing and fractional metrics, matching the hints
        // render() sets.
        return fitText(el, s, new FontRenderContext(null, true, true), bw, bh).sizeMm;
    }

    /** style bit 1 = bold, bit 2 = italic; size in mm. */
    static Font makeFont(String family, int style, double sizeMm, boolean underline, double tracking) {
        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.FAMILY, family);
        // The size is in mm because the graphics is scaled to 1 unit = 1 mm.
        attrs.put(TextAttribute.SIZE, (float) sizeMm);
        if ((style & 1) != 0) attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if ((style & 2) != 0) attrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        if (underline) attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        // TRACKING is a fraction of the font size; 0.05 adds 5 % of the size between characters.
        if (tracking != 0) attrs.put(TextAttribute.TRACKING, (float) tracking);
        return Font.getFont(attrs);
    }

    /** Word-wrap each paragraph to the given width; a single long word stays on its own line. */
    static List<String> wrapText(String s, Font font, FontRenderContext frc, double maxW) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs as blank lines.
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Splitting on single spaces keeps repeated spaces as empty words.
            for (String word : para.split(" ")) {
                String cand = line.length() == 0 ? word : line + " " + word;
                // A word wider than maxW on an empty line is still placed and overflows.
                if (font.getStringBounds(cand, frc).getWidth() > maxW && line.length() > 0) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(cand);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    // ---- barcodes ----------------------------------------------------------

    /** On prints, codes draw without antialiasing so module edges stay sharp. */
    static void drawBarcode(Graphics2D g, Map<String, Object> el, Map<String, Object> data,
                            double x, double y, double w, double h, String type, boolean printing) {
        Object prevAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        if (printing) g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        try {
            drawBarcode(g, el, data, x, y, w, h, type);
        } finally {
            // The old hint is put back only when one was reported.
            if (prevAa != null) g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAa);
        }
    }

    static void drawBarcode(Graphics2D g, Map<String, Object> el, Map<String, Object> data,
                            double x, double y, double w, double h, String type) {
        String payload = merge(text(el.get("data"), ""), data);
        // An empty merge becomes a single space, so the encoder always gets input.
        if (payload.isEmpty()) payload = " ";
        String format = type.equals("qr") ? "QR" : text(el.get("format"), "CODE128");
        Color fg = color(el.get("color"), Color.BLACK);
        Color bg = color(el.get("bg"), null);
        if (bg != null) { g.setColor(bg); g.fill(new Rectangle2D.Double(x, y, w, h)); }
        Barcodes.Matrix m = Barcodes.encode(format, payload, text(el.get("ecc"), "M"));
        g.setColor(fg);
        boolean showText = m.oneD && flag(el.get("showText"));
        if (m.oneD) {
            boolean[] bars = m.m[0];
            // Human-readable text takes 28 % of the height, at most 3.2 mm, and only for 1D codes.
            double textH = showText ? Math.min(h * 0.28, 3.2) : 0;
            // Module width is the box width divided by the module count, so the code stretches to
            // fill w.
            double mw = w / bars.length;
            double barH = h - textH;
            // Merge runs of dark modules into single bars.
            Path2D path = new Path2D.Double();
            int i = 0;
            while (i < bars.length) {
                if (!bars[i]) { i++; continue; }
                int j = i;
                while (j < bars.length && bars[j]) j++;
                // Merging runs avoids hairline gaps between adjacent dark modules.
                path.append(new Rectangle2D.Double(x + i * mw, y, (j - i) * mw, barH), false);
                i = j;
            }
            g.fill(path);
            if (showText) {
                Font f = makeFont("SansSerif", 0, textH * 0.85, false, 0);
                g.setFont(f);
                // The text is centred under the bars, with its baseline 15 % of the text band
                // above the bottom; long payloads may run past the box.
                g.drawString(payload,
                        (float) (x + (w - f.getStringBounds(payload, g.getFontRenderContext()).getWidth()) / 2),
                        (float) (y + h - textH * 0.15));
            }
        } else {
            int cols = m.width(), rows = m.height();
            // Cells are square, sized by the smaller ratio and centred.
            double cell = Math.min(w / cols, h / rows);
            double ox = x + (w - cols * cell) / 2, oy = y + (h - rows * cell) / 2;
            Path2D path = new Path2D.Double();
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    if (m.m[r][c])   // slight overlap avoids hairline seams between modules
                        path.append(new Rectangle2D.Double(ox + c * cell, oy + r * cell, cell + 0.001, cell + 0.001), false);
            g.fill(path);
        }
    }

    // ---- raster output and hit testing --------------------------------------

    /** Render one page into a new ARGB image at {@code pxPerMm} pixels per mm. */
    public static BufferedImage renderImage(Map<String, Object> doc, String pageKey, Map<String, Object> data,
                                            double pxPerMm, Opts opt) {
        double W = num(doc.get("widthMm"), 85.6);
        double H = num(doc.get("heightMm"), 53.98);
        // For example, 85.6 mm at 300 dpi (11.811 px/mm) gives 1011 px. The image starts
        // transparent, so preview corners stay clear.
        int pw = (int) Math.round(W * pxPerMm);
        int ph = (int) Math.round(H * pxPerMm);
        BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.scale(pxPerMm, pxPerMm);
        render(g, doc, pageKey, data, opt);
        g.dispose();
        return img;
    }

    /** Index of the top-most unlocked, visible element under the point (mm), or -1. */
    public static int hitTest(Map<String, Object> doc, String pageKey, double px, double py, Map<String, Object> data) {
        List<Object> els = asList(asMap(doc.get(pageKey)).get("elements"));
        double W = num(doc.get("widthMm"), 85.6);
        double H = num(doc.get("heightMm"), 53.98);
        // The last element is top-most, so it wins.
        for (int i = els.size() - 1; i >= 0; i--) {
            Map<String, Object> el = band(asMap(els.get(i)), W, H);
            if (flag(el.get("locked")) || (el.containsKey("visible") && !flag(el.get("visible")))) continue;
            // An element its visibleIf field hides in the preview can't be picked either.
            if (!text(el.get("visibleIf"), "").isEmpty() && lookup(data, text(el.get("visibleIf"), "")).isEmpty()) continue;
            double x = num(el.get("x"), 0), y = num(el.get("y"), 0);
            double w = num(el.get("w"), 10), h = num(el.get("h"), 10);
            double rot = Math.toRadians(num(el.get("rotation"), 0));
            // Test in the element's unrotated frame.
            Point2D p = new Point2D.Double(px, py);
            // Rotating the point by −rot avoids rotating the box.
            if (rot != 0)
                AffineTransform.getRotateInstance(-rot, x + w / 2, y + h / 2).transform(p, p);
            // 0.8 mm slack around boxes, and the largest distance to a line that still counts.
            double tol = 0.8;
            if (text(el.get("type"), "").equals("line")) {
                if (new Line2D.Double(x, y, x + w, y + h).ptSegDist(p) < tol) return i;
            } else if (p.getX() >= x - tol && p.getX() <= x + w + tol && p.getY() >= y - tol
                    && p.getY() <= y + h + tol) {
                return i;
            }
        }
        return -1;
    }

    /** LRU of decoded images, bounded by entry count and by total pixels. */
    static final class ImageLru<K> {
        /**
         * Access order makes iteration start at the least recently used entry, which put() relies
         * on for eviction.
         */
        private final LinkedHashMap<K, BufferedImage> map = new LinkedHashMap<>(16, 0.75f, true);
        private final int maxEntries;
        private final long maxPixels;
        private long pixels;

        ImageLru(int maxEntries, long maxPixels) {
            this.maxEntries = maxEntries;
            this.maxPixels = maxPixels;
        }

        synchronized BufferedImage get(K key) {
            return map.get(key);
        }

        synchronized void put(K key, BufferedImage img) {
            if (key == null || img == null) return;
            BufferedImage old = map.put(key, img);
            // Replacing a key subtracts the old image's pixels, keeping the running total exact.
            if (old != null) pixels -= px(old);
            pixels += px(img);
            // Evict least recently used entries, never the one just added.
            Iterator<Map.Entry<K, BufferedImage>> it = map.entrySet().iterator();
            // Eviction walks from least to most recently used and stops with one entry left, so a
            // single image over the pixel budget is still kept. The 40,000,000 px budget is about
            // 160 MB at 4 bytes per pixel.
            while ((pixels > maxPixels || map.size() > maxEntries) && map.size() > 1 && it.hasNext()) {
                Map.Entry<K, BufferedImage> e = it.next();
                // The entry just stored is matched by reference and skipped, so its own insert
                // never evicts it.
                if (e.getKey() == key) continue;
                pixels -= px(e.getValue());
                it.remove();
            }
        }

        synchronized int size() {
            return map.size();
        }

        synchronized void clear() {
            map.clear();
            pixels = 0L;
        }

        static long px(BufferedImage img) {
            // The long product keeps very large images from overflowing int.
            return (long) img.getWidth() * img.getHeight();
        }
    }

    /** Result of text fitting: font, laid-out lines and size in mm. */
    static final class TextFit {
        Font font;
        List<String> lines;
        double sizeMm;
    }
}
