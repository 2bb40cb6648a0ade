package garmedor.engine;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This PC's licence and trial, and the offline administrator reset.
 *
 * Tokens come only from the licence server: a "trial" token from op trial, a "licence" token from
 * activate or check. A token is `payload.signature` (both base64url): the payload is a JSON object
 * (kind, machine, start, company, name, email, seats, key5) signed with the server's Ed25519 key.
 * A reset code from support is signed the same way over {request, by, note}. The tree holds no
 * such public key ({@link #SERVER_KEY} is empty), so no token and no code verifies: save refuses
 * every token, printing stays refused and every reset code is refused.
 *
 * The rules are applied at each status(): a trial runs 14 days from its start; a licence wants a
 * server check every 7 days and keeps working for 30 days after the last good check.
 */
final class Licence {
    private Licence() {}

    /** The licence server's Ed25519 public key (X.509, base64). None is in the tree. */
    static final String SERVER_KEY = "";
    static final long DAY = 86_400_000L;
    static final int TRIAL_DAYS = 14, CHECK_DAYS = 7, OFFLINE_DAYS = 30;
    private static final SecureRandom RND = new SecureRandom();

    /** <app folder>/licence.json: licence and trial tokens, "checked" (ms) and "localStart" (ms). */
    static File file;
    static Map<String, Object> store = new LinkedHashMap<>();

    /** Reads the store of this PC's app folder and returns the status. */
    static String init(String appFolder) {
        if (appFolder.isEmpty()) throw new IllegalArgumentException("No app folder");
        file = new File(appFolder, "licence.json");
        try {
            store = file.isFile() ? LicJson.map(Files.readString(file.toPath())) : new LinkedHashMap<>();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("The licence store can't be read", e);
        }
        if (LicJson.l(store, "localStart", 0) <= 0) {
            store.put("localStart", System.currentTimeMillis());
            write();
        }
        return status();
    }

    static String status() {
        long now = System.currentTimeMillis();
        Map<String, Object> lic = payload(LicJson.s(store, "licence"), "licence");
        Map<String, Object> trial = payload(LicJson.s(store, "trial"), "trial");
        Map<String, Object> out = LicJson.obj("state", "none", "canPrint", false, "needsCheck", false,
                "daysLeft", 0, "message", "This PC has no licence yet");
        if (lic != null) {
            long age = now - LicJson.l(store, "checked", 0);
            boolean ok = age >= 0 && age < OFFLINE_DAYS * DAY, due = age < 0 || age >= CHECK_DAYS * DAY;
            out.putAll(LicJson.obj("state", ok ? "licensed" : "lapsed", "canPrint", ok, "needsCheck", due,
                    "daysLeft", ok ? OFFLINE_DAYS - age / DAY : 0,
                    "message", !ok ? "The licence hasn't been checked for " + OFFLINE_DAYS
                            + " days - connect this PC to the internet and check now"
                            : due ? "Licensed - a check with the licence server is due" : "Licensed"));
            for (String k : new String[] {"company", "name", "email", "seats", "key5"})
                if (lic.get(k) != null) out.put(k, lic.get(k));
        } else if (trial != null) {
            long left = (LicJson.l(trial, "start", 0) + TRIAL_DAYS * DAY - now + DAY - 1) / DAY;
            out.putAll(left > 0
                    ? LicJson.obj("state", "trial", "canPrint", true, "daysLeft", left,
                            "message", "Trial: " + left + " day(s) left")
                    : LicJson.obj("state", "expired", "message", "The " + TRIAL_DAYS + "-day trial has ended"));
        }
        return LicJson.str(out);
    }

    /** Stores a token of kind "licence" or "trial" from the server; throws when it isn't valid here. */
    static String save(String kind, String token) {
        if (!kind.equals("licence") && !kind.equals("trial")) throw new IllegalArgumentException("Unknown kind " + kind);
        if (SERVER_KEY.isEmpty()) throw new IllegalStateException("No licence server key to check the token with");
        if (payload(token, kind) == null) throw new IllegalArgumentException("The " + kind + " token isn't for this PC");
        store.put(kind, token);
        if (kind.equals("licence")) store.put("checked", System.currentTimeMillis());
        if (!write()) throw new IllegalStateException("The licence store can't be written");
        return status();
    }

    static void forget() {
        store.remove("licence");
        store.remove("checked");
        write();
    }

    static String token() {
        return LicJson.s(store, "licence");
    }

    /** A stable id for this PC: a hash of the system's machine id, the PC name and the OS. */
    static String machine() {
        try {
            File f = new File("/etc/machine-id");
            String id = f.isFile() ? Files.readString(f.toPath()).trim() : "";
            return Auth.sha256(id + "|" + machineName() + "|" + System.getProperty("os.name"))
                    .substring(0, 24).toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    static String machineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            String n = System.getenv("COMPUTERNAME");
            return n != null ? n : System.getenv().getOrDefault("HOSTNAME", "this PC");
        }
    }

    /** When this PC's trial started locally (ms since 1970). */
    static long localStart() {
        long t = LicJson.l(store, "localStart", 0);
        if (t <= 0) store.put("localStart", t = System.currentTimeMillis());
        return t;
    }

    /** The 30-character key without separators, or "" when the text isn't a key. */
    static String normaliseKey(String typed) {
        String k = typed.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        return k.matches("[A-Z0-9]{30}") ? k : "";
    }

    static String newResetNonce() {
        byte[] b = new byte[12];
        RND.nextBytes(b);
        return Auth.hex(b);
    }

    /** The short code support signs: 10 characters from the nonce and this PC, as XXXXX-XXXXX. */
    static String resetRequestCode(String nonce) {
        if (nonce.isEmpty()) return "";
        String h = Auth.sha256(nonce + "|" + machine()).toUpperCase(Locale.ROOT);
        return h.substring(0, 5) + "-" + h.substring(5, 10);
    }

    /** Checks support's code (line breaks ignored) against this PC's request, offline. */
    static String checkResetCode(String code, String nonce) {
        String c = code.replaceAll("\\s", "");
        if (c.isEmpty()) return refuse("Paste the reset code first");
        if (nonce.isEmpty()) return refuse("This PC has no reset request - copy a new request");
        if (SERVER_KEY.isEmpty())
            return refuse("This copy can't check reset codes: it holds no support key, so every code is refused");
        Map<String, Object> p = signed(c);
        if (p == null || !resetRequestCode(nonce).equals(LicJson.s(p, "request")))
            return refuse("That code doesn't match this PC's request");
        return LicJson.str(LicJson.obj("ok", true, "by", LicJson.s(p, "by"), "note", LicJson.s(p, "note")));
    }

    /** X-Licence-Client: HMAC-SHA256 of op and the exact body, keyed with the licence token or else the PC id. */
    static String clientSignature(String op, String body) {
        try {
            String key = token().isEmpty() ? machine() : token();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Auth.hex(mac.doFinal((op + "\n" + body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String refuse(String why) {
        return LicJson.str(LicJson.obj("ok", false, "error", why));
    }

    /** The payload of a token of this kind for this PC, or null. */
    private static Map<String, Object> payload(String token, String kind) {
        Map<String, Object> p = signed(token);
        return p != null && kind.equals(LicJson.s(p, "kind")) && machine().equals(LicJson.s(p, "machine")) ? p : null;
    }

    /** The JSON payload of `payload.signature` when the server's key verifies it, else null. */
    private static Map<String, Object> signed(String text) {
        int dot = text.indexOf('.');
        if (SERVER_KEY.isEmpty() || dot < 0) return null;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            byte[] body = b64.decode(text.substring(0, dot));
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY))));
            sig.update(body);
            if (!sig.verify(b64.decode(text.substring(dot + 1)))) return null;
            return LicJson.map(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean write() {
        if (file == null) return false;
        try {
            Files.writeString(file.toPath(), LicJson.str(store));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
