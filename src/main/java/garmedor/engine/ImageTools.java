package garmedor.engine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A small, dependency-free image-processing toolkit for the portrait editor:
 * decode a picture, rotate/flip it, correct its brightness/contrast, remove
 * the background, pad, crop, resize, denoise and sharpen it.
 * <p>
 * <b>Coordinates.</b> Crop fractions are relative to the transformed image,
 * 0..1, with the origin at the top-left.
 */
public final class ImageTools {

    /**
     * Set by {@link #mask}: a short, panel-ready explanation of what
     * background removal did ("" when there is nothing to report).
     */
    static volatile String note = "";
    /** The most recently computed backgrounds, newest first. */
    private static final LinkedList<MaskEntry> MASKS
            = new LinkedList<MaskEntry>();

    private ImageTools() {
    }

    /** Decode image bytes; unsupported formats throw with a friendly message. */
    public static BufferedImage decode(byte[] bytes) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        // ImageIO.read returns null when no installed reader accepts the bytes.
        if (img == null) {
            throw new IllegalArgumentException(
                    "Not a supported image (use PNG, JPG, GIF or BMP)");
        }
        return img;
    }

    // ---------- resize ----------

    /** Numeric parameter from the map, with a default. */
    static double doubleOf(Map<String, Object> o, String key, double def) {
        return CardRenderer.d(o.get(key), def);
    }

    /** ARGB copy of {@code src}, scaled down so its longest edge is at most {@code maxEdge}. */
    public static BufferedImage fit(BufferedImage src, int maxEdge) {
        int w = src.getWidth();
        int h = src.getHeight();
        // 4000x3000 with maxEdge 1000 gives f = 0.25 and 1000x750. Smaller images are only
        // converted to ARGB, never enlarged.
        double f = Math.min(1.0, (double) maxEdge / Math.max(w, h));
        if (f >= 1.0) {
            return toArgb(src);
        }
        return resize(src, Math.max(1, (int) Math.round(w * f)),
                Math.max(1, (int) Math.round(h * f)));
    }

    static BufferedImage toArgb(BufferedImage src) {
        // Returns the same instance, not a copy, when it is already ARGB.
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) {
            return src;
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Resize to {@code w x h}, halving repeatedly first while the target is
     * no more than half the current size.
     */
    public static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage cur = toArgb(src);
        int cw = cur.getWidth();
        int ch = cur.getHeight();
        // Each pass at most halves the size, so bicubic never shrinks by more than 2x in one draw.
        // For example, 4000x3000 to 500x375 goes 2000x1500, 1000x750, 500x375, then a same-size
        // final draw. w and h must be at least 1: with 0 the loop keeps halving to 0 and drawing a
        // 0-sized image throws.
        while (cw / 2 >= w && ch / 2 >= h) {
            cw /= 2;
            ch /= 2;
            cur = draw(cur, cw, ch);
        }
        return draw(cur, w, h);
    }

    private static BufferedImage draw(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    // ---------- rotate / mirror ----------

    /**
     * Rotate by {@code degrees} (arbitrary angle) and/or flip horizontally and
     * vertically. A rotated image is drawn with padding so its corners are kept
     * rather than cropped; the padding is transparent.
     */
    public static BufferedImage transform(BufferedImage src, double degrees,
            boolean flipH, boolean flipV) {
        BufferedImage img = toArgb(src);
        double rad = Math.toRadians(degrees % 360.0);
        int w = img.getWidth();
        int h = img.getHeight();
        double s = Math.abs(Math.sin(rad));
        double c = Math.abs(Math.cos(rad));
        if (s < 1e-9) {
            s = 0.0; // round the axis-aligned cases back to exact integer sizes
        }
        if (c < 1e-9) {
            c = 0.0;
        }
        // This is the bounding box of the rotated rectangle. For 100x50: at 90 degrees, 50x100; at
        // 45 degrees, round(106.07) gives 106x106.
        int nw = (int) Math.round(w * c + h * s);
        int nh = (int) Math.round(w * s + h * c);
        BufferedImage out = new BufferedImage(Math.max(1, nw), Math.max(1, nh),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // The steps apply to pixels in reverse order. The centre is moved to the origin, the image
        // is flipped, then rotated, then moved to the centre of the larger canvas, so flips are in
        // the image's own axes.
        AffineTransform at = new AffineTransform();
        at.translate(nw / 2.0, nh / 2.0);
        at.rotate(rad);
        at.scale(flipH ? -1 : 1, flipV ? -1 : 1);
        at.translate(-w / 2.0, -h / 2.0);
        g.drawImage(img, at, null);
        g.dispose();
        return out;
    }

    // ---------- brightness / contrast ----------

    /**
     * Brightness/contrast correction through a per-channel lookup table,
     * built once per call.<br>
     * {@code brightness} is -100..100 (0 = unchanged);
     * {@code contrast} likewise, scaled quadratically.
     */
    public static BufferedImage adjust(BufferedImage src,
            double brightness, double contrast) {
        // Returns the caller's own image, which is not copied and not necessarily ARGB.
        if (brightness == 0 && contrast == 0) {
            return src;
        }
        // The contrast factor is squared. Contrast 50 gives k = 2.25 and -100 gives k = 0, which
        // turns every channel into 128 plus brightness. Brightness 100 adds 255.
        double k = (100.0 + contrast) / 100.0;
        k *= k;
        double b = brightness * 2.55;
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            // Example: i = 200, contrast 50, brightness 0 gives 72 * 2.25 + 128 = 290, clamped to
            // 255. Inputs are not range-checked; only the table output is clamped.
            double v = (i - 128) * k + 128.0 + b;
            lut[i] = (int) Math.max(0, Math.min(255, Math.round(v)));
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            int a = px[i] & 0xFF000000;
            px[i] = a | (lut[(px[i] >> 16) & 0xFF] << 16)
                    | (lut[(px[i] >> 8) & 0xFF] << 8)
                    | lut[px[i] & 0xFF];
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /**
     * Cleanup of grainy photos: edge-aware noise reduction ({@code denoise}
     * 0..100) followed by an adaptive unsharp mask ({@code sharpen} 0..100).
     * Both values are clamped to 0..100; returns {@code src} unchanged when
     * both are 0.
     */
    public static BufferedImage enhance(BufferedImage src,
            double denoise, double sharpen) {
        double dn = Math.max(0, Math.min(100, denoise));
        double sh = Math.max(0, Math.min(100, sharpen));
        if (dn == 0 && sh == 0) {
            return src;
        }
        BufferedImage img = toArgb(src);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        if (dn > 0) {
            // Denoise runs first so the unsharp mask works on smoothed pixels instead of boosting
            // the grain.
            px = denoise(px, w, h, dn);
        }
        if (sh > 0) {
            px = sharpen(px, w, h, sh);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /**
     * Edge-aware smoothing: for every pixel, average the neighbours (5x5 above
     * 50, 3x3 otherwise) whose colour is within a tolerance of the centre,
     * then blend original and smoothed by a weight that grows with {@code s}.
     */
    static int[] denoise(int[] px, int w, int h, double s) {
        int r = s > 50 ? 2 : 1;
        int tol = (int) Math.round(6 + s * 0.3);
        // s = 30 gives a 3x3 window, tol 15 and blend 0.58; s = 100 gives 5x5, tol 36 and blend
        // 1.0. With blend at most 1 (enhance clamps s), each output lies between the centre and an
        // average of 0..255 values, so it fits in 8 bits.
        double blend = 0.4 + 0.6 * s / 100.0;
        // Reads only px and writes out, so already-smoothed pixels never feed into their
        // neighbours.
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int cr = (c >> 16) & 0xFF;
                int cg = (c >> 8) & 0xFF;
                int cb = c & 0xFF;
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int dy = -r; dy <= r; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) {
                        continue;
                    }
                    for (int dx = -r; dx <= r; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) {
                            continue;
                        }
                        int q = px[yy * w + xx];
                        int qr = (q >> 16) & 0xFF;
                        int qg = (q >> 8) & 0xFF;
                        int qb = q & 0xFF;
                        if (Math.abs(qr - cr) <= tol
                                && Math.abs(qg - cg) <= tol
                                && Math.abs(qb - cb) <= tol) {
                            sr += qr;
                            sg += qg;
                            sb += qb;
                            n++;
                        }
                    }
                }
                // n >= 1: the centre pixel always passes the test.
                int or = (int) Math.round(cr + (sr / (double) n - cr) * blend);
                int og = (int) Math.round(cg + (sg / (double) n - cg) * blend);
                int ob = (int) Math.round(cb + (sb / (double) n - cb) * blend);
                out[y * w + x] = (c & 0xFF000000) | (or << 16) | (og << 8) | ob;
            }
        }
        return out;
    }

    /**
     * Adaptive unsharp mask: blur with a fixed 5x5 Gaussian (separable), then
     * push each channel away from the blur by an amount that grows with
     * {@code s} - but only where the difference exceeds a small threshold.
     */
    static int[] sharpen(int[] px, int w, int h, double s) {
        // The weights sum to 1.0, so flat regions blur to themselves and are left unchanged.
        final double[] K = {0.054, 0.244, 0.404, 0.244, 0.054};
        double amount = 1.6 * s / 100.0;
        final int THRESH = 3; //max colour difference treated as "flat"
        // Separable blur on three channel arrays; edges clamp to the nearest pixel.
        int n = px.length;
        double[][] ch = new double[3][n];
        double[][] tmp = new double[3][n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double cr = 0, cg = 0, cb = 0;
                for (int k = -2; k <= 2; k++) {
                    int q = px[y * w + Math.max(0, Math.min(w - 1, x + k))];
                    cr += K[k + 2] * ((q >> 16) & 0xFF);
                    cg += K[k + 2] * ((q >> 8) & 0xFF);
                    cb += K[k + 2] * (q & 0xFF);
                }
                tmp[0][y * w + x] = cr;
                tmp[1][y * w + x] = cg;
                tmp[2][y * w + x] = cb;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 3; c++) {
                    double v = 0;
                    for (int k = -2; k <= 2; k++) {
                        v += K[k + 2] * tmp[c][Math.max(0, Math.min(h - 1,
                                y + k)) * w + x];
                    }
                    ch[c][y * w + x] = v;
                }
            }
        }
        int[] out = new int[px.length];
        for (int i = 0; i < out.length; i++) {
            int argb = px[i];
            int[] rgb = {(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF};
            for (int c = 0; c < 3; c++) {
                double diff = rgb[c] - ch[c][i];
                // Differences of 3 or less keep the pixel as is, leaving fine grain alone.
                // Example: s = 50 gives amount 0.8; value 120 against blur 110 becomes 128.
                if (Math.abs(diff) > THRESH) {
                    rgb[c] = (int) Math.max(0, Math.min(255,
                            Math.round(rgb[c] + amount * diff)));
                }
            }
            out[i] = (argb & 0xFF000000) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        }
        return out;
    }

    // ---------- background removal ----------

    /**
     * Apply the portrait adjustment chain to {@code src}: rotate/flip,
     * remove the background (when {@code bg=white}, using {@code bgMode}:
     * {@code ai}, the default, or any other value for the plain-backdrop
     * method only), brightness/contrast, and an optional {@code pad}.
     * Crop/resize is applied separately by {@link #apply}.
     */
    public static BufferedImage prepare(BufferedImage src, Map<String, Object> t) {
        double rot = doubleOf(t, "rotate", 0);
        boolean flipH = CardRenderer.b(t.get("flipH"));
        boolean flipV = CardRenderer.b(t.get("flipV"));
        BufferedImage img = transform(src, rot, flipH, flipV);
        float[] fg = null;
        if ("white".equalsIgnoreCase(CardRenderer.s(t.get("bg"), ""))) {
            // The mask is computed on the rotated/flipped frame, before brightness/contrast. The
            // key holds only rotation, flips, mode and size, e.g. "90.0|true|false|ai|50x100", so
            // moving the brightness or contrast sliders reuses the cached mask.
            fg = mask(src, rot + "|" + flipH + "|" + flipV, img,
                    CardRenderer.s(t.get("bgMode"), "ai"));
        }
        img = adjust(img, doubleOf(t, "brightness", 0), doubleOf(t, "contrast", 0));
        // fg was computed from the transformed frame, and adjust keeps that frame's size, so the
        // mask and the adjusted pixels still line up pixel for pixel.
        if (fg != null) {
            img = Matting.onColour(img, fg, 0xFFFFFF);
        }
        return pad(img, doubleOf(t, "pad", 0));
    }

    /** One cached background mask. */
    private static final class MaskEntry {
        WeakReference<BufferedImage> src;
        String key;
        float[] alpha;
        String note;
    }

    /**
     * Cached lookup for the background-removal mask of the transformed image
     * {@code img}. An entry matches when it was computed for the same
     * {@code src} object and the same rotation/flip state, mode and size.
     * The four most recent results are kept, newest first; the oldest is
     * evicted. Returns null when no background could be removed.
     */
    static synchronized float[] mask(BufferedImage src, String base,
            BufferedImage img, String bgMode) {
        // The key includes the transformed image's dimensions, so a mask is
        // only reused for a frame of the same size.
        String key = base + "|" + bgMode + "|" + img.getWidth() + "x" + img.getHeight();
        // Matching is by object identity on the weakly held source. Once that source is collected,
        // get() returns null and never equals a live src, so stale entries just age out. A cached
        // null mask also counts as a hit, so a failed removal is not retried for the same photo
        // and settings.
        for (MaskEntry e : MASKS) {
            if (e.src.get() == src && e.key.equals(key)) {
                note = e.note; // keep the panel's hint in step with the active photo
                return e.alpha;
            }
        }

        // No cached entry -> compute. In "ai" mode the Segmenter runs first;
        // if it is unavailable or finds nothing, the plain-backdrop method is
        // tried. No mask at all means no removal.
        float[] fg = null;
        // Both messages can be joined: the start failure first, then the plain-backdrop result.
        String msg = "";
        if ("ai".equalsIgnoreCase(bgMode)) {
            Segmenter seg = Segmenter.get();
            if (seg != null) {
                fg = seg.foreground(img);
            } else {
                msg = "The AI person finder could not start ("
                        + Segmenter.error()
                        + ") - the plain-backdrop method was used. ";
            }
        }
        if (fg == null) {
            fg = Matting.plainBackdrop(img);
            if (fg == null) {
                msg += "The background isn't plain enough to remove"
                        + ("ai".equalsIgnoreCase(bgMode)
                        ? "" : " without the AI person finder (Settings)")
                        + " - the picture is unchanged.";
            }
        }

        MaskEntry entry = new MaskEntry();
        entry.src = new WeakReference<BufferedImage>(src);
        entry.key = key;
        entry.alpha = fg;
        entry.note = msg;
        // The newest entry goes first and only four are kept.
        MASKS.addFirst(entry);
        while (MASKS.size() > 4) {
            MASKS.removeLast();
        }
        // Set on a miss too, including "" when removal worked, so the panel's hint always matches
        // the last call.
        note = msg;
        return fg;
    }

    /**
     * Add {@code frac} (clamped to 0..0.5) of the image width (left/right) and
     * height (top/bottom) as margin. Unless the image has transparency, the
     * margin is filled with the sampled edge colour. No-op for a negligible pad.
     */
    public static BufferedImage pad(BufferedImage src, double frac) {
        double f = Math.max(0, Math.min(0.5, frac));
        if (f < 0.001) {
            return src;
        }
        int w = src.getWidth(), h = src.getHeight();
        // frac 0.1 on 600x800 adds 60 and 80 pixels per side, giving 720x960.
        int px = (int) Math.round(w * f), py = (int) Math.round(h * f);
        BufferedImage out = new BufferedImage(w + 2 * px, h + 2 * py,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // With transparency the margin stays fully transparent, since a new ARGB image starts as
        // all zeros.
        if (!hasAlpha(src)) {
            g.setColor(new Color(edgeColour(src)));
            g.fillRect(0, 0, out.getWidth(), out.getHeight());
        }
        g.drawImage(src, px, py, null);
        g.dispose();
        return out;
    }

    /** The average RGB colour of a thin band along the image's edges (white if none sampled). */
    static int edgeColour(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // For 1000x800, ring = 16 and step = 2. Only sampled pixels within ring of an edge are
        // counted.
        int ring = Math.max(1, Math.min(w, h) / 50);
        int step = Math.max(1, Math.max(w, h) / 400);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                if (x >= ring && x < w - ring && y >= ring && y < h - ring) {
                    continue;
                }
                int p = img.getRGB(x, y);
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
                n++;
            }
        }
        // Integer channel averages, with no alpha bits; Color(int) makes the fill opaque.
        return n == 0 ? 0xFFFFFF : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    // ---------- crop ----------

    /**
     * Render the final portrait: prepare() the adjustments, crop a
     * {@code cw x ch} fraction with its top-left at ({@code cx,cy}),
     * optionally resize to {@code outW x outH} (a missing side follows the
     * crop's aspect ratio), then denoise + sharpen.
     */
    public static BufferedImage apply(BufferedImage src, Map<String, Object> t) {
        BufferedImage img = prepare(src, t);
        int w = img.getWidth(), h = img.getHeight();
        double cx = clamp(doubleOf(t, "cx", 0));
        double cy = clamp(doubleOf(t, "cy", 0));
        // The width is capped so the crop ends at the right edge. Example: w = 800, cx = 0.25, cw
        // = 0.5 gives ix = 200 and iw = 400.
        double cw = Math.min(1.0 - cx, Math.max(0.001, doubleOf(t, "cw", 1)));
        double ch = Math.min(1.0 - cy, Math.max(0.001, doubleOf(t, "ch", 1)));
        int ix = (int) Math.round(cx * w);
        int iy = (int) Math.round(cy * h);
        int iw = Math.max(1, Math.min(w - ix, (int) Math.round(cw * w)));
        int ih = Math.max(1, Math.min(h - iy, (int) Math.round(ch * h)));
        BufferedImage view = img.getSubimage(ix, iy, iw, ih);
        int ow = (int) doubleOf(t, "outW", 0);
        int oh = (int) doubleOf(t, "outH", 0);
        if (ow > 0 && oh <= 0) {
            // A missing side keeps the crop's aspect ratio: outW 300 on a 400x600 crop gives outH
            // 450.
            oh = Math.max(1, (int) Math.round((double) (ow * ih) / iw));
        }
        if (oh > 0 && ow <= 0) {
            ow = Math.max(1, (int) Math.round((double) (oh * iw) / ih));
        }
        double dn = doubleOf(t, "denoise", 0);
        double sh = doubleOf(t, "sharpen", 0);
        // Resizes only when the requested size differs from the crop.
        if (ow > 0 && oh > 0 && (ow != iw || oh != ih)) {
            return enhance(resize(view, ow, oh), dn, sh);
        }
        // Copy the subimage into an image of its own.
        BufferedImage copy = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(view, 0, 0, null);
        g.dispose();
        return enhance(copy, dn, sh);
    }

    static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** True when the image has an alpha channel and a sampled pixel has alpha below 250. */
    public static boolean hasAlpha(BufferedImage img) {
        // Opaque colour models return at once without scanning.
        if (!img.getColorModel().hasAlpha()) {
            return false;
        }
        int w = img.getWidth(), h = img.getHeight();
        // Samples about 64 points along the shorter side. Alpha of 250 or more counts as opaque,
        // so almost-opaque pixels do not switch the pad fill off.
        int step = Math.max(1, Math.min(w, h) / 64);
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                if ((img.getRGB(x, y) >>> 24) < 250) {
                    return true;
                }
            }
        }
        return false;
    }
}
