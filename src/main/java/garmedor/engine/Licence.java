package garmedor.engine;

/** SKELETON - being written (issue 3). */
final class Licence {
    static String init(String a) { throw new UnsupportedOperationException(); }
    static String status() { throw new UnsupportedOperationException(); }
    static String save(String a, String b) { throw new UnsupportedOperationException(); }
    static void forget() { }
    static String token() { return ""; }
    static String machine() { return ""; }
    static String machineName() { return ""; }
    static long localStart() { return 0; }
    static String normaliseKey(String a) { return a; }
    static String newResetNonce() { return ""; }
    static String resetRequestCode(String a) { return ""; }
    static String checkResetCode(String a, String b) { return ""; }
    static String clientSignature(String a, String b) { return ""; }
}
