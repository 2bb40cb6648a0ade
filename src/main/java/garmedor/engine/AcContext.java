package garmedor.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Per-sync state: the connector, its settings, and a cache that lives as long as this context. */
final class AcContext {
    final AcConnector connector;
    final Map<String, Object> settings;
    /**
     * Belongs to this context only. Unlike clients and tokens, it is not shared across runs.
     */
    final Map<String, Object> cache = new HashMap<String, Object>();
    private AcHttp http;
    /** HTTP clients kept across runs, one per back-end configuration. */
    private static final Map<String, AcHttp> CLIENTS = new java.util.concurrent.ConcurrentHashMap<String, AcHttp>();

    AcContext(AcConnector connector, Map<String, Object> settings) {
        this.connector = connector;
        this.settings = settings;
    }
    String s(String key) { return LicJson.s(settings, key); }
    String s(String key, String dflt) { String v = s(key); return v.isEmpty() ? dflt : v; }
    boolean bool(String key) {
        Object v = settings.get(key);
        // Accepts Boolean true, "true" in any case, or "1". Anything else is false.
        return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    /** Key for one back-end configuration; the level map and card-number setting don't count. */
    String identity() {
        // Sorted keys give the same key for the same settings in any order. Changing levelMap or
        // cardNumberAs keeps the same client and cached token.
        Map<String, Object> sig = new TreeMap<String, Object>(settings);
        sig.remove("levelMap");
        sig.remove("cardNumberAs");
        return connector.id() + "|" + Integer.toHexString(LicJson.str(sig).hashCode());
    }

    AcHttp http() throws Exception {
        if (http == null) {
            String k = identity();
            http = CLIENTS.get(k);
            if (http == null) { http = new AcHttp(settings); CLIENTS.put(k, http); }
        }
        return http;
    }

    /** What the system presented as its certificate on the last call (see AcHttp.seenFingerprint). */
    String lastFingerprint() { return http == null ? "" : http.seenFingerprint; }

    /** OAuth tokens are reused across syncs until shortly before they expire. */
    private static final Map<String, Object[]> TOKENS = new java.util.concurrent.ConcurrentHashMap<String, Object[]>();

    String token() {
        Object[] t = TOKENS.get(identity());
        // An expired entry returns null but stays stored until replaced.
        return t != null && (Long) t[1] > System.currentTimeMillis() ? (String) t[0] : null;
    }
    void token(String value, long ttlMillis) {
        // Expiry is the lifetime less one minute, but at least 10 s: 300 s gives 240 s, 30 s gives
        // 10 s.
        TOKENS.put(identity(), new Object[]{ value, System.currentTimeMillis() + Math.max(10000L,
            ttlMillis - 60000L) });
    }
    void forgetToken() { TOKENS.remove(identity()); }
}
