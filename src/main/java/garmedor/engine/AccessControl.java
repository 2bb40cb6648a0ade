package garmedor.engine;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Access-control system write-back.
 *
 *  Holds the registry of connectors (one per access-control system), the
 *  settings each one needs, the background jobs that run operations against
 *  them, and the preparation of roster values (access levels, card numbers,
 *  dates) before they reach a connector.
 */
public final class AccessControl
{
    /**
     * Insertion order is kept, so systemsJson lists systems in registration order.
     */
    static final Map<String, AcConnector> REGISTRY = new LinkedHashMap<> ();
    static
    {
        register (new AcPaxtonNet2 ());
        register (new AcGallagher ());
        register (new AcBrivo ());
        register (new AcVerkada ());
        register (new AcAlta ());
        register (new AcGenericRest ());
    }

    private AccessControl () {}

    public static void register (AcConnector connector)
    {
        // Registering an id again replaces the earlier connector but keeps its place in the order.
        REGISTRY.put (connector.id (), connector);
    }

    /** {@code [{id, name, note, settings:[...]}]} for every registered system.
     *  Connector-independent settings (card-number format) are appended to
     *  every system. */
    public static String systemsJson ()
    {
        List<Object> out = new ArrayList<> ();
        for (AcConnector c : REGISTRY.values ())
        {
            // Copied so that appending the common settings leaves the connector's own list
            // untouched.
            List<Map<String, Object>> s = new ArrayList<> (c.settings ());
            s.addAll (commonSettings (c));
            out.add (LicJson.obj ("id",       c.id (),
                                  "name",     c.name (),
                                  "note",     c.note (),
                                  "settings", s));
        }
        return LicJson.str (out);
    }

    /** Settings every connector shares - these shape the ROSTER VALUES before any
     *  connector sees them, so they live outside the per-connector definitions. */
    static List<Map<String, Object>> commonSettings (AcConnector c)
    {
        List<Map<String, Object>> s = new ArrayList<> ();
        // Only connectors that use card numbers get the cardNumberAs setting.
        if (c.usesCardNumber ())
            s.add (field ("cardNumberAs", "Card number sent as", "choice",
                          "How the card number stored in ID Badge Designer is sent. Match what the access system shows for a card.",
                          "stored", false,
                          "stored|As stored in ID Badge Designer;hex2dec|Hex to decimal;dec2hex|Decimal to hex;last8|Last 8 digits (decimal)"));
        return s;
    }

    /** A setting definition. [options] is {@code "value|label;value|label"} for
     *  type choice. */
    static Map<String, Object> field (String key, String label, String type, String hint,
                                      String def, boolean required, String options)
    {
        Map<String, Object> f = LicJson.obj ("key",      key,
                                             "label",    label,
                                             "type",     type,
                                             "hint",     hint == null ? "" : hint,
                                             "def",      def == null ? "" : def,
                                             "required", required);
        // Options are left out entirely when null or empty.
        if (options != null && ! options.isEmpty ()) f.put ("options", options);
        return f;
    }

    // -- background execution ----------------------------------------------

    private static final ExecutorService EXEC = Executors.newFixedThreadPool (2, r -> {
        // Two daemon workers: at most two operations run at once and the rest queue. Pending jobs
        // do not keep the JVM alive.
        Thread t = new Thread (r, "garmedor-access");
        t.setDaemon (true);
        return t;
    });
    private static final Map<Integer, Future<String>> JOBS = new ConcurrentHashMap<> ();
    private static final AtomicInteger SEQ = new AtomicInteger ();

    /** Runs one operation on a worker thread and returns the job id to poll
     *  with {@link #done} and collect with {@link #result}. */
    public static int start (String op, String systemId, String settingsJson, String personJson)
    {
        int id = SEQ.incrementAndGet ();
        // Starting job 250 drops finished jobs numbered below 50. Running jobs are kept whatever
        // their age.
        JOBS.entrySet ().removeIf (e -> e.getKey () < id - 200 && e.getValue ().isDone ()); // drop old finished jobs that were never collected
        JOBS.put (id, EXEC.submit (() -> run (op, systemId, settingsJson, personJson)));
        return id;
    }

    public static boolean done (int id)
    {
        Future<String> f = JOBS.get (id);
        // An unknown or already collected id reports done, so a poller stops; result then returns
        // the unknown-job error.
        return f == null || f.isDone ();
    }

    /** The finished envelope; the job is removed once read, and a job still
     *  running is waited for. */
    public static String result (int id)
    {
        // Removed before waiting, so a second call for the same id gets the unknown-job error.
        Future<String> f = JOBS.remove (id);
        if (f == null) return LicJson.str (LicJson.obj ("ok", false, "error", "Unknown access control job " + id));
        // get blocks until the job finishes. run catches its own exceptions, so the catch sees
        // only what escapes it, such as an interrupted wait, and a null message becomes the text
        // "null".
        try                        { return f.get (); }
        catch (Exception e)        { return LicJson.str (LicJson.obj ("ok", false, "error", String.valueOf (e.getMessage ()))); }
    }

    /** Run one operation and return a JSON envelope carrying either the result or
     *  a friendly error.
     *  <ul>
     *    <li>{@code op=test}    - verify settings</li>
     *    <li>{@code op=levels}  - {@code {id,name}[]} of access levels/groups to map</li>
     *    <li>{@code op=cardtypes} - card-type choices</li>
     *    <li>{@code op=upsert}  - register a person (add, or ensure present)</li>
     *    <li>{@code op=revoke}  - invalidate the person's card</li>
     *    <li>{@code op=disable} - end access / suspend the account</li>
     *  </ul>
     *  [settingsJson] is the system's settings map; [personJson] one person. */
    public static String run (String op, String systemId, String settingsJson, String personJson)
    {
        // A null system id is looked up as "", which finds no connector.
        AcConnector c = REGISTRY.get (systemId == null ? "" : systemId);
        if (c == null)
            return LicJson.str (LicJson.obj ("ok", false, "error", "Unknown access control system: " + systemId));
        Map<String, Object> settings = LicJson.map (settingsJson);
        Map<String, Object> person   = LicJson.map (personJson);
        AcContext x                  = new AcContext (c, settings);
        long t0                      = System.currentTimeMillis ();
        try
        {
            Map<String, Object> out;
            // A null op throws NullPointerException here, which is reported through the generic
            // catch below.
            switch (op)
            {
                case "test"       -> out = LicJson.obj ("ok", true, "info", c.test (x));
                case "levels"     -> out = LicJson.obj ("ok", true, "items", pairs (c.accessLevels (x)));
                case "cardtypes"  -> out = LicJson.obj ("ok", true, "items", pairs (c.cardTypes (x)));
                case "upsert"     -> {
                    AcPerson p = new AcPerson (person, settings);
                    // Only upsert needs a name, checked after a full name has been split. Revoke
                    // and disable do not.
                    if (p.lastName.isEmpty () && p.firstName.isEmpty ())
                        throw new AcError ("The person has no name");
                    out = c.upsert (x, p).toMap ();
                }
                // A blank reason defaults to "lost".
                case "revoke"     -> out = c.revokeCard (x, new AcPerson (person, settings),
                                                         LicJson.s (person, "reason").isEmpty () ? "lost" : LicJson.s (person, "reason")).toMap ();
                case "disable"    -> out = c.disable (x, new AcPerson (person, settings)).toMap ();
                default           -> throw new AcError ("Unknown access control operation: " + op);
            }
            Diagnostics.write ("[Access] " + c.name () + " " + op + " ok (" + (System.currentTimeMillis () - t0) + " ms)");
            return LicJson.str (out);
        }
        catch (AcError e)
        {
            // AcError messages reach the caller as written. Other exceptions are logged raw but
            // returned through AcHttp.friendly, and both carry the last request fingerprint.
            Diagnostics.write ("[Access] " + c.name () + " " + op + ": " + e.getMessage ());
            return LicJson.str (LicJson.obj ("ok", false, "error", e.getMessage (),
                                             "fingerprint", x.lastFingerprint ()));
        }
        catch (Exception e)
        {
            String m = e.getMessage () == null ? e.toString () : e.getMessage ();
            Diagnostics.write ("[Access] " + c.name () + " " + op + " failed: " + m);
            return LicJson.str (LicJson.obj ("ok", false, "error", AcHttp.friendly (e),
                                             "fingerprint", x.lastFingerprint ()));
        }
    }

    /** [["id","name"], ...] to {@code [{id,name}, ...]}. */
    static List<Object> pairs (List<String []> in)
    {
        List<Object> out = new ArrayList<> ();
        // A one-element pair uses the id as the name too.
        for (String [] p : in)
            out.add (LicJson.obj ("id", p [0], "name", p.length > 1 ? p [1] : p [0]));
        return out;
    }

    // -- roster value preparation (shared by every connector) ----------------

    /** Split the user's access-level mapping for [accessLevel] into the system
     *  group ids to grant. {@code levelMap} is a {@code roster level -> system id}
     *  map. Unmapped levels (and a null/blank level, when no {@code *} entry
     *  exists) grant NO groups. A {@code *} entry is the explicit default. */
    @SuppressWarnings("unchecked")
    static List<String> levelIds (Map<String, Object> settings, String accessLevel)
    {
        // levelMap may arrive as a JSON string or as a map.
        Map<String, Object> m = LicJson.map (settings.get ("levelMap") instanceof String
                                            ? LicJson.map ((String) settings.get ("levelMap"))
                                            : settings.get ("levelMap"));
        List<String> out = new ArrayList<> ();
        String level     = accessLevel == null ? "" : accessLevel.trim ();
        Object hit       = null;
        // Keys match ignoring case, and the last matching key wins. A blank value falls back to
        // "*". With {"Staff":"g1; g2","*":"g0"}, level "staff" gives [g1, g2] and "Visitor" gives
        // [g0].
        for (Map.Entry<String, Object> e : m.entrySet ())
            if (e.getKey ().equalsIgnoreCase (level)) hit = e.getValue ();
        if (hit == null || String.valueOf (hit).trim ().isEmpty ())
            hit = m.get ("*");                                                  // fall back to the explicit wildcard entry
        if (hit instanceof List<?> l)
        {
            for (Object v : l) if (v != null && ! String.valueOf (v).trim ().isEmpty ()) out.add (String.valueOf (v).trim ());
        }
        else if (hit != null)
        {
            // A string value may list ids separated by ";" or ",". Blank entries are dropped in
            // both forms.
            for (String v : String.valueOf (hit).split ("[;,]"))
                if (! v.trim ().isEmpty ()) out.add (v.trim ());
        }
        return out;
    }

    /** Render the card number the way the access system expects. {@code format}
     *  values: {@code stored} (as stored), {@code hex2dec}, {@code dec2hex},
     *  {@code last8} (decimal, last 8 digits). */
    static String cardNumber (String raw, String format)
    {
        // Spaces, colons and hyphens are stripped first, so "04:A1-B2" becomes "04A1B2".
        String v = raw == null ? "" : raw.trim ().replaceAll ("[\\s:-]", "");
        if (v.isEmpty ()) return "";
        switch (format == null ? "stored" : format)
        {
            case "hex2dec":
                // Input that is not pure hex passes through unchanged, as does non-decimal input
                // for dec2hex. "1A2B" gives "6699", and dec2hex turns "6699" back into "1A2B".
                return v.matches ("[0-9A-Fa-f]+") ? new BigInteger (v, 16).toString () : v;
            case "dec2hex":
                return v.matches ("[0-9]+") ? new BigInteger (v).toString (16).toUpperCase () : v;
            case "last8": {
                // A digits-only value is taken as decimal, never as hex, so "123456789012" gives
                // "56789012".
                String dec = v.matches ("[0-9]+") ? v
                           : v.matches ("[0-9A-Fa-f]+") ? new BigInteger (v, 16).toString ()
                           : v;
                return dec.length () > 8 ? dec.substring (dec.length () - 8) : dec;
            }
            default:
                // "stored" and any unknown format return the trimmed raw value with its separators
                // kept.
                return raw.trim ();
        }
    }

    /** Coerce an imported date value to {@code yyyy-MM-dd}, normalising the
     *  common shapes and returning "" when it cannot be read. */
    static String isoDate (String raw)
    {
        String v = raw == null ? "" : raw.trim ();
        if (v.isEmpty ()) return "";
        // Leading full date, which covers "2025-06-01T00:00:00.000Z" as well.
        Matcher iso = Pattern.compile ("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher (v);
        // Parts are padded but not range-checked, so "2025-6-1" gives "2025-06-01". Year-first is
        // tried before day-first.
        if (iso.find ())
            return String.format ("%04d-%02d-%02d",
                                  Integer.parseInt (iso.group (1)),
                                  Integer.parseInt (iso.group (2)),
                                  Integer.parseInt (iso.group (3)));
        // dd/MM/yyyy or dd.MM.yyyy
        Matcher dmy = Pattern.compile ("^(\\d{1,2})[/.](\\d{1,2})[/.](\\d{4})").matcher (v);
        // Always day first, so "06/01/2025" gives 2025-01-06.
        if (dmy.find ())
            return String.format ("%04d-%02d-%02d",
                                  Integer.parseInt (dmy.group (3)),
                                  Integer.parseInt (dmy.group (2)),
                                  Integer.parseInt (dmy.group (1)));
        return "";
    }

    /** Yesterday as {@code yyyy-MM-dd}. */
    static String yesterday ()
    {
        return LocalDate.now ().minusDays (1).toString ();
    }

    static String today ()
    {
        // Uses the system default time zone, not the connector's timezone setting.
        return LocalDate.now ().toString ();
    }
}
