package garmedor.engine;

import java.util.*;

/** SKELETON - being written (issue 4). */
final class CardReader {
    static volatile String lastError = "";
    static String esc(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\""); }
    static String json(Map<String, Object> m) { return LicJson.str(m); }
    static List<String> readers() { return new ArrayList<>(); }
    static void start(String reader, String mode, Map<String, Object> data, Map<String, Object> mapping, long timeoutMs, String keyA, String keyB) { }
    static String poll() { return "{}"; }
    static void cancel() { }
    static String formatUidHex(String uid, String sep) { return uid; }
    static List<String> candidates(String json) { return new ArrayList<>(); }
    static void watchStart(String reader, Map<String, Object> options, String own) { }
    static void watchStop() { }
    static boolean watchRunning() { return false; }
    static String watchPoll() { return ""; }
    static String selfTest() { return ""; }
}
