package garmedor.engine;

/** SKELETON - being written (issue 2). */
final class Theme {
    static boolean systemDark() { return false; }
}
