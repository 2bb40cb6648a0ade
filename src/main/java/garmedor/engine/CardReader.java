/*
 * Talks to contactless cards over PC/SC: it reads each card's number, and reads or writes chip
 * data on MIFARE Classic and NTAG/Ultralight cards, checking every write by reading it back. A job
 * begun by start runs on its own daemon thread and publishes its state in job, which poll returns
 * as JSON. The generation counter lets cancel or a newer start silence an older thread. A separate
 * watcher thread queues one JSON event per card placed, and watchPoll drains that queue. Both
 * paths go through connected, which holds LOCK, and then session, which talks through Chan so
 * selfTest can drive it with a card in memory.
 */
package garmedor.engine;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.smartcardio.*;

/**
 * Contactless cards through PC/SC (javax.smartcardio): the card number (UID), and the chip data of
 * MIFARE Classic (from a start sector, with a key) and of NTAG / Ultralight (an NDEF text record).
 * Other card types give their number only. One background job at a time (start/poll/cancel) and
 * a watcher that reports each card placed on the reader (watchStart/watchPoll).
 */
final class CardReader {

    /**
     * Set to the last PC/SC problem seen by readers or present; readers clears it when at least
     * one reader is listed.
     */
    static volatile String lastError = "";

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * Held for a whole card session in connected, so the job and the watcher never talk to a card
     * at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * Generation of the current job, bumped by start and cancel; set stores a result only while
     * its generation still matches, so a stale thread's late result is dropped.
     */
    private static long gen;
    private static Map<String, Object> job = LicJson.obj("state", "idle", "message", "");
    /**
     * The watch loop runs only while this field points at its own thread, so clearing or replacing
     * it ends the old loop.
     */
    private static volatile Thread watcher;
    /**
     * The watcher thread fills this queue and watchPoll drains it on the caller's thread, hence a
     * concurrent queue.
     */
    private static final Queue<String> events = new ConcurrentLinkedQueue<>();

    /** One APDU in, the answer with its status word out. */
    interface Chan { byte[] x(byte[] apdu) throws Exception; }

    /**
     * Returns the JSON-quoted form of s with its first and last character removed.
     */
    static String esc(String s) {
        StringBuilder b = LicJson.quote(new StringBuilder(), s);
        return b.substring(1, b.length() - 1);
    }

    static String json(Object o) { return LicJson.str(o); }

    private static TerminalFactory factory() throws Exception {
        // A new factory each time, so a PC/SC service started later is still found.
        return TerminalFactory.getInstance("PC/SC", null);
    }

    /**
     * Walks to the innermost cause so a wrapped PC/SC error reports its root message, and falls
     * back to toString when that message is null.
     */
    private static String msg(Throwable e) {
        while (e.getCause() != null) e = e.getCause();
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * An empty result comes with lastError set, which tells apart no reader attached from an
     * unreachable PC/SC service.
     */
    static List<String> readers() {
        List<String> out = new ArrayList<>();
        try {
            for (CardTerminal t : factory().terminals().list()) out.add(t.getName());
            lastError = out.isEmpty() ? "no reader connected" : "";
        } catch (Exception e) {
            lastError = "no PC/SC service (" + msg(e) + ")";
        }
        return out;
    }

    // ---- the job -------------------------------------------------------------

    /** mode "read" or "write"; reader "" = any; lastUid: a card that must not be encoded again. */
    static void start(String mode, String reader, Map<String, Object> chip, Map<String, Object> rec, long timeoutMs,
            String uidFormat, String lastUid) {
        long g;
        // Incrementing under the class monitor, the same one the static synchronized methods use,
        // makes this job current before it reports waiting.
        synchronized (CardReader.class) { g = ++gen; }
        set(g, LicJson.obj("state", "waiting", "message", "Place the card on the reader"));
        Thread t = new Thread(() -> run(g, "write".equals(mode), reader, chip, rec, timeoutMs, uidFormat, lastUid), "nfc-job");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void set(long g, Map<String, Object> m) {
        if (g == gen) job = m;
    }

    private static synchronized boolean live(long g) { return g == gen; }

    static synchronized String poll() { return LicJson.str(job); }

    static synchronized void cancel() {
        // The bump happens even when idle or done, so a running thread's live check fails and its
        // final set is ignored; only a waiting or working job is shown as cancelled, and a
        // finished result stays.
        gen++;
        String st = LicJson.s(job, "state");
        if (st.equals("waiting") || st.equals("working")) job = LicJson.obj("state", "cancelled", "message", "Cancelled");
    }

    private static void run(long g, boolean write, String reader, Map<String, Object> chip, Map<String, Object> rec,
            long timeoutMs, String fmt, String lastUid) {
        // Deadline for a card to appear: with timeoutMs 10000 there are ten seconds of checks
        // every 150 ms; once a card is found the session has no deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        // Starts as done with empty fields; session fills it, and an exception turns it into error
        // with the root message.
        Map<String, Object> r = blank("state", "done");
        try {
            CardTerminal t;
            while ((t = present(reader)) == null) {
                // A cancelled or superseded job returns here without touching job at all.
                if (!live(g)) return;
                if (System.currentTimeMillis() > end) throw new Exception("No card was placed on the reader in time");
                Thread.sleep(150);
            }
            set(g, LicJson.obj("state", "working", "message", write ? "Writing the card" : "Reading the card"));
            connected(t, r, write, chip, rec, fmt, lastUid);
        } catch (Exception e) {
            r.put("state", "error");
            r.put("message", msg(e));
        }
        set(g, r);
    }

    private static Map<String, Object> blank(String k, Object v) {
        return LicJson.obj(k, v, "message", "", "uid", "", "uidHex", "", "cardType", "", "data", "", "written", false, "warning", "");
    }

    /**
     * Returns the first reader holding a card, limited to the named reader unless name is empty; a
     * PC/SC failure is recorded and counts as no card.
     */
    private static CardTerminal present(String name) {
        try {
            for (CardTerminal t : factory().terminals().list(CardTerminals.State.CARD_PRESENT))
                if (name.isEmpty() || t.getName().equals(name)) return t;
        } catch (Exception e) {
            lastError = "no PC/SC service (" + msg(e) + ")";
        }
        return null;
    }

    private static void connected(CardTerminal t, Map<String, Object> r, boolean write, Map<String, Object> chip,
            Map<String, Object> rec, String fmt, String lastUid) throws Exception {
        // The watcher and a job share the reader: one card session at a time.
        synchronized (LOCK) {
            // The finally block disconnects without a reset whether the session succeeds or
            // throws.
            Card card = t.connect("*");
            try {
                CardChannel ch = card.getBasicChannel();
                session(a -> ch.transmit(new CommandAPDU(a)).getBytes(), card.getATR().getBytes(), r, write, chip, rec, fmt, lastUid);
            } finally {
                card.disconnect(false);
            }
        }
    }

    // ---- one card ------------------------------------------------------------

    /** Fills r with uid, uidHex, cardType and the chip data read or written (then read back). */
    static void session(Chan c, byte[] atr, Map<String, Object> r, boolean write, Map<String, Object> chip,
            Map<String, Object> rec, String fmt, String lastUid) throws Exception {
        // The UID is read first, so every card type, even one with no chip support, reports its
        // number.
        String hex = HEX.formatHex(x(c, "its number", 0xCA, 0, 0, null, 0));
        String nm = name(atr);
        // The ATR card name picks the layout: 0001 gives 16 sectors, 0002 gives 40 (shown as
        // MIFARE Classic 4K), 0026 gives 5 (MIFARE Mini), and anything else gives 0, meaning not
        // Classic.
        int sectors = nm.equals("0001") ? 16 : nm.equals("0002") ? 40 : nm.equals("0026") ? 5 : 0;
        boolean tag = nm.equals("0003") || nm.equals("003A");
        String type = sectors > 0 ? (sectors == 5 ? "MIFARE Mini" : "MIFARE Classic " + (sectors == 40 ? 4 : 1) + "K")
                : tag ? "MIFARE Ultralight / NTAG" : nm.isEmpty() ? "ISO 14443-4 (DESFire or similar)" : "Contactless card " + nm;
        r.put("uid", formatUidHex(hex, fmt));
        r.put("uidHex", hex);
        r.put("cardType", type);
        // Refuses before anything is written when the card is the one just encoded, comparing the
        // hex case-insensitively.
        if (write && !lastUid.isEmpty() && hex.equalsIgnoreCase(lastUid))
            throw new Exception("This card was just encoded for another cardholder - place a new card");
        // Chip data is on unless the chip map is empty or enabled is "false"; when it is off, or a
        // write merges to blank text, only the number is returned.
        boolean on = !chip.isEmpty() && !"false".equals(LicJson.s(chip, "enabled"));
        boolean hexData = "hex".equals(LicJson.s(chip, "dataFormat"));
        String data = write && on ? CardRenderer.merge(LicJson.s(chip, "data"), rec) : "";
        if (!on || write && data.trim().isEmpty()) return;
        if (sectors == 0 && !tag) {
            if (write) r.put("warning", "Nothing was written: a " + type + " card gives its number only");
            return;
        }
        // Hex data ignores spaces, so "41 42" becomes two bytes; other data is encoded as UTF-8.
        byte[] w = !write ? null : hexData ? HEX.parseHex(data.replace(" ", "")) : data.getBytes(StandardCharsets.UTF_8);
        byte[] got = sectors > 0 ? classic(c, chip, sectors, w) : tag(c, w);
        // A write reports the merged text once its read-back has matched; a read decodes the bytes
        // as hex or UTF-8.
        r.put("data", write ? data : hexData ? HEX.formatHex(got) : new String(got, StandardCharsets.UTF_8));
        r.put("written", write);
    }

    /** The card name of a PC/SC storage-card ATR ("0001" = MIFARE Classic 1K ...), else "". */
    private static String name(byte[] atr) {
        String h = HEX.formatHex(atr);
        // Takes the card name at hex offset 26 only when the ATR has the expected prefix and is
        // long enough; any other ATR gives "", which session labels ISO 14443-4.
        return h.startsWith("3B8F8001804F0CA000000306") && h.length() >= 30 ? h.substring(26, 30) : "";
    }

    private static byte[] x(Chan c, String what, int ins, int p1, int p2, byte[] data, int le) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Builds the command as FF, ins, p1, p2, then a length byte and the data if there is any,
        // then Le when le is 0 or more; reading block 8 is FF B0 00 08 10.
        b.writeBytes(new byte[]{(byte) 0xFF, (byte) ins, (byte) p1, (byte) p2});
        if (data != null) { b.write(data.length); b.writeBytes(data); }
        if (le >= 0) b.write(le);
        byte[] a = c.x(b.toByteArray());
        int n = a.length;
        // An answer not ending in 90 00 throws with what was tried and the status, e.g. "The card
        // refused reading block 8 (6982)"; a good answer is returned without its status word.
        if (n < 2 || a[n - 2] != (byte) 0x90 || a[n - 1] != 0)
            throw new Exception("The card refused " + what + (n < 2 ? "" : String.format(" (%02X%02X)", a[n - 2], a[n - 1])));
        return Arrays.copyOf(a, n - 2);
    }

    /** MIFARE Classic: the data blocks from the start sector on, never block 0 or a key block. */
    private static byte[] classic(Chan c, Map<String, Object> chip, int sectors, byte[] w) throws Exception {
        // The start sector is at least 1, so block 0 is never touched; an empty key means
        // FFFFFFFFFFFF, and keyType B sends 0x61 instead of 0x60 in each sector login.
        int from = Math.max(1, (int) CardRenderer.d(chip.get("sector"), 1));
        String k = LicJson.s(chip, "key").replace(" ", "");
        x(c, "the key", 0x82, 0, 0, HEX.parseHex(k.isEmpty() ? "FFFFFFFFFFFF" : k), -1);
        byte kt = (byte) ("B".equalsIgnoreCase(LicJson.s(chip, "keyType")) ? 0x61 : 0x60);
        List<Integer> blocks = new ArrayList<>();
        // Lists each sector's data blocks and skips its key block: sector 2 gives 8, 9 and 10, and
        // sector 32 gives 128 to 142. From sector 2, a 1K card holds 14 × 3 = 42 blocks, which is
        // 672 bytes.
        for (int s = from; s < sectors; s++)
            for (int b = s < 32 ? 4 * s : 128 + 16 * (s - 32), n = s < 32 ? 3 : 15; n > 0; n--, b++) blocks.add(b);
        // The data ends with a zero byte; the rest of its last block is zeros too.
        byte[] pad = w == null ? null : Arrays.copyOf(w, (w.length / 16 + 1) * 16);
        // Padding has already rounded up to a whole block and added at least one zero: 12 bytes
        // become 16, and exactly 16 become 32.
        if (pad != null && pad.length > blocks.size() * 16)
            throw new Exception("The data needs " + (w.length + 1) + " bytes; from sector " + from + " this card holds " + blocks.size() * 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A write runs pass 0 to write and pass 1 to read the same blocks back, while a read runs
        // pass 1 only; authed resets each pass, so every pass logs in again and logs in at each
        // sector change.
        for (int pass = w == null ? 1 : 0; pass < 2; pass++) {
            int authed = -1;
            // In a write, both passes stop after pad.length bytes, so the read-back is exactly as
            // long as pad.
            for (int i = 0; i < blocks.size() && (pad == null || i * 16 < pad.length); i++) {
                // Works out the sector from the block: block 130 is in sector 32 + 2 / 16 = 32.
                int b = blocks.get(i), s = b < 128 ? b / 4 : 32 + (b - 128) / 16;
                if (s != authed) x(c, "the key for sector " + s, 0x86, 0, 0, new byte[]{1, 0, (byte) b, kt, 0}, -1);
                authed = s;
                if (pass == 0) {
                    x(c, "writing block " + b, 0xD6, 0, b, Arrays.copyOfRange(pad, i * 16, i * 16 + 16), -1);
                    continue;
                }
                byte[] d = Arrays.copyOf(x(c, "reading block " + b, 0xB0, 0, b, null, 16), 16);
                out.writeBytes(d);
                // A plain read stops at the first block holding a zero byte, the end marker a
                // write leaves.
                if (pad == null && new String(d, StandardCharsets.ISO_8859_1).indexOf(0) >= 0) break;
            }
        }
        byte[] got = out.toByteArray();
        if (pad != null) {
            if (!Arrays.equals(got, pad)) throw new Exception("The card read back differs from what was written");
            return w;
        }
        int z = 0;
        while (z < got.length && got[z] != 0) z++;
        return Arrays.copyOf(got, z);
    }

    /** NTAG / Ultralight: one NDEF text record from page 4, sized by the capability container. */
    private static byte[] tag(Chan c, byte[] w) throws Exception {
        // The capability container's size byte times 8 gives the data area, so 0x12 gives 144
        // bytes; a zero falls back to 48.
        int size = (x(c, "reading page 3", 0xB0, 0, 3, null, 16)[2] & 0xFF) * 8;
        if (size == 0) size = 48;
        byte[] tlv = null;
        if (w != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Wraps w as an NDEF TLV holding one short text record with status byte 2 and language
            // "en", then the FE terminator: 12 bytes of text give 9 + 12 + 1 = 22 bytes, which pad
            // to 24 and are written as pages 4 to 9.
            b.writeBytes(new byte[]{3, (byte) (w.length + 7), (byte) 0xD1, 1, (byte) (w.length + 3), 'T', 2, 'e', 'n'});
            b.writeBytes(w);
            b.write(0xFE);
            if (w.length > 240 || b.size() > size)
                throw new Exception("The data is " + w.length + " bytes; this tag holds " + (size - 10));
            tlv = Arrays.copyOf(b.toByteArray(), (b.size() + 3) / 4 * 4);
            for (int p = 0; p < tlv.length / 4; p++)
                x(c, "writing page " + (p + 4), 0xD6, 0, p + 4, Arrays.copyOfRange(tlv, p * 4, p * 4 + 4), -1);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Each read returns 16 bytes, which is four pages, so p steps by 4; a write reads back
        // just its own length and a read takes the whole data area.
        for (int p = 4; o.size() < (tlv == null ? size : tlv.length); p += 4)
            o.writeBytes(Arrays.copyOf(x(c, "reading page " + p, 0xB0, 0, p, null, 16), 16));
        byte[] a = o.toByteArray();
        if (tlv != null) {
            if (!Arrays.equals(Arrays.copyOf(a, tlv.length), tlv)) throw new Exception("The tag read back differs from what was written");
            return w;
        }
        // TLVs: skip NULL and others up to the NDEF message (3); its first record if short (SR).
        for (int i = 0; i + 1 < a.length && a[i] != (byte) 0xFE; i += a[i] == 0 ? 1 : 2 + (a[i + 1] & 0xFF)) {
            if (a[i] != 3 || i + 5 >= a.length || (a[i + 2] & 0x10) == 0) continue;
            // The payload starts after the header, the type-length byte, the payload-length byte
            // and the type, plus an ID field when flag 0x08 is set; both ends are clamped to the
            // buffer.
            int tl = a[i + 3] & 0xFF, at = i + 5 + tl + ((a[i + 2] & 0x08) != 0 ? 1 + (a[i + 5] & 0xFF) : 0);
            byte[] p = Arrays.copyOfRange(a, Math.min(at, a.length), Math.min(at + (a[i + 4] & 0xFF), a.length));
            boolean text = tl == 1 && a[i + 5] == 'T' && p.length > 0;
            // For a text record, the low six bits of the status byte give the language length, so
            // 02 'e' 'n' drops three bytes; any other record returns its raw payload.
            return text ? Arrays.copyOfRange(p, Math.min(1 + (p[0] & 0x3F), p.length), p.length) : p;
        }
        return new byte[0];
    }

    // ---- card numbers --------------------------------------------------------

    /** The UID (hex as read) in a format: hex, hexrev, dec, decrev, dec10. */
    static String formatUidHex(String uid, String fmt) {
        // Separators are removed, and text that is not whole hex bytes is returned unchanged. With
        // dec10, UID A1B2C3D4 reversed is D4C3B2A1, which gives 3569595041; a longer UID keeps
        // only its first four bytes.
        String h = uid.replaceAll("[\\s:-]", "").toUpperCase();
        if (!h.matches("([0-9A-F]{2})+")) return uid;
        switch (fmt) {
            case "hexrev": return rev(h);
            case "dec": return new BigInteger(h, 16).toString();
            case "decrev": return new BigInteger(rev(h), 16).toString();
            // Keyboard readers type the first four bytes, least significant first, as 10 digits.
            case "dec10": return String.format("%010d", new BigInteger(rev(h), 16).longValue() & 0xFFFFFFFFL);
            default: return h;
        }
    }

    private static String rev(String h) {
        StringBuilder b = new StringBuilder();
        for (int i = h.length(); i >= 2; i -= 2) b.append(h, i - 2, i);
        return b.toString();
    }

    /** The hex UIDs that show as the typed text in one of the formats (4- and 7-byte UIDs for numbers). */
    static List<String> candidates(String typed) {
        Set<String> out = new LinkedHashSet<>();
        String t = typed.replaceAll("[\\s:-]", "").toUpperCase();
        // Text of digits only is also valid hex, so "3569595041" adds itself and its reverse
        // besides the decimal matches.
        if (t.matches("([0-9A-F]{2})+")) { out.add(t); out.add(rev(t)); }
        if (t.matches("\\d{1,30}")) {
            String h = new BigInteger(t).toString(16).toUpperCase();
            // Pads the number's hex to its own even length, to 4 bytes and to 7 bytes, skipping
            // widths too short: D4C3B2A1 adds D4C3B2A1, A1B2C3D4, 000000D4C3B2A1 and
            // A1B2C3D4000000, and the set drops the repeat at width 8.
            for (int n : new int[]{h.length() + h.length() % 2, 8, 14}) {
                if (n < h.length()) continue;
                String p = "0".repeat(n - h.length()) + h;
                out.add(p);
                out.add(rev(p));
            }
        }
        return new ArrayList<>(out);
    }

    // ---- the watcher ---------------------------------------------------------

    static synchronized void watchStart(String reader, Map<String, Object> chip, String fmt) {
        // Replacing watcher ends any earlier loop at its next check, and clearing events drops its
        // notices.
        watchStop();
        events.clear();
        Thread t = new Thread(() -> watch(reader, chip, fmt), "nfc-watch");
        t.setDaemon(true);
        watcher = t;
        t.start();
    }

    static void watchStop() { watcher = null; }

    static boolean watchRunning() {
        Thread t = watcher;
        return t != null && t.isAlive();
    }

    static String watchPoll() {
        String e = events.poll();
        return e == null ? "" : e;
    }

    private static void watch(String reader, Map<String, Object> chip, String fmt) {
        Set<String> seen = new HashSet<>();
        while (watcher == Thread.currentThread()) {
            Set<String> now = new HashSet<>();
            try {
                for (CardTerminal t : factory().terminals().list(CardTerminals.State.CARD_PRESENT)) {
                    if (!reader.isEmpty() && !t.getName().equals(reader)) continue;
                    now.add(t.getName());
                    // A reader that already held a card last round is skipped, so each placement
                    // is reported once; a card must be lifted off and placed again to be read
                    // again.
                    if (seen.contains(t.getName())) continue;
                    Map<String, Object> r = blank("ok", true);
                    try {
                        // Reads only, with no merge record and no last-UID check; a failed read is
                        // still queued, with ok false and its message.
                        connected(t, r, false, chip, new HashMap<>(), fmt, "");
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("message", msg(e));
                    }
                    // Drops the event when this watcher was stopped during the read.
                    if (watcher == Thread.currentThread()) events.add(LicJson.str(r));
                }
            } catch (Exception e) {
                // no service or no reader now: look again on the next round
            }
            seen = now;
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
        }
    }

    // ---- self test -----------------------------------------------------------

    /** Writes and reads back a MIFARE Classic 1K and an NTAG213 held in memory; "" = passed. */
    static String selfTest() {
        StringBuilder f = new StringBuilder();
        for (String nm : new String[]{"0001", "0003"}) {
            // Sector 2 and the default key match the simulated card's trailers; one Chan serves
            // both the write and the read, so its memory carries the data across.
            Map<String, Object> chip = LicJson.obj("data", "Self test {n}", "sector", 2, "key", "FFFFFFFFFFFF", "keyType", "A");
            Map<String, Object> w = blank("state", ""), r = blank("state", "");
            // The ATR is built so that name finds nm at hex offset 26.
            byte[] atr = HEX.parseHex("3B8F8001804F0CA00000030603" + nm + "0000000000");
            try {
                Chan c = sim(nm.equals("0001"));
                session(c, atr, w, true, chip, LicJson.obj("n", "42"), "dec", "");
                session(c, atr, r, false, chip, new HashMap<>(), "dec", "");
                // To pass, the read must give "Self test 42" and the decimal UID must map back to
                // its hex through candidates; each failure appends one "name: reason;" entry.
                if (!"Self test 42".equals(r.get("data")) || !candidates(LicJson.s(r, "uid")).contains(LicJson.s(r, "uidHex")))
                    f.append(nm).append(": read back \"").append(r.get("data")).append("\" ").append(r.get("uid")).append("; ");
            } catch (Exception e) {
                f.append(LicJson.s(w, "cardType")).append(": ").append(msg(e)).append("; ");
            }
        }
        return f.toString().trim();
    }

    /** A card in memory: MIFARE Classic 1K (keys FFFFFFFFFFFF) or NTAG213 (pages of 4 bytes). */
    private static Chan sim(boolean classic) {
        // The Classic memory is 16 sectors of 64 bytes with each trailer filled with FF to hold
        // both keys; the tag gets a capability container at bytes 12 to 14 whose 0x12 means 144
        // data bytes.
        byte[] mem = new byte[classic ? 1024 : 180], ok = {(byte) 0x90, 0}, no = {0x69, (byte) 0x82};
        int[] auth = {-1};
        byte[][] key = {null};
        if (classic) for (int s = 0; s < 16; s++) Arrays.fill(mem, s * 64 + 48, s * 64 + 64, (byte) 0xFF);
        else { mem[12] = (byte) 0xE1; mem[13] = 0x10; mem[14] = 0x12; }
        return a -> {
            int ins = a[1] & 0xFF, p = a[3] & 0xFF, at = p * (classic ? 16 : 4);
            if (ins == 0xCA) return HEX.parseHex(classic ? "A1B2C3D49000" : "04A1B2C3D4E5F69000");
            if (ins == 0x82) { key[0] = Arrays.copyOfRange(a, 5, 11); return ok; }
            if (ins == 0x86) {
                // A login compares the stored key with the trailer of the block's sector, where
                // key B sits 10 bytes further in; success remembers that sector.
                int t = (a[7] & 0xFF) / 4 * 64 + 48 + (a[8] == 0x61 ? 10 : 0);
                auth[0] = Arrays.equals(key[0], Arrays.copyOfRange(mem, t, t + 6)) ? (a[7] & 0xFF) / 4 : -1;
                return auth[0] < 0 ? no : ok;
            }
            // Classic reads and writes need a login to their own sector, and block or page 0 and
            // any out-of-range access are refused with 6982.
            if (classic && p / 4 != auth[0] || at + 16 > mem.length || p == 0) return no;
            // A write copies as many bytes as the length byte says; a read returns 16 bytes plus
            // 90 00, so reading page 4 gives pages 4 to 7.
            if (ins == 0xD6) { System.arraycopy(a, 5, mem, at, a[4]); return ok; }
            byte[] d = Arrays.copyOfRange(mem, at, at + 18);
            d[16] = (byte) 0x90;
            d[17] = 0;
            return ins == 0xB0 ? d : no;
        };
    }
}
