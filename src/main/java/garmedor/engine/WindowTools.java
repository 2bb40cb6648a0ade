package garmedor.engine;

/** SKELETON - being written (issue 2). */
final class WindowTools {
    static void edgeResize(Object window, double margin) throws Exception { }
}
