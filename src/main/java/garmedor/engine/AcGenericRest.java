/*
 * Sends each engine action to an HTTP API described only by settings: a method, a path template
 * and a JSON body template per action. values gathers the placeholder values from the person, the
 * context and a reason. fill substitutes them, URL-encoding values in paths and JSON-escaping them
 * in bodies. act builds the URL and, except for GET and DELETE, fills and validates the body
 * before the call. upsert, revokeCard and disable run through act, while test and accessLevels
 * send plain GETs.
 */
package garmedor.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic REST / webhook - the fallback for any system or piece of middleware that has
 * an HTTP API. The admin chooses, for each action, a method, a path and a JSON body
 * with {@code {placeholders}}.
 */
final class AcGenericRest extends AcBase {
    @Override public String id() { return "rest"; }
    @Override public String name() { return "Other system (REST / webhook)"; }
    @Override public String note() {
        return "Any system or middleware with an HTTP / JSON API: each action is a method, a path and a JSON body with {placeholders}.";
    }

    @Override public List<Map<String, Object>> settings() {
        // Each option is value|label, and options are separated by ';', the same layout the
        // authType choice uses.
        String opts = "POST|POST;PUT|PUT;PATCH|PATCH;GET|GET;DELETE|DELETE";
        return Arrays.asList(
            f("baseUrl", "Base address", "url", "e.g. https://access.example.com/api", "", true),
            f("authType", "Authentication", "choice", "", "bearer", true,
                "none|None;bearer|Bearer token;header|API key header;basic|User name + password"),
            f("authHeader", "API key header name", "text", "For API key header, e.g. X-Api-Key", "X-Api-Key", false),
            f("authValue", "Token / API key", "password", "", "", false),
            f("username", "User name", "text", "For User name + password", "", false),
            f("password", "Password", "password", "", "", false),
            f("testPath", "Test: GET path", "text", "Called by Test connection, e.g. /health", "/", false),
            f("levelsPath", "Access levels: GET path", "text", "Optional: returns a list of {id, name}", "", false),
            f("upsertMethod", "Add / update: method", "choice", "", "POST", true, opts),
            f("upsertPath", "Add / update: path", "text", "e.g. /people/{employeeId}", "/people", true),
            f("upsertBody", "Add / update: JSON body", "textarea", "",
                "{\n  \"employeeId\": \"{employeeId}\",\n  \"firstName\": \"{firstName}\",\n  \"lastName\": \"{lastName}\",\n  \"email\": \"{email}\",\n  \"department\": \"{department}\",\n  \"cardNumber\": \"{cardNumber}\",\n  \"accessLevels\": \"{accessLevelIds}\",\n  \"validFrom\": \"{validFrom}\",\n  \"validUntil\": \"{validUntil}\",\n  \"active\": {active}\n}",
                false),
            f("idPath", "Id in the answer", "text",
                "Where the answer holds the person's id, e.g. id or data.id (empty = not kept)", "id", false),
            f("revokeMethod", "Lost card: method", "choice", "", "POST", false, opts),
            f("revokePath", "Lost card: path", "text", "Empty = not sent", "/people/{employeeId}/cards/{oldCardNumber}/lost", false),
            f("revokeBody", "Lost card: JSON body", "textarea", "", "{ \"reason\": \"{reason}\" }", false),
            f("disableMethod", "Leaver: method", "choice", "", "POST", false, opts),
            f("disablePath", "Leaver: path", "text", "Empty = not sent", "/people/{employeeId}/disable", false),
            f("disableBody", "Leaver: JSON body", "textarea", "", "{}", false),
            f("facilityCode", "Facility code", "text", "Sent as {facilityCode}", "", false),
            certPin());
    }

    Map<String, String> auth(AcContext c) {
        // Missing authType means bearer. "none" and any unknown value give an empty header map, so
        // the request is sent without credentials.
        switch (c.s("authType", "bearer")) {
            case "bearer": return hdr("Authorization", "Bearer " + c.s("authValue"));
            case "header": return hdr(c.s("authHeader", "X-Api-Key"), c.s("authValue"));
            // Standard Basic auth: "user:password" encoded as UTF-8 bytes, then Base64.
            case "basic":  return hdr("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((c.s("username") + ":" + c.s("password")).getBytes(StandardCharsets.UTF_8)));
            default:       return new LinkedHashMap<>();
        }
    }

    /**
     * Only letters may sit between the braces. So {employeeId} is a placeholder, but
     * {employee_id}, {} and "{ " are not, which keeps JSON braces such as a "{}" body or "{
     * \"reason\"" untouched.
     */
    static final Pattern PH = Pattern.compile("\\{([A-Za-z]+)\\}");

    /** Everything a path or body might reference - unknown placeholders are left alone. */
    static Map<String, String> values(AcContext c, AcPerson p, String reason) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("employeeId", p.employeeId);
        m.put("firstName", p.firstName);
        m.put("lastName", p.lastName);
        // The trim drops the joining space when either name is empty, so "Ann" plus "" gives
        // "Ann".
        m.put("fullName", (p.firstName + " " + p.lastName).trim());
        m.put("email", p.email);
        m.put("phone", p.phone);
        m.put("department", p.department);
        m.put("jobTitle", p.jobTitle);
        m.put("site", p.site);
        m.put("cardNumber", p.cardNumber);
        // With no old card number the current one is used, so a lost-card path built on
        // {oldCardNumber} still names a card.
        m.put("oldCardNumber", p.oldCardNumber.isEmpty() ? p.cardNumber : p.oldCardNumber);
        m.put("facilityCode", c.s("facilityCode"));
        m.put("accessLevel", p.accessLevel);
        // Level ids are joined with commas and no spaces, so ids A and B give "A,B".
        m.put("accessLevelIds", String.join(",", p.levelIds));
        m.put("validFrom", p.validFrom);
        m.put("validUntil", p.validUntil);
        // "true" and "false" are bare words so {active} can sit unquoted in a body template and
        // stay a JSON boolean.
        m.put("active", p.active ? "true" : "false");
        m.put("reason", reason == null ? "" : reason);
        m.put("userRef", p.userRef);
        return m;
    }

    /** Replace {tokens}. In a path each value is URL-encoded; in a body it's JSON-escaped. */
    static String fill(String tpl, Map<String, String> v, boolean asPath) {
        // A null template is treated as empty and yields "".
        Matcher m = PH.matcher(tpl == null ? "" : tpl);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String val = v.get(key);
            // An unknown name is written back exactly as it appeared. quoteReplacement is needed
            // because appendReplacement otherwise treats $ and \ as special.
            if (val == null) { m.appendReplacement(sb, Matcher.quoteReplacement(m.group())); continue; }
            if (asPath) {
                /* The encoder turns a space into '+', which in a path is a literal '+' -
                 * send %20 instead. */
                val = AcHttp.enc(val).replace("+", "%20");
            } else {
                StringBuilder q = new StringBuilder();
                LicJson.quote(q, val);
                // LicJson.quote writes the value as a quoted JSON string. Dropping the first and
                // last characters removes the surrounding quotes, so the template supplies its own
                // quotes around {name}.
                val = q.substring(1, q.length() - 1);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    AcHttp.Resp act(AcContext c, String method, String path, String body, Map<String, String> v) throws Exception {
        // A path without a leading slash gets one, so "people" and "/people" give the same URL.
        String p = path.startsWith("/") ? path : "/" + path;
        String url = base(need(c, "baseUrl", "Base address")) + fill(p, v, true);
        String json = null;
        // GET and DELETE send no body, and their body template is ignored.
        if (!"GET".equals(method) && !"DELETE".equals(method)) {
            json = fill(body == null || body.trim().isEmpty() ? "{}" : body, v, false);
            // The filled body is parsed before sending, so a template that breaks JSON fails with
            // AcError and no request goes out.
            try { LicJson.parse(json); }
            catch (RuntimeException e) { throw new AcError("The JSON body isn't valid JSON after filling in the values: " + e.getMessage()); }
        }
        return call(c, method, url, auth(c), json);
    }

    @Override public String test(AcContext c) throws Exception {
        // With an empty value map every placeholder in the test path stays literal, since fill
        // leaves unknown tokens alone.
        Map<String, String> v = new HashMap<>();
        String url = base(need(c, "baseUrl", "Base address")) + fill(c.s("testPath", "/"), v, true);
        AcHttp.Resp r = call(c, "GET", url, auth(c), null);
        return "Connected (HTTP " + r.status + ")";
    }

    @Override public List<String[]> accessLevels(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<>();
        String path = c.s("levelsPath");
        if (path.isEmpty()) return out;
        // The levels path is appended as it stands, without placeholder filling or a leading-slash
        // check.
        String url = base(need(c, "baseUrl", "Base address")) + path;
        Object json = call(c, "GET", url, auth(c), null).json();
        // A top-level array is used directly. An object's "data" list is tried first, then its
        // "items" list when that gives nothing.
        List<Object> items = json instanceof List ? list(json) : list(map(json).get("data"));
        if (items.isEmpty() && json instanceof Map) items = list(map(json).get("items"));
        for (Object o : items) {
            Map<String, Object> m = map(o);
            out.add(new String[]{ any(m, "id"), any(m, "name") });
        }
        return out;
    }

    @Override public AcResult upsert(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, String> v = values(c, p, "");
        AcHttp.Resp r = act(c, c.s("upsertMethod", "POST"), c.s("upsertPath", "/people"), c.s("upsertBody"), v);
        /* Keep the system's id for later - but only where the admin says it lives. */
        String ip = c.s("idPath");
        // The id is read at the admin's dotted path in the answer. An empty idPath, or nothing
        // found there, keeps the id already stored on the person.
        res.userRef = ip.isEmpty() ? p.userRef : spath(r.json(), ip);
        if (res.userRef.isEmpty()) res.userRef = p.userRef;
        res.cardNumber = p.cardNumber;
        return res.did("Sent (HTTP " + r.status + ")");
    }

    @Override public AcResult revokeCard(AcContext c, AcPerson p, String reason) throws Exception {
        AcResult res = new AcResult();
        res.userRef = p.userRef;
        // An empty path means the action is not set up; a warning is returned and no request is
        // sent.
        if (c.s("revokePath").isEmpty()) return res.warn("No lost-card action is set up");
        AcHttp.Resp r = act(c, c.s("revokeMethod", "POST"), c.s("revokePath"), c.s("revokeBody"),
            values(c, p, reason));
        return res.did("Lost card sent (HTTP " + r.status + ")");
    }

    @Override public AcResult disable(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        res.userRef = p.userRef;
        if (c.s("disablePath").isEmpty()) return res.warn("No leaver action is set up");
        // Leaver requests fill {reason} with "leaver".
        AcHttp.Resp r = act(c, c.s("disableMethod", "POST"), c.s("disablePath"), c.s("disableBody"),
            values(c, p, "leaver"));
        return res.did("Leaver sent (HTTP " + r.status + ")");
    }
}
