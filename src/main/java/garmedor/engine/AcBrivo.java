/*
 * Connects the engine to Brivo. Each request goes through br, which adds the api-key and bearer
 * headers from auth and, after a 401, drops the cached token and retries once. auth signs in with
 * the OAuth password grant only when the context holds no live token. Listings are read through
 * all, 100 items a page. upsert runs in a fixed order: find the user, create or patch them, match
 * suspension to the active flag, enrol the card, then add missing groups; revokeCard and disable
 * throw when find can't locate the user.
 */
package garmedor.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Brivo Access — hosted cloud REST API. Auth is OAuth (password grant) plus a developer
 * api-key; every call carries the Authorization + api-key headers. People are "users" (keyed
 * by internal id or by externalId/employeeID), cards are "credentials", and access levels are
 * "groups". Base: "https://api.brivo.com/v1/api".
 */
final class AcBrivo extends AcBase {
    public String id() { return "brivo"; }
    public String name() { return "Brivo Access"; }
    public String note() { return "A Brivo developer api-key, an application's client id + secret (Marketplace > Generate Api Token, Password type) and a Brivo administrator."; }

    public List<Map<String, Object>> settings() {
        return Arrays.asList(
            f("region", "Region", "choice", "", "global", true, "global|Global (api.brivo.com);eu|Europe (api.eu.brivo.com)"),
            f("apiKey", "API key", "password", "From developer.brivo.com", "", true),
            f("clientId", "Client ID", "text", "Brivo Access > Marketplace > Generate Api Token (Password)", "", true),
            f("clientSecret", "Client secret", "password", "", "", true),
            f("username", "Brivo administrator", "text", "", "", true),
            f("password", "Password", "password", "", "", true),
            f("credentialFormat", "Credential format", "text", "e.g. HID 26 bit Card (Choose... lists them)", "", false),
            f("facilityCode", "Facility code", "text", "For card formats with a facility code", "", false),
            f("apiBase", "API address (advanced)", "url", "Empty = Brivo's own servers for the region", "", false),
            certPin());
    }

    String authHost(AcContext c) {
        // apiBase, when set, replaces both the sign-in host and the API host, so that one address
        // must serve /oauth/token and /v1/api.
        if (!c.s("apiBase").isEmpty()) return base(c.s("apiBase"));
        return "eu".equals(c.s("region")) ? "https://auth.eu.brivo.com" : "https://auth.brivo.com";
    }
    String api(AcContext c) {
        String host = !c.s("apiBase").isEmpty() ? base(c.s("apiBase"))
            : ("eu".equals(c.s("region")) ? "https://api.eu.brivo.com" : "https://api.brivo.com");
        return host + "/v1/api";
    }

    @SuppressWarnings("unchecked")
    Map<String, String> auth(AcContext c) throws Exception {
        String key = need(c, "apiKey", "API key");
        String tok = c.token();
        if (tok == null) {
            Map<String, String> f = new LinkedHashMap<String, String>();
            f.put("grant_type", "password");
            f.put("username", need(c, "username", "Brivo administrator"));
            f.put("password", need(c, "password", "Password"));
            // Client id and secret go as HTTP Basic credentials (base64 of "id:secret" in UTF-8);
            // the administrator's name and password travel in the form body.
            String basic = java.util.Base64.getEncoder().encodeToString(
                (need(c, "clientId", "Client ID") + ":" + need(c, "clientSecret", "Client secret")).getBytes(StandardCharsets.UTF_8));
            AcHttp.Resp r = c.http().send("POST", authHost(c) + "/oauth/token",
                hdr("Authorization", "Basic " + basic, "api-key", key), AcHttp.form(f),
                "application/x-www-form-urlencoded");
            if (!r.ok()) {
                // This reply gets its own message because the generic one would not point at the
                // api-key or the region.
                if (r.body.contains("Developer Inactive"))
                    throw new AcError("Brivo refused the API key (Developer Inactive) - check the api-key and the region");
                throw new AcError("Brivo sign-in failed: " + httpError(r, "POST", "/oauth/token"));
            }
            Map<String, Object> t = map(r.json());
            tok = str(t, "access_token");
            if (tok.isEmpty()) throw new AcError("Brivo sign-in gave no token");
            // expires_in is in seconds, 300 when absent; AcContext keeps it less a minute but at
            // least ten seconds, so a reply of 300 keeps the token for 240 seconds.
            c.token(tok, LicJson.l(t, "expires_in", 300L) * 1000L);
        }
        return hdr("api-key", key, "Authorization", "bearer " + tok);
    }

    AcHttp.Resp br(AcContext c, String method, String path, Object body, int... ok) throws Exception {
        try { return call(c, method, api(c) + path, auth(c), body, ok); }
        catch (AcError e) {
            // Matches the "(401)" text httpError writes for status 401; any other failure, and a
            // second 401 on the retry, goes to the caller.
            if (!e.getMessage().contains("(401)")) throw e;
            c.forgetToken();
            return call(c, method, api(c) + path, auth(c), body, ok);
        }
    }

    @SuppressWarnings("unchecked")
    List<Object> all(AcContext c, String path) throws Exception {
        List<Object> out = new ArrayList<Object>();
        // Stops on a short page, so exactly 200 items cost a third, empty request; the 20000 bound
        // caps a listing at 200 pages.
        for (int off = 0; off < 20000; off += 100) {
            String sep = path.contains("?") ? "&" : "?";
            Map<String, Object> j = map(br(c, "GET", path + sep + "offset=" + off + "&pageSize=100", null).json());
            List<Object> page = list(j.get("data"));
            out.addAll(page);
            if (page.size() < 100) break;
        }
        return out;
    }

    static String ts(String date, boolean endOfDay) {
        // Appends the first or last second of the day in UTC; an empty date gives null, and
        // callers only pass non-empty dates.
        return date.isEmpty() ? null : date + (endOfDay ? "T23:59:59Z" : "T00:00:00Z");
    }

    public String test(AcContext c) throws Exception {
        // Both counts come from GET listings, so the test signs in and reads without changing
        // anything.
        return "Signed in to Brivo - " + accessLevels(c).size() + " group(s), " + cardTypes(c).size()
            + " credential format(s)";
    }

    public List<String[]> accessLevels(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<String[]>();
        for (Object o : all(c, "/groups")) {
            Map<String, Object> g = map(o);
            out.add(new String[]{ any(g, "id"), str(g, "name") });
        }
        return out;
    }

    public List<String[]> cardTypes(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<String[]>();
        for (Object o : all(c, "/credentials/formats")) {
            Map<String, Object> fmt = map(o);
            out.add(new String[]{ any(fmt, "id"), str(fmt, "name") });
        }
        return out;
    }

    /** By Brivo id, else by external id, else by first + last name (which must be unique). */
    @SuppressWarnings("unchecked")
    Map<String, Object> find(AcContext c, AcPerson p)
            throws Exception {
        // A 404 on the stored reference is allowed and falls through to the next lookup.
        if (!p.userRef.isEmpty()) {
            AcHttp.Resp r = br(c, "GET", "/users/" + AcHttp.enc(p.userRef), null, 404);
            if (r.ok()) return map(r.json());
        }
        if (!p.employeeId.isEmpty()) {
            // When an employee id is given its result is final: a miss returns null without trying
            // the name search.
            AcHttp.Resp r = br(c, "GET", "/users/" + AcHttp.enc(p.employeeId) + "/external", null, 404);
            return r.ok() ? map(r.json()) : null;
        }
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        // The server filters by last name only; both names are then compared here, trimmed and
        // case-insensitive.
        for (Object o : all(c, "/users?filter=" + AcHttp.enc("lastname__eq:" + p.lastName))) {
            Map<String, Object> u = map(o);
            if (same(str(u, "firstName"), p.firstName) && same(str(u, "lastName"), p.lastName)) hits.add(u);
        }
        if (hits.size() > 1)
            throw new AcError("Brivo has more than one user called " + p.firstName + " " + p.lastName
                + " - give them an Employee ID");
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** The configured credential format, or the first 26-bit one when none is set. */
    @SuppressWarnings("unchecked")
    Map<String, Object> format(AcContext c)
            throws Exception {
        String want = c.s("credentialFormat");
        Map<String, Object> guess = null;
        for (Object o : all(c, "/credentials/formats")) {
            Map<String, Object> fmt = map(o);
            // A configured value matches the format's name or its id, and the first match returns
            // at once.
            if (!want.isEmpty() && (same(str(fmt, "name"), want) || same(any(fmt, "id"), want))) return fmt;
            // Fallback used only when nothing is configured: the first format whose name contains
            // "26". A configured but absent format throws instead.
            if (guess == null && str(fmt, "name").toLowerCase().contains("26")) guess = fmt;
        }
        if (!want.isEmpty()) throw new AcError("Credential format \"" + want + "\" not found in Brivo");
        if (guess == null) throw new AcError("Choose the credential format (Choose... lists them)");
        return guess;
    }

    @SuppressWarnings("unchecked")
    public AcResult upsert(AcContext c, AcPerson p)
            throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> existing = find(c, p);
        Map<String, Object> body = LicJson.obj("firstName", p.firstName, "lastName", p.lastName);
        // Optional fields are added only when non-empty, so empty values are never sent.
        if (!p.employeeId.isEmpty()) body.put("externalId", p.employeeId);
        if (!p.email.isEmpty())
            body.put("emails", Collections.singletonList(LicJson.obj("address", p.email, "type", "work")));
        if (!p.validFrom.isEmpty()) body.put("effectiveFrom", ts(p.validFrom, false));
        if (!p.validUntil.isEmpty()) body.put("effectiveTo", ts(p.validUntil, true));

        String userId;
        if (existing == null) {
            userId = any(map(br(c, "POST", "/users", body).json()), "id");
            if (userId.isEmpty()) throw new AcError("Brivo added the user but didn't say its id");
            res.did("Added to Brivo");
        } else {
            userId = any(existing, "id");
            br(c, "PATCH", "/users/" + userId, body);
            res.did("Updated in Brivo");
        }
        res.userRef = userId;

        // A 404 is tolerated; only a reply holding suspended true counts as suspended, so the PUTs
        // below run only when the state differs from p.active.
        Map<String, Object> susp = map(br(c, "GET", "/users/" + userId + "/suspended", null, 404).json());
        boolean suspended = Boolean.TRUE.equals(susp.get("suspended"));
        if (p.active && suspended) {
            br(c, "PUT", "/users/" + userId + "/suspended", LicJson.obj("suspended", false));
            res.did("Unsuspended");
        }
        if (!p.active && !suspended) {
            br(c, "PUT", "/users/" + userId + "/suspended", LicJson.obj("suspended", true));
            res.did("Suspended (inactive)");
        }

        if (!p.cardNumber.isEmpty()) {
            String credId = "";
            // If the user already holds a credential with this number (compared by sameCard, so
            // leading zeros don't matter), nothing is created or assigned and only its id is
            // recorded.
            for (Object o : all(c, "/users/" + userId + "/credentials")) {
                Map<String, Object> cr = map(o);
                if (sameCard(str(cr, "referenceId"), p.cardNumber)) credId = any(cr, "id");
            }
            if (credId.isEmpty()) {
                Map<String, Object> fmt = format(c);
                // reuse an unassigned credential with this number and format, if Brivo already has one
                for (Object o : all(c, "/credentials?filter=" + AcHttp.enc("reference_id__eq:" + p.cardNumber))) {
                    Map<String, Object> cr = map(o);
                    // A credential with this reference id is skipped only when it has a format
                    // that differs; one with no format is accepted, and when several qualify the
                    // last one wins.
                    if (!same(spath(cr, "credentialFormat.id"), any(fmt, "id")) && cr.get("credentialFormat") != null)
                        continue;
                    credId = any(cr, "id");
                }
                if (credId.isEmpty()) {
                    List<Object> values = new ArrayList<Object>();
                    // Only fields whose names mention facility, card or number are filled:
                    // facility fields take the configured facility code, or are left out when none
                    // is set; card or number fields take the card number.
                    for (Object o : list(fmt.get("credentialFields"))) {
                        Map<String, Object> fld = map(o);
                        String fname = str(fld, "name").toLowerCase();
                        if (fname.contains("facility")) {
                            if (!c.s("facilityCode").isEmpty())
                                values.add(LicJson.obj("id", fld.get("id"), "value", c.s("facilityCode")));
                            continue;
                        }
                        if (!fname.contains("card") && !fname.contains("number")) continue;
                        values.add(LicJson.obj("id", fld.get("id"), "value", p.cardNumber));
                    }
                    Map<String, Object> cred = LicJson.obj("credentialFormat", LicJson.obj("id", fmt.get("id")),
                        "referenceId", p.cardNumber);
                    if (!values.isEmpty()) cred.put("fieldValues", values);
                    credId = any(map(br(c, "POST", "/credentials", cred).json()), "id");
                }
                Map<String, Object> assign = new LinkedHashMap<String, Object>();
                if (!p.validFrom.isEmpty()) assign.put("effectiveFrom", ts(p.validFrom, false));
                if (!p.validUntil.isEmpty()) assign.put("effectiveTo", ts(p.validUntil, true));
                // The assignment carries the person's validity window; with no dates it is an
                // empty object.
                br(c, "PUT", "/users/" + userId + "/credentials/" + credId, assign);
                res.did("Card " + p.cardNumber + " assigned");
            }
            // Recorded whether the credential was already held, reused or created.
            res.cardRef = credId;
            res.cardNumber = p.cardNumber;
        }

        if (!p.levelIds.isEmpty()) {
            Set<String> have = new HashSet<String>();
            // Groups are only ever added: one the user has but p.levelIds lacks stays in place.
            for (Object o : all(c, "/users/" + userId + "/groups")) have.add(any(map(o), "id"));
            int added = 0;
            for (String groupId : p.levelIds) {
                if (!have.contains(groupId)) {
                    br(c, "PUT", "/groups/" + AcHttp.enc(groupId) + "/users/" + userId, null);
                    added++;
                }
            }
            if (added > 0) res.did(added + " group(s) added");
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    public AcResult revokeCard(AcContext c, AcPerson p, String oldCardNumber)
            throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> u = find(c, p);
        if (u == null) throw new AcError(p.display() + " isn't in Brivo");
        String userId = any(u, "id");
        res.userRef = userId;
        String number = p.oldCardNumber.isEmpty() ? p.cardNumber : p.oldCardNumber;
        for (Object o : all(c, "/users/" + userId + "/credentials")) {
            Map<String, Object> cr = map(o);
            String credId = any(cr, "id");
            // With no number at all, every credential of the user is removed; otherwise one goes
            // when its reference id matches the number or its id equals p.cardRef.
            if (!number.isEmpty() && !sameCard(str(cr, "referenceId"), number) && !credId.equals(p.cardRef)) continue;
            // Both deletes allow 404, so a credential already gone on either side doesn't stop the
            // loop.
            br(c, "DELETE", "/users/" + userId + "/credentials/" + credId, null, 404);
            br(c, "DELETE", "/credentials/" + credId, null, 404);
            res.did("Card " + str(cr, "referenceId") + " unassigned and deleted in Brivo");
        }
        // res starts empty, so no actions means nothing was deleted, reported as a warning, not an
        // error.
        if (res.actions.isEmpty()) res.warn("Brivo has no matching card for " + p.display());
        return res;
    }

    public AcResult disable(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> u = find(c, p);
        if (u == null) throw new AcError(p.display() + " isn't in Brivo");
        res.userRef = any(u, "id");
        // Suspends without reading the current state first, unlike upsert; an already suspended
        // user is simply suspended again.
        br(c, "PUT", "/users/" + res.userRef + "/suspended", LicJson.obj("suspended", true));
        return res.did("Suspended in Brivo - their cards no longer open doors");
    }
}
