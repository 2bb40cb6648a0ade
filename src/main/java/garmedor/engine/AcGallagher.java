/*
 * Connects the access engine to a Gallagher Command Centre REST server and signs every request
 * with a GGL-API-KEY header. discovery fetches the API root once and keeps it in the context
 * cache. feature, pdfId, divisionHref and cardTypeList then take their hrefs from that root
 * instead of building paths. upsert, revokeCard and disable each start with find, which resolves
 * the person to one cardholder record expanded with its cards and access groups. They then work
 * out only what must change and send it as one POST for a new cardholder or one PATCH for an
 * existing one. A 409 on any PATCH becomes an error saying another operator has the record open.
 */
package garmedor.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gallagher Command Centre - the cardholder REST API (8.x / 9.x).
 * <p>Everything hangs off the API's root: it hands back a set of feature links
 * (cardholders, access groups, divisions, card types...) and every later call follows
 * them, so the paths are never hard-coded. Changes to an existing cardholder are
 * collection updates ({@code update}/{@code add}/{@code remove} in a PATCH).
 */
final class AcGallagher extends AcBase {
    @Override public String id() { return "gallagher"; }
    @Override public String name() { return "Gallagher Command Centre"; }

    @Override public String note() {
        return "Command Centre 8.x / 9.x with the RESTCardholders licence and a REST Client API key (Configure > Services & Workstations).";
    }

    /**
     * division defaults to the name "Root Diviion" only when unset, and divisionHref resolves it
     * by name unless it starts with http. employeePdf and emailPdf hold personal data field names,
     * which pdfId turns into ids at run time.
     */
    @Override public List<Map<String, Object>> settings() {
        return Arrays.asList(
            f("server", "Command Centre REST address", "url", "e.g. https://cc-server:8904/api", "", true),
            f("apiKey", "API key", "password", "From the REST Client item (API Key tab)", "", true),
            f("division", "Division", "text", "The division new cardholders go in", "Root Division", true),
            f("employeePdf", "Employee ID field", "text",
                "The personal data field holding the Employee ID", "Employee ID", false),
            f("emailPdf", "Email field", "text",
                "The personal data field for the email address (empty = not sent)", "Email", false),
            f("cardType", "Card type", "text", "The card type for new cards (Choose... lists them; empty = the first one)", "", false),
            f("lostState", "Lost card state", "text", "", "Lost", false),
            f("stolenState", "Stolen card state", "text", "", "Stolen", false),
            f("clientCert", "Client certificate (.p12 / .pfx)", "file",
                "Only when the REST Client item has a certificate thumbprint", "", false),
            f("clientCertPassword", "Client certificate password", "password", "", "", false),
            certPin());
    }

    /* ---- connection ---- */

    String api(AcContext c) throws AcError {
        String base = base(need(c, "server", "Command Centre REST address"));
        return base.toLowerCase().endsWith("/api") ? base : base + "/api";
    }

    Map<String, String> auth(AcContext c) throws AcError {
        // The header is rebuilt from settings on every call, so a changed key takes effect on the
        // next request.
        return hdr("Authorization", "GGL-API-KEY " + need(c, "apiKey", "API key"));
    }

    /** Authenticated call to a relative path or an absolute href. */
    AcHttp.Resp send(AcContext c, String method, String pathOrUrl, Object body, int... accept) throws Exception {
        // Hrefs handed back by the API are absolute and are used as they stand. Anything else is
        // treated as a path under api(), and "https" also passes the "http" prefix test.
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : api(c) + pathOrUrl;
        return call(c, method, url, auth(c), body, accept);
    }

    /** Fetch (once) and return the API root: version and the feature links. */
    Map<String, Object> discovery(AcContext c) throws Exception {
        // Only a Map counts as a cache hit, so a missing entry or any other cached value leads to
        // a fresh fetch of the root.
        Object hit = c.cache.get("discovery");
        if (hit instanceof Map) return map(hit);
        // The root document is the response to a GET on the API base address itself.
        Object root = send(c, "GET", api(c), null).json();
        Map<String, Object> m = map(root);
        c.cache.put("discovery", m);
        return m;
    }

    String feature(AcContext c, String key, String label) throws Exception {
        // The key is a dotted path under features, so "cardholders.cardholders" reads
        // features.cardholders.cardholders.href. An empty result means the root did not list that
        // feature for this key.
        String href = spath(discovery(c), "features." + key + ".href");
        if (href.isEmpty()) throw new AcError("Command Centre doesn't offer " + label
            + " to this API key - check the RESTCardholders licence and the operator's privileges");
        return href;
    }

    /* ---- lookups ---- */

    /** A filter value wrapped in double quotes and URL-encoded. */
    static String quoted(String s) {
        // The whole value travels as one quoted, encoded filter. For example, Root Division is
        // sent as the encoding of "Root Division", quotes included, so the space is encoded and
        // does not split the value.
        return AcHttp.enc("\"" + s + "\"");
    }

    /** Personal data field id by name, via the personal data fields feature, or "" if Gallagher has none. */
    String pdfId(AcContext c, String name) throws Exception {
        // An empty field name returns at once without any request, and callers read "" as "no such
        // field".
        if (name.isEmpty()) return "";
        String href = spath(discovery(c), "features.personalDataFields.personalDataFields.href");
        if (href.isEmpty()) return "";
        // The server's name filter can return several fields. Each result is compared with same(),
        // and the id of the first match is returned.
        Map<String, Object> r = map(send(c, "GET", href + "?name=" + quoted(name), null).json());
        for (Object o : list(r.get("results"))) {
            Map<String, Object> def = map(o);
            if (same(str(def, "name"), name)) return str(def, "id");
        }
        return "";
    }

    /** The configured division, either given as its href or looked up by name. */
    String divisionHref(AcContext c) throws Exception {
        String division = c.s("division", "Root Division");
        // A division given as an href skips the lookup and is not checked against the server.
        if (division.toLowerCase().startsWith("http")) return division;
        String href = spath(discovery(c), "features.divisions.divisions.href");
        if (href.isEmpty()) throw new AcError("Command Centre doesn't list divisions to this API key - give the division's href instead of its name");
        Map<String, Object> r = map(send(c, "GET", href + "?name=" + quoted(division), null).json());
        for (Object o : list(r.get("results"))) {
            Map<String, Object> d = map(o);
            if (same(str(d, "name"), division)) return str(d, "href");
        }
        // Reached when no result's name passes same(), including when the filter returns nothing.
        throw new AcError("Division \"" + division + "\" not found in Command Centre");
    }

    /** The chosen card type (or the first assignable one if none is named). */
    Map<String, Object> cardType(AcContext c) throws Exception {
        // The list comes from the server on every call, so a card type renamed in Command Centre
        // is seen on the next run.
        List<Object> types = cardTypeList(c);
        String wanted = c.s("cardType");
        for (Object o : types) {
            Map<String, Object> t = map(o);
            // With no card type configured, the first entry in the server's order is used;
            // otherwise the setting may hold either the name or the href.
            if (wanted.isEmpty() || same(str(t, "name"), wanted) || same(str(t, "href"), wanted)) return t;
        }
        throw new AcError(wanted.isEmpty()
            ? "Command Centre has no card types this API key may assign"
            : "Card type \"" + wanted + "\" not found in Command Centre");
    }

    List<Object> cardTypeList(AcContext c) throws Exception {
        // The assignable card types feature is preferred. If it is absent, the general card types
        // feature is used, and feature() throws when that is missing too.
        String href = spath(discovery(c), "features.cardTypes.assign.href");
        if (href.isEmpty()) href = feature(c, "cardTypes.cardTypes", "card types");
        Map<String, Object> r = map(send(c, "GET", href, null).json());
        return list(r.get("results"));
    }

    /* ---- AcConnector ---- */

    @Override public String test(AcContext c) throws Exception {
        // Each step either throws AcError or adds to the message: the root, the cardholders
        // feature, the division lookup, then the access group count. A failing setting therefore
        // stops the test at its own step.
        Map<String, Object> root = discovery(c);
        feature(c, "cardholders.cardholders", "cardholders");
        String version = str(root, "version");
        divisionHref(c);
        String pdf = c.s("employeePdf", "Employee ID");
        // emp is false both when the setting is empty and when Command Centre has no field of that
        // name, and the message then says people are matched by name.
        boolean emp = !pdf.isEmpty() && !pdfId(c, pdf).isEmpty();
        return "Connected to Command Centre" + (version.isEmpty() ? "" : " " + version)
            + " - " + accessLevels(c).size() + " access group(s), division found"
            + (emp ? ", people matched by \"" + pdf + "\"" : " - personal data field \""
                + pdf + "\" not found: people are matched by name");
    }

    @Override public List<String[]> accessLevels(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<>();
        // Results come in pages of up to 1000 sorted by name, following next.href until it is
        // empty. The cap of 50 pages limits the loop to 50,000 groups.
        String url = feature(c, "accessGroups.accessGroups", "access groups") + "?top=1000&sort=name";
        for (int page = 0; page < 50 && !url.isEmpty(); page++) {
            Map<String, Object> r = map(send(c, "GET", url, null).json());
            for (Object o : list(r.get("results"))) {
                Map<String, Object> g = map(o);
                // The first element is the group's href. It serves as the level id that upsert
                // compares with the accessGroup.href of groups already held.
                out.add(new String[]{ str(g, "href"), str(g, "name") });
            }
            url = spath(r, "next.href");
        }
        return out;
    }

    @Override public List<String[]> cardTypes(AcContext c) throws Exception {
        List<String[]> out = new ArrayList<>();
        for (Object o : cardTypeList(c)) {
            Map<String, Object> t = map(o);
            // Both elements are the name, and cardType() accepts a name as well as an href, so the
            // stored choice resolves either way.
            out.add(new String[]{ str(t, "name"), str(t, "name") });
        }
        return out;
    }

    /** Find a cardholder: remembered href first, then employee id via the PDF, then name. */
    Map<String, Object> find(AcContext c, AcPerson p) throws Exception {
        // Every record returned from find carries cards and accessGroups, which upsert and
        // revokeCard read to work out what is already held.
        String expand = "fields=defaults,cards,accessGroups";
        if (!p.userRef.isEmpty() && p.userRef.startsWith("http")) {
            // 404 is passed as an accepted status, so a remembered cardholder that no longer
            // exists makes r.ok() false and the searches below run instead of the call throwing.
            AcHttp.Resp r = send(c, "GET", p.userRef + (p.userRef.contains("?") ? "&" : "?") + expand, null, 404);
            if (r.ok()) return map(r.json());
        }
        String base = feature(c, "cardholders.cardholders", "cardholders");
        // The field id is looked up only when the person has an employee id. Otherwise pdf stays
        // empty and the name search runs.
        String pdf = p.employeeId.isEmpty() ? "" : pdfId(c, c.s("employeePdf", "Employee ID"));
        List<Object> hits;
        if (!pdf.isEmpty()) {
            Map<String, Object> r = map(send(c, "GET",
                base + "?pdf_" + pdf + "=" + quoted(p.employeeId) + "&top=2&" + expand, null).json());
            hits = list(r.get("results"));
        } else {
            // No personal data field: fall back to last name and match first name locally.
            Map<String, Object> r = map(send(c, "GET",
                base + "?name=" + quoted(p.lastName) + "&top=100&" + expand, null).json());
            hits = new ArrayList<>();
            for (Object o : list(r.get("results"))) {
                Map<String, Object> ch = map(o);
                if (same(str(ch, "firstName"), p.firstName) && same(str(ch, "lastName"), p.lastName)) hits.add(ch);
            }
        }
        // Duplicates raise an error rather than picking one, so no change is written to the wrong
        // person.
        if (hits.size() > 1) throw new AcError("Command Centre has more than one cardholder for " + p.display());
        if (hits.isEmpty()) return null;
        // The single hit is fetched again by its own href with the same field list, and that full
        // record is returned.
        return map(send(c, "GET", str(map(hits.get(0)), "href") + "?" + expand, null).json());
    }

    /** Gallagher wants datetimes for from/until: the start and the end of the given day, UTC. */
    static String from(String date) { return date.isEmpty() ? null : date + "T00:00:00Z"; }
    /**
     * Empty input gives null. Otherwise the day gets a fixed time suffix: from() gives the first
     * second of the day and until() gives the last.
     */
    static String until(String date) { return date.isEmpty() ? null : date + "T23:59:59Z"; }

    @Override public AcResult upsert(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> existing = find(c, p);

        // authorised mirrors p.active, so an upsert of an inactive person de-authorises the
        // cardholder.
        Map<String, Object> body = LicJson.obj("firstName", p.firstName, "lastName", p.lastName, "authorised", p.active);
        // Identifiers are personal data fields: add only the ones that exist.
        String employeePdf = c.s("employeePdf", "Employee ID");
        // An emailPdf key that is present but empty turns email off, while a missing key falls
        // back to "Email".
        String emailPdf = c.settings.containsKey("emailPdf") ? c.s("emailPdf") : "Email";
        // Personal data values go as "@" plus the field name, and only for fields pdfId finds.
        // Each check costs one lookup request.
        if (!employeePdf.isEmpty() && !p.employeeId.isEmpty() && !pdfId(c, employeePdf).isEmpty())
            body.put("@" + employeePdf, p.employeeId);
        if (!emailPdf.isEmpty() && !p.email.isEmpty() && !pdfId(c, emailPdf).isEmpty())
            body.put("@" + emailPdf, p.email);

        /* The card: added only if the cardholder doesn't hold it yet. */
        Map<String, Object> cardBody = null;
        String cardRef = "";
        if (!p.cardNumber.isEmpty()) {
            if (existing != null)
                for (Object o : list(existing.get("cards"))) {
                    Map<String, Object> ca = map(o);
                    // cardRef is set when the cardholder already holds this number, which stops
                    // the card being added again below.
                    if (sameCard(str(ca, "number"), p.cardNumber)) cardRef = str(ca, "href");
                }
            if (cardRef.isEmpty()) {
                Map<String, Object> type = cardType(c);
                // Only a card not yet held gets a body. Its type href comes from cardType(), which
                // throws when no card type can be found.
                cardBody = LicJson.obj("type", LicJson.obj("href", str(type, "href")), "number", p.cardNumber);
                if (!p.validFrom.isEmpty()) cardBody.put("from", from(p.validFrom));
                if (!p.validUntil.isEmpty()) cardBody.put("until", until(p.validUntil));
            }
        }

        /* Access groups, one per chosen level - only those not already held. */
        List<Object> groups = new ArrayList<>();
        Set<String> have = new HashSet<>();
        if (existing != null)
            for (Object o : list(existing.get("accessGroups")))
                have.add(spath(o, "accessGroup.href"));
        for (String levelRef : p.levelIds) {
            // Groups held but not listed in levelIds are left in place; this method never removes
            // access groups.
            if (have.contains(levelRef)) continue;
            Map<String, Object> g = LicJson.obj("accessGroup", LicJson.obj("href", levelRef));
            if (!p.validFrom.isEmpty()) g.put("from", from(p.validFrom));
            if (!p.validUntil.isEmpty()) g.put("until", until(p.validUntil));
            groups.add(g);
        }

        if (existing == null) {
            // A new cardholder needs a division, and the card and groups go in as plain arrays in
            // the same POST.
            body.put("division", LicJson.obj("href", divisionHref(c)));
            if (cardBody != null) body.put("cards", Collections.singletonList(cardBody));
            if (!groups.isEmpty()) body.put("accessGroups", groups);
            AcHttp.Resp r = send(c, "POST", feature(c, "cardholders.cardholders", "cardholders"), body);
            // The new record's href is taken from the Location header, or from the response body's
            // href when the header is empty.
            res.userRef = r.header("Location");
            if (res.userRef.isEmpty()) res.userRef = str(map(r.json()), "href");
            res.did("Added to Command Centre");
        } else {
            res.userRef = str(existing, "href");
            // A 409 means another operator has the record open in Command Centre.
            if (cardBody != null) body.put("cards", LicJson.obj("add", Collections.singletonList(cardBody)));
            if (!groups.isEmpty()) body.put("accessGroups", LicJson.obj("add", groups));
            // 409 is accepted so it can be turned into the message below instead of a generic HTTP
            // error.
            AcHttp.Resp r = send(c, "PATCH", res.userRef, body, 409);
            if (r.status == 409) throw new AcError("Another Command Centre operator has "
                + p.display() + " open - try again when they've finished");
            res.did("Updated in Command Centre");
        }
        if (cardBody != null) res.did("Card " + p.cardNumber + " added");
        if (!groups.isEmpty()) res.did(groups.size() + " access group(s) added");

        /* Echo the card back for persistence. */
        if (!p.cardNumber.isEmpty()) {
            res.cardNumber = p.cardNumber;
            res.cardRef = cardRef;
            // A card added in this call has no href yet, so the cardholder's cards are read back
            // and the href of the matching number is stored. 404 is accepted so this read does not
            // fail the upsert.
            if (cardRef.isEmpty() && !res.userRef.isEmpty()) {
                Map<String, Object> fresh = map(send(c, "GET", res.userRef + "?fields=cards", null, 404).json());
                for (Object o : list(fresh.get("cards")))
                    if (sameCard(str(map(o), "number"), p.cardNumber)) res.cardRef = str(map(o), "href");
            }
        }
        return res;
    }

    @Override public AcResult revokeCard(AcContext c, AcPerson p, String reason) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> existing = find(c, p);
        if (existing == null) throw new AcError(p.display() + " isn't in Command Centre");
        res.userRef = str(existing, "href");

        // The old card number wins when set, which is how a replacement revokes the previous card
        // rather than the new one.
        String number = p.oldCardNumber.isEmpty() ? p.cardNumber : p.oldCardNumber;
        // Only "stolen" picks the stolen state; "lost" and every other reason read lostState,
        // though the state is used only for lost and stolen.
        String state = "stolen".equals(reason) ? c.s("stolenState", "Stolen") : c.s("lostState", "Lost");
        List<Object> updates = new ArrayList<>();
        List<Object> removals = new ArrayList<>();
        for (Object o : list(existing.get("cards"))) {
            Map<String, Object> ca = map(o);
            // An empty number matches every card the cardholder holds, and a card also matches
            // when its href equals the stored cardRef.
            boolean match = number.isEmpty() || sameCard(str(ca, "number"), number)
                || str(ca, "href").equals(p.cardRef);
            if (!match) continue;
            // Lost and stolen cards are kept and set to the configured state. Any other reason
            // removes the matching cards from the cardholder.
            if ("lost".equals(reason) || "stolen".equals(reason))
                updates.add(LicJson.obj("href", str(ca, "href"), "status", LicJson.obj("value", state)));
            else
                removals.add(LicJson.obj("href", str(ca, "href")));
            res.did("Card " + str(ca, "number") + (("lost".equals(reason) || "stolen".equals(reason))
                ? " set to " + state : " removed"));
        }
        // With no matching card, no PATCH is sent and the result carries a warning instead.
        if (updates.isEmpty() && removals.isEmpty())
            return res.warn("Command Centre has no matching card for " + p.display());

        // The LinkedHashMap keeps "update" before "remove" in the JSON, and both travel in one
        // PATCH.
        Map<String, Object> cardsOp = new LinkedHashMap<>();
        if (!updates.isEmpty()) cardsOp.put("update", updates);
        if (!removals.isEmpty()) cardsOp.put("remove", removals);
        AcHttp.Resp r = send(c, "PATCH", res.userRef, LicJson.obj("cards", cardsOp), 409);
        if (r.status == 409) throw new AcError("Another Command Centre operator has "
            + p.display() + " open - try again when they've finished");
        return res;
    }

    @Override public AcResult disable(AcContext c, AcPerson p) throws Exception {
        AcResult res = new AcResult();
        Map<String, Object> existing = find(c, p);
        if (existing == null) throw new AcError(p.display() + " isn't in Command Centre");
        res.userRef = str(existing, "href");
        // De-authorising keeps the record; their cards stop opening doors.
        AcHttp.Resp r = send(c, "PATCH", res.userRef, LicJson.obj("authorised", false), 409);
        if (r.status == 409) throw new AcError("Another Command Centre operator has "
            + p.display() + " open - try again when they've finished");
        return res.did("De-authorised in Command Centre - their cards no longer open doors");
    }
}
