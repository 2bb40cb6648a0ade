package garmedor.engine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Passwords and tokens.
 *
 * Passwords are hashed with PBKDF2-HMAC-SHA256, which is available on every
 * Java runtime without extra dependencies. Tokens are 256 random bits; use
 * {@link #sha256} to derive a value for storing or indexing them.
 *
 * ## Stored format
 *   `pbkdf2-sha256$<iterations>$<salt b64>$<hash b64>`
 *   - The algorithm and count live INSIDE the string, so the cost factor can
 *     be raised later (see {@link #needsRehash}) and every old hash still
 *     verifies correctly.
 *   - Raise {@link #ITERATIONS}; {@link #needsRehash} then reports older
 *     hashes as due for an upgrade.
 */
public final class Auth {
    private Auth() {}

    /** Scheme id embedded in every stored hash. */
    static final String SCHEME = "pbkdf2-sha256";

    /**
     * PBKDF2-HMAC-SHA256 iteration count. It makes each guess cost real CPU,
     * so stolen hashes are slow to attack. Hashes made with fewer iterations
     * still verify; {@link #needsRehash} flags them for an upgrade.
     */
    static final int ITERATIONS = 600_000;

    private static final SecureRandom RND = new SecureRandom();

    /** Hash a password. Deliberately slow (see {@link #ITERATIONS}). */
    public static String hash(String password) {
        // A fresh 16-byte salt per call means hashing the same password twice gives two different
        // stored strings, so callers must compare with verify, never with equals.
        byte[] salt = new byte[16];
        RND.nextBytes(salt);
        byte[] key = pbkdf2(password, salt, ITERATIONS, 32);
        // The Base64 alphabet has no '$', so the salt and hash can never add extra separators.
        // Padding is dropped; the basic decoder in verify accepts unpadded input.
        Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
        return SCHEME + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
                + b64.encodeToString(key);
    }

    /**
     * Check a password against a stored hash.
     *
     * Constant-time comparison and fail-safe: null or garbage input, or an
     * unknown scheme, simply returns {@code false}.
     *
     * @return {@code true} only if the iteration count is in a sane range AND
     *         the recomputed hash matches. The range guard stops a corrupt or
     *         crafted record from forcing an unbounded amount of CPU work.
     */
    public static boolean verify(String password, String stored) {
        if (password == null || stored == null) return false;
        // '$' is a regex metacharacter and must be escaped. split drops trailing empty parts, so a
        // record with an empty hash segment has 3 parts and fails the length check.
        String[] p = stored.split("\\$");
        if (p.length != 4 || !p[0].equals(SCHEME)) return false;
        try {
            int iterations = Integer.parseInt(p[1]);
            if (iterations < 1_000 || iterations > 10_000_000) return false; // defence against a crafted record
            byte[] salt = Base64.getDecoder().decode(p[2]);
            byte[] expect = Base64.getDecoder().decode(p[3]);
            // The derived length comes from the stored hash, so a record with a 32-byte hash is
            // checked with a 32-byte derivation.
            byte[] got = pbkdf2(password, salt, iterations, expect.length);
            return MessageDigest.isEqual(expect, got);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Should this stored hash be upgraded? True when it was made with fewer
     * iterations than {@link #ITERATIONS}. Unparseable or unknown hashes
     * return {@code false} (nothing to compare, and {@link #verify} already
     * returns false for them).
     */
    public static boolean needsRehash(String stored) {
        if (stored == null) return false;
        String[] p = stored.split("\\$");
        if (p.length != 4 || !p[0].equals(SCHEME)) return false;
        try {
            // A count above ITERATIONS also returns false, so a stronger record is never
            // downgraded.
            return Integer.parseInt(p[1]) < ITERATIONS;
        } catch (Exception e) {
            return false;
        }
    }

    /** PBKDF2 with the HmacSHA256 PRF - `keyBytes` bytes of derived key. */
    static byte[] pbkdf2(String password, byte[] salt, int iterations, int keyBytes) {
        try {
            PBEKeySpec spec = new PBEKeySpec(
                    password.toCharArray(), salt, iterations, keyBytes * 8);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                        .generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword(); // scrub the password copy held by the spec
            }
        } catch (Exception e) {
            // A null password surfaces here as well, so hash(null) throws; verify returns false
            // before reaching it.
            throw new RuntimeException("Password hashing unavailable: " + e.getMessage(), e);
        }
    }

    /** New session token (256 random bits, hex). */
    public static String newToken() {
        byte[] b = new byte[32];
        RND.nextBytes(b);
        return hex(b);
    }

    /** SHA-256 hex of a string (a null input is hashed as "null"). */
    public static String sha256(String s) {
        try {
            // String.valueOf turns null into "null", so null and the string "null" give the same
            // digest.
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder out = new StringBuilder(b.length * 2);
        // The & 15 masks out sign extension: byte 0xAF is -81, -81 >> 4 is -6, and -6 & 15 is 10,
        // giving "a", then "f". A 32-byte token becomes 64 lowercase hex characters.
        for (byte x : b) out.append(Character.forDigit((x >> 4) & 15, 16))
                .append(Character.forDigit(x & 15, 16));
        return out.toString();
    }
}
