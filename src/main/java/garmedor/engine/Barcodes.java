/*
 * Turns a format name and a text into a grid of modules that the renderer can draw. encode() picks
 * the encoder from the trimmed, upper-cased format name. Code 128, Code 39 and EAN-13 each build a
 * single boolean row with put(), which expands strings of digit widths into alternating bars and
 * spaces. QR builds codewords, adds Reed-Solomon blocks, places function patterns and data, then
 * keeps the cheapest of eight masks. The three ZXing formats are reached only by reflection, and
 * every failure surfaces as IllegalArgumentException.
 */
package garmedor.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Barcode and QR symbols as module matrices for the renderer. QR, Code 128, Code 39 and EAN-13
 * are encoded here; Data Matrix, PDF417 and Aztec come from the optional ZXing library, reached
 * by reflection so that the engine runs without it. No quiet zone is added: the element box is
 * the margin. Bad input throws IllegalArgumentException with a message for the user.
 */
final class Barcodes {
    private Barcodes() {}

    /** 1D: oneD with one row of modules (true = bar). 2D: m[row][col], true = dark. */
    static final class Matrix {
        /**
         * Set only by oneD(); the QR and ZXing paths leave it false.
         */
        boolean oneD;
        /**
         * Indexed [row][column]; width() reads row 0, so every Matrix built here has at least one
         * row.
         */
        boolean[][] m;
        int width() { return m[0].length; }
        int height() { return m.length; }
    }

    /**
     * Data is checked before the format, so empty data with a bad format reports "No data to
     * encode"; a null format falls through to the default and reports "null".
     */
    static Matrix encode(String format, String data, String ecc) {
        String f = format == null ? "" : format.trim().toUpperCase();
        if (data == null || data.isEmpty()) throw new IllegalArgumentException("No data to encode");
        switch (f) {
            case "QR": return qr(data, ecc);
            case "CODE128": return oneD(code128(data));
            case "CODE39": return oneD(code39(data));
            case "EAN13": return oneD(ean13(data));
            case "DATA_MATRIX": case "PDF_417": case "AZTEC": return zxing(f, data);
            default: throw new IllegalArgumentException("Unknown barcode format: " + format);
        }
    }

    /**
     * Catching Throwable means a class that fails to load or link also counts as absent.
     */
    static boolean zxingAvailable() {
        try {
            Class.forName("com.google.zxing.MultiFormatWriter");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static Matrix oneD(boolean[] row) {
        Matrix r = new Matrix();
        r.oneD = true;
        r.m = new boolean[][] { row };
        return r;
    }

    /** Appends bars/spaces of the given widths (starting with a bar) to the row. */
    private static int put(boolean[] row, int at, String widths) {
        // Even positions are bars and odd positions are spaces, and a '0' width writes nothing;
        // for example put(row, 0, "211") writes bar, bar, space, bar and returns 4.
        for (int i = 0; i < widths.length(); i++)
            for (int k = widths.charAt(i) - '0'; k > 0; k--) row[at++] = i % 2 == 0;
        return at;
    }

    // ---- Code 128 (set B, or set C for an even run of digits) ----------------------------

    private static final String[] C128 = ("212222 222122 222221 121223 121322 131222 122213 122312 132212 221213 "
            + "221312 231212 112232 122132 122231 113222 123122 123221 223211 221132 221231 213212 223112 312131 "
            + "311222 321122 321221 312212 322112 322211 212123 212321 232121 111323 131123 131321 112313 132113 "
            + "132311 211313 231113 231311 112133 112331 132131 113123 113321 133121 313121 211331 231131 213113 "
            + "213311 213131 311123 311321 331121 312113 312311 332111 314111 221411 431111 111224 111422 121124 "
            + "121421 141122 141221 112214 112412 122114 122411 142112 142211 241211 221114 413111 241112 134111 "
            + "111242 121142 121241 114212 124112 124211 411212 421112 421211 212141 214121 412121 111143 111341 "
            + "131141 114113 114311 411113 411311 113141 114131 311141 411131 211412 211214 211232 2331112").split(" ");

    private static boolean[] code128(String data) {
        // Set C (start value 105) packs two digits per symbol, but only for an even count of at
        // least two digits; "123" falls back to set B.
        boolean digits = data.length() % 2 == 0 && data.matches("\\d{2,}");
        int[] v = new int[(digits ? data.length() / 2 : data.length()) + 2];
        v[0] = digits ? 105 : 104;
        int sum = v[0];
        for (int i = 1; i < v.length - 1; i++) {
            if (digits) v[i] = Integer.parseInt(data.substring(2 * i - 2, 2 * i));
            else {
                char c = data.charAt(i - 1);
                if (c < 32 || c > 126) throw new IllegalArgumentException("CODE128 takes printable ASCII only, not '" + c + "'");
                v[i] = c - 32;
            }
            // Each symbol is weighted by its position, and the start value counts with weight 1.
            sum += v[i] * i;
        }
        // Example "AB" in set B: 104 + 33*1 + 34*2 = 205, and 205 % 103 = 102, so v = {104, 33,
        // 34, 102}.
        v[v.length - 1] = sum % 103;
        // Every symbol takes 11 modules and the stop pattern C128[106] takes 13; "AB" gives 4*11 +
        // 13 = 57 modules.
        boolean[] row = new boolean[v.length * 11 + 13];
        int at = 0;
        for (int x : v) at = put(row, at, C128[x]);
        put(row, at, C128[106]);
        return row;
    }

    // ---- Code 39 ---------------------------------------------------------------------------

    private static final String C39 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";
    /** 9 elements per character, bar first; a set bit (from the high end) is a wide element. */
    private static final int[] C39W = { 0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
            0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C, 0x103, 0x043, 0x142, 0x013,
            0x112, 0x052, 0x007, 0x106, 0x046, 0x016, 0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184,
            0x0C4, 0x0A8, 0x0A2, 0x08A, 0x02A, 0x094 };

    private static boolean[] code39(String data) {
        // The '*' at each end frames the text; lower case is upper-cased rather than rejected.
        String s = "*" + data.toUpperCase() + "*";
        // The row size assumes 15 modules per character plus a one-module space between characters
        // and none after the last.
        boolean[] row = new boolean[s.length() * 16 - 1];
        int at = 0;
        for (int i = 0; i < s.length(); i++) {
            int k = C39.indexOf(s.charAt(i));
            // Index 43 is '*', which is accepted only at the first and last position.
            if (k < 0 || (k == 43 && i > 0 && i < s.length() - 1))
                throw new IllegalArgumentException("CODE39 takes A-Z, 0-9, space and - . $ / + % only, not '" + s.charAt(i) + "'");
            StringBuilder w = new StringBuilder();
            // The table entry is read from bit 8 down to bit 0, so the first element is a bar, and
            // each set bit becomes a width of 3.
            for (int b = 8; b >= 0; b--) w.append((C39W[k] >> b & 1) == 1 ? '3' : '1');
            if (i < s.length() - 1) w.append('1');
            at = put(row, at, w.toString());
        }
        return row;
    }

    // ---- EAN-13 ---------------------------------------------------------------------------

    private static final String[] EAN_L = { "3211", "2221", "2122", "1411", "1132", "1231", "1114", "1312", "1213", "3112" };
    /**
     * Indexed by the first digit, this picks for each left-half digit whether to use the L widths
     * or the mirrored G widths; the first digit has no bars of its own.
     */
    private static final String[] EAN_PARITY = { "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG",
            "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL" };

    private static boolean[] ean13(String data) {
        String d = data.trim();
        // Surrounding spaces are trimmed, but any other non-digit, or a length other than 12 or
        // 13, is rejected.
        if (!d.matches("\\d{12,13}")) throw new IllegalArgumentException("EAN13 needs 12 or 13 digits");
        int sum = 0;
        // Positions 0, 2, 4 and so on weigh 1 and the others weigh 3. For "123456789012" the sum
        // is 92, which gives check digit (10 - 2) % 10 = 8.
        for (int i = 0; i < 12; i++) sum += (d.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        char check = (char) ('0' + (10 - sum % 10) % 10);
        if (d.length() == 13 && d.charAt(12) != check)
            throw new IllegalArgumentException("EAN13 check digit should be " + check);
        // A 13-digit input has passed the check above, so the digits are the same either way.
        d = d.substring(0, 12) + check;
        // 3 guard + 6*7 left + 5 middle + 6*7 right + 3 guard = 95 modules.
        boolean[] row = new boolean[95];
        int at = put(row, 0, "111");
        String par = EAN_PARITY[d.charAt(0) - '0'];
        for (int i = 1; i <= 12; i++) {
            // The leading zero-width bar makes the middle guard start with a space, which yields
            // five one-module elements.
            if (i == 7) at = put(row, at, "011111");
            String w = EAN_L[d.charAt(i) - '0'];
            // Left digits start with a space (a zero-width bar first); G digits are L mirrored.
            if (i <= 6) w = "0" + (par.charAt(i - 1) == 'G' ? new StringBuilder(w).reverse() : w);
            at = put(row, at, w);
        }
        put(row, at, "111");
        return row;
    }

    // ---- QR code (byte mode, UTF-8; versions 1-40, levels L/M/Q/H) -----------------------

    /** Per level L, M, Q, H and version 1-40: error correction codewords per block, and blocks. */
    private static final int[][] QR_ECC = {
        { 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 },
        { 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28 },
        { 13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 },
        { 17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 } };
    private static final int[][] QR_BLOCKS = {
        { 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25 },
        { 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49 },
        { 1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68 },
        { 1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81 } };

    /** Codewords (data + error correction) a version holds. */
    private static int qrRaw(int ver) {
        // Version 1 gives (144*1 + 64)/8 = 26. Version 2 gives (384 - 25)/8 = 44, and from version
        // 7 on a further 36 bits are taken off before dividing.
        int r = (16 * ver + 128) * ver + 64;
        if (ver >= 2) {
            int n = ver / 7 + 2;
            r -= (25 * n - 10) * n - 55;
            if (ver >= 7) r -= 36;
        }
        return r / 8;
    }

    /**
     * Needs the smallest version that fits, then builds the bit stream and interleaved blocks,
     * then the fixed patterns, the data placement and the mask choice, in that order, because fn
     * marks function cells that data and masking must skip.
     */
    private static Matrix qr(String text, String ecc) {
        // Only the first letter counts. Null or empty means M, and any letter outside L, M, Q, H
        // gives index -1, which is clamped to L.
        int lv = Math.max(0, "LMQH".indexOf(ecc == null || ecc.isEmpty() ? 'M' : Character.toUpperCase(ecc.charAt(0))));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int ver = 1;
        // Bits needed are 4 mode bits, 8 count bits below version 10 or 16 from version 10, and 8
        // per byte. For example, 10 bytes at M need 92 bits, and version 1 holds (26 - 10)*8 = 128
        // bits.
        while (data.length * 8 + 4 + (ver < 10 ? 8 : 16) > (qrRaw(ver) - QR_ECC[lv][ver - 1] * QR_BLOCKS[lv][ver - 1]) * 8)
            if (++ver > 40) throw new IllegalArgumentException("Too much data for a QR code (" + data.length
                    + " bytes) at error correction " + "LMQH".charAt(lv));
        int cap = qrRaw(ver) - QR_ECC[lv][ver - 1] * QR_BLOCKS[lv][ver - 1];
        // Bit stream: byte mode, count, data, terminator, then pad bytes 0xEC 0x11.
        byte[] cw = new byte[cap];
        int[] pos = { 0 };
        bits(cw, pos, 4, 4);
        bits(cw, pos, data.length, ver < 10 ? 8 : 16);
        for (byte b : data) bits(cw, pos, b & 0xFF, 8);
        // Up to four zero terminator bits are skipped and the position is rounded up to a byte;
        // those bytes are already zero, and the rest alternate 0xEC and 0x11.
        for (int i = (pos[0] + Math.min(4, cap * 8 - pos[0]) + 7) / 8, p = 0; i < cap; i++, p++)
            cw[i] = (byte) (p % 2 == 0 ? 0xEC : 0x11);
        // Blocks with their error correction, interleaved.
        int nb = QR_BLOCKS[lv][ver - 1], ne = QR_ECC[lv][ver - 1], raw = qrRaw(ver);
        // With version 5 at Q: raw = 134, nb = 4, ne = 18, so nShort = 4 - 2 = 2 blocks of 15 data
        // bytes and 2 blocks of 16, which gives 62 data bytes in total.
        int nShort = nb - raw % nb, shortLen = raw / nb - ne;
        byte[][] dat = new byte[nb][], ec = new byte[nb][];
        for (int i = 0, k = 0; i < nb; i++) {
            dat[i] = java.util.Arrays.copyOfRange(cw, k, k += shortLen + (i < nShort ? 0 : 1));
            ec[i] = rs(dat[i], ne);
        }
        byte[] all = new byte[raw];
        int n = 0;
        // Data bytes are taken column by column across the blocks, and short blocks are skipped at
        // their last column; the error-correction bytes follow in the same order.
        for (int i = 0; i <= shortLen; i++)
            for (int j = 0; j < nb; j++) if (i < dat[j].length) all[n++] = dat[j][i];
        for (int i = 0; i < ne; i++)
            for (int j = 0; j < nb; j++) all[n++] = ec[j][i];

        int size = ver * 4 + 17;
        boolean[][] m = new boolean[size][size], fn = new boolean[size][size];
        // The timing lines go in first so that the finder patterns drawn later overwrite where
        // they cross.
        for (int i = 0; i < size; i++) { set(m, fn, 6, i, i % 2 == 0); set(m, fn, i, 6, i % 2 == 0); }
        int[] al = new int[ver == 1 ? 0 : ver / 7 + 2];
        if (al.length > 0) {
            // Version 7 has 3 positions, size 45 and step (28 + 6 + 1)/4*2 = 16, so al = {6, 22,
            // 38}; version 32 uses a fixed step of 26.
            int step = ver == 32 ? 26 : (ver * 4 + al.length * 2 + 1) / (al.length * 2 - 2) * 2;
            al[0] = 6;
            for (int i = al.length - 1, p = size - 7; i >= 1; i--, p -= step) al[i] = p;
        }
        for (int i = 0; i < al.length; i++)
            for (int j = 0; j < al.length; j++)
                if (!(i == 0 && j == 0 || i == 0 && j == al.length - 1 || i == al.length - 1 && j == 0))
                    for (int dy = -2; dy <= 2; dy++)
                        for (int dx = -2; dx <= 2; dx++)
                            set(m, fn, al[i] + dx, al[j] + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        // Each 9x9 box is centred on a finder and includes the light separator at distance 4, and
        // it is clipped at the symbol edge.
        for (int[] c : new int[][] { { 3, 3 }, { size - 4, 3 }, { 3, size - 4 } })
            for (int dy = -4; dy <= 4; dy++)
                for (int dx = -4; dx <= 4; dx++) {
                    int x = c[0] + dx, y = c[1] + dy, d = Math.max(Math.abs(dx), Math.abs(dy));
                    if (x >= 0 && x < size && y >= 0 && y < size) set(m, fn, x, y, d != 2 && d != 4);
                }
        // Mask 0 here only reserves the format cells in fn before data placement; each mask
        // candidate later rewrites them.
        format(m, fn, lv, 0);
        if (ver >= 7) {
            int r = ver;
            // The 6 version bits get a 12-bit remainder by shift-and-xor with the constant, and
            // the 18 bits are written into two mirrored 3x6 areas.
            for (int i = 0; i < 12; i++) r = (r << 1) ^ ((r >>> 11) * 0x1F25);
            int v = ver << 12 | r;
            for (int i = 0; i < 18; i++) {
                boolean b = (v >>> i & 1) != 0;
                set(m, fn, size - 11 + i % 3, i / 3, b);
                set(m, fn, i / 3, size - 11 + i % 3, b);
            }
        }
        // Data in the two-column zigzag, right to left, skipping the vertical timing column.
        for (int right = size - 1, i = 0; right >= 1; right -= 2) {
            // Column 6 holds the vertical timing line, so from there the pairs shift left by one.
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++)
                for (int j = 0; j < 2; j++) {
                    // The direction flips with every column pair: the first pair runs from the
                    // bottom up.
                    int x = right - j, y = ((right + 1) & 2) == 0 ? size - 1 - vert : vert;
                    // Bits are taken most significant first, and any cells left over after the
                    // data stay light.
                    if (!fn[y][x] && i < all.length * 8) { m[y][x] = (all[i >>> 3] >>> (7 - (i & 7)) & 1) != 0; i++; }
                }
        }
        // The mask with the lowest penalty wins.
        boolean[][] best = null;
        int bestP = Integer.MAX_VALUE;
        // Each candidate masks a fresh copy of m, so the masks never stack.
        for (int k = 0; k < 8; k++) {
            boolean[][] t = new boolean[size][];
            for (int y = 0; y < size; y++) t[y] = m[y].clone();
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    if (!fn[y][x] && mask(k, x, y)) t[y][x] = !t[y][x];
            format(t, fn, lv, k);
            int p = penalty(t);
            // The comparison is strict, so on a tie the lower mask number is kept.
            if (p < bestP) { bestP = p; best = t; }
        }
        Matrix r = new Matrix();
        r.m = best;
        return r;
    }

    private static void bits(byte[] out, int[] pos, int val, int len) {
        // pos is a one-element array so that callers see the advanced bit position; bits are only
        // ORed in, so out must start zeroed.
        for (int i = len - 1; i >= 0; i--, pos[0]++)
            if ((val >>> i & 1) != 0) out[pos[0] >>> 3] |= (byte) (0x80 >>> (pos[0] & 7));
    }

    /**
     * Also marks the cell in fn, so data placement and masking leave it alone.
     */
    private static void set(boolean[][] m, boolean[][] fn, int x, int y, boolean dark) {
        m[y][x] = dark;
        fn[y][x] = true;
    }

    private static void format(boolean[][] m, boolean[][] fn, int lv, int mask) {
        // The level index is remapped through the small table and shifted above the 3 mask bits.
        int size = m.length, d = new int[] { 1, 0, 3, 2 }[lv] << 3 | mask, r = d;
        // A 10-bit remainder is found by shift-and-xor, then the 15-bit word is xored with a fixed
        // constant.
        for (int i = 0; i < 10; i++) r = (r << 1) ^ ((r >>> 9) * 0x537);
        int v = (d << 10 | r) ^ 0x5412;
        for (int i = 0; i < 15; i++) {
            boolean b = (v >>> i & 1) != 0;
            if (i < 6) set(m, fn, 8, i, b);
            else if (i < 8) set(m, fn, 8, i + 1, b);
            else if (i == 8) set(m, fn, 7, 8, b);
            else set(m, fn, 14 - i, 8, b);
            // Each bit is written twice, once near the top-left finder and once split between the
            // other two.
            if (i < 8) set(m, fn, size - 1 - i, 8, b);
            else set(m, fn, 8, size - 15 + i, b);
        }
        set(m, fn, 8, size - 8, true);
    }

    /**
     * x is the column and y the row, so for example mask 1 flips every even row.
     */
    private static boolean mask(int k, int x, int y) {
        switch (k) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (x / 3 + y / 2) % 2 == 0;
            case 5: return x * y % 2 + x * y % 3 == 0;
            case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
            default: return ((x + y) % 2 + x * y % 3) % 2 == 0;
        }
    }

    /** Mask penalty: long runs, 2x2 blocks, finder-like runs, and dark/light balance. */
    private static int penalty(boolean[][] m) {
        int size = m.length, p = 0, dark = 0;
        // Pass 0 scans rows and pass 1 scans columns; dark cells and 2x2 blocks are counted only
        // in pass 0 so that they are not counted twice.
        for (int pass = 0; pass < 2; pass++)
            for (int a = 0; a < size; a++) {
                int run = 0, pat = 0;
                for (int b = 0; b < size; b++) {
                    boolean c = pass == 0 ? m[a][b] : m[b][a];
                    run = b > 0 && c == (pass == 0 ? m[a][b - 1] : m[b - 1][a]) ? run + 1 : 1;
                    // A run of 5 adds 3 and each further module adds 1, so a run of 7 costs 5.
                    if (run == 5) p += 3; else if (run > 5) p++;
                    // pat keeps the last 11 modules, and from the eleventh module of a line on it
                    // is compared with both patterns.
                    pat = (pat << 1 | (c ? 1 : 0)) & 0x7FF;
                    if (b >= 10 && (pat == 0x5D0 || pat == 0x05D)) p += 40;
                    if (pass == 0) {
                        if (c) dark++;
                        if (a > 0 && b > 0 && c == m[a - 1][b] && c == m[a][b - 1] && c == m[a - 1][b - 1]) p += 3;
                    }
                }
            }
        int total = size * size;
        // For size 21 with 220 dark modules: |4400 - 4410| = 10, (10 + 440)/441 = 1, and 1*10 - 10
        // adds 0.
        return p + (Math.abs(dark * 20 - total * 10) + total - 1) / total * 10 - 10;
    }

    /** Reed-Solomon error correction codewords over GF(256), polynomial 0x11D. */
    private static byte[] rs(byte[] data, int n) {
        // g holds the generator coefficients without the leading 1, highest first, built by
        // multiplying in one factor for each power of 2.
        int[] g = new int[n];
        g[n - 1] = 1;
        for (int i = 0, root = 1; i < n; i++, root = gmul(root, 2))
            for (int j = 0; j < n; j++) g[j] = gmul(g[j], root) ^ (j + 1 < n ? g[j + 1] : 0);
        int[] r = new int[n];
        // A shift-register division: each data byte is xored with the top remainder term, and that
        // feedback times g is folded into the shifted remainder.
        for (byte b : data) {
            int f = (b & 0xFF) ^ r[0];
            System.arraycopy(r, 1, r, 0, n - 1);
            r[n - 1] = 0;
            for (int j = 0; j < n; j++) r[j] ^= gmul(g[j], f);
        }
        byte[] out = new byte[n];
        for (int j = 0; j < n; j++) out[j] = (byte) r[j];
        return out;
    }

    /**
     * This is a carry-less multiply, reduced by 0x11D whenever bit 8 would be set. For example,
     * gmul(0x80, 2) makes 0x100, which is reduced to 0x1D.
     */
    private static int gmul(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= (y >>> i & 1) * x;
        }
        return z;
    }

    // ---- Data Matrix, PDF417, Aztec through ZXing --------------------------------------------

    private static Matrix zxing(String format, String data) {
        if (!zxingAvailable())
            throw new IllegalArgumentException(format + " needs the ZXing library, which is not installed");
        try {
            Class<?> w = Class.forName("com.google.zxing.MultiFormatWriter"), bf = Class.forName("com.google.zxing.BarcodeFormat");
            Class<?> hint = Class.forName("com.google.zxing.EncodeHintType");
            Map<Object, Object> hints = new HashMap<>();
            // A margin of 0 matches the class rule that the element box supplies the margin.
            hints.put(hint.getField("MARGIN").get(null), 0);
            hints.put(hint.getField("CHARACTER_SET").get(null), "UTF-8");
            // Width and height are passed as 0, and the BarcodeFormat value is looked up by the
            // same upper-case name that encode() matched.
            Object bm = w.getMethod("encode", String.class, bf, int.class, int.class, Map.class).invoke(
                    w.getConstructor().newInstance(), data, bf.getMethod("valueOf", String.class).invoke(null, format), 0, 0, hints);
            Method get = bm.getClass().getMethod("get", int.class, int.class);
            int cols = (Integer) bm.getClass().getMethod("getWidth").invoke(bm), rows = (Integer) bm.getClass().getMethod("getHeight").invoke(bm);
            Matrix r = new Matrix();
            r.m = new boolean[rows][cols];
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++) r.m[y][x] = (Boolean) get.invoke(bm, x, y);
            return r;
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            throw new IllegalArgumentException(c != null && c.getMessage() != null ? c.getMessage() : format + " cannot encode this data");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(format + " encoder failed: " + e);
        }
    }
}
