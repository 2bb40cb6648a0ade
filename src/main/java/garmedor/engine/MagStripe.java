package garmedor.engine;

import static garmedor.engine.CardRenderer.b;
import static garmedor.engine.CardRenderer.list;
import static garmedor.engine.CardRenderer.map;
import static garmedor.engine.CardRenderer.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Magnetic stripe encoding: the stripe settings of a design, and the text commands a card
 * printer's driver picks out of the printed page and sends to its encoder (one line per track).
 */
final class MagStripe {
    private MagStripe() {}

    /** Per profile, the command of track 1, 2, 3 with {data} and {coe} (H or L) filled in. */
    private static final Map<String, String[]> SYNTAX = Map.of(
            "magicard", new String[] { "~1,BPI210,MPC7,COE{coe},{data}", "~2,BPI75,MPC5,COE{coe},{data}", "~3,BPI210,MPC5,COE{coe},{data}" },
            "magicard-short", new String[] { "~1{data}", "~2{data}", "~3{data}" },
            "fargo", new String[] { "~1={data}", "~2={data}", "~3={data}" },
            "evolis", new String[] { "$1{data}", "$2{data}", "$3{data}" },
            "zebra", new String[] { "~1{data}", "~2{data}", "~3{data}" },
            "datacard", new String[] { "~1{data}", "~2{data}", "~3{data}" });
    private static final String[] CHARS = { "[ -_]*", "[0-?]*", "[0-?]*" };
    private static final int[] MAX = { 76, 37, 104 };

    /** {enabled, t1, t2, t3, coercivity, sentinels} from the design's mag block, else from its
     *  magstripe element (enabled unless it says otherwise). No stripe at all: disabled. */
    static Map<String, Object> settingsOf(Map<String, Object> design) {
        Map<String, Object> src = map(design.get("mag")), el = null;
        for (String side : new String[] { "back", "front" })
            for (Object o : list(map(design.get(side)).get("elements")))
                if (el == null && "magstripe".equals(map(o).get("type"))) el = map(o);
        if (src.isEmpty() && el != null) src = el;
        Map<String, Object> ms = new LinkedHashMap<>();
        ms.put("enabled", src == el ? !el.containsKey("enabled") || b(el.get("enabled")) : b(src.get("enabled")));
        for (String k : new String[] { "t1", "t2", "t3" }) ms.put(k, s(src.get(k), ""));
        ms.put("coercivity", s(src.get("coercivity"), "H").toUpperCase().startsWith("L") ? "L" : "H");
        ms.put("sentinels", !src.containsKey("sentinels") || b(src.get("sentinels")));
        return ms;
    }

    /** One command per non-empty track: merged with the record, upper-cased, checked against the
     *  ISO character set and length of the track, with sentinels when asked, in the profile's syntax
     *  (a pattern of the printer profile replaces it). Profile "none": nothing. */
    static List<String> commands(Map<String, Object> ms, Map<String, Object> rec, String profile, Map<String, Object> patterns) {
        List<String> out = new ArrayList<>();
        if ("none".equals(profile)) return out;
        String coe = s(ms.get("coercivity"), "H").toUpperCase().startsWith("L") ? "L" : "H";
        for (int t = 1; t <= 3; t++) {
            String data = CardRenderer.merge(s(ms.get("t" + t), ""), rec).trim().toUpperCase();
            if (data.isEmpty()) continue;
            if (!data.matches(CHARS[t - 1]))
                throw new IllegalArgumentException("Track " + t + (t == 1 ? " takes letters, digits and ISO punctuation only: " : " takes digits only: ") + data);
            if (data.length() > MAX[t - 1])
                throw new IllegalArgumentException("Track " + t + " holds at most " + MAX[t - 1] + " characters, not " + data.length());
            if (!ms.containsKey("sentinels") || b(ms.get("sentinels"))) data = (t == 1 ? "%" : ";") + data + "?";
            String pat = s(patterns.get(String.valueOf(t)), "");
            if (pat.isEmpty()) pat = SYNTAX.getOrDefault(profile, new String[] { "{data}", "{data}", "{data}" })[t - 1];
            out.add(pat.replace("{coe}", coe).replace("{data}", data));
        }
        return out;
    }

    /** The Print page's line: the commands for the record, or why there are none. */
    static String preview(Map<String, Object> mag, Map<String, Object> rec, String profile, Map<String, Object> patterns) {
        try {
            List<String> c = commands(mag, rec, profile, patterns);
            return c.isEmpty() ? ("none".equals(profile) ? "no encoding (printer profile: none)" : "no track data") : String.join("   ", c);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }
}
