package garmedor.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Driver settings made on a one-off card job.
 *  Windows: DEVMODE via winspool.drv (the driver's own settings window).
 *  CUPS/macOS: PPD options via lpoptions + the family panel built from the real PPD
 *  (category + label + a control whose range is derived from the PPD's own choices). */
public final class DriverSettings {

    /* DocumentProperties mode flags */
    static final int DM_OUT_BUFFER = 2;
    static final int DM_IN_PROMPT  = 4;
    static final int DM_IN_BUFFER  = 8;

    /* DocumentProperties results, and the DEVMODE dmSize / dmDriverExtra offsets */
    static final int IDOK = 1, IDCANCEL = 2;
    /**
     * The DEVMODEW layout puts 32 UTF-16 chars of device name (64 bytes) first, then two 2-byte
     * version fields. That places dmSize at byte 68 and dmDriverExtra at byte 70.
     */
    static final int OFF_SIZE = 68, OFF_EXTRA = 70;

    /** printer name -> resolved CUPS queue name, kept for the whole Java run.
     *  Only resolved names are stored. */
    private static final java.util.Map<String, String> QUEUES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Option positions preferred on CR80 cards: { option key, value prefix }. */
    static final String[][] CR80_POSITIONS = {{"PrintHeadPos", "12"}, {"ImagePosStart", "50"}, {"ImagePosEnd", "56"}};

    private DriverSettings() {}

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Which backend the running OS has: "windows", "cups", or "" on Windows
     *  without JNA, where there's no way to drive printer settings. */
    public static String kind() {
        if (windows()) return jnaAvailable() ? "windows" : "";
        return "cups";
    }

    static boolean jnaAvailable() {
        // Throwable is caught so a JNA that is present but fails to link also reads as
        // unavailable.
        try { Class.forName("com.sun.jna.Function"); return true; }
        catch (Throwable t) { return false; }
    }

    // --------------------------------------------------------------------
    //  Reflection helpers: JNA is optional (Windows only), so it must not be
    //  imported by name or the server won't compile where it isn't shipped.
    // --------------------------------------------------------------------
    static Object fn(String library, String name) throws Exception {
        Class<?> function = Class.forName("com.sun.jna.Function");
        int convention;
        boolean is64 = (Boolean) Class.forName("com.sun.jna.Platform").getMethod("is64Bit").invoke(null);
        // 32-bit Windows exports these functions with the stdcall convention (JNA's
        // ALT_CONVENTION). On 64-bit there is only one convention.
        convention = is64 ? function.getField("C_CONVENTION").getInt(null)
                          : function.getField("ALT_CONVENTION").getInt(null);
        return function.getMethod("getFunction", String.class, String.class, int.class)
                .invoke(null, library, name, convention);
    }

    static int callInt(String library, String name, Object... args) throws Exception {
        Object f = fn(library, name);
        return (Integer) f.getClass().getMethod("invokeInt", Object[].class).invoke(f, (Object) args);
    }

    static Object callPtr(String library, String name, Object... args) throws Exception {
        Object f = fn(library, name);
        return f.getClass().getMethod("invokePointer", Object[].class).invoke(f, (Object) args);
    }

    static Object wstr(String s) throws Exception {
        return Class.forName("com.sun.jna.WString").getConstructor(String.class).newInstance(s);
    }

    static Object memory(long size) throws Exception {
        // Sizes are raised to at least one byte, and the buffer is zeroed, so fields the caller
        // never writes read as 0.
        Object m = Class.forName("com.sun.jna.Memory").getConstructor(long.class).newInstance(Math.max(1L, size));
        m.getClass().getMethod("clear").invoke(m);
        return m;
    }

    static Object newRef(String simpleName) throws Exception {
        return Class.forName("com.sun.jna.ptr." + simpleName).getConstructor().newInstance();
    }

    static Object refValue(Object ref) throws Exception {
        return ref.getClass().getMethod("getValue").invoke(ref);
    }

    static Class<?> pointerClass() throws Exception {
        return Class.forName("com.sun.jna.Pointer");
    }

    static int getShort(Object pointer, long offset) throws Exception {
        // JNA returns a signed short, so it is masked to read the 16-bit length fields as
        // 0..65535.
        return ((Short) pointerClass().getMethod("getShort", long.class).invoke(pointer, offset)) & 0xFFFF;
    }

    static byte[] getBytes(Object pointer, long offset, int length) throws Exception {
        return (byte[]) pointerClass().getMethod("getByteArray", long.class, int.class)
                .invoke(pointer, offset, length);
    }

    static void write(Object pointer, byte[] data) throws Exception {
        pointerClass().getMethod("write", long.class, byte[].class, int.class, int.class)
                .invoke(pointer, 0L, data, 0, data.length);
    }

    static Object getPointer(Object pointer, long offset) throws Exception {
        return pointerClass().getMethod("getPointer", long.class).invoke(pointer, offset);
    }

    static void setPointer(Object pointer, long offset, Object value) throws Exception {
        pointerClass().getMethod("setPointer", long.class, pointerClass()).invoke(pointer, offset, value);
    }

    static int lastError() {
        try {
            // -1 stands for "no error code", which is what callers get when JNA cannot report one.
            return (Integer) Class.forName("com.sun.jna.Native").getMethod("getLastError").invoke(null);
        } catch (Throwable e) { return -1; }
    }

    // --------------------------------------------------------------------
    //  Windows backend
    // --------------------------------------------------------------------

    static Object open(String printer) throws Exception {
        Object handle = newRef("PointerByReference");
        int ok = callInt("winspool.drv", "OpenPrinterW", wstr(printer), handle, null);
        if (ok == 0) throw new IllegalStateException("Printer \"" + printer + "\" could not be opened (error " + lastError() + ")");
        return refValue(handle);
    }

    /**
     * Close errors are swallowed so they cannot mask the exception that ended the try block.
     */
    static void close(Object handle) { try { callInt("winspool.drv", "ClosePrinter", handle); } catch (Throwable ignored) {} }

    static byte[] devmodeAt(Object buffer) throws Exception {
        int dmSize = getShort(buffer, OFF_SIZE);
        int dmExtra = getShort(buffer, OFF_EXTRA);
        // 72 is the first size that still covers both length fields. The copy takes the public
        // part plus the driver's private tail, e.g. dmSize 220 + dmExtra 1000 = 1220 bytes.
        if (dmSize < 72 || dmSize > 4096) throw new IllegalStateException("Invalid DEVMODE from the driver");
        return getBytes(buffer, 0, dmSize + dmExtra);
    }

    static boolean validDevmode(byte[] b) {
        if (b == null || b.length < 72) return false;
        // Both fields are unsigned 16-bit little-endian values. The size must lie in 72..4096, and
        // public part plus private tail must fit inside the array.
        int size = (b[OFF_SIZE] & 0xFF) | ((b[OFF_SIZE + 1] & 0xFF) << 8);
        int extra = (b[OFF_EXTRA] & 0xFF) | ((b[OFF_EXTRA + 1] & 0xFF) << 8);
        return size >= 72 && size <= 4096 && size + extra <= b.length;
    }

    static int dmSize(Object handle, Object name) throws Exception {
        // With a mode of 0, DocumentPropertiesW only reports the buffer size it needs, private
        // part included. A value of zero or less means the driver gave no usable answer.
        int r = callInt("winspool.drv", "DocumentPropertiesW", null, handle, name, null, null, 0);
        if (r <= 0) throw new IllegalStateException("The printer driver did not answer (DocumentProperties " + r + ")");
        return r;
    }

    /** The driver's DEVMODE merged with [given] when that is a valid DEVMODE.
     *  Without a base this is the driver's defaults. */
    static byte[] driverDevmode(Object handle, String printer, byte[] given) throws Exception {
        Object name = wstr(printer);
        int dmSize = dmSize(handle, name);
        Object out = memory(dmSize);
        int r;
        if (validDevmode(given)) {
            // The input buffer is at least as large as the driver's own DEVMODE, so a shorter
            // stored one still gives the driver a full-sized, zero-padded buffer to read.
            Object in = memory(Math.max(dmSize, given.length));
            write(in, given);
            // With DM_IN_BUFFER the driver merges the given fields into its own settings. A
            // DEVMODE that fails validDevmode is ignored and the driver's defaults are used
            // instead.
            r = callInt("winspool.drv", "DocumentPropertiesW", null, handle, name, out, in, DM_IN_BUFFER | DM_OUT_BUFFER);
        } else {
            r = callInt("winspool.drv", "DocumentPropertiesW", null, handle, name, out, null, DM_OUT_BUFFER);
        }
        if (r != IDOK) throw new IllegalStateException("The printer driver refused the settings (DocumentProperties " + r + ")");
        return devmodeAt(out);
    }

    /** Opens the driver's own settings window with [given]; returns the chosen
     *  DEVMODE, or null when the user pressed Cancel - nothing else changed. */
    static byte[] editWindows(String printer, byte[] given) throws Exception {
        Object handle = open(printer);
        try {
            Object name = wstr(printer);
            int dmSize = dmSize(handle, name);
            // The window opens on the driver-merged version of [given]. A missing or malformed
            // base opens on the driver's defaults.
            byte[] base = driverDevmode(handle, printer, given);
            Object in = memory(Math.max(dmSize, base.length));
            write(in, base);
            Object out = memory(dmSize);
            Object parent = null;
            // The foreground window becomes the dialog's parent. If that call fails, a null parent
            // is passed and the dialog still opens.
            try { parent = callPtr("user32.dll", "GetForegroundWindow"); } catch (Throwable ignored) {}
            int r = callInt("winspool.drv", "DocumentPropertiesW", parent, handle, name, out, in,
                    DM_IN_PROMPT | DM_IN_BUFFER | DM_OUT_BUFFER);
            // Cancel is the only result that yields null. Any other code apart from IDOK is an
            // error.
            if (r == IDCANCEL) return null;
            if (r != IDOK) throw new IllegalStateException("The printer driver's settings window could not be opened (" + r + ")");
            return devmodeAt(out);
        } finally { close(handle); }
    }

    /** The persistent per-user DEVMODE (PRINTER_INFO_9), falling back to the
     *  driver's defaults. */
    static byte[] userDevmode(Object handle, String printer) throws Exception {
        Object needed = newRef("IntByReference");
        // The first call passes no buffer. It only fills [needed], so its failing return value is
        // ignored on purpose.
        callInt("winspool.drv", "GetPrinterW", handle, 9, null, 0, needed);
        int size = (Integer) refValue(needed);
        if (size > 0) {
            Object buf = memory(size);
            if (callInt("winspool.drv", "GetPrinterW", handle, 9, buf, size, needed) != 0) {
                // PRINTER_INFO_9 is one pointer at offset 0. It is null when the user has no saved
                // per-user DEVMODE, and then the driver defaults are used.
                Object dm = getPointer(buf, 0);
                if (dm != null) return devmodeAt(dm);
            }
        }
        return driverDevmode(handle, printer, null);
    }

    static void setUserDevmode(Object handle, byte[] devmode) throws Exception {
        Object dm = memory(devmode.length);
        write(dm, devmode);
        // Sixteen bytes covers one pointer on both 32-bit and 64-bit Windows.
        Object info = memory(16);   // PRINTER_INFO_9{pDevMode} - one pointer
        setPointer(info, 0, dm);
        if (callInt("winspool.drv", "SetPrinterW", handle, 9, info, 0) == 0)
            throw new IllegalStateException("Windows did not accept the printer settings (error " + lastError() + ")");
    }

    // --------------------------------------------------------------------
    //  CUPS / macOS backend
    // --------------------------------------------------------------------

    static String run(List<String> command, int seconds) throws Exception {
        return run(command, seconds, false);
    }

    /** Runs a program and returns its output; fails on a timeout or a non-zero exit.
     *  [cLocale] forces the C locale so the output can be parsed. */
    static String run(List<String> command, int seconds, boolean cLocale) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // The C locale keeps keywords such as "printer", "Description:" and "disabled" in English
        // for the parsers.
        if (cLocale) { pb.environment().put("LC_ALL", "C"); pb.environment().put("LANG", "C"); }
        Process process = pb.start();
        // Output is drained on another thread while the program runs. A child that fills the pipe
        // would otherwise block, and waitFor would run into the timeout.
        java.util.concurrent.CompletableFuture<byte[]> out = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try (java.io.InputStream in = process.getInputStream()) { return in.readAllBytes(); }
            catch (java.io.IOException e) { return new byte[0]; }
        });
        if (!process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException(command.get(0) + " did not finish");
        }
        // After the exit, the reader gets up to five more seconds to hand over what it read.
        String text = new String(out.get(5, java.util.concurrent.TimeUnit.SECONDS), java.nio.charset.StandardCharsets.UTF_8);
        if (process.exitValue() != 0)
            throw new IllegalStateException(command.get(0) + ": " + text.trim());
        return text;
    }

    static List<Map<String, Object>> cupsOptions(String printer) throws Exception {
        return parseLpoptions(run(Arrays.asList("lpoptions", "-p", queueFor(printer), "-l"), 20));
    }

    /** The CUPS queue behind a friendly printer name, or the name itself when
     *  nothing resolves. */
    static String queueFor(String friendly) {
        String queue = findQueue(friendly);
        return queue == null ? friendly : queue;
    }

    /** The CUPS queue name for a friendly printer name, or null when nothing (yet)
     *  resolves. The answer is cached; unresolvable names stay uncached so a later
     *  call can still pick them up. */
    static String findQueue(String friendly) {
        if (windows() || friendly == null || friendly.isEmpty()) return null;
        String cached = QUEUES.get(friendly);
        if (cached != null) return cached;
        try {
            String queue = queueFromLpstat(run(Arrays.asList("lpstat", "-l", "-p"), 15, true), friendly);
            if (queue != null) QUEUES.put(friendly, queue);
            return queue;
        } catch (Exception e) { return null; }
    }

    /** The CUPS queue name matching a printer name as users see it. `lpstat -l -p`
     *  lists each queue by its id and, on a later line, its description. Tried in
     *  order: exact id, exact description, either ignoring case, and the name with
     *  every other character turned into '_'. */
    static String queueFromLpstat(String out, String friendly) {
        List<String> ids = new ArrayList<>();
        java.util.Map<String, String> descriptions = new java.util.HashMap<>();
        String id = null;
        for (String line : out.split("\\r?\\n")) {
            if (line.startsWith("printer ")) {
                String rest = line.substring(8).trim();
                int sp = rest.indexOf(' ');
                // A header line reads like "printer Name is idle. ..."; the first word after
                // "printer " is the queue id.
                id = sp > 0 ? rest.substring(0, sp) : rest;
                ids.add(id);
            } else if (id != null && line.trim().startsWith("Description:")) {
                // 12 is the length of "Description:". The text belongs to the most recent
                // "printer" line.
                descriptions.put(id, line.trim().substring(12).trim());
            }
        }
        // The looser tests run only after the stricter ones have failed. This keeps an exact id
        // match ahead of a description that merely matches ignoring case.
        for (String qid : ids) if (qid.equals(friendly)) return qid;
        for (String qid : ids) if (friendly.equals(descriptions.get(qid))) return qid;
        for (String qid : ids) if (qid.equalsIgnoreCase(friendly)
                || friendly.equalsIgnoreCase(descriptions.get(qid))) return qid;
        // CUPS queue names can't contain spaces; "My Card Printer" -> "My_Card_Printer".
        String underscored = friendly.replaceAll("[^A-Za-z0-9_.-]", "_");
        for (String qid : ids) if (qid.equalsIgnoreCase(underscored)) return qid;
        return null;
    }

    /** Duplex options with the value that prints both sides: { key, value, description }.
     *  A value from [overrides] that still means duplex wins over the best-scored one. */
    static List<String[]> duplexChoices(List<Map<String, Object>> options,
                                        java.util.Map<String, Object> overrides) {
        List<String[]> found = new ArrayList<>();
        for (Map<String, Object> option : options) {
            String key = String.valueOf(option.get("key"));
            String text = String.valueOf(option.get("text"));
            String haystack = (key + " " + text).toLowerCase(Locale.ROOT);
            // Options that only mention sides (rotation, margins, ...) are skipped, except the CUPS standard "Duplex".
            if (!haystack.matches(".*(duplex|both ?sides|two.?sided|double.?sided|2.?sided|print ?sides|card ?sides).*") ||
                haystack.matches(".*(rotat|flip|binding|margin|offset|orient|position|overcoat|hole|black|resin|colou?r|speed|power|mode).*")
                        && !key.equalsIgnoreCase("Duplex")) continue;
            List<?> values = (List<?>) option.get("values");
            String best = null;
            int bestScore = 0;
            for (Object value : values) {
                int score = duplexScore(String.valueOf(value));
                // Ties keep the first value in list order. A value scoring 0 is never picked, so
                // an option with no duplex-like value is skipped.
                if (score > bestScore) { bestScore = score; best = String.valueOf(value); }
            }
            if (best == null) continue;
            Object profile = overrides == null ? null : overrides.get(key);
            // A profile value only wins while it still scores as duplex. A stored "None" is
            // therefore replaced by the best duplex value.
            if (profile != null && duplexScore(String.valueOf(profile)) > 0)
                best = String.valueOf(profile);   // a profile's own choice must keep working
            found.add(new String[]{key, best,
                key + "/" + text + ": " + String.join(" ", values.stream().map(String::valueOf).toArray(String[]::new))});
        }
        return found;
    }

    /** The matching "one side" choice of each duplex option. */
    static List<String[]> simplexChoices(List<Map<String, Object>> options) {
        List<String[]> found = new ArrayList<>();
        for (String[] duplex : duplexChoices(options, null)) {
            for (Map<String, Object> option : options) {
                if (!duplex[0].equals(String.valueOf(option.get("key")))) continue;
                List<?> values = (List<?>) option.get("values");
                String off = null;
                for (Object value : values) {
                    String v = String.valueOf(value).toLowerCase(Locale.ROOT);
                    // Only the first value that scores 0 and reads like a single side is taken. A
                    // duplex option without such a value is left out of the list.
                    if (duplexScore(v) == 0 && v.matches(".*(front|none|off|false|simplex|single|one).*"))
                        { off = String.valueOf(value); break; }
                }
                if (off != null) found.add(new String[]{duplex[0], off, duplex[2]});
            }
        }
        return found;
    }

    /** Back-side rotation options with the value that turns the rotation off:
     *  { key, off value, description }. */
    static List<String[]> backRotationChoices(List<Map<String, Object>> options) {
        List<String[]> found = new ArrayList<>();
        for (Map<String, Object> option : options) {
            String key = String.valueOf(option.get("key"));
            String text = String.valueOf(option.get("text"));
            // Splitting camel case turns a key such as "BackRotate" into "back rotate", so the
            // word-boundary test on back/rear/reverse can match.
            String words = (key.replaceAll("([a-z])([A-Z])", "$1 $2") + " " + text)
                    .toLowerCase(Locale.ROOT);
            if (!words.contains("rotat")) continue;
            // Options sorted under "Card back" (e.g. a CB-prefixed key) count as back-side even
            // without the word "back" in them.
            boolean isBackSection = "Card back".equals(section(key, text, ""));
            if (!isBackSection && (!words.matches(".*\\b(back|rear|reverse)\\b.*")
                    || words.contains("front"))) continue;
            List<?> values = (List<?>) option.get("values");
            String off = null;
            for (Object value : values) {
                String v = String.valueOf(value).toLowerCase(Locale.ROOT);
                if (v.contains("180")) continue;
                // The first non-180 value that starts with 0 or "no", or names
                // none/off/false/normal/disabled, counts as "off".
                if (v.matches("^0.*|.*(none|off|false|normal|disabled?)\\b.*|^no.*"))
                    { off = String.valueOf(value); break; }
            }
            // With exactly two values, take the one that is neither 180 nor a generic "on".
            if (off == null && values.size() == 2) {
                for (Object value : values)
                    if (!String.valueOf(value).contains("180") && !genericOn(String.valueOf(value))) off = String.valueOf(value);
            }
            if (off != null) found.add(new String[]{key, off,
                key + "/" + text + ": " + String.join(" ",
                    values.stream().map(String::valueOf).toArray(String[]::new))});
        }
        return found;
    }

    /** Why the system itself turns the back side: a "*cupsBackSide: Rotated" line in
     *  the queue's PPD, or a Magicard driver (its options include UTDuplex).
     *  Returns the reason to report, or null. */
    static String backTurnedBySystem(String queue) {
        try {
            File ppd = ppdFile(queue);
            if (ppd != null) {
                // ISO-8859-1 maps every byte to a character, so a PPD in any 8-bit encoding reads
                // without decoding errors.
                for (String line : Files.readAllLines(ppd.toPath(), StandardCharsets.ISO_8859_1))
                    if (line.trim().matches("(?i)\\*cupsBackSide:\\s*\"?Rotated\"?\\s*"))
                        return "*cupsBackSide: Rotated";
            }
        } catch (Exception ignored) {}
        try {
            for (Map<String, Object> o :
                    parseLpoptions(run(Arrays.asList("lpoptions", "-p", queue, "-l"), 20, true)))
                if ("UTDuplex".equals(String.valueOf(o.get("key")))) return "Magicard driver";
        } catch (Exception ignored) {}
        return null;
    }

    static int duplexScore(String value) {
        String v = value.toLowerCase(Locale.ROOT);
        // Values naming both sides are checked first, so a label that also
        // mentions something negative still counts as duplex.
        if (v.matches(".*(both|front.?(and|&|_|-)?.?back|duplexnotumble|long.?edge|two.?sided.?long).*")) return 3;
        // Because "front" and "back" sit in this list, a value such as "BackOnly" scores 0 and is
        // not taken for duplex.
        if (v.matches(".*(none|off|false|simplex|single|one.?sided|front|back|disabl|manual|^0$).*")) return 0;
        if (v.matches("^duplex.*|.*tumble.*|.*short.?edge.*|.*two.?sided.*")) return 2;
        if (v.matches("^(on|yes|true|1|2|two|enabled?|duplex)$")) return 1;
        return 0;
    }

    static List<Map<String, Object>> parseLpoptions(String text) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            // A line reads like "Duplex/2-Sided Printing: *None DuplexNoTumble". It yields key
            // Duplex, text "2-Sided Printing", values [None, DuplexNoTumble] and current None.
            int colon = line.indexOf(": ");
            if (colon <= 0) continue;
            String head = line.substring(0, colon);
            int slash = head.indexOf('/');
            String key = slash > 0 ? head.substring(0, slash) : head;
            // Without a "/" the label is the key itself.
            String text2 = slash > 0 ? head.substring(slash + 1) : head;
            List<String> values = new ArrayList<>();
            String current = "";
            for (String token : line.substring(colon + 2).trim().split("\\s+")) {
                if (token.isEmpty()) continue;
                if (token.startsWith("*")) { current = token.substring(1); token = current; }
                values.add(token);
            }
            if (values.isEmpty()) continue;
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("key", key);
            option.put("text", text2);
            option.put("values", values);
            // When no value carries the '*' mark, the first value stands as current.
            option.put("current", current.isEmpty() ? values.get(0) : current);
            out.add(option);
        }
        return out;
    }

    /** Parses a *flat* JSON object {key: string} by pairing its quoted strings.
     *  Not a general JSON parser. */
    static Map<String, Object> parseFlat(String json) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> tokens = new ArrayList<>();
        int n = json.length();
        for (int i = 0; i < n; i++) {
            char c = json.charAt(i);
            // Only quoted strings are collected. Unquoted values such as numbers, true or null are
            // skipped and shift the key/value pairing, so every value must be a string.
            if (c != '"') continue;
            StringBuilder s = new StringBuilder();
            i++;
            while (i < n && json.charAt(i) != '"') {
                char k = json.charAt(i);
                if (k == '\\' && i + 1 < n) {
                    i++;
                    char e = json.charAt(i);
                    switch (e) {
                        case 'n': s.append('\n'); break;
                        case 't': s.append('\t'); break;
                        case 'r': s.append('\r'); break;
                        case 'u':
                            if (i + 4 < n) { s.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
                            break;
                        // \" \\ and \/ keep the escaped character itself.
                        default: s.append(e);
                    }
                } else s.append(k);
                i++;
            }
            tokens.add(s.toString());
        }
        // A trailing key without a value is dropped. A repeated key keeps its first position but
        // takes the later value.
        for (int i = 0; i + 1 < tokens.size(); i += 2) out.put(tokens.get(i), tokens.get(i + 1));
        return out;
    }

    // --------------------------------------------------------------------
    //  Apply / restore - used around the real print
    // --------------------------------------------------------------------

    /** What is needed to undo a one-off change. */
    static final class Applied {
        String printer;
        String kind;     // win | cups
        byte[] before;   // DEVMODE bytes, or the previous lpoptions file
    }

    static File lpoptionsFile() {
        // lpoptions runs as a child process and writes under its HOME (root's too), which user.home need not match
        String home = System.getenv("HOME");
        return new File(new File(home != null ? home : System.getProperty("user.home"), ".cups"), "lpoptions");
    }

    /** Applies [settings] (as stored on a card: "win:&lt;base64&gt;" / "cups:&lt;json&gt;")
     *  to the printer, remembering the previous state. Returns null when there
     *  are no settings or the backend does not match the OS. */
    static Applied apply(String printer, String settings) throws Exception {
        if (settings == null || settings.isEmpty()) return null;
        Applied applied = new Applied();
        applied.printer = printer;
        if (settings.startsWith("win:")) {
            if (!windows()) return null;
            byte[] wanted = Base64.getDecoder().decode(settings.substring(4));
            Object handle = open(printer);
            try {
                applied.kind = "win";
                // The previous state is read before anything is written, so restore can put it
                // back.
                applied.before = userDevmode(handle, printer);
                // The stored DEVMODE goes through the driver first. One that fails validDevmode
                // leaves the driver's defaults written instead.
                setUserDevmode(handle, driverDevmode(handle, printer, wanted));
            } finally { close(handle); }
            return applied;
        }
        if (settings.startsWith("cups:")) {
            if (windows()) return null;
            Map<String, Object> flat = parseFlat(settings.substring(5));
            if (flat.isEmpty()) return null;
            File file = lpoptionsFile();
            applied.kind = "cups";
            // null records that no per-user lpoptions file existed, and restore then deletes the
            // file. Restoring relies on lpoptions -p writing to this same file.
            applied.before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
            List<String> command = new ArrayList<>(Arrays.asList("lpoptions", "-p", queueFor(printer)));
            for (java.util.Map.Entry<String, Object> e : flat.entrySet()) {
                // Keys starting with "_" (such as "_app") are app markers, not driver options.
                if (e.getKey().startsWith("_")) continue;   // lpoptions -o has no use for our own metadata
                command.add("-o");
                command.add(e.getKey() + "=" + e.getValue());
            }
            run(command, 20);
            return applied;
        }
        return null;
    }

    static void restore(Applied applied) {
        if (applied == null) return;
        try {
            if ("win".equals(applied.kind)) {
                Object handle = open(applied.printer);
                try { setUserDevmode(handle, applied.before); } finally { close(handle); }
            } else if ("cups".equals(applied.kind)) {
                File file = lpoptionsFile();
                if (applied.before == null) Files.deleteIfExists(file.toPath());
                else Files.write(file.toPath(), applied.before);
            }
        } catch (Throwable t) {
            // Restore failures are only reported. restore never throws, so the caller's print path
            // carries on.
            System.err.println("ID Badge Designer: printer settings not restored: " + t);
        }
    }

    // --------------------------------------------------------------------
    //  The settings dialog - opened on the SERVER side, polled by the client,
    //  so the open/read halves are split.
    // --------------------------------------------------------------------

    private static volatile boolean busy;
    private static volatile String result = "";

    /** Opens the driver's settings window for a one-off job and returns at once; the
     *  chosen settings ("win:..." or "" on cancel, "error:..." on failure) show up in
     *  {@link #editResult()} when {@link #editBusy()} goes false. [settings]
     *  preselects what is already on the card. */
    public static synchronized void editStart(String printer, String settings) {
        // A call while a window is already open is ignored and leaves the pending result
        // untouched.
        if (busy) return;
        busy = true;
        // The result is cleared before the thread starts, so a poller never reads the previous
        // job's answer. "" also means Cancel, so editBusy must be checked first.
        result = "";
        Thread t = new Thread(() -> {
            try {
                byte[] base = settings != null && settings.startsWith("win:")
                        ? Base64.getDecoder().decode(settings.substring(4)) : null;
                byte[] chosen = editWindows(printer, base);
                result = chosen == null ? "" : "win:" + Base64.getEncoder().encodeToString(chosen);
            } catch (Throwable e) {
                result = "error:" + (e.getMessage() == null ? e.toString() : e.getMessage());
            } finally { busy = false; }
        }, "printer-settings");
        t.setDaemon(true);
        t.start();
    }

    public static boolean editBusy() { return busy; }
    public static String editResult() { return result; }

    // --------------------------------------------------------------------
    //  The side panel (CUPS/macOS): a web panel fed with the real PPD options.
    // --------------------------------------------------------------------

    /**
     * Panel section an option is shown under: "Printer", "Card front", "Card back",
     * "Encoding", "Image", the driver's own group, or "Advanced".
     */
    static String section(String key, String text, String group) {
        String k = key.toLowerCase(Locale.ROOT), t = text.toLowerCase(Locale.ROOT);
        // The Printer tests come first, so a duplex or size option is filed under Printer even
        // with a CF/CB prefix.
        if (k.matches("utduplex|duplex|pagesize|colormodel|mediatype|inputslot|resolution"
                + "|cupsprintquality") || t.matches(".*(duplex|both sides|two.?sided|card size|media size|page size).*"))
            return "Printer";
        // The CF/CB prefixes are case-sensitive. Label tests use the lowercased text.
        if (key.startsWith("CF") || t.startsWith("card front") || t.startsWith("front ")) return "Card front";
        if (key.startsWith("CB") || t.startsWith("card back")  || t.startsWith("back "))  return "Card back";
        if (t.matches(".*(magnetic|encod|track|coercivity|smart ?card|chip|contactless).*")) return "Encoding";
        if (t.matches(".*(colou?r correction|printhead power|sharp|print speed|colou?r adjust"
                + "|contrast|brightness|gamma|saturation|dither|halftone).*")) return "Image";
        // Generic driver group names and an empty group all become "Advanced".
        if (group == null || group.isEmpty() || group.matches("(?i)general|options?|default|other|installable.*"))
            return "Advanced";
        return group;
    }

    /** True for the choice that means "off", whatever the driver names it. */
    static boolean offChoice(String value, String text) {
        String v = value.toLowerCase(Locale.ROOT), t = text.toLowerCase(Locale.ROOT);
        // Examples: values "None", "NoOvercoat" and "0PrintNone" count as off, as does any label
        // containing the word "no".
        return v.matches("^\\d*(print)?no[a-z].*|^(none|off|false|no)$")
                || t.matches("^(no|none|off|false|disabled?|don'?t|without)\\b.*|.*\\bno\\b.*");
    }

    static boolean genericOn(String text) {
        // Bare numbers with an optional lowercase suffix count as a generic "on", as do
        // on/yes/true/enabled.
        return text.toLowerCase(Locale.ROOT).matches("^(on|yes|true|enabled?|1|\\d+[a-z]*)$");
    }

    /** Values the app prefers over the driver's defaults: the CR80 positions, on a
     *  CR80 page size that isn't a WB one, where the driver offers them. */
    static Map<String, String> appDefaults(List<Map<String, Object>> options, String currentPageSize) {
        Map<String, String> defaults = new LinkedHashMap<>();
        String pageSize = currentPageSize == null ? "" : currentPageSize.toUpperCase(Locale.ROOT);
        // Only CR80 page sizes qualify, and any size containing WB is excluded, e.g. "CR80WB".
        if (!pageSize.contains("CR80") || pageSize.contains("WB")) return defaults;
        for (String[] card : CR80_POSITIONS) {
            for (Map<String, Object> option : options)
                if (card[0].equals(option.get("key"))
                        && ((List<?>) option.get("values")).contains(card[1] + card[0]))
                    defaults.put(card[0], card[1] + card[0]);
        }
        return defaults;
    }

    /** The PPD's own default for each option, for the panel's provenance tags. */
    static Map<String, String> ppdDefaults(String queue) {
        Map<String, String> defaults = new java.util.HashMap<>();
        try {
            File ppd = ppdFile(queue);
            if (ppd != null) for (PpdOpt o : readPpd(Files.readAllLines(ppd.toPath(), StandardCharsets.ISO_8859_1)))
                defaults.put(o.key, o.def);
        } catch (Exception ignored) {}
        return defaults;
    }

    /** Whether [profile] has a value the operator actually chose: the key is set and
     *  either the profile is marked "_app" or the value differs from [currentDefaults]. */
    static boolean profileChose(Map<String, Object> profile, String key, Map<String, String> currentDefaults) {
        return profile != null && profile.containsKey(key)
                && (profile.containsKey("_app") || !String.valueOf(profile.get(key)).equals(currentDefaults.get(key)));
    }

    /** The readable PPD backing a queue, or null. */
    static File ppdFile(String queue) {
        // The first readable file wins. The second directory is where the same path lives on
        // macOS.
        for (String dir : new String[]{"/etc/cups/ppd", "/private/etc/cups/ppd"}) {
            File f = new File(dir, queue + ".ppd");
            if (f.canRead()) return f;
        }
        return null;
    }

    /** One PPD option as parsed from the file. */
    static final class PpdOpt {
        String key, text, group = "", ui = "", def = "";
        final List<String[]> choices = new ArrayList<>();   // { value, label }
    }

    /**
     * Reads the printable options out of a PPD: key, label, driver group, OpenUI
     * type, the Default* line and the choices. Labels are kept as the driver
     * writes them, only trimmed.
     */
    static List<PpdOpt> readPpd(List<String> lines) {
        List<PpdOpt> out = new ArrayList<>();
        String group = "";
        PpdOpt current = null;
        // Matches "*OpenUI *Key/Label: Type". The key stops at '/', ':' or whitespace, and the
        // label and type may be missing.
        Pattern open = Pattern.compile("^\\*(?:JCL)?OpenUI\\s+\\*([^/:\\s]+)(?:/([^:]*))?:\\s*(\\S*)");
        for (String line : lines) {
            if (line.startsWith("*OpenGroup:")) {
                String g = line.substring(11).trim();
                // "*OpenGroup: Name/Label" keeps the label after the slash; without a slash the
                // whole name is kept.
                group = g.contains("/") ? g.substring(g.indexOf('/') + 1).trim() : g;
            } else if (line.startsWith("*CloseGroup:")) {
                group = "";
            } else if (line.startsWith("*OpenUI") || line.startsWith("*JCLOpenUI")) {
                Matcher m = open.matcher(line);
                if (m.find()) {
                    current = new PpdOpt();
                    current.key = m.group(1);
                    current.text = m.group(2) == null || m.group(2).trim().isEmpty() ? current.key : m.group(2).trim();
                    current.ui = m.group(3);
                    current.group = group;
                    out.add(current);
                }
            } else if (line.startsWith("*CloseUI") || line.startsWith("*JCLCloseUI")) {
                current = null;
            } else if (current != null && line.startsWith("*Default" + current.key + ":")) {
                // 9 is the length of "*Default" plus the colon.
                current.def = line.substring(9 + current.key.length()).trim();
            } else if (current != null && line.startsWith("*" + current.key + " ")) {
                // "*Duplex OneSided/Off: %cupsexec ..." - the execution part is never shown
                String rest = line.substring(current.key.length() + 2).trim();
                int colon = rest.indexOf(':');
                // Lines whose choice part has no colon, or starts with one, carry no choice and
                // are skipped.
                if (colon <= 0) continue;
                String ident = rest.substring(0, colon);
                int slash = ident.indexOf('/');
                String value = (slash >= 0 ? ident.substring(0, slash) : ident).trim();
                String label = (slash >= 0 ? ident.substring(slash + 1) : ident).trim();
                if (!value.isEmpty()) current.choices.add(new String[]{ value, label.isEmpty() ? value : label });
            }
        }
        return out;
    }

    /** Builds the panel: {queue,model,uri,options:[...]} - each option with its
     *  section, control, current and default values and all of its choices. */
    public static String cupsPanelJson(String printer) {
        try {
            // The queue's current lpoptions values override the PPD defaults below. If lpoptions
            // fails, the panel is built from the PPD alone and no app-set options are marked.
            String queue = queueFor(printer);
            Map<String, String> current = new LinkedHashMap<>();
            List<Map<String, Object>> parsed = new ArrayList<>();
            try {
                parsed = parseLpoptions(run(Arrays.asList("lpoptions", "-p", queue, "-l"), 20, true));
                for (Map<String, Object> o : parsed) current.put(String.valueOf(o.get("key")), String.valueOf(o.get("current")));
            } catch (Exception ignored) {}

            List<PpdOpt> options = new ArrayList<>();
            String printerName = "";
            File ppd = ppdFile(queue);
            if (ppd != null) {
                List<String> ppdLines = Files.readAllLines(ppd.toPath(), StandardCharsets.ISO_8859_1);
                options = readPpd(ppdLines);
                for (String l : ppdLines) if (l.startsWith("*NickName:")) {
                    printerName = l.substring(10).trim().replace("\"", ""); break;
                }
            }
            // Without a PPD, each option's label doubles as every choice's text, and there is no
            // group, UI type or default.
            if (options.isEmpty()) {
                // No PPD: fall back to plain choices + whatever the queue holds now.
                for (Map<String, Object> o : parsed) {
                    PpdOpt p = new PpdOpt();
                    p.key = String.valueOf(o.get("key"));
                    p.text = String.valueOf(o.get("text"));
                    for (Object v : (List<?>) o.get("values")) p.choices.add(new String[]{ String.valueOf(v), String.valueOf(v) });
                    options.add(p);
                }
            }
            if (options.isEmpty()) return "error:This printer's driver has no options to choose";

            // Options the app sets itself when printing: card sides and back rotation.
            Set<String> appOptions = new HashSet<>();
            // Duplex and back-rotation options are the ones the app sets at print time. The panel
            // marks them through byApp and appRole.
            for (String[] duplex : duplexChoices(parsed, null)) appOptions.add(duplex[0]);
            Map<String, String> rotationForPrint = new HashMap<>();
            for (String[] rotation : backRotationChoices(parsed)) {
                appOptions.add(rotation[0]);
                rotationForPrint.put(rotation[0], rotation[1]);
            }
            Map<String, String> appDefaults = appDefaults(parsed, current.get("PageSize"));
            String uri = "";
            // The device URI, from lpstat -v.
            try {
                String v = run(Arrays.asList("lpstat", "-v", queue), 10, true).trim();
                int c = v.indexOf(": ");
                uri = c > 0 ? v.substring(c + 2).trim() : v;
            } catch (Exception ignored) {}

            StringBuilder b = new StringBuilder();
            b.append("{\"queue\":\"").append(CardReader.esc(queue))
             .append("\",\"model\":\"").append(CardReader.esc(printerName))
             .append("\",\"uri\":\"").append(CardReader.esc(uri)).append("\",\"options\":[");
            boolean first = true;
            for (PpdOpt o : options) {
                // The region options are layout settings, not something to offer here.
                if (o.key.equals("PageRegion") || o.key.equals("ImageableArea") || o.choices.isEmpty()) continue;
                String section = section(o.key, o.text, o.group);
                // The side prefix is removed because the section already names the side, e.g.
                // "Card back Rotation" becomes "Rotation".
                String label = o.text.replaceAll("(?i)^card (front|back)\\s+", "")
                                     .replaceAll("(?i)^(front|back)\\s+", "");
                if (!label.isEmpty()) label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
                // The PPD writes "(R)"; the panel shows the registered sign. Choice
                // values stay untouched - they are matched against the real driver.
                label = label.replace("(R)", "®");
                // The choice labels are changed in place. This is harmless because the PpdOpt list
                // is built fresh on each call.
                for (String[] ch : o.choices) ch[1] = ch[1].replace("(R)", "®");
                // Precedence: the queue's current value, then the PPD default, then the first
                // choice. An app default overrides both value and def.
                String value = current.getOrDefault(o.key, o.def.isEmpty() ? o.choices.get(0)[0] : o.def);
                String ppdDef = o.def.isEmpty() ? value : o.def;
                String defValue = ppdDef;
                if (appDefaults.containsKey(o.key)) { defValue = appDefaults.get(o.key); value = defValue; }

                // Control derivation - generic, from the option's own choices:
                //  - five or more gapless numeric choices with one suffix become a slider,
                //  - two choices become a check when one reads as "off", or when they
                //    differ only by a leading 0/1 and don't name their states;
                //    otherwise a radio,
                //  - up to four choices are a radio, more a combo.
                String control = "combo", onValue = "", offValue = "";
                int min = 0, max = 0;
                // A choice is numeric when it starts with a signed integer, optionally followed by
                // a suffix that starts with a non-digit. A number outside int range makes parseInt
                // throw, and the whole panel comes back as "error:".
                Pattern numbered = Pattern.compile("^(-?\\d+)(\\D.*)?$");
                boolean numeric = o.choices.size() >= 5;
                String suffix = null;
                List<Integer> numbers = new ArrayList<>();
                for (String[] c : o.choices) {
                    Matcher m = numbered.matcher(c[0]);
                    if (!m.find()) { numeric = false; break; }
                    String sfx = m.group(2) == null ? "" : m.group(2);
                    if (suffix == null) suffix = sfx;
                    else if (!suffix.equals(sfx)) { numeric = false; break; }
                    numbers.add(Integer.parseInt(m.group(1)));
                }
                // A slider only fits when no label names its choice (a plain number,
                // maybe with a unit, is fine); ten or fewer bare values stay a list.
                if (numeric) {
                    boolean valueless = true, identical = true;
                    for (String[] c : o.choices) {
                        identical &= c[1].equals(c[0]);
                        valueless &= c[1].equals(c[0])
                                || c[1].trim().matches("[+-]?\\d+(\\.\\d+)?\\s*(%|°|mm|dpi)?");
                    }
                    // 21 choices "0".."20" labelled with their own values become a slider with min
                    // 0, max 20. Five to ten such choices stay a list.
                    if (!valueless || (identical && o.choices.size() <= 10)) numeric = false;
                }
                if (numeric) {
                    List<Integer> sorted = new ArrayList<>(numbers);
                    Collections.sort(sorted);
                    // Only a run of numbers without gaps becomes a slider.
                    for (int i = 1; i < sorted.size() && numeric; i++)
                        if (sorted.get(i) != sorted.get(i - 1) + 1) numeric = false;
                    if (numeric) { control = "slider"; min = sorted.get(0); max = sorted.get(sorted.size() - 1); }
                }
                if (!numeric && o.choices.size() == 2) {
                    String[] a = o.choices.get(0), b2 = o.choices.get(1);
                    boolean offA = offChoice(a[0], a[1]), offB = offChoice(b2[0], b2[1]);
                    // A pair such as "0Overcoat"/"1Overcoat" qualifies, in exactly that order. The
                    // first choice becomes off and the second on.
                    boolean paired = a[0].replaceFirst("^0", "").equals(b2[0].replaceFirst("^1", ""))
                            && a[0].startsWith("0") && b2[0].startsWith("1");
                    // Labels that name both states, such as "Matte"/"Glossy", make the pair a
                    // radio even when the values pair up.
                    boolean named  = !a[1].equals(a[0]) && !b2[1].equals(b2[0])
                            && !genericOn(a[1]) && !genericOn(b2[1]) && !offA && !offB;
                    if (offA != offB)      { control = "check"; offValue = offA ? a[0] : b2[0]; onValue = offA ? b2[0] : a[0]; }
                    else if (paired && !named) { control = "check"; offValue = a[0]; onValue = b2[0]; }
                    else                   control = "radio";
                } else if (!numeric && o.choices.size() <= 4) {
                    control = "radio";
                }

                String enLabel = label;
                if (control.equals("check")) for (String[] c : o.choices) {
                    if (!c[0].equals(onValue) || c[1].equals(c[0])) continue;
                    // A numeric "on" label is appended to the label, e.g. "Rotation" with an "on"
                    // label of 180 becomes "Rotation 180°".
                    if (c[1].trim().matches("\\d+"))
                        // A degree sign only where the option is a rotation.
                        enLabel = label + " " + c[1].trim()
                                + (label.toLowerCase(Locale.ROOT).contains("rotat") ? "°" : "");
                    else if (!genericOn(c[1])) enLabel = c[1];   // a named "on" state is the label
                }

                // The first option gets no leading comma.
                if (!first) b.append(',');
                first = false;
                b.append("{\"key\":\"").append(CardReader.esc(o.key))
                 .append("\",\"text\":\"").append(CardReader.esc(label))
                 .append("\",\"label\":\"").append(CardReader.esc(enLabel))
                 .append("\",\"section\":\"").append(CardReader.esc(section))
                 .append("\",\"control\":\"").append(control)
                 .append("\",\"current\":\"").append(CardReader.esc(value))
                 .append("\",\"def\":\"").append(CardReader.esc(defValue))
                 .append("\",\"ppdDef\":\"").append(CardReader.esc(ppdDef))
                 .append("\",\"on\":\"").append(CardReader.esc(onValue))
                 .append("\",\"off\":\"").append(CardReader.esc(offValue))
                 .append("\",\"min\":").append(min).append(",\"max\":").append(max)
                 .append(",\"byApp\":").append(appOptions.contains(o.key))
                 .append(",\"appRole\":\"").append(rotationForPrint.containsKey(o.key) ? "backRotation"
                         : appOptions.contains(o.key) ? "sides" : "")
                 .append("\",\"appValue\":\"").append(CardReader.esc(rotationForPrint.getOrDefault(o.key, "")))
                 .append("\",\"choices\":[");
                for (int i = 0; i < o.choices.size(); i++) {
                    if (i > 0) b.append(',');
                    b.append("{\"v\":\"").append(CardReader.esc(o.choices.get(i)[0]))
                     .append("\",\"t\":\"").append(CardReader.esc(o.choices.get(i)[1])).append("\"}");
                }
                b.append("]}");
            }
            b.append("]}");
            return b.toString();
        } catch (Throwable t) {
            return "error:" + (t.getMessage() == null ? t.toString() : t.getMessage());
        }
    }

    // --- printer status ----------------------------------------------------
    // Built from `lpstat` and a connection test on the printer's port; started
    // in the background and polled, like editStart.

    private static volatile String statusResult = "";
    private static volatile boolean statusBusy;

    public static synchronized void cupsStatusStart(String printer) {
        if (statusBusy) return;
        statusBusy = true;
        statusResult = "";
        Thread t = new Thread(() -> {
            try { statusResult = cupsStatus(printer); }
            catch (Throwable e) { statusResult = "error:" + e.getMessage(); }
            finally { statusBusy = false; }
        }, "printer-status");
        t.setDaemon(true);
        t.start();
    }

    public static boolean cupsStatusBusy() { return statusBusy; }
    public static String cupsStatusResult() { return statusResult; }

    /** Lines of "SEV|text"; SEV is OK, WARN, FAIL or INFO.
     *  Reachability is answered by a connection to the printer's own port, not a ping. */
    static String cupsStatus(String printer) throws Exception {
        String queue = queueFor(printer);
        StringBuilder b = new StringBuilder();

        // 1. Is the queue itself up, and are jobs waiting in it?
        //    Indented lines of `lpstat -p` carry the system's own status message.
        String verdict = run(Arrays.asList("lpstat", "-p", queue), 10, true).trim();
        // lpstat -p reports a paused queue with the word "disabled". The indented lines after it
        // hold the system's message.
        boolean down = verdict.toLowerCase(Locale.ROOT).contains("disabled");
        String reported = "";
        for (String l : verdict.split("\\r?\\n"))
            if (!l.isEmpty() && Character.isWhitespace(l.charAt(0))) reported += (reported.isEmpty() ? "" : " ") + l.trim();
        b.append(down ? "FAIL|The queue is paused - " : "OK|The queue is running")
         .append(reported.isEmpty() ? "" : (down ? "" : " - ") + (System.getProperty("os.name", "").startsWith("Mac") ? "macOS" : "CUPS") + " says: " + reported).append('\n');

        int waiting = 0;
        try {
            for (String l : run(Arrays.asList("lpstat", "-o", queue), 10, true).split("\\r?\\n"))
                if (l.startsWith(queue + "-")) waiting++;   // the same job prefix only - no substring guessing
        } catch (Exception ignored) {}   // a failing lpstat -o counts as no jobs
        b.append(waiting == 0 ? "OK|No jobs waiting" : "WARN|" + waiting + " job(s) waiting in the queue").append('\n');

        // 2. Is the printer behind it reachable?
        String uri = "";
        try {
            String v = run(Arrays.asList("lpstat", "-v", queue), 10, true).trim();
            int c = v.indexOf(": ");
            uri = c > 0 ? v.substring(c + 2).trim() : v;
        } catch (Exception ignored) {}
        Matcher net = Pattern.compile("^(socket|ipp|ipps|lpd|http|https)://([^/:]+)(?::(\\d+))?").matcher(uri);
        if (net.find()) {
            // Without an explicit port: socket uses 9100, lpd 515, and every other scheme 631.
            int port = net.group(3) != null ? Integer.parseInt(net.group(3))
                     : net.group(1).equals("socket") ? 9100 : net.group(1).equals("lpd") ? 515 : 631;
            try (java.net.Socket s = new java.net.Socket()) {
                // The connection attempt gives up after 3 seconds.
                s.connect(new java.net.InetSocketAddress(net.group(2), port), 3000);
                b.append("OK|The printer takes a connection on ").append(net.group(2)).append(" port ").append(port).append('\n');
            } catch (Exception e) {
                b.append("FAIL|The printer does not answer on ").append(net.group(2)).append(" port ").append(port)
                 .append(" - it is off, unreachable, or busy with another computer's connection")
                 .append(" (a card printer takes one at a time; on a Windows PC that uses it, untick")
                 .append(" Printer properties > Ports > Enable bidirectional support). Switch the printer off and on.").append('\n');
            }
        } else if (uri.startsWith("usb:")) b.append("OK|Connected by USB").append('\n');
        b.append("INFO|Queue ").append(queue).append(uri.isEmpty() ? "" : " - " + uri);
        return b.toString();
    }

    /** The raw `lpoptions -l` options as JSON. */
    public static String cupsOptionsJson(String printer) {
        try {
            StringBuilder b = new StringBuilder("[");
            for (Map<String, Object> o : cupsOptions(printer)) {
                if (b.length() > 1) b.append(',');
                b.append("{\"key\":\"").append(CardReader.esc(String.valueOf(o.get("key"))))
                 .append("\",\"text\":\"").append(CardReader.esc(String.valueOf(o.get("text"))))
                 .append("\",\"current\":\"").append(CardReader.esc(String.valueOf(o.get("current"))))
                 .append("\",\"values\":[");
                boolean f = true;
                for (Object v : (List<?>) o.get("values")) {
                    if (!f) b.append(',');
                    b.append('"').append(CardReader.esc(String.valueOf(v))).append('"');
                    f = false;
                }
                b.append("]}");
            }
            return b.append(']').toString();
        } catch (Throwable t) {
            return "error:" + (t.getMessage() == null ? t.toString() : t.getMessage());
        }
    }

    /** Opens the Windows printer properties dialog for [printer] (printui.dll).
     *  Windows only. */
    public static String openProperties(String printer) {
        try {
            if (!windows()) return "error:Only on Windows - use the system printer settings";
            // The dialog process is started and not waited for, so "" only means it was launched.
            // Each argument is passed separately, so a printer name with spaces stays one
            // argument.
            new ProcessBuilder("rundll32", "printui.dll,PrintUIEntry", "/p", "/n", printer).start();
            return "";
        } catch (Throwable t) {
            return "error:" + t.getMessage();
        }
    }
}
