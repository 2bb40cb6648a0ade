/*
 * Links the engine to the Alta cloud access-control API. auth signs in with email and password,
 * keeps the token in the context, and records the user's organisation id in the shared ORGS map.
 * Organisation-scoped requests go through al, which builds the URL from api and org and retries
 * once with a fresh sign-in after a 401. upsert, revokeCard and disable all start from find.
 * upsert then creates or patches the user, sets its status, adds a card credential if the card is
 * missing and adds groups the user lacks.
 */
package garmedor.engine;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Avigilon Alta (Openpath) connector. */
final class AcAlta extends AcBase {
    /**
     * Shared by every instance and thread, keyed by the context identity, so an organisation id
     * learned at one sign-in is reused by later contexts with the same identity until the process
     * ends.
     */
    final static Map<String, String> ORGS = new ConcurrentHashMap<>();
    @Override
    public String id() { return "alta"; }
    @Override
    public String name() { return "Avigilon Alta (Openpath)"; }
    @Override
    public String note() { return "An Alta portal user for the integration (Alta sign-in, no SSO or MFA) whose role can read and write users."; }

    @Override
    public List<Map<String, Object>> settings() {
        return Arrays.asList(
                f("region", "Region", "choice", "", "us", true, "us|United States (api.openpath.com);eu|Europe (api.eu.openpath.com)"),
                f("email", "Alta user (email)", "text", "A user for the integration - Alta sign-in, no SSO or two-step", "", true),
                f("password", "Password", "password", "", "", true),
                f("orgId", "Organisation id", "text", "Empty = the user's organisation (the number after /o/ in the portal address)", "", false),
                f("credentialType", "Credential type", "text", "", "Card (Wiegand ID)", false),
                f("cardFormat", "Card format", "text", "e.g. Prox 26-bit (H10301) (Choose... lists them)", "Prox 26-bit (H10301)", false),
                f("facilityCode", "Facility code", "text", "", "", false),
                f("timezone", "Time zone", "text", "For start / end dates", "Europe/London", false),
                f("apiBase", "API address (advanced)", "url", "Empty = Alta's own servers for the region", "", false),
                certPin());
    }

    /**
     * A non-empty apiBase overrides the region, and any region other than "eu", including an empty
     * one, selects the US host.
     */
    String api(AcContext c) {
        if (!c.s("apiBase").isEmpty()) return base(c.s("apiBase"));
        return "eu".equals(c.s("region")) ? "https://api.eu.openpath.com" : "https://api.openpath.com";
    }

    /**
     * Signs in when there is no token, or when no orgId is configured and none is cached yet. The
     * Authorization header carries the raw token with no scheme prefix. The token lifetime is the
     * time left until expiresAt: an expiry 30 minutes ahead gives about 1,800,000 ms.
     */
    Map<String, String> auth(AcContext c) throws Exception {
        String tok = c.token();
        // Sign in again when there's no token, or when the organisation isn't known yet
        boolean need = tok == null || (c.s("orgId").isEmpty() && ORGS.get(c.identity()) == null);
        if (need) {
            AcHttp.Resp r = c.http().send("POST", api(c) + "/auth/login", null,
                    LicJson.str(LicJson.obj("email", need(c, "email", "Alta user"), "password", need(c, "password", "Password"))), "");
            if (!r.ok()) throw new AcError("Alta sign-in failed: " + httpError(r, "POST", "/auth/login"));
            Map<String, Object> data = map(map(r.json()).get("data"));
            tok = str(data, "token");
            if (tok.isEmpty()) throw new AcError("Alta sign-in gave no token");
            long ttl = 3600000;
            // A missing or unparseable expiresAt leaves the one-hour default in place.
            try { ttl = Instant.parse(str(data, "expiresAt")).toEpochMilli() - System.currentTimeMillis(); } catch (Exception ign) {}
            c.token(tok, ttl);
            // Only the first scope that carries a non-empty org id is cached; any later scopes are
            // ignored.
            for (Object scope : list(data.get("tokenScopeList"))) {
                String orgId = spath(scope, "org.id");
                if (!orgId.isEmpty()) { ORGS.put(c.identity(), orgId); break; }
            }
        }
        return hdr("Authorization", tok);
    }

    /**
     * A configured orgId wins and skips sign-in. Otherwise auth runs, so that ORGS is filled for
     * this identity. It throws if no sign-in scope named an organisation.
     */
    String org(AcContext c) throws Exception {
        if (!c.s("orgId").isEmpty()) return c.s("orgId");
        auth(c);
        String o = ORGS.get(c.identity());
        if (o == null) throw new AcError("Alta didn't say which organisation this user belongs to - set the organisation id");
        return o;
    }

    /**
     * org is resolved before the request and may itself sign in. A 401 is recognised only by
     * "(401)" in the error message. The token is then dropped and the call made once more with a
     * new sign-in, and a second failure propagates. okCodes lets a caller pass, for example, 404
     * so that a missing resource comes back as a response instead of an error.
     */
    AcHttp.Resp al(AcContext c, String method, String path, Object body, int... okCodes) throws Exception {
        String url = api(c) + "/orgs/" + org(c) + path;
        try { return call(c, method, url, auth(c), body, okCodes); }
        catch (AcError e) {
            if (e.getMessage().contains("(401)")) { c.forgetToken(); return call(c, method, url, auth(c), body, okCodes); }
            throw e;
        }
    }

    /**
     * Results arrive wrapped in a "data" field, and this method unwraps them as a list.
     */
    List<Object> data(AcHttp.Resp r) { return list(map(r.json()).get("data")); }

    /**
     * Turns an empty date into null, so that no empty string is ever sent as a date.
     */
    static String date(String d) { return d.isEmpty() ? null : d; }

    @Override
    public String test(AcContext c) throws Exception {
        // Fetching the groups proves both sign-in and a read against the organisation.
        return "Signed in to Alta (organisation " + org(c) + ") - " + accessLevels(c).size() + " group(s)";
    }

    @Override
    public List<String[]> accessLevels(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<>();
        // A single request with limit=1000; each group becomes an id/name pair.
        for (Object g : data(al(c, "GET", "/groups?limit=1000", null))) {
            Map<String, Object> m = map(g); out.add(new String[]{ any(m, "id"), str(m, "name") });
        }
        return out;
    }

    @Override
    public List<String[]> cardTypes(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<>();
        for (Object fmt : data(al(c, "GET", "/cardFormats", null))) {
            // The format name fills both slots because the cardFormat setting is later matched by
            // name in idByName.
            Map<String, Object> m = map(fmt); out.add(new String[]{ str(m, "name"), str(m, "name") });
        }
        return out;
    }

    /**
     * Looks up in a fixed order. A stored userRef is fetched directly, with 404 tolerated so that
     * a miss falls through. Then come searches by employee id and then by email. A search hit
     * counts only if its externalId or identity.email matches through same. Returns null when
     * nothing matches.
     */
    Map<String, Object> find(AcContext c, AcPerson p) throws Exception {
        if (!p.userRef.isEmpty()) {
            AcHttp.Resp r = al(c, "GET", "/users/" + AcHttp.enc(p.userRef), null, 404);
            if (r.ok()) return map(map(r.json()).get("data"));
        }
        for (String q : new String[]{ p.employeeId, p.email }) {
            if (q.isEmpty()) continue;
            for (Object u : data(al(c, "GET", "/users?q=" + AcHttp.enc(q) + "&limit=100", null))) {
                Map<String, Object> m = map(u);
                if (!p.employeeId.isEmpty() && same(str(m, "externalId"), p.employeeId)) return m;
                if (!p.email.isEmpty() && same(spath(m, "identity.email"), p.email)) return m;
            }
        }
        return null;
    }

    /**
     * Returns the id of the first item whose name matches, or throws with the given label.
     */
    String idByName(AcContext c, String path, String name, String label) throws Exception {
        for (Object o : data(al(c, "GET", path, null))) {
            Map<String, Object> m = map(o);
            if (same(str(m, "name"), name)) return any(m, "id");
        }
        throw new AcError(label + " \"" + name + "\" not found in Alta");
    }

    @Override
    public AcResult upsert(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> existing = find(c, p);
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> identity = LicJson.obj("firstName", p.firstName, "lastName", p.lastName);
        if (!p.email.isEmpty()) identity.put("email", p.email);
        body.put("identity", identity);
        if (!p.employeeId.isEmpty()) body.put("externalId", p.employeeId);
        if (!p.department.isEmpty()) body.put("department", p.department);
        if (!p.jobTitle.isEmpty()) body.put("title", p.jobTitle);
        // Both dates are always sent, as null when empty.
        body.put("startDate", date(p.validFrom));
        body.put("endDate", date(p.validUntil));
        body.put("startAndEndDateTimeZoneId", c.s("timezone", "Europe/London"));

        String userId;
        if (existing == null) {
            // An email is required only when creating; updates go ahead without one.
            if (p.email.isEmpty()) throw new AcError("Avigilon Alta needs an email address for every user - "
                    + p.display() + " has none");
            userId = any(map(map(al(c, "POST", "/users", body).json()).get("data")), "id");
            if (userId.isEmpty()) throw new AcError("Alta added the user but didn't say its id");
            res.did("Added to Alta");
        } else {
            userId = any(existing, "id");
            al(c, "PATCH", "/users/" + userId, body);
            res.did("Updated in Alta");
        }
        res.userRef = userId;
        // For a new user the state is empty, so exactly one status PUT runs. A new active user is
        // set to "A" without an "Activated" message, and a new inactive user is set to "S".
        String state = existing == null ? "" : str(existing, "status");
        if (p.active && !"A".equals(state)) {
            al(c, "PUT", "/users/" + userId + "/status", LicJson.obj("status", "A"));
            if (existing != null) res.did("Activated");
        }
        if (!p.active && !"S".equals(state)) {
            al(c, "PUT", "/users/" + userId + "/status", LicJson.obj("status", "S"));
            res.did("Suspended (inactive)");
        }

        // An existing credential matches on card.cardId or card.number, and if several match, the
        // last one wins. Otherwise the type and format ids are looked up by name and must parse as
        // numbers, or Long.parseLong throws.
        if (!p.cardNumber.isEmpty()) {
            String credRef = "";
            for (Object cr : data(al(c, "GET", "/users/" + userId + "/credentials", null))) {
                Map<String, Object> m = map(cr);
                if (sameCard(spath(m, "card.cardId"), p.cardNumber) || sameCard(spath(m, "card.number"), p.cardNumber))
                    credRef = any(m, "id");
            }
            if (credRef.isEmpty()) {
                String typeId = idByName(c, "/credentialTypes", c.s("credentialType", "Card (Wiegand ID)"), "Credential type");
                String fmtId = idByName(c, "/cardFormats", c.s("cardFormat", "Prox 26-bit (H10301)"), "Card format");
                Map<String, Object> card = LicJson.obj("cardFormatId", Long.parseLong(fmtId), "cardId", p.cardNumber);
                if (!c.s("facilityCode").isEmpty()) card.put("facilityCode", c.s("facilityCode"));
                Map<String, Object> cred = LicJson.obj("credentialTypeId", Long.parseLong(typeId), "card", card,
                        "startDate", date(p.validFrom), "endDate", date(p.validUntil));
                credRef = any(map(map(al(c, "POST", "/users/" + userId + "/credentials", cred).json()).get("data")), "id");
                res.did("Card " + p.cardNumber + " added");
            }
            res.cardRef = credRef;
            res.cardNumber = p.cardNumber;
        }

        // Groups are only added here, never removed, and current groups come from the record find
        // returned. For example, levelIds [5, 7] with current {5} sends add [7] and reports "1
        // group(s) added".
        if (!p.levelIds.isEmpty()) {
            Set<String> current = new HashSet<>();
            if (existing != null) for (Object g : list(existing.get("groups"))) current.add(any(map(g), "id"));
            List<Long> add = new ArrayList<>();
            for (String id : p.levelIds) if (!current.contains(id)) add.add(Long.parseLong(id));
            if (!add.isEmpty()) {
                al(c, "PATCH", "/users/" + userId + "/groupIds", LicJson.obj("add", add));
                res.did(add.size() + " group(s) added");
            }
        }
        return res;
    }

    @Override
    public AcResult revokeCard(AcContext c, AcPerson p, String number) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> u = find(c, p);
        if (u == null) throw new AcError(p.display() + " isn't in Alta");
        String userId = any(u, "id");
        res.userRef = userId;
        // The old card number takes priority, falling back to the current one. If both are empty,
        // every credential of the user is deleted.
        String stale = p.oldCardNumber.isEmpty() ? p.cardNumber : p.oldCardNumber;
        for (Object cr : data(al(c, "GET", "/users/" + userId + "/credentials", null))) {
            Map<String, Object> m = map(cr);
            String credId = any(m, "id");
            String num = spath(m, "card.cardId").isEmpty() ? spath(m, "card.number") : spath(m, "card.cardId");
            // When a number is being matched, credentials with no card object are skipped.
            if (spath(m, "card").isEmpty() && !stale.isEmpty()) continue;
            // A credential is deleted if its number matches or its id equals the stored cardRef.
            // The delete tolerates 404, so a credential already gone still counts as removed.
            if (stale.isEmpty() || sameCard(num, stale) || credId.equals(p.cardRef)) {
                al(c, "DELETE", "/users/" + userId + "/credentials/" + credId, null, 404);
                res.did("Card " + num + " removed from Alta");
            }
        }
        // The result is fresh for this call, so actions holds only the deletions made here.
        if (res.actions.isEmpty()) res.warn("Alta has no matching card for " + p.display());
        return res;
    }

    @Override
    public AcResult disable(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> u = find(c, p);
        if (u == null) throw new AcError(p.display() + " isn't in Alta");
        res.userRef = any(u, "id");
        // Suspends without checking the current status, so repeating the call sends the same PUT
        // again.
        al(c, "PUT", "/users/" + res.userRef + "/status", LicJson.obj("status", "S"));
        return res.did("Suspended in Alta - their cards no longer open doors");
    }
}
