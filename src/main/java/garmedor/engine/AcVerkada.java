/*
 * Pushes roster people into Verkada Access Control over its HTTP API. Every request goes through
 * vk, which adds the token from auth and, on a 401, drops the token and retries once. People are
 * matched by the external id from ext. upsert creates or updates the core user and sets the access
 * start and end dates, then reads the access user once to reconcile cards and add missing access
 * groups. revokeCard and disable deactivate cards found in a fresh access-user read, and disable
 * first ends access at the current time.
 */
package garmedor.engine;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Verkada Access Control.
 *  Write-capable: creates/updates people, adds and activates cards by
 *  card number, maps access groups and sets the access window. */
final class AcVerkada extends AcBase
{
    /**
     * Card formats offered in settings and by cardTypes; the first is the default whenever
     * cardType is unset.
     */
    static final String [] TYPES =
    {
        "Standard 26-bit Wiegand", "HID 37-bit", "HID 37-bit No Facility Code",
        "HID 34-bit", "HID Corporate 1000-35", "HID Corporate 1000-48",
        "HID iClass", "DESFire CSN", "MiFare 4-Byte (32 bit) CSN",
        "Schlage 34-bit", "AWID 34-bit", "iClass 35-bit"
    };

    public String id   () { return "verkada"; }
    public String name () { return "Verkada Access Control"; }
    public String note () { return "A Verkada API key (Access Control + Core, read/write) made by an org admin, in your org's region."; }

    public List<Map<String, Object>> settings ()
    {
        // Builds the choice options as "value|label" pairs joined by ";", each card type serving
        // as both value and label, with no separator before the first.
        StringBuilder types = new StringBuilder ();
        for (String t : TYPES)
            types.append (types.length () == 0 ? "" : ";").append (t).append ('|').append (t);
        return Arrays.asList (
            f ("region",       "Region",                    "choice",   "Where your Verkada org was created", "api", true,
                               "api|United States (api.verkada.com);api.eu|Europe (api.eu.verkada.com);api.au|Australia (api.au.verkada.com);api.oh|United States 2 (api.oh.verkada.com)"),
            f ("apiKey",       "API key",                   "password", "Command > Admin > API keys (Access Control + Core, read/write)", "", true),
            f ("cardType",     "Card type",                 "choice",   "The card format Verkada should read", TYPES [0], true, types.toString ()),
            f ("facilityCode", "Facility code",             "text",     "For card types with a facility code", "", false),
            f ("sendHex",      "Send the card number as hex","bool",    "On for CSN card types (DESFire / MIFARE CSN)", "false", false),
            f ("timezone",     "Time zone",                 "text",     "For the access start / end dates", "Europe/London", false),
            f ("apiBase",      "API address (advanced)",    "url",      "Empty = Verkada's own servers for the region", "", false),
            certPin ());
    }

    String api (AcContext x)
    {
        // A non-empty apiBase overrides the region. Otherwise a region value not ending in ".com"
        // gets ".verkada.com" appended, while a full host name is used as it is.
        if (! x.s ("apiBase").isEmpty ()) return base (x.s ("apiBase"));
        String r = x.s ("region", "api");
        return "https://" + (r.endsWith (".com") ? r : r + ".verkada.com");
    }

    Map<String, String> auth (AcContext x) throws Exception
    {
        // Reuses the token the context holds. Only when there is none is the API key exchanged for
        // a new one at /token, which is handed to the context together with 1,800,000 ms (30
        // minutes).
        String token = x.token ();
        if (token == null)
        {
            AcHttp.Resp r = x.http ().send ("POST", api (x) + "/token", hdr ("x-api-key", need (x, "apiKey", "API key")), null, "");
            if (! r.ok ())
                throw new AcError ("Verkada refused the API key: " + httpError (r, "POST", "/token")
                                   + " - check the key and the region");
            token = str (map (r.json ()), "token");
            if (token.isEmpty ()) throw new AcError ("Verkada gave no token");
            x.token (token, 1800_000L);
        }
        return hdr ("x-verkada-auth", token);
    }

    AcHttp.Resp vk (AcContext x, String method, String path, Object body, int... ok) throws Exception
    {
        try
        { return call (x, method, api (x) + path, auth (x), body, ok); }
        catch (AcError e)
        {
            // Only an error whose message carries "(401)" is treated as an expired token. The
            // cached token is forgotten and the call repeated once, with the URL and auth header
            // rebuilt; a second failure propagates.
            if (! e.getMessage ().contains ("(401)")) throw e;
            x.forgetToken ();
            return call (x, method, api (x) + path, auth (x), body, ok);
        }
    }

    // -- Verkada matches people by external_id ---------------------------------

    /** The external id Verkada knows this person by - the stored ref, else employee id. */
    String ext (AcPerson p) throws AcError
    {
        // A stored userRef takes precedence over the employee id; without either, the operation
        // fails.
        if (! p.userRef.isEmpty ()) return p.userRef;
        if (p.employeeId.isEmpty ())
            throw new AcError ("Verkada matches people by Employee ID - " + p.display () + " has none");
        return p.employeeId;
    }

    /** yyyy-MM-dd as a UNIX time in the configured time zone. */
    long unix (AcContext x, String date, boolean endOfDay)
    {
        LocalDate d = LocalDate.parse (date);
        ZoneId zone;
        // An unset or unknown zone id falls back to Europe/London instead of failing the
        // operation.
        try { zone = ZoneId.of (x.s ("timezone", "Europe/London")); }
        catch (Exception e) { zone = ZoneId.of ("Europe/London"); }
        // Start of day is local midnight, and end of day is the next midnight minus one second. So
        // a day starting at epoch T spans T to T+86399 when no clock change falls in it.
        return endOfDay ? d.plusDays (1).atStartOfDay (zone).toEpochSecond () - 1
                        : d.atStartOfDay (zone).toEpochSecond ();
    }

    public String test (AcContext x) throws Exception
    {
        // Listing the access groups serves as the connectivity check, so a bad key or region
        // surfaces here as an error.
        return "Connected to Verkada (" + api (x).replace ("https://", "") + ") - "
               + (accessLevels (x).size ()) + " access group(s)";
    }

    public List<String []> accessLevels (AcContext x) throws Exception
    {
        List<String []> out = new ArrayList<> ();
        for (Object g : list (map (vk (x, "GET", "/access/v1/access_groups", null).json ()).get ("access_groups")))
        {
            Map<String, Object> m = map (g);
            out.add (new String [] { str (m, "group_id"), str (m, "name") });
        }
        return out;
    }

    public List<String []> cardTypes (AcContext x)
    {
        List<String []> out = new ArrayList<> ();
        for (String t : TYPES) out.add (new String [] { t, t });
        return out;
    }

    Map<String, Object> accessUser (AcContext x, String ext) throws Exception
    {
        // 404 and 400 are listed as allowed statuses. Any response that is not ok yields an empty
        // map, so a person unknown to access control gives no cards or groups.
        AcHttp.Resp r = vk (x, "GET", "/access/v1/access_users/user?external_id=" + AcHttp.enc (ext), null, 404, 400);
        return r.ok () ? map (r.json ()) : new LinkedHashMap<> ();
    }

    public AcResult upsert (AcContext x, AcPerson p) throws Exception
    {
        AcResult res = new AcResult ();
        String ext = ext (p);
        Map<String, Object> user = LicJson.obj ("external_id", ext,
                                                "first_name", p.firstName,
                                                "last_name",  p.lastName);
        if (! p.email.isEmpty ())      user.put ("email", p.email);
        if (! p.employeeId.isEmpty ()) user.put ("employee_id", p.employeeId);
        if (! p.department.isEmpty ()) user.put ("department", p.department);
        if (! p.jobTitle.isEmpty ())   user.put ("employee_title", p.jobTitle);

        // The core user lookup decides between update and create; 404 is listed as allowed so a
        // missing user leads to the POST branch.
        if (vk (x, "GET", "/core/v1/user?external_id=" + AcHttp.enc (ext), null, 404).ok ())
        {
            Map<String, Object> u = new LinkedHashMap<> (user);
            // The PUT addresses the user through the external_id query, so the id is removed from
            // the body.
            u.remove ("external_id");
            vk (x, "PUT", "/core/v1/user?external_id=" + AcHttp.enc (ext), u);
            res.did ("Updated in Verkada");
        }
        else
        {
            vk (x, "POST", "/core/v1/user", user);
            res.did ("Added to Verkada");
        }
        res.userRef = ext;
        // The start date is always written, defaulting to today when the roster has none.
        String from = p.validFrom.isEmpty () ? AccessControl.today () : p.validFrom;
        vk (x, "PUT", "/access/v1/access_users/user/start_date?external_id=" + AcHttp.enc (ext),
            LicJson.obj ("start_date", String.valueOf (unix (x, from, false))));
        // An inactive person's access ends now. Otherwise an end date is sent only when validUntil
        // exists; without it, no end-date request is made.
        if (! p.active)
        {
            vk (x, "PUT", "/access/v1/access_users/user/end_date?external_id=" + AcHttp.enc (ext),
                LicJson.obj ("end_date", String.valueOf (System.currentTimeMillis () / 1000)));
            res.did ("Access ended (inactive)");
        }
        else if (! p.validUntil.isEmpty ())
            vk (x, "PUT", "/access/v1/access_users/user/end_date?external_id=" + AcHttp.enc (ext),
                LicJson.obj ("end_date", String.valueOf (unix (x, p.validUntil, true))));

        // One access-user read serves both the card and the group reconciliation below.
        Map<String, Object> current = accessUser (x, ext);

        if (! p.cardNumber.isEmpty ())
        {
            boolean hex = x.bool ("sendHex");
            String cardRef = "";
            for (Object c : list (current.get ("cards")))
            {
                Map<String, Object> card = map (c);
                // With sendHex on, the comparison uses the hex number Verkada stores; otherwise it
                // uses the decimal one.
                String num = hex ? str (card, "card_number_hex") : str (card, "card_number");
                // The loop does not stop at a match, so if several cards match, the last one's id
                // becomes cardRef. An inactive match is reactivated only for an active person.
                if (sameCard (num, p.cardNumber))
                {
                    cardRef = str (card, "card_id");
                    if (! Boolean.TRUE.equals (card.get ("active")) && p.active)
                    {
                        vk (x, "PUT", "/access/v1/credentials/card/activate?card_id=" + AcHttp.enc (cardRef)
                                       + "&external_id=" + AcHttp.enc (ext), null);
                        res.did ("Card " + p.cardNumber + " activated");
                    }
                }
            }
            // No existing card matched, so a new active one is created with the configured type;
            // the facility code is sent only with a decimal number.
            if (cardRef.isEmpty ())
            {
                Map<String, Object> card = LicJson.obj ("type", x.s ("cardType", TYPES [0]), "active", true);
                if (hex) card.put ("card_number_hex", p.cardNumber);
                else
                {
                    card.put ("card_number", p.cardNumber);
                    if (! x.s ("facilityCode").isEmpty ()) card.put ("facility_code", x.s ("facilityCode"));
                }
                cardRef = str (map (vk (x, "POST", "/access/v1/credentials/card?external_id=" + AcHttp.enc (ext), card).json ()), "card_id");
                res.did ("Card " + p.cardNumber + " added");
            }
            res.cardRef     = cardRef;
            res.cardNumber  = p.cardNumber;
        }

        if (! p.levelIds.isEmpty ())
        {
            // Only groups the person is not already in are added; groups they hold outside the
            // mapping are left alone.
            Set<String> have = new HashSet<> ();
            for (Object g : list (current.get ("access_groups")))
                have.add (str (map (g), "group_id"));
            int added = 0;
            for (String gid : p.levelIds)
                if (! have.contains (gid))
                {
                    Map<String, Object> r = map (vk (x, "PUT", "/access/v1/access_groups/group/user?group_id="
                                                               + AcHttp.enc (gid), LicJson.obj ("external_id", ext)).json ());
                    // A non-empty unsuccessful_adds list in the reply becomes a warning naming the
                    // group, and that group is not counted as added.
                    if (! list (r.get ("unsuccessful_adds")).isEmpty ())
                        res.warn ("Verkada didn't add them to group " + str (r, "name"));
                    else added++;
                }
            if (added > 0) res.did (added + " access group(s) added");
        }
        return res;
    }

    public AcResult revokeCard (AcContext x, AcPerson p, String reason) throws Exception
    {
        AcResult res = new AcResult ();
        String ext = ext (p);
        res.userRef = ext;
        // The old card number is preferred over the current one when both are set.
        String lost = p.oldCardNumber.isEmpty () ? p.cardNumber : p.oldCardNumber;
        boolean hex = x.bool ("sendHex");
        for (Object c : list (accessUser (x, ext).get ("cards")))
        {
            Map<String, Object> card = map (c);
            String num    = str (card, "card_number");
            String numHex = str (card, "card_number_hex");
            // The stored cardRef matches a card by its id even when the number does not compare
            // equal.
            String id     = str (card, "card_id");
            // No card number known: every active card counts as a match
            boolean match = lost.isEmpty ()
                            || sameCard (hex ? numHex : num, lost) || id.equals (p.cardRef);
            if (! match) continue;
            // Only active matches are deactivated, so a repeated revoke produces no actions the
            // second time.
            if (Boolean.TRUE.equals (card.get ("active")))
            {
                vk (x, "PUT", "/access/v1/credentials/card/deactivate?card_id=" + AcHttp.enc (id)
                               + "&external_id=" + AcHttp.enc (ext), null);
                res.did ("Card " + (hex ? numHex : num) + " deactivated in Verkada");
            }
        }
        // With no card deactivated, the result still reports ok, carrying a warning instead.
        if (res.actions.isEmpty ()) res.warn ("Verkada has no active matching card for " + p.display ());
        return res;
    }

    public AcResult disable (AcContext x, AcPerson p) throws Exception
    {
        AcResult res = new AcResult ();
        String ext = ext (p);
        res.userRef = ext;
        // Access ends at the current UNIX second before the cards are touched, and the end date is
        // written even when the person has no cards.
        vk (x, "PUT", "/access/v1/access_users/user/end_date?external_id=" + AcHttp.enc (ext),
            LicJson.obj ("end_date", String.valueOf (System.currentTimeMillis () / 1000)));
        res.did ("Access ended in Verkada");
        for (Object c : list (accessUser (x, ext).get ("cards")))
        {
            Map<String, Object> card = map (c);
            // Every active card is deactivated regardless of number; the action reports the
            // decimal number even when sendHex is on.
            if (! Boolean.TRUE.equals (card.get ("active"))) continue;
            vk (x, "PUT", "/access/v1/credentials/card/deactivate?card_id=" + AcHttp.enc (str (card, "card_id"))
                           + "&external_id=" + AcHttp.enc (ext), null);
            res.did ("Card " + str (card, "card_number") + " deactivated");
        }
        return res;
    }
}
