/*
 * Shared helpers for the connectors: setting definitions, URL normalising, one checked HTTP call
 * and lenient readers for parsed JSON replies. call sends through the context's HTTP client and
 * turns any status that is neither ok nor listed as allowed into an AcError worded by httpError.
 * The readers (list, path, spath, any) give an empty list, null or "" when a value is absent or
 * has the wrong shape, so callers can chain them without checks.
 */
package garmedor.engine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared building blocks for the back-end connectors. */
abstract class AcBase implements AcConnector {
    static Map<String, Object> f(String key, String label, String type, String help, String def, boolean required) {
        return AccessControl.field(key, label, type, help, def, required, null);
    }
    static Map<String, Object> f(String key, String label, String type, String help, String def, boolean required, String choices) {
        return AccessControl.field(key, label, type, help, def, required, choices);
    }

    /** For a server with its own (self-signed) certificate, which can't verify the normal way. */
    static Map<String, Object> certPin() {
        return f("certPin", "Trusted certificate (SHA-256)", "text",
            "Only for a server with its own (self-signed) certificate: Test connection offers to fill this in. Leave empty for a normal certificate.", "", false);
    }

    /**
     * Throws an AcError naming the label when the setting is empty, so a missing value is reported
     * in the operator's words before any request goes out.
     */
    static String need(AcContext c, String key, String label) throws AcError {
        String v = c.s(key);
        if (v.isEmpty()) throw new AcError(label + " is not set");
        return v;
    }

    /** "host" or "https://host/" -> "https://host" with no trailing slash */
    static String base(String url) {
        String u = url == null ? "" : url.trim();
        if (!u.isEmpty() && !u.matches("(?i)^https?://.*")) u = "https://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** One device call. ok -> response; an allowed error status -> response; anything else throws
        with a message the caller can show. */
    static AcHttp.Resp call(AcContext c, String method, String url, Map<String, String> headers,
                            Object body, int... okStatus) throws Exception {
        // A String body is sent as is, any other object is serialized to JSON, and null sends no
        // body.
        String raw = body == null ? null : body instanceof String ? (String) body : LicJson.str(body);
        AcHttp.Resp r = c.http().send(method, url, headers, raw, "");
        if (r.ok()) return r;
        // okStatus lets a caller accept, say, 404 as "not there" and inspect the response itself
        // instead of catching an error.
        for (int o : okStatus) if (r.status == o) return r;
        throw new AcError(httpError(r, method, url));
    }

    /** A readable error: the device's own message if it sent one, otherwise the status and where. */
    static String httpError(AcHttp.Resp r, String method, String url) {
        String msg = "";
        Object j = r.json();
        if (j instanceof Map) {
            Map<String, Object> m = LicJson.map(j);
            // Keys are tried in this order and the first non-empty string wins; an object under
            // one of them, such as {"error":{"message":"..."}}, contributes its own "message".
            for (String k : new String[]{"message", "error_description", "Message", "error", "detail", "title"}) {
                Object v = m.get(k);
                if (v instanceof String && !((String) v).isEmpty()) { msg = (String) v; break; }
                if (v instanceof Map) {
                    String nested = LicJson.s(LicJson.map(v), "message");
                    if (!nested.isEmpty()) { msg = nested; break; }
                }
            }
        }
        if (msg.isEmpty()) {
            // Without a JSON message, HTML tags become spaces and whitespace is collapsed, then
            // the text is cut to 160 characters plus "..." so an error page can't swamp the
            // message.
            String b = r.body == null ? "" : r.body.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            msg = b.length() > 160 ? b.substring(0, 160) + "..." : b;
        }
        String where = url.replaceAll("^https?://[^/]+", "");
        int q = where.indexOf('?');
        if (q > 0) where = where.substring(0, q);
        String what;
        switch (r.status) {
            case 401: what = "sign-in refused (401)"; break;
            case 403: what = "not allowed (403) - check the account's rights and the system's API licence"; break;
            case 404: what = "not found (404)"; break;
            case 409: what = "conflict (409)"; break;
            case 429: what = "too many requests (429) - try again in a minute"; break;
            default:  what = "HTTP " + r.status;
        }
        return method + " " + where + ": " + what + (msg.isEmpty() ? "" : " - " + msg);
    }

    /**
     * Alternating name, value arguments in order; a trailing name without a value is dropped.
     */
    static Map<String, String> hdr(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Anything that isn't a List gives a fresh empty list, so loops over an absent field do
     * nothing.
     */
    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) { return v instanceof List ? (List<Object>) v : new ArrayList<Object>(); }

    static Map<String, Object> map(Object v) { return LicJson.map(v); }

    static String str(Map<String, Object> m, String k) { return LicJson.s(m, k); }

    /** Walk a dotted path through nested objects and arrays (array indices are numeric): spath(j,"a.3.b"). */
    static Object path(Object j, String p) {
        // A missing key, an out-of-range index or a non-numeric segment on a list yields null;
        // path(j, "data.0.id") on {"data":[]} gives null.
        Object cur = j;
        for (String seg : p.split("\\.")) {
            if (cur instanceof Map) cur = ((Map<?, ?>) cur).get(seg);
            else if (cur instanceof List && seg.matches("\\d+")) {
                List<?> l = (List<?>) cur; int i = Integer.parseInt(seg);
                cur = i < l.size() ? l.get(i) : null;
            } else return null;
            if (cur == null) return null;
        }
        return cur;
    }

    static String spath(Object j, String p) {
        Object v = path(j, p);
        return v == null ? "" : String.valueOf(v);
    }

    /** The first non-null value held under any of these (case-insensitive) names. */
    static String any(Map<String, Object> m, String... keys) {
        // The first listed key present with a non-null value wins, whatever the map order. Whole
        // numbers drop the decimal part, so 42.0 becomes "42" and ids compare as text.
        for (String k : keys) {
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k) && e.getValue() != null) {
                    Object v = e.getValue();
                    if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue()))
                        return String.valueOf((long) ((Number) v).doubleValue());
                    return String.valueOf(v);
                }
            }
        }
        return "";
    }

    /**
     * Null never matches, not even another null.
     */
    static boolean same(String a, String b) { return a != null && b != null && a.trim().equalsIgnoreCase(b.trim()); }

    static boolean sameCard(String a, String b) {
        // Blank or null numbers never match. All-digit numbers compare by value with BigInteger,
        // so "00123" equals "123" at any length; anything else compares trimmed and
        // case-insensitive.
        if (a == null || b == null || a.trim().isEmpty() || b.trim().isEmpty()) return false;
        String x = a.trim(), y = b.trim();
        if (x.matches("\\d+") && y.matches("\\d+")) return new BigInteger(x).equals(new BigInteger(y));
        return x.equalsIgnoreCase(y);
    }
}
