package garmedor.engine;

import java.util.*;

/** SKELETON - being written (issue 2). */
final class MagStripe {
    static Map<String, Object> settingsOf(Map<String, Object> card) { throw new UnsupportedOperationException(); }
    static List<String> commands(Map<String, Object> ms, Map<String, Object> rec, String profile, Map<String, Object> patterns) { throw new UnsupportedOperationException(); }
    static String preview(Map<String, Object> card, Map<String, Object> data, String track, Map<String, Object> settings) { throw new UnsupportedOperationException(); }
}
