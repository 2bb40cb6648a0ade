/*
 * Adapter that signs in to an access-control server's REST API with an operator password and then
 * adds or updates a person, their department, a card token and access levels, or revokes cards or
 * expires the person. Each request goes through n2, which attaches a bearer token from auth,
 * cached in AcContext, and signs in once more after a 401. upsert, revokeCard and disable each
 * begin with find, which tries the stored user ref, then a database query on the Employee ID
 * custom field, then a first-and-last-name scan of all users. customFields supplies the name-to-id
 * map that find and body both use.
 */
package garmedor.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Paxton Net2 through its LocalAPI. It needs an operator account without two-step sign-in.
 *  People are found by the Employee ID custom field, else by first and last name. */
final class AcPaxtonNet2 extends AcBase {

    @Override public String id() { return "net2"; }
    @Override public String name() { return "Paxton Net2"; }
    @Override public String note() { return "Net2 6.6 or later with LocalAPI on, a Net2 API licence from Paxton (its id is the client ID) and an operator account without two-step sign-in."; }
    /**
     * employeeField defaults to "Payroll number" here and in test, find and body, which all read
     * it with that same default.
     */
    @Override public List<Map<String, Object>> settings() {
        return Arrays.asList(
            f("server", "Net2 server", "url", "e.g. https://net2-server:8443", "", true),
            f("clientId", "API licence (client ID)", "text", "The Net2 API licence id, e.g. XXXX-XXX-XXX-XXXX", "", true),
            f("username", "Net2 operator", "text", "An operator with System Engineer or Supervisor rights", "", true),
            f("password", "Password", "password", "", "", true),
            f("employeeField", "Employee ID field", "text", "The Net2 custom field holding the Employee ID (Net2 > Options > Field names)", "Payroll number", false),
            f("emailField", "Email field", "text", "The Net2 custom field for the email address (empty = not sent)", "Email", false),
            f("tokenType", "Token type", "choice", "What Net2 records the card as", "1", false,
              "1|Proximity card;2|Proximity ISO card;3|Keyfob;6|ISO card without mag stripe;0|Unspecified"),
            f("setDepartment", "Set the Net2 department", "bool", "From the person's Department (when Net2 has one of that name)", "true", false),
            f("replaceLevels", "Replace access levels", "bool", "On: the person gets exactly the mapped access level(s). Off: the mapped ones are added.", "true", false),
            certPin()
        );
    }

    /**
     * After base(), a value ending in /api gains /v1, one already ending in /api/v1 is kept, and
     * anything else gains /api/v1; the endings are matched case-insensitively.
     */
    String api(AcContext c) throws AcError {
        String base = base(need(c, "server", "Net2 server"));
        if (base.toLowerCase().endsWith("/api/v1")) return base;
        if (base.toLowerCase().endsWith("/api")) return base + "/v1";
        return base + "/api/v1";
    }

    /** Sign in with the operator password. */
    Map<String, String> auth(AcContext c) throws Exception {
        // A null token means none is cached in the context, so a sign-in is needed.
        String token = c.token();
        if (token == null) {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("username", need(c, "username", "Net2 operator"));
            f.put("password", need(c, "password", "Password"));
            // A form-encoded password grant that requests the offline_access scope.
            f.put("grant_type", "password");
            f.put("client_id", need(c, "clientId", "API licence (client ID)"));
            f.put("scope", "offline_access");
            AcHttp.Resp r = c.http().send("POST", api(c) + "/authorization/tokens", null,
                AcHttp.form(f), "application/x-www-form-urlencoded");
            if (!r.ok()) {
                String err = str(map(r.json()), "error");
                // The two-step error is checked first, so it is reported even when the status is
                // also 429.
                if ("mfa_required".equals(err))
                    throw new AcError("Net2 asks this operator for a two-step code - use an operator without two-step sign-in for the integration");
                if (r.status == 429) throw new AcError("Net2 limits sign-ins to two a second - try again in a moment");
                throw new AcError("Net2 sign-in failed: " + httpError(r, "POST", "/authorization/tokens"));
            }
            Map<String, Object> js = map(r.json());
            token = str(js, "access_token");
            if (token.isEmpty()) throw new AcError("Net2 sign-in gave no token");
            // Kept for expires_in seconds (30 minutes when Net2 doesn't say).
            c.token(token, LicJson.l(js, "expires_in", 1800L) * 1000L);
        }
        // Returned as a header map that n2 passes to call for every request.
        return hdr("Authorization", "Bearer " + token);
    }

    /**
     * The retry depends on call's error message containing "(401)"; forgetToken clears the cache
     * so auth signs in afresh, and a second failure propagates to the caller.
     */
    AcHttp.Resp n2(AcContext c, String meth, String path, Object body, int... allowed) throws Exception {
        try {
            return call(c, meth, api(c) + path, auth(c), body, allowed);
        } catch (AcError e) {
            if (e.getMessage().contains("(401)")) { // the token expired mid-run - sign in once more
                c.forgetToken();
                return call(c, meth, api(c) + path, auth(c), body, allowed);
            }
            throw e;
        }
    }

    @Override
    public String test(AcContext c) throws Exception {
        // Signs in, lists the access levels and reads the custom fields, so a successful test
        // exercises the same endpoints that upsert uses.
        List<String[]> levels = accessLevels(c);
        Map<String, Integer> cf = customFields(c);
        String show = c.s("employeeField", "Payroll number");
        return "Signed in to Net2 - " + levels.size() + " access level(s)"
            + (cf.containsKey(show.toLowerCase()) ? ", people matched by \"" + show + "\"" : " - custom field \"" + show + "\" not found: people are matched by name");
    }

    @Override
    public List<String[]> accessLevels(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<>();
        // Each level becomes {id, name}, both as strings.
        for (Object o : list(n2(c, "GET", "/accesslevels", null).json())) {
            Map<String, Object> m = map(o);
            out.add(new String[] { any(m, "id"), any(m, "name") });
        }
        return out;
    }

    @Override
    public List<String[]> cardTypes(AcContext c) {
        // Same codes as the tokenType choice list in settings.
        return Arrays.asList(new String[][] {
            {"1", "Proximity card"}, {"2", "Proximity ISO card"}, {"3", "Keyfob"},
            {"6", "ISO card without mag stripe"}, {"0", "Unspecified"},
        });
    }

    /** The Net2 custom fields by NAME. A 404 just means this Net2 has none named. */
    Map<String, Integer> customFields(AcContext c) throws Exception {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Names are lowercased, so lookups ignore case; a later field with the same name
        // overwrites an earlier one.
        for (Object o : list(n2(c, "GET", "/users/customfieldnames", null, 404).json())) {
            Map<String, Object> m = map(o);
            // A field named "Payroll number" with id "3" is stored as "payroll number" -> 3.
            try { out.put(any(m, "name").toLowerCase(), Integer.parseInt(any(m, "id"))); }
            catch (NumberFormatException ignored) { /* no numeric id, so not usable in a query */ }
        }
        return out;
    }

    /** Net2 stores custom fields as columns of the usersex table. The width and
     *  type follow the field number (1,2 -> 100, 6,7 -> 60, 13 -> memo, the rest -> 50).
     *  The id is an integer so nothing can be injected through it. */
    static String column(int id) {
        // Examples: 1 -> Field1_100, 7 -> Field7_60, 13 -> Field13_Memo, 4 -> Field4_50.
        if (id == 1 || id == 2) return "Field" + id + "_100";
        if (id == 6 || id == 7) return "Field" + id + "_60";
        if (id == 13) return "Field13_Memo";
        return "Field" + id + "_50";
    }

    /** By the stored user ref, then by the Employee ID field, else by first and last name. */
    String find(AcContext c, AcPerson p, Map<String, Integer> cf, AcResult res) throws Exception {
        // The stored ref is used only if the user still exists; 404 is allowed, so a deleted user
        // falls through to the other searches.
        if (!p.userRef.isEmpty() && n2(c, "GET", "/users/" + AcHttp.enc(p.userRef), null, 404).ok())
            return p.userRef;
        Integer id = cf.get(c.s("employeeField", "Payroll number").toLowerCase());
        if (id != null && !p.employeeId.isEmpty()) {
            String sql = "SELECT userID FROM sdk.usersex WHERE " + column(id) + " = '"
                + p.employeeId.replace("'", "''") + "'";
            // The listed error statuses come back as a non-2xx Resp instead of an exception, which
            // leads to the warning and the name search.
            AcHttp.Resp r = n2(c, "GET", "/customquery/querydb?query=" + AcHttp.enc(sql), null, 400, 403, 404, 500);
            if (r.ok()) {
                for (Object o : list(r.json())) {
                    Map<String, Object> m = map(o);
                    String uid = any(m, "userID", "userid", "id");
                    if (!uid.isEmpty()) return uid;
                }
                // The query ran but found no row, so "" is returned without trying names and
                // upsert treats the person as new.
                return "";
            }
            res.warn("Net2 didn't allow the custom-field search - matched by name");
        }
        String found = "";
        // The id of the last name match is kept; more than one match is an error because the
        // people can't be told apart.
        int hits = 0;
        for (Object o : list(n2(c, "GET", "/users", null).json())) {
            Map<String, Object> m = map(o);
            if (same(any(m, "firstName"), p.firstName) && same(any(m, "lastName", "surname"), p.lastName)) {
                found = any(m, "id");
                hits++;
            }
        }
        if (hits > 1) throw new AcError("Net2 has " + hits + " users called " + p.firstName + " "
            + p.lastName + " - set the Employee ID field so they can be told apart");
        return found;
    }

    /**
     * activateDate is validFrom or today at midnight. An active person expires at the end of
     * validUntil or has no expiry; an inactive one expires at the end of yesterday.
     */
    Map<String, Object> body(AcPerson p, Map<String, Integer> cf, AcContext c) {
        Map<String, Object> b = LicJson.obj(
            "firstName", p.firstName, "lastName", p.lastName,
            "activateDate", (p.validFrom.isEmpty() ? AccessControl.today() : p.validFrom) + "T00:00:00",
            "expiryDate", p.active
                ? (p.validUntil.isEmpty() ? null : p.validUntil + "T23:59:59")
                : AccessControl.yesterday() + "T23:59:59");
        List<Object> custom = new ArrayList<>();
        Integer idField = cf.get(c.s("employeeField", "Payroll number").toLowerCase());
        if (idField != null && !p.employeeId.isEmpty())
            custom.add(LicJson.obj("id", idField, "value", p.employeeId));
        // An empty emailField setting stops the email from being sent; an unset one means "Email".
        String ef = c.settings.containsKey("emailField") ? c.s("emailField") : "Email";
        Integer emailField = cf.get(ef.toLowerCase());
        // The email is sent only when the field name is set, exists on the server and the person
        // has an email.
        if (emailField != null && !p.email.isEmpty() && !ef.isEmpty())
            custom.add(LicJson.obj("id", emailField, "value", p.email));
        // customFields is added only when at least one value is being sent.
        if (!custom.isEmpty()) b.put("customFields", custom);
        return b;
    }

    @Override
    public AcResult upsert(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, Integer> cf = customFields(c);
        String userId = find(c, p, cf, res);
        Map<String, Object> body = body(p, cf, c);
        // No match from find means a new user is created with POST.
        if (userId.isEmpty()) {
            AcHttp.Resp r = n2(c, "POST", "/users", body);
            userId = any(map(r.json()), "id");
            if (userId.isEmpty()) {
                // Fallback when the reply body has no id: everything up to the last slash is
                // stripped, so ".../users/42" gives "42".
                String loc = r.header("Location"); // .../users/{id}
                userId = loc.replaceAll(".*/", "");
            }
            if (userId.isEmpty()) throw new AcError("Net2 added the user but didn't say its id");
            res.did("Added to Net2");
        } else {
            // The PUT body carries the numeric id; a non-numeric userId makes parseLong throw.
            body.put("id", Long.parseLong(userId));
            n2(c, "PUT", "/users/" + userId, body);
            res.did("Updated in Net2");
        }
        res.userRef = userId;
        // Only a department whose name matches is assigned, and the first match wins; when none
        // matches nothing is done and no warning is given.
        if (c.s("setDepartment", "true").equals("true") && !p.department.isEmpty())
            for (Object o : list(n2(c, "GET", "/departments", null).json())) {
                Map<String, Object> m = map(o);
                if (same(any(m, "name"), p.department)) {
                    n2(c, "PUT", "/users/" + userId + "/departments",
                        LicJson.obj("id", Long.parseLong(any(m, "id")), "name", any(m, "name")));
                    break;
                }
            }
        if (!p.cardNumber.isEmpty()) {
            // Net2 token numbers are decimal - warn about anything else.
            if (!p.cardNumber.matches("\\d{1,10}"))
                res.warn("Net2 card numbers are decimal - \"" + p.cardNumber + "\" may need Card number sent as: Hex to decimal");
            String tokenId = "";
            // A token already carrying this card number is kept rather than added again; if
            // several match, the last one's id is used.
            for (Object o : list(n2(c, "GET", "/users/" + userId + "/tokens", null, 404).json())) {
                Map<String, Object> m = map(o);
                if (sameCard(any(m, "tokenValue", "tokenNumber", "value", "number"), p.cardNumber))
                    tokenId = any(m, "id");
            }
            if (tokenId.isEmpty()) {
                AcHttp.Resp r = n2(c, "POST", "/users/" + userId + "/tokens", LicJson.obj(
                    "tokenNumber", p.cardNumber, "tokenType", Integer.parseInt(c.s("tokenType", "1"))));
                tokenId = any(map(r.json()), "id");
                res.did("Card " + p.cardNumber + " added");
            }
            res.cardRef = tokenId;
            res.cardNumber = p.cardNumber;
        }
        if (!p.levelIds.isEmpty()) {
            // Example with current levels [3, 5] and mapped ["5", "7"]: replacing gives [5, 7];
            // adding gives [3, 5, 7].
            Map<String, Object> perms = map(n2(c, "GET", "/users/" + userId + "/doorpermissionset", null).json());
            List<Object> current = list(perms.get("accessLevels"));
            List<Object> target = new ArrayList<>();
            if (!c.s("replaceLevels", "true").equals("true")) target.addAll(current);
            for (String a : p.levelIds) {
                long id = Long.parseLong(a);
                if (!containsNum(target, id)) target.add(id);
            }
            // The PUT is skipped when the level set is unchanged; individualPermissions is filled
            // with an empty list when the reply lacked it.
            if (!sameNums(current, target)) {
                perms.put("accessLevels", target);
                if (!perms.containsKey("individualPermissions"))
                    perms.put("individualPermissions", new ArrayList<>());
                n2(c, "PUT", "/users/" + userId + "/doorpermissionset", perms);
                res.did("Access level(s) set");
            }
        }
        return res;
    }

    /**
     * Only Number entries count, so an id held as a string never matches.
     */
    static boolean containsNum(List<Object> l, long v) {
        for (Object o : l) if (o instanceof Number && ((Number) o).longValue() == v) return true;
        return false;
    }

    /**
     * Order-insensitive comparison: [3, 5] and [5, 3] are equal, while lists of different length
     * never are.
     */
    static boolean sameNums(List<Object> a, List<Object> b) {
        if (a.size() != b.size()) return false;
        for (Object o : b) if (!(o instanceof Number) || !containsNum(a, ((Number) o).longValue())) return false;
        return true;
    }

    @Override
    public AcResult revokeCard(AcContext c, AcPerson p, String reason) throws Exception {
        AcResult res = new AcResult();
        String userId = find(c, p, customFields(c), res);
        if (userId.isEmpty()) throw new AcError(p.display() + " isn't in Net2");
        res.userRef = userId;
        // The old card number is preferred, so a replaced card can be revoked while the person
        // already holds the new one.
        String want = p.oldCardNumber.isEmpty() ? p.cardNumber : p.oldCardNumber;
        for (Object o : list(n2(c, "GET", "/users/" + userId + "/tokens", null, 404).json())) {
            Map<String, Object> m = map(o);
            String tid = any(m, "id");
            // With no card number given, every card of the person matches.
            boolean match = want.isEmpty() || sameCard(any(m, "tokenValue", "tokenNumber", "value", "number"), want)
                || tid.equals(p.cardRef);
            // Tokens that don't match, or that have no id to address, are skipped.
            if (!match || tid.isEmpty()) continue;
            // For lost or stolen cards a copy of the token is PUT with isLost set; 404 and 405 are
            // allowed, so a server that refuses falls through to deleting the token.
            if ("lost".equals(reason) || "stolen".equals(reason)) {
                Map<String, Object> lost = new LinkedHashMap<>(m);
                lost.put("isLost", true);
                if (n2(c, "PUT", "/users/" + userId + "/tokens/" + tid, lost, 404, 405).ok()) {
                    res.did("Card " + any(m, "tokenValue", "tokenNumber") + " marked lost in Net2");
                    continue;
                }
            }
            n2(c, "DELETE", "/users/" + userId + "/tokens/" + tid, null);
            res.did("Card " + any(m, "tokenValue", "tokenNumber") + " removed from Net2");
        }
        // With no action recorded, the person had no matching token.
        if (res.actions.isEmpty()) res.warn("Net2 has no matching card for " + p.display());
        return res;
    }

    @Override
    public AcResult disable(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        String userId = find(c, p, customFields(c), res);
        if (userId.isEmpty()) throw new AcError(p.display() + " isn't in Net2");
        res.userRef = userId;
        // Only id and expiryDate are sent; the expiry is the end of yesterday, so access ends at
        // once.
        Map<String, Object> body = LicJson.obj("id", Long.parseLong(userId),
            "expiryDate", AccessControl.yesterday() + "T23:59:59");
        n2(c, "PUT", "/users/" + userId, body);
        return res.did("Expired in Net2 (yesterday) - their cards no longer open doors");
    }
}
