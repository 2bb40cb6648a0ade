package garmedor.engine;

/** SKELETON - being written (issue 2). */
final class Barcodes {
    static final class Matrix {
        boolean oneD;
        boolean[][] m;
        int width() { return m[0].length; }
        int height() { return m.length; }
    }
    static Matrix encode(String format, String data, String ecc) { throw new UnsupportedOperationException("Barcodes not written yet"); }
    static boolean zxingAvailable() { return false; }
}
