/*
 * Removes a portrait's background by running a segmentation network stored as a compact binary
 * graph. get() loads and parses the model resource once into per-op int arrays and one flat weight
 * array. foreground() turns a photo into a normalised CHW input, and run() executes the ops in
 * file order over a table of tensors, dropping those each op's free list names. The single-channel
 * result is stretched to 0..1, scaled to the photo's size and handed to Matting. Tensors are plain
 * float arrays in channel, row, column order, and conv spreads its work over a parallel stream.
 */
package garmedor.engine;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Background removal for a portrait photo: a small segmentation network, run in plain Java
 * over the graph and weights in u2netp.bsm, whose output is refined by {@link Matting}.
 */
final class Segmenter {

    /**
     * Per-channel values in red, green, blue order; input() subtracts the mean and divides by the
     * deviation after scaling each channel by the brightest value.
     */
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD = {0.229f, 0.224f, 0.225f};

    /**
     * Op type codes, read as the first byte of each op in the model file; the constructor and
     * run() both dispatch on them.
     */
    private static final int CONV = 1, RELU = 2, POOL = 3, RESIZE = 4, CONCAT = 5, ADD = 6, SIGMOID = 7;

    /**
     * Set once under the lock in get(); volatile so the unlocked first read sees a fully built
     * instance.
     */
    private static volatile Segmenter INST;
    /**
     * Why the last load failed; reset to empty after a successful one.
     */
    private static String err = "";
    /**
     * Side of the square input, read from the model header; the input tensor is [3,size,size].
     */
    final int size;
    final int nTensors;
    final int outId;
    /**
     * The graph as flat int arrays, one per op: its type first, then its tensor ids and parameters.
     */
    final int[][] ops;
    /**
     * For each op, the tensor ids run() sets to null after that op, so intermediate tensors can be
     * collected.
     */
    final int[][] frees;
    /**
     * All weights and biases in one array; each conv op addresses its slice through the offsets
     * stored in the op.
     */
    final float[] w;

    /**
     * Reads, in order, the magic, the version, the header ints, each op followed by its free list,
     * then the raw weights; any mismatch throws, which get() records in error().
     */
    private Segmenter(DataInputStream in) throws Exception {
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"BSM1".equals(new String(magic, "US-ASCII"))) {
            throw new IllegalStateException("not a BSM1 model");
        }
        int version = in.readInt();
        if (version != 1) {
            throw new IllegalStateException("model version " + version);
        }
        size = in.readInt();
        nTensors = in.readInt();
        int nOps = in.readInt();
        int nWeights = in.readInt();
        // Only the value 1 selects two-byte weights; any other value means four-byte floats.
        boolean fp16 = in.readInt() == 1;
        outId = in.readInt();
        ops = new int[nOps][];
        frees = new int[nOps][];
        for (int i = 0; i < nOps; i++) {
            int type = in.readByte();
            // Fixed int counts per type: ten for CONV, four for RESIZE, three for ADD, two (input
            // and output) for RELU, POOL and SIGMOID; -1 marks CONCAT's variable count and -2 an
            // unknown type.
            int params = type == CONV ? 10 : type == CONCAT ? -1 : type == ADD ? 3
                    : type == RESIZE ? 4 : type == RELU || type == POOL || type == SIGMOID ? 2 : -2;
            if (params == -2) {
                throw new IllegalStateException("op " + type);
            }
            int[] op;
            if (params < 0) {
                int nIn = in.readInt();
                // CONCAT layout is type, input count, the inputs, then the output, so three inputs
                // give an array of six ints.
                op = new int[nIn + 3];
                op[0] = type;
                op[1] = nIn;
                for (int k = 0; k < nIn + 1; k++) {  // the nIn inputs, then the output
                    op[2 + k] = in.readInt();
                }
            } else {
                // Fixed layout: the type at index 0 and the file's ints from index 1 on, which
                // run() indexes directly.
                op = new int[params + 1];
                op[0] = type;
                for (int k = 0; k < params; k++) {
                    op[1 + k] = in.readInt();
                }
            }
            ops[i] = op;
            int nf = in.readInt();
            frees[i] = new int[nf];
            for (int k = 0; k < nf; k++) {
                frees[i][k] = in.readInt();
            }
        }
        w = new float[nWeights];
        byte[] raw = new byte[nWeights * (fp16 ? 2 : 4)];
        in.readFully(raw);
        // ByteBuffer reads big-endian by default, the same byte order DataInputStream used for the
        // header.
        ByteBuffer bb = ByteBuffer.wrap(raw);
        // Weights are stored as half or single precision floats.
        if (fp16) {
            for (int k = 0; k < nWeights; k++) {
                w[k] = halfToFloat(bb.getShort());
            }
        } else {
            for (int k = 0; k < nWeights; k++) {
                w[k] = bb.getFloat();
            }
        }
    }

    /**
     * IEEE half to float, by bits: 1 sign, 5 exponent (bias 15), 10 mantissa; zero exponent
     * as zero or subnormal, all ones as infinity or NaN, anything else as a normal number with
     * the exponent rebased to float's bias of 127.
     */
    static float halfToFloat(short h) {
        int s = (h & 0xFFFF) >>> 15;
        int e = (h >>> 10) & 0x1F;
        int m = h & 0x3FF;
        int bits;
        if (e == 0) {
            if (m == 0) {
                bits = s << 31;
            } else {  // subnormal: value = m * 2^-24
                float f = m / 1024f * (float) Math.pow(2, -14);
                return s != 0 ? -f : f;
            }
        } else if (e == 0x1F) {
            // The mantissa moved from 10 to 23 bits keeps a NaN a NaN and leaves infinity with a
            // zero mantissa.
            bits = (s << 31) | 0x7F800000 | (m << 13);
        } else {
            // Example: 0x3C00 has e=15 and m=0, so the float exponent is 127 and the value is 1.0.
            bits = (s << 31) | ((e - 15 + 127) << 23) | (m << 13);
        }
        return Float.intBitsToFloat(bits);
    }

    /** The loaded model, or null with error() holding why not. */
    static Segmenter get() {
        // Unlocked fast path, so after a successful load no call takes the lock.
        Segmenter i = INST;
        if (i != null) {
            return i;
        }
        synchronized (Segmenter.class) {
            if (INST != null) {
                return INST;
            }
            // The resource is read whole into memory, so the constructor parses from a byte array.
            try (InputStream src = Segmenter.class.getResourceAsStream("u2netp.bsm")) {
                if (src == null) {
                    throw new IllegalStateException("u2netp.bsm is not in BadgeEngine.jar");
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = src.read(buf)) > 0;) {
                    bo.write(buf, 0, n);
                }
                INST = new Segmenter(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
                err = "";
            } catch (Throwable t) {
                // INST stays null here, so a later call tries the load again.
                err = t.toString();
            }
            return INST;
        }
    }

    static String error() {
        return err;
    }

    /**
     * At least 1; conv uses it to size its row bands.
     */
    static final int CORES = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * A tensor of c channels, each h rows by w columns, in one channel-major array: element
     * (ch,y,x) is at (ch*h + y)*w + x.
     */
    static final class T {
        final int c, h, w;
        final float[] d;

        T(int c, int h, int w) {
            this.c = c;
            this.h = h;
            this.w = w;
            this.d = new float[c * h * w];
        }

        /**
         * Wraps the given array as it is, which run() uses for the input.
         */
        T(int c, int h, int w, float[] d) {
            this.c = c;
            this.h = h;
            this.w = w;
            this.d = d;
        }
    }

    /**
     * Direct convolution with dilation and zero padding: per output pixel the bias, then
     * over (ic, ky, kx) the input times the weight, then an optional relu. Four output
     * channels are worked on at once over a band of rows, the bands in parallel.
     */
    T conv(T in, int oc, int k, int dilation, int pad, boolean relu, int wOff, int bOff) {
        int ic = in.c, ih = in.h, iw = in.w;
        // Stride is always one. Example: ih=320, k=3, dilation=2, pad=2 give 320+4-4=320, the same
        // height.
        int oh = ih + 2 * pad - dilation * (k - 1);
        int ow = iw + 2 * pad - dilation * (k - 1);
        T out = new T(oc, oh, ow);
        // Weights for output channel o start at wOff + o*ic*k*k, ordered by input channel, kernel
        // row, then kernel column; the bias of o is at bOff + o.
        float[] id = in.d, od = out.d, W = w;
        int plane = ih * iw, oplane = oh * ow;
        int tiles = (oc + 3) / 4;
        // Bands sized for about four tasks per core. Example: oh=320, oc=16 (four tiles) and 8
        // cores give ceil(1280/32)=40 rows, so 8 bands and 32 tasks.
        int rowsPer = Math.max(1, Math.min(oh, (int) Math.ceil((double) (oh * tiles) / (double) (4 * CORES))));
        int segs = (oh + rowsPer - 1) / rowsPer;
        java.util.stream.IntStream.range(0, tiles * segs).parallel().forEach(ti -> {
            int tile = ti / segs;
            int r0 = (ti % segs) * rowsPer;
            int r1 = Math.min(oh, r0 + rowsPer);
            int o0 = tile * 4;
            int rn = Math.min(4, oc - o0);
            // Each task owns its accumulators and writes only its own channels and rows of the
            // output, so tasks share no writable state.
            float[] a0 = new float[ow], a1 = new float[ow], a2 = new float[ow], a3 = new float[ow];
            float[] shift = new float[ow];
            float[][] acc = {a0, a1, a2, a3};
            for (int oy = r0; oy < r1; oy++) {
                for (int r = 0; r < 4; r++) {
                    // Lanes past the last real channel start at zero and get zero weights; they
                    // are never written out.
                    float b = r < rn ? W[bOff + o0 + r] : 0f;
                    Arrays.fill(acc[r], b);
                }
                for (int c = 0; c < ic; c++) {
                    int base = c * plane;
                    for (int ky = 0; ky < k; ky++) {
                        // Kernel rows falling above or below the image add nothing, which is the
                        // zero padding in the vertical direction.
                        int iy = oy + ky * dilation - pad;
                        if (iy < 0 || iy >= ih) {
                            continue;
                        }
                        int rb = base + iy * iw;
                        for (int kx = 0; kx < k; kx++) {
                            int wi = (c * k + ky) * k + kx;
                            float q0 = W[wOff + o0 * (ic * k * k) + wi];
                            float q1 = rn > 1 ? W[wOff + (o0 + 1) * (ic * k * k) + wi] : 0f;
                            float q2 = rn > 2 ? W[wOff + (o0 + 2) * (ic * k * k) + wi] : 0f;
                            float q3 = rn > 3 ? W[wOff + (o0 + 3) * (ic * k * k) + wi] : 0f;
                            int s = kx * dilation - pad;
                            // x0..x1 are the output columns whose input column ox+s lies inside
                            // the row. Example: k=3, pad=1, dilation=1, kx=0 give s=-1 and x0=1,
                            // so column 0 reads padding.
                            int x0 = Math.max(0, -s), x1 = Math.min(ow, iw - s);
                            if (x1 <= x0) {
                                continue;
                            }
                            // The input row shifted by s, zero where it falls outside the image.
                            if (x0 > 0) {
                                Arrays.fill(shift, 0, x0, 0f);
                            }
                            System.arraycopy(id, rb + (x0 + s), shift, x0, x1 - x0);
                            if (x1 < ow) {
                                Arrays.fill(shift, x1, ow, 0f);
                            }
                            for (int ox = 0; ox < ow; ox++) {
                                float v = shift[ox];
                                a0[ox] += q0 * v;
                                a1[ox] += q1 * v;
                                a2[ox] += q2 * v;
                                a3[ox] += q3 * v;
                            }
                        }
                    }
                }
                // Only the rn real channels are stored, with relu applied here when the op's flag
                // asks for it.
                for (int r = 0; r < rn; r++) {
                    float[] acc2 = acc[r];
                    int ob = ((o0 + r) * oplane + oy * ow);
                    if (relu) {
                        for (int ox = 0; ox < ow; ox++) {
                            float v = acc2[ox];
                            od[ob + ox] = v > 0f ? v : 0f;
                        }
                    } else {
                        System.arraycopy(acc2, 0, od, ob, ow);
                    }
                }
            }
        });
        return out;
    }

    /**
     * Elementwise into a new tensor, leaving the input as it was.
     */
    static T relu(T in) {
        T out = new T(in.c, in.h, in.w);
        for (int i = 0; i < out.d.length; i++) {
            out.d[i] = Math.max(0f, in.d[i]);
        }
        return out;
    }

    static T sigmoid(T in) {
        T out = new T(in.c, in.h, in.w);
        for (int i = 0; i < out.d.length; i++) {
            out.d[i] = (float) (1.0 / (1.0 + Math.exp(-in.d[i])));
        }
        return out;
    }

    /**
     * Elementwise sum into a new tensor of a's shape; b needs at least as many elements as a.
     */
    static T add(T a, T b) {
        T out = new T(a.c, a.h, a.w);
        for (int i = 0; i < out.d.length; i++) {
            out.d[i] = a.d[i] + b.d[i];
        }
        return out;
    }

    /**
     * Joins along the channel axis: in channel-major layout each part is one contiguous block, so
     * the parts are copied one after another and must share the first part's height and width.
     */
    static T concat(T[] ts) {
        int c = 0;
        for (T t : ts) {
            c += t.c;
        }
        T out = new T(c, ts[0].h, ts[0].w);
        int at = 0;
        for (T t : ts) {
            System.arraycopy(t.d, 0, out.d, at, t.d.length);
            at += t.d.length;
        }
        return out;
    }

    /**
     * Max of each 2x2 block, ceil mode: at an odd edge the last row or column is used twice.
     */
    static T pool(T in) {
        int ih = in.h, iw = in.w;
        // Example: ih=5 gives oh=3, and the last output row uses y0=y1=4.
        int oh = (ih + 1) / 2, ow = (iw + 1) / 2;
        T out = new T(in.c, oh, ow);
        for (int c = 0; c < in.c; c++) {
            int ib = c * ih * iw, ob = c * oh * ow;
            for (int y = 0; y < oh; y++) {
                int y0 = y * 2, y1 = Math.min(y * 2 + 1, ih - 1);
                for (int x = 0; x < ow; x++) {
                    int x0 = x * 2, x1 = Math.min(x * 2 + 1, iw - 1);
                    float a = in.d[ib + y0 * iw + x0], b = in.d[ib + y0 * iw + x1],
                            d = in.d[ib + y1 * iw + x0], e = in.d[ib + y1 * iw + x1];
                    out.d[ob + y * ow + x] = Math.max(Math.max(a, b), Math.max(d, e));
                }
            }
        }
        return out;
    }

    /**
     * Bilinear, align-corners off.
     */
    static T resize(T in, int oh, int ow) {
        int ih = in.h, iw = in.w;
        T out = new T(in.c, oh, ow);
        int[] ys = new int[oh], ye = new int[oh], xs = new int[ow], xe = new int[ow];
        float[] wy = new float[oh], wx = new float[ow];
        coeffs(ih, oh, ys, ye, wy);
        coeffs(iw, ow, xs, xe, wx);
        for (int c = 0; c < in.c; c++) {
            int ib = c * ih * iw, ob = c * oh * ow;
            for (int y = 0; y < oh; y++) {
                int r0 = ib + ys[y] * iw, r1 = ib + ye[y] * iw;
                float fy = wy[y];
                for (int x = 0; x < ow; x++) {
                    float fx = wx[x];
                    int x0 = xs[x], x1 = xe[x];
                    float top = in.d[r0 + x0] * (1 - fx) + in.d[r0 + x1] * fx;
                    float bot = in.d[r1 + x0] * (1 - fx) + in.d[r1 + x1] * fx;
                    out.d[ob + y * ow + x] = top * (1 - fy) + bot * fy;
                }
            }
        }
        return out;
    }

    /**
     * For each output index, the two input indices to blend and the weight of the upper one, from
     * the source position (i+0.5)/scale-0.5 clamped to the input. Example: 2 to 4 samples, scale
     * 2, i=1 gives pos 0.25, so lo 0, hi 1, frac 0.25.
     */
    private static void coeffs(int iSize, int oSize, int[] lo, int[] hi, float[] frac) {
        float scale = (float) oSize / (float) iSize;
        for (int i = 0; i < oSize; i++) {
            // A single output sample takes input index 0.
            float pos = oSize > 1 ? ((i + 0.5f) / scale - 0.5f) : 0f;
            pos = Math.max(0f, Math.min(pos, iSize - 1));
            int a = (int) Math.floor(pos);
            lo[i] = a;
            hi[i] = Math.min(a + 1, iSize - 1);
            frac[i] = pos - a;
        }
    }

    /**
     * The network's input tensor: the photo scaled to the model's square size, divided by
     * its brightest channel value and normalised with MEAN and STD, in CHW order.
     */
    float[] input(BufferedImage img) {
        BufferedImage sq = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sq.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Fitted to twice the model's size first, then drawn at the model's size.
        g.drawImage(ImageTools.fit(img, Math.max(size * 2, 1)), 0, 0, size, size, null);
        g.dispose();
        int[] px = sq.getRGB(0, 0, size, size, null, 0, size);
        // Starts at 1 so an all-black image divides by 1, not zero.
        int lightest = 1;
        for (int p : px) {
            int y = Math.max(p >> 16 & 0xFF, Math.max(p >> 8 & 0xFF, p & 0xFF));
            lightest = Math.max(lightest, y);
        }
        // Example: if the brightest channel value is 200, a value of 200 becomes 1.0 before MEAN
        // and STD apply.
        float range = lightest;
        int n = size * size;
        // All red values, then all green, then all blue, matching the layout run() expects for
        // tensor 0.
        float[] in = new float[3 * n];  // CHW
        for (int i = 0; i < n; i++) {
            int p = px[i];
            float r = ((p >> 16 & 0xFF) / range - MEAN[0]) / STD[0];
            float gg = ((p >> 8 & 0xFF) / range - MEAN[1]) / STD[1];
            float b = ((p & 0xFF) / range - MEAN[2]) / STD[2];
            in[i] = r;
            in[n + i] = gg;
            in[2 * n + i] = b;
        }
        return in;
    }

    /**
     * The soft matte at the photo's size, values 0..1: the network's output normalised by
     * its own extremes, scaled up and refined.
     */
    float[] foreground(BufferedImage img) {
        T mask = new T(1, size, size, run(input(img)));
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float v : mask.d) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // The floor keeps a flat output from dividing by zero. Example: lo 0.2 and hi 0.7 map 0.45
        // to 0.5.
        float range = Math.max(1e-6f, hi - lo);
        for (int i = 0; i < mask.d.length; i++) {
            mask.d[i] = (mask.d[i] - lo) / range;
        }
        // resize takes height before width and yields one value per photo pixel, row by row.
        float[] fg = resize(mask, img.getHeight(), img.getWidth()).d;
        float[] chained = Matting.refine(img, fg);
        // Refined again only if filling from the backdrop changed the matte.
        float[] backdrop = Matting.fillFromBackdrop(img, chained);
        return backdrop == chained ? chained : Matting.refine(img, backdrop);
    }

    /** Runs the graph on a [3,size,size] CHW input and returns the output tensor's data. */
    float[] run(float[] input) {
        // Tensor ids index this table; each op reads tensors written by earlier ops, so the file's
        // op order must already be a valid execution order.
        T[] ts = new T[nTensors];
        ts[0] = new T(3, size, size, input);
        for (int i = 0; i < ops.length; i++) {
            int[] op = ops[i];
            switch (op[0]) {
                case CONV:
                    // CONV operands: input and output ids, then output channels, kernel size,
                    // dilation, padding, relu flag, weight offset and bias offset at indices 4 to
                    // 10.
                    ts[op[2]] = conv(ts[op[1]], op[4], op[5], op[6], op[7], op[8] == 1, op[9], op[10]);
                    break;
                case RELU:
                    ts[op[2]] = relu(ts[op[1]]);
                    break;
                case POOL:
                    ts[op[2]] = pool(ts[op[1]]);
                    break;
                case RESIZE:
                    // The target height and width come from the op itself.
                    ts[op[2]] = resize(ts[op[1]], op[3], op[4]);
                    break;
                case CONCAT: {
                    int nIn = op[1];
                    T[] parts = new T[nIn];
                    for (int k = 0; k < nIn; k++) {
                        parts[k] = ts[op[2 + k]];
                    }
                    ts[op[2 + nIn]] = concat(parts);
                    break;
                }
                case ADD:
                    // ADD keeps its two inputs first and its output third.
                    ts[op[3]] = add(ts[op[1]], ts[op[2]]);
                    break;
                case SIGMOID:
                    ts[op[2]] = sigmoid(ts[op[1]]);
                    break;
                default:
                    throw new IllegalStateException("op " + op[0]);
            }
            // Tensors no later op needs are dropped.
            for (int f : frees[i]) {
                ts[f] = null;
            }
        }
        // The output id must not be in any free list, or its slot is null by now.
        return ts[outId].d;
    }
}
