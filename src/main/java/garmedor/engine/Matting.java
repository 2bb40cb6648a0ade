/*
 * Computes and uses foreground alpha mattes, where 1 marks the figure and 0 the backdrop, stored
 * as row-major float arrays of width times height. plainBackdrop builds a matte from scratch: it
 * fits a smooth quadratic colour surface to the image edges, flood-fills the pixels that match it,
 * and finishes with refine. fillFromBackdrop instead extends an existing coarse matte with
 * regions, connected to the figure, that a similarly fitted wall surface does not explain. refine
 * snaps a matte to image edges with a colour guided filter built on the box mean. portrait and
 * onColour take a finished matte: portrait derives a head-based crop and tone corrections, and
 * onColour composites the figure over a flat colour.
 */
package garmedor.engine;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Matting {

    private Matting() {}

    /**
     * Diagnostic text with the residual noise and the share of wall pixels that fit.
     * fillFromBackdrop overwrites it once its surface fit completes, and it is volatile so other
     * threads see the latest write.
     */
    static volatile String lastPlain = "";

    /**
     * Longest side, in pixels, at which refine runs the guided filter; larger images are scaled
     * down to it and the result is scaled back up.
     */
    static final int WORK = 1000;

    /**
     * Filters coarse with the image colours as guide so the matte's edges follow the picture.
     * coarse must hold one value per pixel of src. For example, a 4000x3000 image gets s=0.25 and
     * is filtered at 1000x750.
     */
    static float[] refine(BufferedImage src, float[] coarse) {
        int W0 = src.getWidth(), H0 = src.getHeight();
        double s = Math.min(1.0, WORK / (double) Math.max(W0, H0));
        int W = Math.max(1, (int)Math.round(W0 * s)), H = Math.max(1, (int)Math.round(H0 * s));
        BufferedImage img = s < 1.0 ? ImageTools.resize(src, W, H) : src;
        float[] g = s < 1.0 ? Segmenter.resize(new Segmenter.T(1, H0, W0, coarse), H, W).d : coarse;
        float[][] guide = channels(img);
        // The radius grows with the image: a short side of 750 gives round(10.7)=11, and it is
        // never below 2.
        int r = Math.max(2, Math.round(Math.min(W, H) / 70f));
        float[] a = guided(guide, g, W, H, r, 0.0001f);
        // Stretches the values so that anything at or below 0.04 becomes 0 and anything at or
        // above 0.96 becomes 1, while 0.5 stays 0.5, turning near-certain values into hard ones.
        float lo = 0.04f;
        for (int i = 0; i < a.length; i++) {
            float v = (a[i] - lo) / 0.92f;
            a[i] = v < 0 ? 0 : (v > 1 ? 1 : v);
        }
        return s < 1.0 ? Segmenter.resize(new Segmenter.T(1, H, W, a), H0, W0).d : a;
    }

    /**
     * Splits packed pixels into red, green and blue planes scaled to 0..1; alpha is dropped.
     */
    static float[][] channels(BufferedImage img) {
        int W = img.getWidth(), H = img.getHeight();
        int[] px = img.getRGB(0, 0, W, H, null, 0, W);
        float[][] ch = new float[3][px.length];
        for (int i = 0; i < px.length; i++) {
            ch[0][i] = ((px[i] >> 16) & 0xFF) / 255f;
            ch[1][i] = ((px[i] >> 8) & 0xFF) / 255f;
            ch[2][i] = (px[i] & 0xFF) / 255f;
        }
        return ch;
    }

    /**
     * In every window of radius r, fits p by least squares as a linear function of the three
     * colour channels (a·I + b). It then averages each pixel's coefficients over the windows that
     * cover it and applies them to that pixel's colour, so the output keeps the edges of I. eps
     * regularises the colour covariance, so flat windows fall back toward the mean of p.
     */
    static float[] guided(float[][] I, float[] p, int W, int H, int r, float eps) {
        int n = W * H;
        float[] m0 = box(I[0], W, H, r), m1 = box(I[1], W, H, r), m2 = box(I[2], W, H, r);
        float[] mp = box(p, W, H, r);
        float[] tmp = new float[n];
        float[][] Cip = new float[3][];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < n; i++) tmp[i] = I[c][i] * p[i];
            Cip[c] = box(tmp, W, H, r);
        }
        float[][] mI = {m0, m1, m2};
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < n; i++) Cip[c][i] -= mI[c][i] * mp[i];
        // Only the six distinct entries of the symmetric 3x3 colour covariance are built, in the
        // order 00, 01, 02, 11, 12, 22.
        int[][] idx = {{0,0},{0,1},{0,2},{1,1},{1,2},{2,2}};
        float[][] Cii = new float[6][];
        for (int t = 0; t < 6; t++) {
            int a = idx[t][0], b = idx[t][1];
            for (int i = 0; i < n; i++) tmp[i] = I[a][i] * I[b][i];
            Cii[t] = box(tmp, W, H, r);
            for (int i = 0; i < n; i++) Cii[t][i] -= mI[a][i] * mI[b][i];
        }
        float[] ax = new float[n], ay = new float[n], az = new float[n], bb = new float[n];
        for (int i = 0; i < n; i++) {
            double s00 = Cii[0][i] + eps, s01 = Cii[1][i], s02 = Cii[2][i];
            double s11 = Cii[3][i] + eps, s12 = Cii[4][i];
            double s22 = Cii[5][i] + eps;
            // These are the cofactors of the symmetric matrix. For a symmetric matrix they equal
            // the adjugate, so the adjugate times Cip divided by det solves the 3x3 system.
            double a00 = s11 * s22 - s12 * s12, a01 = s12 * s02 - s01 * s22, a02 = s01 * s12 - s11 * s02;
            double a11 = s00 * s22 - s02 * s02, a12 = s02 * s01 - s00 * s12;
            double a22 = s00 * s11 - s01 * s01;
            double det = s00 * a00 + s01 * a01 + s02 * a02;
            if (Math.abs(det) < 1e-12) det = 1e-12;
            double b0 = Cip[0][i], b1 = Cip[1][i], b2 = Cip[2][i];
            double x = (a00 * b0 + a01 * b1 + a02 * b2) / det;
            double y = (a01 * b0 + a11 * b1 + a12 * b2) / det;
            double z = (a02 * b0 + a12 * b1 + a22 * b2) / det;
            ax[i] = (float)x; ay[i] = (float)y; az[i] = (float)z;
            // The offset b makes each window's fit pass through the mean of p at the mean colour.
            bb[i] = (float)(mp[i] - x * m0[i] - y * m1[i] - z * m2[i]);
        }
        float[] ma = box(ax, W, H, r), mb2 = box(ay, W, H, r), mc = box(az, W, H, r), md = box(bb, W, H, r);
        float[] out = new float[n];
        for (int i = 0; i < n; i++)
            out[i] = ma[i] * I[0][i] + mb2[i] * I[1][i] + mc[i] * I[2][i] + md[i];
        return out;
    }

    /**
     * Returns the mean over the (2r+1)-square window around each pixel, clipped at the borders and
     * divided by the number of pixels actually inside. A running row sum followed by a running
     * column sum makes the cost independent of r, and double sums limit drift from the repeated
     * adds and subtracts.
     */
    static float[] box(float[] in, int W, int H, int r) {
        int x, y;
        double sum;
        int n = W * H;
        double[] t = new double[n];
        for (y = 0; y < H; y++) {
            int row = y * W;
            sum = 0;
            // Seeds the sum with the window for x=0, which reaches to x=r or the row end.
            for (x = 0; x <= Math.min(r, W - 1); x++) sum += in[row + x];
            for (x = 0; x < W; x++) {
                t[row + x] = sum;
                // Slides the window from [x-r, x+r] to the window for x+1 by adding the pixel that
                // enters and dropping the one that leaves.
                int add = x + r + 1, rem = x - r;
                if (add < W) sum += in[row + add];
                if (rem >= 0) sum -= in[row + rem];
            }
        }
        float[] out = new float[n];
        for (x = 0; x < W; x++) {
            sum = 0;
            for (y = 0; y <= Math.min(r, H - 1); y++) sum += t[y * W + x];
            // This is the count of in-bounds columns: with r=2, x=0 gives 3 and a mid-row x gives
            // 5.
            int cx = Math.min(W - 1, x + r) - Math.max(0, x - r) + 1;
            for (y = 0; y < H; y++) {
                int cy = Math.min(H - 1, y + r) - Math.max(0, y - r) + 1;
                out[y * W + x] = (float)(sum / (cx * cy));
                int add = y + r + 1, rem = y - r;
                if (add < H) sum += t[add * W + x];
                if (rem >= 0) sum -= t[rem * W + x];
            }
        }
        return out;
    }

    /**
     * Adds to the coarse matte any regions, connected to the figure, that a smooth model of the
     * backdrop wall fails to explain. The wall is taken as the low-matte pixels in the upper 65%
     * of rows at a working size of at most 600. coarse is returned unchanged when the wall is too
     * small, too noisy or poorly fitted, or when the addition is empty or covers more than 40% of
     * the image. Otherwise the result is the per-pixel max of coarse and the addition.
     */
    static float[] fillFromBackdrop(BufferedImage src, float[] coarse) {
        int W0 = src.getWidth(), H0 = src.getHeight();
        double s = Math.min(1.0, 600.0 / Math.max(W0, H0));
        int W = Math.max(8, (int)Math.round(W0 * s));
        int H = Math.max(8, (int)Math.round(H0 * s));
        BufferedImage img = s < 1.0 ? ImageTools.resize(src, W, H) : src;
        float[] g = s < 1.0 ? Segmenter.resize(new Segmenter.T(1, H0, W0, coarse), H, W).d : coarse;
        // Without scaling, the working size is exactly the source size, which undoes the minimum
        // of 8 so the arrays line up with coarse.
        if (s >= 1.0) { W = W0; H = H0; }
        int n = W * H;
        float[][] Ich = channels(img);
        // Uses brightness plus two opponent colour axes. The residual later weights brightness by
        // 0.16 in squared terms, so shading across the wall counts less than a change of hue.
        float[] L = new float[n], rg = new float[n], yb = new float[n];
        for (int i = 0; i < n; i++) {
            L[i] = (Ich[0][i] + Ich[1][i] + Ich[2][i]) / 3f;
            rg[i] = Ich[0][i] - Ich[1][i];
            yb[i] = (Ich[0][i] + Ich[1][i]) / 2f - Ich[2][i];
        }
        boolean[] wall = new boolean[n];
        int wallN = 0;
        for (int y = 0; y < H * 0.65; y++) for (int x = 0; x < W; x++) {
            int i = y * W + x;
            if (g[i] < 0.05f) { wall[i] = true; wallN++; }
        }
        if (wallN < n * 0.02) return coarse;
        boolean[] cur = wall.clone();
        float noise = 1f;
        float[] resid = new float[n];
        // Runs three fit rounds. Each round fits the current inliers, then keeps only the wall
        // pixels whose residual is under 2.5 times the median inlier residual (at least 0.02), so
        // objects in front of the wall stop pulling the surface.
        for (int it = 0; it < 3; it++) {
            List<int[]> pts = new ArrayList<>();
            int cN = 0;
            for (int i = 0; i < n; i++) if (cur[i]) cN++;
            if (cN < 50) return coarse;
            // Sampling every stride-th inlier caps the fit near 20000 points; for example, 50000
            // inliers give stride 2 and 25000 points.
            int stride = Math.max(1, cN / 20000);
            int k = 0;
            for (int i = 0; i < n; i++) if (cur[i] && (k++ % stride == 0)) pts.add(new int[]{i % W, i / W});
            double[] cL = fitQuadratic(pts, L, W, H);
            double[] cR = fitQuadratic(pts, rg, W, H);
            double[] cY = fitQuadratic(pts, yb, W, H);
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                int i = y * W + x;
                double u = (double) x / W, v = (double) y / H;
                double rL = L[i] - quad(cL, u, v);
                double rR = rg[i] - quad(cR, u, v);
                double rY2 = yb[i] - quad(cY, u, v);
                resid[i] = (float)Math.sqrt(rR * rR + rY2 * rY2 + 0.16 * rL * rL);
            }
            float[] wr = new float[cN];
            int k2 = 0;
            for (int i = 0; i < n; i++) if (cur[i]) wr[k2++] = resid[i];
            Arrays.sort(wr);
            noise = wr[cN / 2];
            float T = Math.max(0.02f, 2.5f * noise);
            for (int i = 0; i < n; i++) cur[i] = wall[i] && resid[i] < T;
        }
        int good = 0;
        // This is the same threshold as the last round, so good counts the wall pixels that the
        // final surface explains.
        float fit = Math.max(0.02f, 2.5f * noise);
        for (int i = 0; i < n; i++) {
            if (wall[i] && resid[i] < fit) good++;
        }
        lastPlain = String.format(Locale.ROOT, "noise %.3f, wall fit %.0f %%", noise, 100.0 * good / wallN);
        if (noise > 0.03f || good < wallN * 0.8) return coarse;
        // Builds a soft mismatch ramp from 0 at lo to 1 at hi = 2.2·lo. For example, noise 0.01
        // gives lo 0.03 and hi 0.066, and a residual of 0.048 maps to 0.5.
        float lo = Math.max(0.03f, 3.0f * noise);
        float hi = 2.2f * lo;
        float[] p = new float[n];
        for (int i = 0; i < n; i++) {
            float d = (resid[i] - lo) / (hi - lo);
            p[i] = d < 0 ? 0 : (d > 1 ? 1 : d);
        }
        boolean[] fill = new boolean[n];
        ArrayDeque<Integer> dq = new ArrayDeque<>();
        // Floods breadth-first from every confident figure pixel through 4-neighbours that clearly
        // differ from the wall, so only mismatch touching the figure is added.
        for (int i = 0; i < n; i++) if (g[i] > 0.5f) { fill[i] = true; dq.add(i); }
        if (dq.isEmpty()) return coarse;
        while (!dq.isEmpty()) {
            int i = dq.poll(), x = i % W, y = i / W;
            int[] nb = {x > 0 ? i - 1 : -1, x < W - 1 ? i + 1 : -1, y > 0 ? i - W : -1, y < H - 1 ? i + W : -1};
            for (int j : nb) if (j >= 0 && !fill[j] && p[j] > 0.5f) { fill[j] = true; dq.add(j); }
        }
        float[] add = new float[n];
        int nFill = 0;
        // Counts only pixels that coarse left as background, and gives them their soft value
        // rather than a hard 1.
        for (int i = 0; i < n; i++) if (fill[i] && g[i] <= 0.5f) { add[i] = p[i]; nFill++; }
        if (nFill == 0) return coarse;
        if (nFill > n * 0.4) return coarse;
        float[] addFull = s < 1.0 ? Segmenter.resize(new Segmenter.T(1, H, W, add), H0, W0).d : add;
        float[] outA = new float[coarse.length];
        // Because this takes the max, the coarse matte is only ever raised.
        for (int i = 0; i < outA.length; i++) outA[i] = Math.max(coarse[i], addFull[i]);
        return outA;
    }

    /**
     * Builds a matte without a prior mask. It samples the top rows, plus the side columns within
     * the upper 70% of rows, and fits a quadratic to each RGB channel. It then grows the backdrop
     * by flood fill from samples close to that surface. Returns null when the edges are too
     * varied, or when the grown region covers more than 95% or less than 3% of the image.
     * Otherwise the soft matte is scaled to the source size and passed through refine.
     */
    static float[] plainBackdrop(BufferedImage src) {
        final float EDGE = 0.03f;
        int W0 = src.getWidth(), H0 = src.getHeight();
        double s = Math.min(1.0, 400.0 / Math.max(W0, H0));
        int W = Math.max(8, (int)Math.round(W0 * s)), H = Math.max(8, (int)Math.round(H0 * s));
        float[][] Ich = channels(ImageTools.resize(src, W, H));
        int n = W * H;
        // The ring is 3% of the shorter side and at least 2 pixels wide; the bottom edge and the
        // lower 30% of the sides are never sampled.
        int ring = Math.max(2, Math.round(Math.min(W, H) * EDGE));
        List<int[]> pts = new ArrayList<>();
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            boolean border = y < ring, side = (x < ring || x >= W - ring) && y < H * 0.7;
            if (border || side) pts.add(new int[]{x, y});
        }
        double[][] coef = new double[3][];
        for (int c = 0; c < 3; c++) coef[c] = fitQuadratic(pts, Ich[c], W, H);
        float[] planeR = new float[n], planeG = new float[n], planeB = new float[n];
        float[] resid = new float[n];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int i = y * W + x;
            double u = (double) x / W, v = (double) y / H;
            planeR[i] = (float) quad(coef[0], u, v);
            planeG[i] = (float) quad(coef[1], u, v);
            planeB[i] = (float) quad(coef[2], u, v);
            double dr = Ich[0][i] - planeR[i], dg = Ich[1][i] - planeG[i], db = Ich[2][i] - planeB[i];
            resid[i] = (float) Math.sqrt(dr * dr + dg * dg + db * db);
        }
        float[] ed = new float[pts.size()];
        for (int i = 0; i < ed.length; i++) {
            int[] p = pts.get(i);
            ed[i] = resid[p[1] * W + p[0]];
        }
        Arrays.sort(ed);
        float median = ed.length > 0 ? ed[ed.length / 2] : 0.02f;
        // The threshold 0.08 is an RGB distance on the 0..1 scale; a larger median means the edges
        // are not one smooth backdrop.
        if (median > 0.08f) return null;
        // For example, a median of 0.02 gives lo 0.06 and hi 0.132; lo is never below 0.05.
        float lo = Math.max(0.05f, median * 3f), hi = lo * 2.2f;
        boolean[] flat = new boolean[n];
        ArrayDeque<Integer> dq = new ArrayDeque<>();
        for (int[] p : pts) {
            int i = p[1] * W + p[0];
            // Seeds are only edge samples below hi, so the flood reaches only backdrop connected
            // to those edges.
            if (!flat[i] && resid[i] < hi) { flat[i] = true; dq.add(i); }
        }
        while (!dq.isEmpty()) {
            int i = dq.poll(), x = i % W, y = i / W;
            int[] nb = {x > 0 ? i - 1 : -1, x < W - 1 ? i + 1 : -1, y > 0 ? i - W : -1, y < H - 1 ? i + W : -1};
            for (int j : nb) if (j >= 0 && !flat[j] && resid[j] < hi) { flat[j] = true; dq.add(j); }
        }
        int flatN = 0;
        for (boolean b : flat) if (b) flatN++;
        // a result that covers nearly everything or almost nothing is not a backdrop
        if (flatN > n * 0.95 || flatN < n * 0.03) return null;
        float[] soft = new float[n];
        for (int i = 0; i < n; i++) {
            // Unreached pixels are figure, while reached ones ramp from 0 at lo to 1 at hi,
            // leaving a soft edge for refine.
            if (!flat[i]) { soft[i] = 1f; continue; }
            float d = (resid[i] - lo) / (hi - lo);
            soft[i] = d < 0 ? 0 : (d > 1 ? 1 : d);
        }
        float[] coarse = Segmenter.resize(new Segmenter.T(1, H, W, soft), H0, W0).d;
        return refine(src, coarse);
    }

    /**
     * Fits v at the given pixels by least squares to c0 + c1·u + c2·w + c3·u² + c4·w² + c5·u·w,
     * with u=x/W and w=y/H, which is the form quad evaluates. The normal equations are built in a
     * 6x7 augmented matrix and solved by Gauss-Jordan elimination with partial pivoting. With no
     * points, every coefficient comes out 0.
     */
    static double[] fitQuadratic(List<int[]> pts, float[] v, int W, int H) {
        double[][] A = new double[6][7];
        for (int[] p : pts) {
            double u = (double) p[0] / W, w = (double) p[1] / H;
            double[] f = {1, u, w, u * u, w * w, u * w};
            double t = v[p[1] * W + p[0]];
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) A[i][j] += f[i] * f[j];
                A[i][6] += f[i] * t;
            }
        }
        // A ridge of 1e-6 on the diagonal keeps the system solvable when the points are few or
        // collinear.
        for (int i = 0; i < 6; i++) A[i][i] += 1e-6;
        for (int c = 0; c < 6; c++) {
            int piv = c;
            for (int r = c + 1; r < 6; r++) if (Math.abs(A[r][c]) > Math.abs(A[piv][c])) piv = r;
            double[] tt = A[c]; A[c] = A[piv]; A[piv] = tt;
            double d = A[c][c];
            // A column with no usable pivot is skipped, and its coefficient keeps whatever remains
            // on the right-hand side.
            if (Math.abs(d) < 1e-12) continue;
            for (int j = c; j < 7; j++) A[c][j] /= d;
            for (int r = 0; r < 6; r++) if (r != c) {
                double f2 = A[r][c];
                for (int j = c; j < 7; j++) A[r][j] -= f2 * A[c][j];
            }
        }
        double[] coef = new double[6];
        for (int i = 0; i < 6; i++) coef[i] = A[i][6];
        return coef;
    }

    static double quad(double[] c, double u, double v) {
        return c[0] + c[1] * u + c[2] * v + c[3] * u * u + c[4] * v * v + c[5] * u * v;
    }

    /**
     * Derives a 3:4 crop and tone corrections from the matte. Each row's count and span of pixels
     * above 0.5 give the head top, the widest head row and the neck. The frame is sized so the
     * head fills half its height, then clamped inside the image. Returns null when no row is wide
     * enough; otherwise it returns left, top, width and height as fractions of the image, then
     * brightness and contrast rounded to whole numbers.
     */
    static double[] portrait(BufferedImage src, float[] ma) {
        int W = src.getWidth(), H = src.getHeight();
        int[] rowN = new int[H];
        int[] rowL = new int[H], rowR = new int[H];
        for (int y = 0; y < H; y++) {
            int n = 0, l = -1, r = -1;
            for (int x = 0; x < W; x++) if (ma[y * W + x] > 0.5f) { n++; if (l < 0) l = x; r = x; }
            rowN[y] = n; rowL[y] = l; rowR[y] = r;
        }
        // head top
        int top = -1;
        // The top is the first row with more than 3 marked pixels and more than 2% of the width,
        // which skips stray specks.
        for (int y = 0; y < H; y++) if (rowN[y] > Math.max(3, W * 0.02)) { top = y; break; }
        if (top < 0) return null;
        // widest row near the top; the head ends at the neck, the first marked
        // widening beyond the smallest point after it
        int headW = 0, headWY = top, minC = Integer.MAX_VALUE, minY = -1, neckY = -1;
        for (int y = top; y < H; y++) {
            int c = rowN[y];
            // Until a minimum is found, any widening row raises headW and skips the other tests.
            if (c > headW && minY < 0 && minC == Integer.MAX_VALUE) { headW = c; headWY = y; continue; }
            if (y > headWY && y > top + 0.5 * headW && c < headW * 0.85 && c < minC) { minC = c; minY = y; }
            if (minY > 0 && c > headW * 1.3) { neckY = (int)Math.round(minY - 0.08 * headW); break; }
        }
        // Without a usable neck, the head is taken as 1.35 widths tall; for example, a width of
        // 100 gives a height of 135.
        double headH = neckY > top ? neckY - top : 1.35 * headW;
        if (headH < 0.6 * headW || headH > 2.2 * headW) headH = 1.35 * headW;
        int headBottom = (int)Math.min(H - 1, top + headH);
        double cx = 0;
        int cn = 0;
        for (int y = top; y <= headBottom; y++) if (rowN[y] > 0) { cx += (rowL[y] + rowR[y]) / 2.0; cn++; }
        cx = cn > 0 ? cx / cn : W / 2.0;
        // The head is half the frame height and the frame is 3 wide by 4 high, so a head of 135
        // gives a frame of 270 by 202.5. f shrinks both together if the image is smaller.
        double fullH = headH / 0.50, fullW = fullH * 0.75;
        double f = Math.min(1.0, Math.min(H / fullH, W / fullW));
        fullH *= f; fullW *= f;
        // Leaves 9% of the frame height above the head top and centres the frame on the head's
        // mean row midpoint.
        double top2 = top - 0.09 * fullH, left = cx - fullW / 2;
        top2 = Math.max(0, Math.min(H - fullH, top2));
        left = Math.max(0, Math.min(W - fullW, left));
        // tones measured over the figure's own pixels in the head rows,
        // not over the framing rectangle
        int[] px = src.getRGB(0, 0, W, H, null, 0, W);
        int[] hist = new int[256];
        int hn = 0;
        for (int y = (int)(top + headH * 0.2); y <= headBottom; y++) {
            // An unmarked row has a span of -1 and contributes nothing.
            for (int x = Math.max(0, rowL[y]); x <= rowR[y] && x >= 0; x++) {
                int i = y * W + x;
                if (ma[i] < 0.9f) continue;          // skip semi-transparent pixels
                int p = px[i];
                // Rec. 601 luma weights give a 0..255 grey level for the histogram.
                hist[(int)Math.round(0.299 * ((p >> 16) & 0xFF) + 0.587 * ((p >> 8) & 0xFF) + 0.114 * (p & 0xFF))]++;
                hn++;
            }
        }
        double dB = 0, dC = 0;
        if (hn > 50) {
            int med = pct(hist, hn, 0.5), lo = pct(hist, hn, 0.05), hi = pct(hist, hn, 0.95);
            // Brightness pulls the median toward 150, clamped to -25..35 levels and expressed as a
            // percent of 255. For example, a median of 120 gives 11.8, which rounds to 12.
            dB = Math.max(-25, Math.min(35, 150 - med)) / 2.55;
            // Contrast rises when the spread between the 5th and 95th percentiles is under 140,
            // capped at 15; a spread of 100 gives 10.
            dC = Math.max(0, Math.min(15, (140 - (hi - lo)) / 4.0));
        }
        return new double[]{left / W, top2 / H, fullW / W, fullH / H, Math.round(dB), Math.round(dC)};
    }

    /**
     * Returns the smallest grey level whose cumulative count reaches round(n·q); for example,
     * n=200 and q=0.05 need 10 samples. Returns 255 if the level is never reached.
     */
    static int pct(int[] hist, int n, double q) {
        int k = (int)Math.round(n * q), c = 0;
        for (int i = 0; i < 256; i++) { c += hist[i]; if (c >= k) return i; }
        return 255;
    }

    /**
     * Composites the figure, fully opaque, over the colour c given as 0xRRGGBB. For partly
     * transparent pixels, the local backdrop colour is estimated as a box average of source pixels
     * weighted by 1-alpha. Solving observed = a·F + (1-a)·backdrop for F then removes the old
     * backdrop's tint from the edge.
     */
    static BufferedImage onColour(BufferedImage src, float[] ma, int c) {
        int W = src.getWidth(), H = src.getHeight(), n = W * H;
        int[] px = src.getRGB(0, 0, W, H, null, 0, W);
        float[][] I = new float[3][n];
        float[] B = new float[n];
        for (int i = 0; i < n; i++) {
            float w = 1 - ma[i];
            B[i] = w;
            I[0][i] = ((px[i] >> 16) & 0xFF) * w;
            I[1][i] = ((px[i] >> 8) & 0xFF) * w;
            I[2][i] = (px[i] & 0xFF) * w;
        }
        int r = Math.max(3, Math.min(W, H) / 40);
        float[] mb = box(B, W, H, r);
        float[][] mi = {box(I[0], W, H, r), box(I[1], W, H, r), box(I[2], W, H, r)};
        float[] back = {(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF};
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float a = ma[i];
            int s = px[i];
            float[] B0 = {(s >> 16) & 0xFF, (s >> 8) & 0xFF, s & 0xFF};
            int[] res = new int[3];
            for (int k = 0; k < 3; k++) {
                float v = B0[k];
                // Pixels that are nearly opaque or nearly transparent, or that have no backdrop
                // weight nearby, keep their observed colour.
                if (a > 0.02f && a < 0.98f && mb[i] > 0.001f) {
                    float Fc = mi[k][i] / mb[i];
                    // Dividing by at least 0.15 limits how much a low alpha amplifies noise. For
                    // example, alpha 0.5, observed 150 and backdrop 100 give F=200, which over
                    // white blends to 0.5·200 + 0.5·255, rounded to 228.
                    v = Math.max(0, Math.min(255, (B0[k] - (1 - a) * Fc) / Math.max(a, 0.15f)));
                }
                res[k] = Math.round(a * v + (1 - a) * back[k]);
            }
            out[i] = 0xFF000000 | (res[0] << 16) | (res[1] << 8) | res[2];
        }
        BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, W, H, out, 0, W);
        return b;
    }

}
