/*
 * Exchanges records between two databases as sealed, numbered packages and reconciles what each
 * side holds. prepare indexes the local records, pairs them with the partner's last manifest,
 * picks the records that changed here, zips them with their photos and seals the zip. The
 * package's sequence number and sent marks are written only when commit is called with the
 * returned ticket. receive opens a package, takes over the partner's pairings, matches the rest by
 * unique id or name keys, snapshots pairs that agree and queues other differences in share_review,
 * where decided applies a person's choice. State between calls lives in the DDL tables, so init
 * runs first, plus the in-memory PENDING tickets and JOBS futures that start, done and result use
 * to run prepare and receive on one background thread.
 */
package garmedor.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sharing of records between two databases.
 *
 * <p>Each database has its own key pair. Records travel in sealed packages
 * that only the addressed database can open. Records are matched across the
 * two databases by employee id and by name, and a difference is either
 * snapshotted as agreed or queued for a person to review.</p>
 */
final class Sharing {

    /**
     * No instances: every member is static, and state between calls lives in the static maps and
     * in the sharing tables.
     */
    private Sharing() {
    }

    /**
     * The first four ASCII bytes of every package and the first part of the additional
     * authenticated data, so open can reject another kind of file before it does any key work.
     */
    static final String MAGIC = "BSX1";  /* package header */
    /**
     * Milliseconds in a day; the default resendAfter is 14 of them, 1,209,600,000 ms, compared
     * against the package times given to prepare.
     */
    static final long DAY = 86_400_000L;
    /**
     * One shared generator for key pairs, GCM IVs, partner ids and commit tickets.
     */
    static final SecureRandom RNG = new SecureRandom();
    /** a sent record that the partner has not acknowledged is sent again after this long */
    static long resendAfter = 14 * DAY;
    /** prepared packages that have not yet been written out, keyed by their ticket */
    static final Map<String, Pending> PENDING = new HashMap<>();

    /* ---- background jobs ---------------------------------------------
     *
     * prepare and receive run one at a time on a single daemon thread. The
     * caller gets a job number, polls done() and picks the result up once
     * with result(). */

    static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                // A daemon thread does not keep the JVM running at exit, so a job still queued or
                // running when the program ends is dropped.
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "sharing");
                    t.setDaemon(true);
                    return t;
                }
            });
    /**
     * Job number to its future, touched only inside the synchronized start, done and result; an
     * entry stays until result removes it, so a job whose result is never fetched keeps its result
     * map in memory.
     */
    static final Map<Integer, Future<Map<String, Object>>> JOBS =
            new HashMap<Integer, Future<Map<String, Object>>>();
    /**
     * Raised only inside the synchronized start, so the first job is number 1 and numbers are not
     * handed out twice.
     */
    static int jobSeq;

    /** Starts "prepare" or "receive" on the worker with the given arguments and returns the job number. */
    static synchronized int start(final String job, List<?> args) {
        // The worker reads its own copy of the argument list; positions are prepare(db, targetId,
        // partnerPid, records, fields, keySide, opts) and receive(db, targetId, partnerPid, pkg,
        // records, fields, keySide, dropChanges).
        final List<Object> a = new ArrayList<Object>(args);
        /* the worker gets its own copy of the record list */
        if (job.equals("prepare") && a.size() > 3) a.set(3, copyRecords(a.get(3)));
        // For receive the records sit at index 4 because the package bytes take index 3.
        if (job.equals("receive") && a.size() > 4) a.set(4, copyRecords(a.get(4)));
        final int id = ++jobSeq;
        // The callable catches Throwable, so the future finishes with a result map instead of an
        // exception: a thrown error reaches result as ok=false with the exception class and
        // message.
        JOBS.put(id, WORKER.submit(new Callable<Map<String, Object>>() {
            public Map<String, Object> call() {
                try {
                    switch (job) {
                        case "prepare":
                            // The target id goes through toLong with default 0; opts at index 6 is
                            // passed only when it is a Map, otherwise null, and prepare then falls
                            // back to its defaults.
                            return prepare(a.get(0), (int) toLong(a.get(1), 0), text(a.get(2)),
                                    (List<?>) a.get(3), (List<?>) a.get(4), Boolean.TRUE.equals(a.get(5)),
                                    a.size() > 6 && a.get(6) instanceof Map ? (Map<String, Object>) a.get(6) : null);
                        case "receive":
                            // The package must already be a byte array; anything else fails the
                            // cast, which the catch below turns into a failed result. dropChanges
                            // is false when the eighth argument is missing.
                            return receive(a.get(0), (int) toLong(a.get(1), 0), text(a.get(2)),
                                    (byte[]) a.get(3), (List<?>) a.get(4), (List<?>) a.get(5),
                                    Boolean.TRUE.equals(a.get(6)), a.size() > 7 && Boolean.TRUE.equals(a.get(7)));
                        default:
                            // An unknown job name still yields a result map, so a caller polling
                            // done and result sees ok=false instead of a hanging or failing job.
                            return fail(new LinkedHashMap<String, Object>(), "unknown sharing job " + job);
                    }
                } catch (Throwable e) {
                    return fail(new LinkedHashMap<String, Object>(), e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }));
        return id;
    }

    /** Copies a list of records, each record map copied too, so the worker does not share them with the caller. */
    static List<Object> copyRecords(Object o) {
        // Each record map is copied one level deep: the copy's values, such as photo byte arrays,
        // are the same objects as the caller's. A non-list gives an empty list, so the job sees no
        // records.
        List<Object> out = new ArrayList<Object>();
        if (o instanceof List)
            for (Object r : (List<?>) o)
                out.add(r instanceof Map ? new LinkedHashMap<Object, Object>((Map<?, ?>) r) : r);
        return out;
    }

    /** Whether the job is over (or unknown). */
    static synchronized boolean done(int id) {
        // An unknown number counts as done, so a poller holding a wrong number stops waiting;
        // result then reports that the job doesn't exist.
        Future<Map<String, Object>> f = JOBS.get(id);
        return f == null || f.isDone();
    }

    /** The job's result; the job is forgotten afterwards. */
    static synchronized Map<String, Object> result(int id) {
        // The future is removed before get, so a second result call for the same number fails.
        // Because this method is synchronized, calling it before done returns true holds the class
        // lock while get waits, and start and done wait with it.
        Future<Map<String, Object>> f = JOBS.remove(id);
        if (f == null) return fail(new LinkedHashMap<String, Object>(), "no such sharing job");
        try {
            return f.get();
        } catch (Exception e) {
            // The callable catches everything itself, so this path is left for cancellation or an
            // interrupt of the waiting thread.
            return fail(new LinkedHashMap<String, Object>(), e.toString());
        }
    }

    /** Creates whatever is missing of the sharing tables. */
    static void init(Object database) throws SQLException {
        // Every DDL statement uses IF NOT EXISTS, so init can run on each start; each runs on its
        // own without begin, so a failure leaves the tables already made in place.
        try (Db db = new Db(database)) {
            for (String ddl : DDL) db.exec(ddl);
        }
    }

    /* ---- small helpers ------------------------------------------------- */

    static String text(Object o) {
        // Null becomes an empty string so callers can trim and test emptiness without null checks.
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * A Number is truncated by longValue (2.9 gives 2); any other value is trimmed and parsed, and
     * a null, a blank or a text such as "1.5" gives dflt.
     */
    static long toLong(Object o, long dflt) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(text(o).trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    // Short names that SharingTest uses.
    static String s(Object o) { return text(o); }

    static long l(Object o, int dflt) { return toLong(o, dflt); }

    /**
     * Local time of the JVM's default zone to the second; the fixed-width form sorts as text in
     * time order and fills created, last_in, last_out and ts.
     */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Writes at most the given number of leading bytes as two lowercase hex digits each; masking
     * with 0xFF turns a negative byte such as -1 into "ff". hex(sha, 8) therefore gives 16
     * characters.
     */
    static String hex(byte[] data, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(bytes, data.length); i++)
            sb.append(String.format("%02x", data[i] & 0xFF));
        return sb.toString();
    }

    /**
     * Every JVM must provide SHA-256, so the checked exception is turned into an unchecked one.
     */
    static byte[] sha(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);  /* every Java has SHA-256 */
        }
    }

    /**
     * All 32 digest bytes, giving 64 hex characters; prepare uses it for the package digest.
     */
    static String sha256Hex(byte[] data) {
        return hex(sha(data), 32);
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Trimming first lets a piece with a trailing newline still decode; any other invalid text
     * throws IllegalArgumentException.
     */
    static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text.trim());
    }

    /** A random URL-safe id of the given number of bytes. */
    static String randomId(int bytes) {
        // Uses the URL-safe alphabet without padding: 16 bytes give 22 characters (partner ids)
        // and 12 bytes give 16 characters (commit tickets).
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /* ---- putting records side by side ------------------------------------------ */

    /** Normalises a value so that differences in spacing or a midnight time part don't read as a change. */
    static String norm(Object v) {
        // Byte arrays, such as a "_photo" value, count as empty, so photos never take part in
        // value comparisons or record hashes.
        if (v == null || v instanceof byte[]) return "";
        // A no-break space becomes an ordinary space before trimming, so it reads the same as a
        // typed space.
        String s = String.valueOf(v).replace('\u00A0', ' ').trim();
        if (s.isEmpty()) return "";
        // The pattern test avoids a replaceAll when the value has no run of spaces and no tab or
        // line break. The midnight cut below keeps the first ten characters of a value shaped like
        // YYYY-MM-DD 00:00:00.000 or YYYY-MM-DDT00:00Z; a non-midnight time stays whole.
        if (SPACES.matcher(s).find()) s = s.replaceAll("\\s+", " ");
        /* a date stored with a midnight time is cut to the date */
        if (s.length() > 10 && s.charAt(4) == '-' && MIDNIGHT.matcher(s).matches())
            s = s.substring(0, 10);
        return s;
    }

    /**
     * Exact key first, then the first entry in map order whose key matches ignoring case, so
     * "employeeid" finds "EmployeeID"; a missing field is null, which norm turns into an empty
     * string.
     */
    static Object val(Map<String, Object> row, String field) {
        if (row == null) return null;
        if (row.containsKey(field)) return row.get(field);
        for (Map.Entry<String, Object> e : row.entrySet())
            if (e.getKey().equalsIgnoreCase(field)) return e.getValue();
        return null;
    }

    /** A short hash of the normalised values of the given fields, in their order. */
    static String hash(Map<String, Object> row, List<String> fields) {
        // Each normalised value is followed by the unit separator, so ["ab", "c"] and ["a", "bc"]
        // hash differently; the order of fields changes the hash, which is why both sides use the
        // sorted list from hashFields.
        StringBuilder sb = new StringBuilder();
        for (String f : fields) sb.append(norm(val(row, f))).append('\u001F');
        // Eight digest bytes, 16 hex characters, are the record hash kept in manifests, pairs and
        // review rows.
        return hex(sha(sb.toString().getBytes(StandardCharsets.UTF_8)), 8);
    }

    /** A hash of a photo, or an empty string when there isn't one. */
    static String photoHash(byte[] data) {
        // Eight digest bytes of the raw image; no photo gives the empty string, which compares
        // equal on both sides.
        return data == null || data.length == 0 ? "" : hex(sha(data), 8);
    }

    static String shortHash(String text) {
        // An empty text stays empty instead of hashing, so a record without an id or name has an
        // empty key, which match skips.
        return text.isEmpty() ? "" : hex(sha(text.getBytes(StandardCharsets.UTF_8)), 5);
    }

    /** The keys used to match records across databases: a hash of the employee id and one of the normalised name. */
    static String[] matchKeys(Map<String, Object> row) {
        // The id is lowercased before hashing, so "E12" and "e12" give the same key.
        String idn = norm(val(row, "EmployeeID")).toLowerCase(Locale.ROOT);
        String name = norm(val(row, "FullName"));
        // Without FullName the name is First plus Last; with both empty norm of a single space
        // gives an empty name.
        if (name.isEmpty()) name = norm(norm(val(row, "FirstName")) + " " + norm(val(row, "LastName")));
        // Lowercases, removes every character that is not a letter, digit or space, then collapses
        // runs of spaces; "O'Brien,  Mary" becomes "obrien mary".
        name = NOT_NAME.matcher(name.toLowerCase(Locale.ROOT)).replaceAll("");
        if (name.contains("  ")) name = name.replaceAll("\\s+", " ");
        name = name.trim();
        // Returns {id key, name key}, each ten hex characters or empty, as placed in manifest
        // columns 3 and 4.
        return new String[] {shortHash(idn), shortHash(name)};
    }

    /**
     * Matches two or more whitespace characters or a single tab, carriage return or newline, the
     * cases where norm needs to collapse spacing.
     */
    static final Pattern SPACES = Pattern.compile("\\s{2,}|[\\t\\r\\n]");
    /**
     * A date followed by midnight with optional seconds, optional all-zero fraction and optional
     * Z; norm tests it only on values longer than ten characters with a dash at position 4.
     */
    static final Pattern MIDNIGHT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[ T]00:00(:00(\\.0+)?)?Z?");
    /**
     * Anything but Unicode letters, Unicode digits and the ordinary space.
     */
    static final Pattern NOT_NAME = Pattern.compile("[^\\p{L}\\p{N} ]");

    /**
     * Label for review rows: FullName or First plus Last, with the id in brackets after two
     * spaces, for example "Ann Lee  (E12)"; "(no name)" stands in when no name is present.
     */
    static String nameOf(Map<String, Object> row) {
        String n = norm(val(row, "FullName"));
        if (n.isEmpty()) n = norm(norm(val(row, "FirstName")) + " " + norm(val(row, "LastName")));
        String id = norm(val(row, "EmployeeID"));
        if (n.isEmpty()) n = "(no name)";
        return id.isEmpty() ? n : n + "  (" + id + ")";
    }

    /**
     * Keeps non-null entries whose text isn't blank, trimmed; a value that isn't a Collection,
     * such as a missing JSON field, gives an empty list.
     */
    static List<String> strList(Object o) {
        List<String> out = new ArrayList<String>();
        if (o instanceof Collection)
            for (Object x : (Collection<?>) o)
                if (x != null && !text(x).trim().isEmpty()) out.add(text(x).trim());
        return out;
    }

    /**
     * Linear case-insensitive search, used where field names from the two sides may differ only in
     * case.
     */
    static boolean hasIgnoreCase(Collection<String> list, String s) {
        for (String have : list) if (have.equalsIgnoreCase(s)) return true;
        return false;
    }

    /** The fields the hash is made of: those both sides have (when the partner's are known), each once, sorted case-insensitively. */
    static List<String> hashFields(List<String> fields, List<String> partnerFields) {
        // A null partner list, as before any package has come in, filters nothing. Example: fields
        // [Name, name, Dept] with partner [NAME, Dept] give [Dept, Name]; the first spelling of a
        // duplicate is kept.
        List<String> out = new ArrayList<String>();
        for (String f : fields) {
            if (partnerFields != null && !hasIgnoreCase(partnerFields, f)) continue;
            if (hasIgnoreCase(out, f)) continue;
            out.add(f);
        }
        // Sorting makes the order independent of how either side lists its fields, so equal sets
        // hash records the same way.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Same length and the same names position by position, ignoring case; a null list never counts
     * as the same, so a missing manifest is never taken as agreeing.
     */
    static boolean sameFields(List<String> a, List<String> b) {
        if (a == null || b == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            if (!a.get(i).equalsIgnoreCase(b.get(i))) return false;
        return true;
    }

    /**
     * Null stays null; a text that parses to an empty map counts as a map only when it starts with
     * a brace, so "{}" gives an empty map while a text that isn't an object gives null.
     */
    static Map<String, Object> jsonMap(Object o) {
        if (o == null) return null;
        Map<String, Object> m = LicJson.map(text(o));
        return m.isEmpty() && !text(o).trim().startsWith("{") ? null : m;
    }

    /* ---- keys and sealing --------------------------------------------------
     *
     * Each database makes an EC key pair for itself once. A package is
     * sealed with a key derived from two agreements against the receiver's
     * public key: one with a fresh ephemeral key and one with the sender's
     * own key, so only the receiver can open it and only the sender can have
     * made it. */

    static String[] newKeys() {
        // A P-256 key pair returned as {private, public}, both base64; point stores them in
        // share_point, and fingerprint is made from the public half.
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"), RNG);
            KeyPair kp = kpg.generateKeyPair();
            String priv = b64(kp.getPrivate().getEncoded());  /* PKCS#8 */
            String pub = b64(kp.getPublic().getEncoded());    /* X.509 */
            return new String[] {priv, pub};
        } catch (Exception e) {
            throw new IllegalStateException("sharing keys: " + e, e);
        }
    }

    /**
     * Takes the base64 text as stored in share_point.priv.
     */
    static PrivateKey privKey(String b64x) throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(unb64(b64x)));
    }

    /**
     * Takes raw encoded bytes, so it serves both a decoded stored key and the ephemeral key read
     * from a package.
     */
    static PublicKey pubKey(byte[] x509) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(x509));
    }

    /**
     * Both ends get the same secret: this side's private key with the other's public key equals
     * the other's private key with this side's public key, which lets open rebuild the key seal
     * used.
     */
    static byte[] ecdh(PrivateKey priv, PublicKey pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    /**
     * Extract then expand with HMAC-SHA256: the salt keys an HMAC of the input to give prk, then
     * blocks T(i) = HMAC(prk, T(i-1) || info || i) are joined. For len 32 one block of 32 bytes
     * ends the loop.
     */
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int len) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        // The block counter is a single byte, so lengths above 255 blocks (8160 bytes) are out of
        // range; the callers here ask for 32.
        for (int i = 1; out.size() < len; i++) {
            mac.update(t);
            mac.update(info);
            mac.update((byte) i);
            t = mac.doFinal();
            out.write(t, 0, t.length);
        }
        // Cuts the last block; for len 40 two blocks give 64 bytes and the first 40 are kept.
        return Arrays.copyOf(out.toByteArray(), len);
    }

    /** A public key in short readable form, so two people can compare it. */
    static String fingerprint(String pubB64) {
        // A missing key shows as an empty string instead of failing.
        if (pubB64 == null || pubB64.isEmpty()) return "";
        String h = hex(sha(unb64(pubB64)), 6).toUpperCase(Locale.ROOT);
        // Twelve uppercase hex characters from six digest bytes, grouped four by four, shaped like
        // "AB12 CD34 EF56".
        return h.substring(0, 4) + " " + h.substring(4, 8) + " " + h.substring(8, 12);
    }

    /** Seals a package for a partner with AES-GCM; only the header, the ephemeral public key and the IV are in clear. */
    static byte[] seal(byte[] payload, String myPrivB64, String theirPubB64, String myPid, String theirPid) throws Exception {
        // A fresh ephemeral pair for each package, so sealing the same payload twice gives
        // different keys and ciphertext.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"), RNG);
        KeyPair eph = kpg.generateKeyPair();
        byte[] ephPub = eph.getPublic().getEncoded();
        // The partner's public key from share_partner.pub; the static and the ephemeral agreement
        // are both made against it.
        PublicKey theirs = pubKey(unb64(theirPubB64));
        /* the route is bound into the additional data: a package for another database fails to open */
        byte[] aad = (MAGIC + "|" + myPid + "|" + theirPid).getBytes(StandardCharsets.UTF_8);
        // Ephemeral agreement first, static agreement second; open joins its two secrets in the
        // same order, and swapping them would give a different key.
        byte[] ikm = concat(ecdh(eph.getPrivate(), theirs), ecdh(privKey(myPrivB64), theirs));
        // The ephemeral public key is the salt and the route text is the info, so the 32-byte
        // AES-256 key differs for each package and each sender and receiver pair.
        byte[] key = hkdf(ikm, ephPub, aad, 32);
        // A random 12-byte IV; doFinal appends the 16-byte tag that GCMParameterSpec(128) asks
        // for.
        byte[] iv = new byte[12];
        RNG.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        byte[] ct = c.doFinal(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream(ct.length + 200);
        out.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
        // Layout: four magic bytes, the ephemeral key length as two big-endian bytes, the key, the
        // IV, then ciphertext with tag. A P-256 public key encodes in 91 bytes, so the fixed part
        // is 4 + 2 + 91 + 12 + 16 = 125 bytes.
        out.write(ephPub.length >> 8);
        out.write(ephPub.length & 0xFF);
        out.write(ephPub);
        out.write(iv);
        out.write(ct);
        return out.toByteArray();
    }

    static byte[] open(byte[] pkg, String myPrivB64, String theirPubB64, String theirPid, String myPid) throws Exception {
        // A first cut on size and magic before any parsing; the exact bound comes from the
        // declared key length below.
        if (pkg == null || pkg.length < 40
                || !new String(pkg, 0, 4, StandardCharsets.US_ASCII).equals(MAGIC))
            throw new IllegalArgumentException("not a sharing package");
        // Reads the two big-endian length bytes that seal wrote; the mask keeps each byte
        // unsigned.
        int epLen = ((pkg[4] & 0xFF) << 8) | (pkg[5] & 0xFF);
        // Header, key, 12-byte IV and 16-byte tag must all fit; a 91-byte key needs at least 125
        // bytes.
        if (epLen < 20 || 6 + epLen + 12 + 16 > pkg.length)
            throw new IllegalArgumentException("damaged sharing package");
        byte[] ephPub = Arrays.copyOfRange(pkg, 6, 6 + epLen);
        byte[] iv = Arrays.copyOfRange(pkg, 6 + epLen, 6 + epLen + 12);
        PrivateKey mine = privKey(myPrivB64);
        // The route text with the sender's pid first, exactly as seal built it on the sender's
        // side.
        byte[] aad = (MAGIC + "|" + theirPid + "|" + myPid).getBytes(StandardCharsets.UTF_8);
        // This side's private key with the ephemeral key equals the sender's ephemeral agreement,
        // and with the sender's stored key equals the sender's static agreement; joined in seal's
        // order they rebuild the same input.
        byte[] ikm = concat(ecdh(mine, pubKey(ephPub)), ecdh(mine, pubKey(unb64(theirPubB64))));
        byte[] key = hkdf(ikm, ephPub, aad, 32);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        // GCM checks the tag before returning anything: a wrong key, a different route or a
        // changed byte throws AEADBadTagException, which receive reports as a package it can't
        // open.
        return c.doFinal(pkg, 6 + epLen + 12, pkg.length - (6 + epLen + 12));
    }

    /**
     * Copies a into a longer array and appends b; neither input is changed.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /* ---- the package itself ----------------------------------------------------
     *
     * A zip with share.json and one entry per photo, sealed as a whole. */

    static byte[] zip(String json, Map<String, byte[]> photos) throws Exception {
        // share.json is written first; photo entries take their map keys as names, which prepare
        // makes "p/1", "p/2" and so on.
        ByteArrayOutputStream mem = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(mem)) {
            zip.putNextEntry(new ZipEntry("share.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Map.Entry<String, byte[]> e : photos.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return mem.toByteArray();
    }

    static Object[] unzip(byte[] bytes) throws Exception {
        String json = null;
        Map<String, byte[]> photos = new HashMap<String, byte[]>();
        long total = 0;
        // Reads every entry fully into memory; the 64 KB buffer is reused across entries.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zip.getNextEntry()) != null) {
                ByteArrayOutputStream mem = new ByteArrayOutputStream();
                int r;
                while ((r = zip.read(buf)) > 0) {
                    total += r;
                    // The limit counts decompressed bytes over all entries together, so a small
                    // package that expands past 400,000,000 bytes is refused partway.
                    if (total > 400_000_000) throw new IllegalArgumentException("sharing package too big");
                    mem.write(buf, 0, r);
                }
                // Any entry not named share.json is kept as a photo under its name; a repeated
                // name keeps the last copy.
                if (e.getName().equals("share.json")) json = new String(mem.toByteArray(), StandardCharsets.UTF_8);
                else photos.put(e.getName(), mem.toByteArray());
            }
        }
        // Returns {json text, photo map}; a zip without the json entry is refused.
        if (json == null) throw new IllegalArgumentException("sharing package without share.json");
        return new Object[] {json, photos};
    }

    /* ---- the tables ---------------------------------------------------------- */

    static final String[] DDL = {
        /* this database's own id and key pair */
        "CREATE TABLE IF NOT EXISTS share_point (source_id INTEGER PRIMARY KEY, pid TEXT NOT NULL,"
            + " priv TEXT NOT NULL, pub TEXT NOT NULL, label TEXT, created TEXT)",

        /* partners: the databases this one shares with */
        "CREATE TABLE IF NOT EXISTS share_partner (source_id INTEGER NOT NULL, pid TEXT NOT NULL,"
            + " label TEXT, company TEXT, pub TEXT, new_pub TEXT, state TEXT DEFAULT 'on',"
            + " auto INTEGER DEFAULT 1,"
            + " fields TEXT,"      /* the fields the partner sends: a json array  */
            + " seen TEXT,"        /* the last manifest that came in: { hf: [hash fields], man: [[their key, hash, photo hash, id key, name key], ...] }  */
            + " skip TEXT,"        /* keys of ours the partner has declined: a json array  */
            + " seen_seq INTEGER DEFAULT 0, my_seq INTEGER DEFAULT 0, their_ack INTEGER DEFAULT 0,"
            + " digest_out TEXT, reply_wanted INTEGER DEFAULT 0,"
            + " last_in TEXT, last_out TEXT, added TEXT,"
            + " PRIMARY KEY (source_id, pid))",

        /* which record of ours goes with which record of the partner's */
        "CREATE TABLE IF NOT EXISTS share_pair ("
            + "source_id INTEGER NOT NULL, partner TEXT NOT NULL, my_key TEXT NOT NULL, their_key TEXT,"
            /* the last agreed values, as the partner had them */
            + " base TEXT, base_h TEXT, base_p TEXT,"
            /* the values this database had at that point */
            + " mine TEXT, mine_h TEXT, mine_p TEXT,"
            + " sent_h TEXT, sent_p TEXT, sent_seq INTEGER DEFAULT 0, sent_time INTEGER DEFAULT 0,"
            + " PRIMARY KEY (source_id, partner, my_key))",
        "CREATE INDEX IF NOT EXISTS ix_share_pair_their ON share_pair(source_id, partner, their_key)",

        /* skip lists: records declined from the partner, and records of ours kept local */
        "CREATE TABLE IF NOT EXISTS share_skip (source_id INTEGER NOT NULL, partner TEXT NOT NULL,"
            + " kind TEXT NOT NULL, rec_key TEXT NOT NULL, ts TEXT,"
            + " PRIMARY KEY (source_id, partner, kind, rec_key))",

        /* changes waiting for a person to decide, with the partner's record and photo */
        "CREATE TABLE IF NOT EXISTS share_review (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " source_id INTEGER, partner TEXT, kind TEXT, their_key TEXT, my_key TEXT,"
            + " label TEXT, detail TEXT, record TEXT, photo BLOB,"
            + " their_h TEXT, their_p TEXT, created TEXT)",
        "CREATE INDEX IF NOT EXISTS ix_share_review ON share_review(source_id, partner)",

        /* photo hashes, kept by photo length so unchanged photos are not hashed again */
        "CREATE TABLE IF NOT EXISTS share_photo (scope TEXT NOT NULL, rec_key TEXT NOT NULL,"
            + " len INTEGER, hash TEXT, PRIMARY KEY (scope, rec_key))",

        "CREATE TABLE IF NOT EXISTS share_inbox (xid TEXT PRIMARY KEY, source_id INTEGER,"
            + " partner TEXT, state TEXT, by_pc TEXT, ts INTEGER, note TEXT)",
    };

    /* ======================================================================
     *  this database and its partners
     * ====================================================================== */

    /** This database's sharing identity; made with fresh keys when missing and create is set. */
    static Map<String, Object> point(Object db, int sourceId, String label, boolean create) throws SQLException {
        // Returns an empty map when no identity exists and create is false, so callers test for a
        // missing pid instead of catching.
        try (Db d = new Db(db)) {
            Map<String, Object> me = pointRow(d, sourceId);
            if (me == null) {
                // Nothing is written in this case.
                if (!create) return new LinkedHashMap<String, Object>();
                String[] keys = newKeys();
                // The pid is 16 random bytes, 22 characters, and it is part of every package
                // route, so changing it later would break every partner's packages.
                d.exec("INSERT INTO share_point (source_id, pid, priv, pub, label, created) VALUES (?,?,?,?,?,?)",
                        sourceId, randomId(16), keys[0], keys[1], label, now());
                me = pointRow(d, sourceId);
            } else if (label != null && !label.trim().isEmpty() && !label.trim().equals(text(me.get("label")))) {
                // A blank label or one equal to the stored label leaves the row untouched; a new
                // label is stored trimmed.
                d.exec("UPDATE share_point SET label = ? WHERE source_id = ?", label.trim(), sourceId);
                me = pointRow(d, sourceId);
            }
            // The private key is never part of the result; fp gives people the short form of pub
            // to compare.
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            out.put("sourceId", sourceId);
            out.put("pid", text(me.get("pid")));
            out.put("pub", text(me.get("pub")));
            out.put("label", text(me.get("label")));
            out.put("fp", fingerprint(text(me.get("pub"))));
            return out;
        }
    }

    /** Adds or updates a partner; returns "new", "key" (its key changed), "off" or "". */
    static String partner(Object db, int sourceId, String pid, String label, String company, String pub)
            throws SQLException {
        // Partners are keyed by (source_id, pid), so one pid can be a partner of several local
        // sources.
        try (Db d = new Db(db)) {
            Map<String, Object> row = d.one("SELECT * FROM share_partner WHERE source_id = ? AND pid = ?", sourceId, pid);
            if (row == null) {
                // A new partner starts on and automatic, with the given key trusted at once.
                d.exec("INSERT INTO share_partner (source_id, pid, label, company, pub, state, auto, added) VALUES (?,?,?,?,?,'on',1,?)",
                        sourceId, pid, label, company, pub, now());
                return "new";
            }
            // Label and company are overwritten on every call, even with null.
            d.exec("UPDATE share_partner SET label = ?, company = ? WHERE source_id = ? AND pid = ?",
                    label, company, sourceId, pid);
            // A different key is never put into pub here; it waits in new_pub, and receive keeps
            // opening packages with the old key until trustKey runs.
            String known = text(row.get("pub"));
            if (pub != null && !pub.isEmpty() && !known.isEmpty() && !known.equals(pub)) {
                /* a changed key waits until it is trusted */
                d.exec("UPDATE share_partner SET new_pub = ? WHERE source_id = ? AND pid = ?", pub, sourceId, pid);
                return "key";
            }
            // A first key for a partner added without one is taken as it is.
            if (known.isEmpty() && pub != null && !pub.isEmpty())
                d.exec("UPDATE share_partner SET pub = ? WHERE source_id = ? AND pid = ?", pub, sourceId, pid);
            // The known key given again (the partner went back to it) drops a waiting new key.
            boolean waiting = !text(row.get("new_pub")).isEmpty() && !known.equals(pub);
            // Cases: the known key given again clears a waiting key; a null or empty key keeps a
            // waiting key and reports "key"; with nothing waiting nothing changes.
            if (!text(row.get("new_pub")).isEmpty() && !waiting)
                d.exec("UPDATE share_partner SET new_pub = NULL WHERE source_id = ? AND pid = ?", sourceId, pid);
            // "off" wins over a waiting key; an on partner with nothing waiting gives the empty
            // string.
            return "off".equals(text(row.get("state"))) ? "off" : waiting ? "key" : "";
        }
    }

    static void trustKey(Object db, int sourceId, String pid) throws SQLException {
        try (Db d = new Db(db)) {
            // COALESCE makes a NULL new_pub count as empty, so without a waiting key this updates
            // nothing and pub stays as it was.
            d.exec("UPDATE share_partner SET pub = new_pub, new_pub = NULL WHERE source_id = ? AND pid = ? AND COALESCE(new_pub, '') <> ''",
                    sourceId, pid);
        }
    }

    static void setPartner(Object db, int sourceId, String pid, String what, Object value) throws SQLException {
        try (Db d = new Db(db)) {
            // Only "state" and "auto" are handled; any other name changes nothing. auto stores 1
            // for any non-zero or unreadable value and 0 only for zero.
            if (what.equals("state"))
                d.exec("UPDATE share_partner SET state = ? WHERE source_id = ? AND pid = ?", text(value), sourceId, pid);
            else if (what.equals("auto"))
                d.exec("UPDATE share_partner SET auto = ? WHERE source_id = ? AND pid = ?",
                        toLong(value, 1) != 0 ? 1 : 0, sourceId, pid);
        }
    }

    /** Drops everything shared with a partner; the partner itself is removed or turned off. */
    static void forget(Object db, int sourceId, String pid, boolean remove) throws SQLException {
        try (Db d = new Db(db)) {
            // One transaction, so a failure leaves pairs, skips, reviews and the partner row as
            // they were; close rolls back if commit isn't reached.
            d.begin();
            for (String table : new String[] {"share_pair", "share_skip", "share_review"})
                d.exec("DELETE FROM " + table + " WHERE source_id = ? AND partner = ?", sourceId, pid);
            // Turning off resets the other counters, fields, manifest and digest, so sharing starts
            // over when it is turned on again. my_seq stays, so the partner still takes new packages.
            if (remove)
                d.exec("DELETE FROM share_partner WHERE source_id = ? AND pid = ?", sourceId, pid);
            else
                d.exec("UPDATE share_partner SET state = 'off', seen = NULL, skip = NULL, fields = NULL, seen_seq = 0, their_ack = 0, digest_out = NULL, reply_wanted = 0 WHERE source_id = ? AND pid = ?",
                        sourceId, pid);
            // Without this commit close rolls everything back.
            d.commit();
        }
    }

    static List<Map<String, Object>> partners(Object db, int sourceId) throws SQLException {
        try (Db d = new Db(db)) {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            // Two correlated counts come with each partner row: its waiting review items and its
            // pairs that have a partner key. Rows are sorted by label.
            for (Map<String, Object> r : d.rows("SELECT p.*, (SELECT COUNT(*) FROM share_review r WHERE r.source_id = p.source_id AND r.partner = p.pid) AS review, (SELECT COUNT(*) FROM share_pair a WHERE a.source_id = p.source_id AND a.partner = p.pid AND a.their_key IS NOT NULL) AS paired FROM share_partner p WHERE p.source_id = ? ORDER BY p.label",
                    sourceId)) {
                Map<String, Object> it = new LinkedHashMap<String, Object>();
                for (String f : new String[] {"pid", "label", "company", "state", "last_in", "last_out", "added"})
                    it.put(f, text(r.get(f)));
                it.put("auto", toLong(r.get("auto"), 1));
                it.put("review", toLong(r.get("review"), 0));
                it.put("paired", toLong(r.get("paired"), 0));
                // fp and newFp are empty strings when the key or waiting key is missing;
                // keyChanged is true only while new_pub holds a key.
                it.put("fp", fingerprint(text(r.get("pub"))));
                it.put("keyChanged", !text(r.get("new_pub")).isEmpty());
                it.put("newFp", fingerprint(text(r.get("new_pub"))));
                // sent is my_seq, the last committed package number, and received is seen_seq, the
                // last package number taken in.
                it.put("sent", toLong(r.get("my_seq"), 0));
                it.put("received", toLong(r.get("seen_seq"), 0));
                out.add(it);
            }
            return out;
        }
    }

    /**
     * Returns null for an unknown partner. fields stays null until a package has come in, which
     * makes hashFields filter nothing.
     */
    static Partner loadPartner(Db d, int sourceId, String pid) throws SQLException {
        Map<String, Object> row = d.one("SELECT * FROM share_partner WHERE source_id = ? AND pid = ?", sourceId, pid);
        if (row == null) return null;
        Partner p = new Partner();
        p.pid = pid;
        p.label = text(row.get("label"));
        p.company = text(row.get("company"));
        p.pub = text(row.get("pub"));
        p.state = text(row.get("state"));
        String fields = text(row.get("fields"));
        p.fields = fields.isEmpty() ? null : strList(LicJson.parse(fields));
        p.seen = jsonMap(row.get("seen"));
        String skip = text(row.get("skip"));
        // skip holds keys of this side's records that the partner has declined; prepare leaves
        // them out of the records it sends.
        if (!skip.isEmpty()) p.skip.addAll(strList(LicJson.parse(skip)));
        p.seenSeq = toLong(row.get("seen_seq"), 0);
        p.mySeq = toLong(row.get("my_seq"), 0);
        p.theirAck = toLong(row.get("their_ack"), 0);
        p.digestOut = text(row.get("digest_out"));
        p.replyWanted = toLong(row.get("reply_wanted"), 0) != 0;
        return p;
    }

    /**
     * An empty their_key is read as null, so "unpaired" is always their == null. The map is keyed
     * by this side's record key in row order.
     */
    static Map<String, Pair> loadPairs(Db d, int sourceId, String pid) throws SQLException {
        Map<String, Pair> out = new LinkedHashMap<String, Pair>();
        for (Map<String, Object> r : d.rows("SELECT * FROM share_pair WHERE source_id = ? AND partner = ?", sourceId, pid)) {
            Pair pr = new Pair();
            pr.my = text(r.get("my_key"));
            pr.their = r.get("their_key") != null && !text(r.get("their_key")).isEmpty() ? text(r.get("their_key")) : null;
            pr.base = jsonMap(r.get("base"));
            pr.mine = jsonMap(r.get("mine"));
            // These columns are TEXT, so the driver gives a String or null.
            pr.baseH = (String) r.get("base_h");
            pr.baseP = (String) r.get("base_p");
            pr.mineH = (String) r.get("mine_h");
            pr.mineP = (String) r.get("mine_p");
            pr.sentH = (String) r.get("sent_h");
            pr.sentP = (String) r.get("sent_p");
            pr.sentSeq = toLong(r.get("sent_seq"), 0);
            pr.sentTime = toLong(r.get("sent_time"), 0);
            out.put(pr.my, pr);
        }
        return out;
    }

    /** Writes the changed pairs and deletes the gone ones. */
    static void savePairs(Db d, int sourceId, String pid, Collection<Pair> pairs) throws SQLException {
        // Gone pairs are deleted whether dirty or not; clean pairs are not written.
        for (Pair pr : pairs) {
            if (pr.gone) {
                d.exec("DELETE FROM share_pair WHERE source_id = ? AND partner = ? AND my_key = ?", sourceId, pid, pr.my);
                continue;
            }
            if (!pr.dirty) continue;
            // INSERT OR REPLACE on the (source_id, partner, my_key) key writes the whole row, so
            // every column must be set in the Pair first.
            d.exec("INSERT OR REPLACE INTO share_pair (source_id, partner, my_key, their_key, base, base_h, base_p, mine, mine_h, mine_p, sent_h, sent_p, sent_seq, sent_time) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    sourceId, pid, pr.my, pr.their, pr.base == null ? null : LicJson.str(pr.base), pr.baseH,
                    pr.baseP, pr.mine == null ? null : LicJson.str(pr.mine), pr.mineH, pr.mineP, pr.sentH,
                    pr.sentP, pr.sentSeq, pr.sentTime);
            // Cleared so a second save in the same transaction doesn't write the row again.
            pr.dirty = false;
        }
    }

    /**
     * A new pair is registered but left clean; it is stored only when a caller sets dirty.
     */
    static Pair pairFor(Map<String, Pair> pairs, String my) {
        Pair pr = pairs.get(my);
        if (pr == null) {
            pr = new Pair();
            pr.my = my;
            pairs.put(my, pr);
        }
        return pr;
    }

    /**
     * Kind "declined" holds the partner's record keys refused here; kind "local" holds this side's
     * keys kept back after a delete was refused.
     */
    static Set<String> skipSet(Db d, int sourceId, String pid, String kind) throws SQLException {
        Set<String> out = new LinkedHashSet<String>();
        for (Map<String, Object> r : d.rows("SELECT rec_key FROM share_skip WHERE source_id = ? AND partner = ? AND kind = ?",
                sourceId, pid, kind))
            out.add(text(r.get("rec_key")));
        return out;
    }

    /** The records by their "_key", first one wins, with their match keys. */
    @SuppressWarnings("unchecked")
    static Map<String, Rec> index(List<?> records) {
        // Skips non-maps and blank "_key" values; a repeated key keeps the first record. values is
        // the caller's map itself, so the hashes later set on Rec refer to that map's contents.
        Map<String, Rec> out = new LinkedHashMap<String, Rec>();
        for (Object o : records) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> row = (Map<String, Object>) o;
            String key = text(row.get("_key")).trim();
            if (key.isEmpty() || out.containsKey(key)) continue;
            Rec r = new Rec();
            r.key = key;
            r.values = row;
            String[] k = matchKeys(row);
            r.idKey = k[0];
            r.nameKey = k[1];
            out.put(key, r);
        }
        return out;
    }

    /**
     * "h" for holder photos and "c" plus the source id, such as "c3", for cached photos, so
     * share_photo keeps separate hashes for each.
     */
    static String photoScope(int sourceId, boolean holders) {
        return holders ? "h" : "c" + sourceId;
    }

    /** Fills in each record's photo hash, from the photo tables or else from its "_photo" value. */
    static void photoHashes(Db d, int sourceId, boolean holders, Map<String, Rec> recs) throws SQLException {
        // Reads only the photo lengths first; a blob is loaded and hashed only when no cached hash
        // exists for that length.
        String scope = photoScope(sourceId, holders);
        Map<String, Long> lens = new HashMap<String, Long>();
        // Holder photos are keyed by holder_id; photo_cache is keyed by source and record key.
        if (holders) {
            for (Map<String, Object> r : d.rows("SELECT holder_id AS k, length(photo) AS n FROM holder_photos WHERE photo IS NOT NULL"))
                lens.put(text(r.get("k")), toLong(r.get("n"), 0));
        } else {
            for (Map<String, Object> r : d.rows("SELECT key AS k, length(photo) AS n FROM photo_cache WHERE source_id = ? AND photo IS NOT NULL",
                    sourceId))
                lens.put(text(r.get("k")), toLong(r.get("n"), 0));
        }
        // Cached entries are [length, hash]; an unreadable length becomes -1 and never matches a
        // real length.
        Map<String, Object[]> cached = new HashMap<String, Object[]>();
        for (Map<String, Object> r : d.rows("SELECT rec_key, len, hash FROM share_photo WHERE scope = ?", scope))
            cached.put(text(r.get("rec_key")), new Object[] {toLong(r.get("len"), -1), text(r.get("hash"))});
        for (Rec r : recs.values()) {
            Long len = lens.get(r.key);
            if (len != null && len > 0) {
                Object[] c = cached.get(r.key);
                // The stored length is the only check, so a cached hash is reused while the photo
                // keeps the same byte count.
                if (c != null && ((Long) c[0]).longValue() == len.longValue()) {
                    r.photo = (String) c[1];
                    continue;
                }
                // The new hash is written to share_photo within the caller's transaction when one
                // is open.
                r.photo = photoHash(photoBytes(d, sourceId, holders, r.key, null));
                d.exec("INSERT OR REPLACE INTO share_photo (scope, rec_key, len, hash) VALUES (?,?,?,?)", scope, r.key, len,
                        r.photo);
                continue;
            }
            // A record without a stored photo falls back to a byte-array "_photo" value of its
            // own; that hash is not cached.
            Object ph = r.values.get("_photo");
            r.photo = ph instanceof byte[] ? photoHash((byte[]) ph) : "";
        }
    }

    /**
     * values is read only when no stored blob is found, so a stored photo takes precedence over
     * the record's own "_photo".
     */
    static byte[] photoBytes(Db d, int sourceId, boolean holders, String key, Map<String, Object> values)
            throws SQLException {
        Map<String, Object> row;
        if (holders) {
            // Holder keys must be numbers; a non-numeric key gives -1 and skips the lookup.
            long id = toLong(key, -1);
            row = id < 0 ? null : d.one("SELECT photo FROM holder_photos WHERE holder_id = ?", id);
        } else {
            row = d.one("SELECT photo FROM photo_cache WHERE source_id = ? AND key = ?", sourceId, key);
        }
        // An empty blob counts as no photo.
        Object ph = row == null ? null : row.get("photo");
        if (ph instanceof byte[] && ((byte[]) ph).length > 0) return (byte[]) ph;
        Object own = values == null ? null : values.get("_photo");
        return own instanceof byte[] ? (byte[]) own : null;
    }

    /**
     * Normalised values under the given field names in list order; a missing field becomes an
     * empty string, so the map holds every listed field.
     */
    static Map<String, Object> pick(Map<String, Object> row, List<String> fields) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String f : fields) out.put(f, norm(val(row, f)));
        return out;
    }

    /** Matches unpaired records of theirs (not in taken) to unpaired records of mine, by id key and then by name key, only where both sides are unique. */
    static Map<String, String> match(Map<String, Rec> mine, Map<String, Pair> pairs, List<String[]> man,
            Set<String> taken) {
        // Only this side's records without a partner key are candidates, indexed by id key and by
        // name key; empty keys are left out.
        Map<String, List<String>> byId = new HashMap<String, List<String>>();
        Map<String, List<String>> byName = new HashMap<String, List<String>>();
        Set<String> paired = new HashSet<String>();
        for (Pair pr : pairs.values()) if (pr.their != null && !pr.gone) paired.add(pr.my);
        for (Rec r : mine.values()) {
            if (paired.contains(r.key)) continue;
            if (!r.idKey.isEmpty()) byId.computeIfAbsent(r.idKey, k -> new ArrayList<String>()).add(r.key);
            if (!r.nameKey.isEmpty()) byName.computeIfAbsent(r.nameKey, k -> new ArrayList<String>()).add(r.key);
        }
        // Counts the partner's untaken lines per key, so a key held by two of their records is not
        // used on their side.
        Map<String, Integer> idCount = new HashMap<String, Integer>();
        Map<String, Integer> nameCount = new HashMap<String, Integer>();
        for (String[] m : man) {
            if (taken.contains(m[0])) continue;
            if (!m[3].isEmpty()) idCount.merge(m[3], 1, Integer::sum);
            if (!m[4].isEmpty()) nameCount.merge(m[4], 1, Integer::sum);
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        Set<String> used = new HashSet<String>();
        for (String[] m : man) {
            if (taken.contains(m[0])) continue;
            String my = null;
            if (!m[3].isEmpty()) {
                List<String> c = byId.get(m[3]);
                // An id match needs exactly one candidate here and exactly one line there.
                // Example: two records of mine sharing id key X leave every line with X unmatched
                // by id.
                if (c != null && c.size() == 1 && idCount.get(m[3]).intValue() == 1) my = c.get(0);
            }
            // Name is tried only when the id gave nothing, with the same one-to-one rule.
            if (my == null && !m[4].isEmpty()) {
                List<String> c = byName.get(m[4]);
                if (c != null && c.size() == 1 && nameCount.get(m[4]).intValue() == 1) {
                    Rec r = mine.get(c.get(0));
                    /* a name only matches where the two sides don't both have an id */
                    if (m[3].isEmpty() || r.idKey.isEmpty()) my = c.get(0);
                }
            }
            // The first line to claim a record of mine keeps it; a later line naming the same
            // record is left unmatched.
            if (my != null && used.add(my)) out.put(m[0], my);
        }
        return out;
    }

    /** The manifest lines of a package: [key, hash, photo hash, id key, name key]. */
    static List<String[]> manifestOf(Map<String, Object> seen) {
        // Works on a partner's stored seen map or on a package's JSON, since both hold "man".
        List<String[]> out = new ArrayList<String[]>();
        if (seen == null) return out;
        Object man = seen.get("man");
        if (!(man instanceof List)) return out;
        for (Object x : (List<?>) man) {
            if (!(x instanceof List)) continue;
            List<?> line = (List<?>) x;
            String[] m = new String[5];
            // Short lines are padded with empty strings, so m[3] and m[4] can be read without
            // bounds checks; lines with an empty key are dropped.
            for (int i = 0; i < 5; i++) m[i] = i < line.size() ? text(line.get(i)) : "";
            if (!m[0].isEmpty()) out.add(m);
        }
        return out;
    }

    /* ======================================================================
     *  preparing a package
     * ====================================================================== */

    /* what prepare keeps until commit records the package as sent */
    static final class Pending {
        /**
         * src and pid name the partner row commit updates; seq and digest become its my_seq and
         * digest_out, and time becomes sent_time for each record in sent.
         */
        int src;
        String pid;
        String digest;
        long seq;
        long time;
        List<String[]> sent = new ArrayList<String[]>();  /* [my key, hash, photo hash] */
    }

    /* opts: maxBytes, full, force, now, app */
    static Map<String, Object> prepare(Object db, int targetId, String partnerPid, List<?> myRecords,
            List<?> fields, boolean keySide, Map<String, Object> opts) throws Exception {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        // maxBytes defaults to 20,000,000; now can be given in opts and otherwise comes from the
        // clock.
        long maxBytes = toLong(opts == null ? null : opts.get("maxBytes"), 20_000_000);
        boolean full = opts != null && Boolean.TRUE.equals(opts.get("full"));
        boolean force = opts != null && Boolean.TRUE.equals(opts.get("force"));
        long now = toLong(opts == null ? null : opts.get("now"), System.currentTimeMillis());

        try (Db d = new Db(db)) {
            // These checks run before begin, so a refusal writes nothing.
            Map<String, Object> me = pointRow(d, targetId);
            Partner p = loadPartner(d, targetId, partnerPid);
            if (me == null || p == null)
                return fail(out, "This database isn't connected to that one");
            if ("off".equals(p.state))
                return fail(out, "Sharing with " + p.label + " is turned off");
            if (p.pub.isEmpty())
                return fail(out, "The other database's key isn't known yet");

            // Matching, photo hash cache rows and the digest check all happen inside this
            // transaction; an exception before commit rolls them back when Db closes.
            d.begin();

            // fieldList is what the partner receives; the hash covers only the fields both sides
            // have, or all of ours before the partner's list is known.
            List<String> fieldList = strList(fields);
            List<String> myHashFields = hashFields(fieldList, p.fields);
            Map<String, Rec> mine = index(myRecords);
            for (Rec r : mine.values()) r.hash = hash(r.values, myHashFields);
            photoHashes(d, targetId, keySide, mine);
            Map<String, Pair> pairs = loadPairs(d, targetId, partnerPid);
            Set<String> skipLocal = skipSet(d, targetId, partnerPid, "local");
            Set<String> skipDecl = skipSet(d, targetId, partnerPid, "declined");

            /* what the other end holds, from its last package */
            List<String[]> man = manifestOf(p.seen);
            // Without a received manifest on the same hash fields, no matching runs and no record
            // counts as changed: the package carries the manifest only, with want set, asking the
            // partner for one back.
            boolean fieldsAreSame = p.seen != null && sameFields(strList(p.seen.get("hf")), myHashFields);
            Map<String, String[]> manByKey = new HashMap<String, String[]>();
            for (String[] m : man) manByKey.put(m[0], m);

            /* records of theirs that are not paired yet are matched once */
            if (fieldsAreSame) {
                Set<String> usedTheirs = new HashSet<String>();
                for (Pair pr : pairs.values()) if (pr.their != null) usedTheirs.add(pr.their);
                // Their keys already paired are passed as taken, so each of their records pairs
                // with at most one of mine.
                for (Map.Entry<String, String> e : match(mine, pairs, man, usedTheirs).entrySet()) {
                    Pair pr = pairFor(pairs, e.getValue());
                    pr.their = e.getKey();
                    pr.dirty = true;
                }
            }

            /* the difference */
            List<Rec> changed = new ArrayList<Rec>();
            Set<String> withPhoto = new HashSet<String>();
            if (fieldsAreSame) {
                for (Rec r : mine.values()) {
                    // Records kept local and records the partner declined are never offered.
                    if (skipLocal.contains(r.key) || p.skip.contains(r.key)) continue;
                    Pair pr = pairs.get(r.key);
                    String[] their = pr == null || pr.their == null ? null : manByKey.get(pr.their);
                    boolean differs = false;
                    boolean hasPhoto = false;
                    // A record of mine with no pair goes out as new; a paired one missing from
                    // their manifest is left for their side to report.
                    if (their == null) {
                        if (pr != null && pr.their != null) continue;  /* paired, but not in their manifest */
                        differs = true;
                        hasPhoto = !r.photo.isEmpty();
                    } else {
                        // A version counts as mine only when it differs from the snapshot of mine
                        // at the last agreement; a null snapshot counts as a change.
                        boolean hashNew = pr.mineH == null || !r.hash.equals(pr.mineH);
                        boolean photoNew = pr.mineP == null || !r.photo.equals(pr.mineP);
                        // Sent only when they differ and the change is mine. Example: agreed mineH
                        // h1, mine still h1, theirs h2, so nothing goes; once mine becomes h3 it
                        // goes.
                        if (!their[1].equals(r.hash) && hashNew) differs = true;
                        // The photo bytes are attached only for a photo difference of mine, and
                        // only when this side has a photo.
                        if (!their[2].equals(r.photo) && photoNew) {
                            differs = true;
                            hasPhoto = !r.photo.isEmpty();
                        }
                    }
                    if (!differs) continue;
                    /* the same version already sent is not sent again until acknowledged or resendAfter has passed */
                    if (!full && pr != null && r.hash.equals(pr.sentH) && r.photo.equals(pr.sentP)
                            && (p.theirAck >= pr.sentSeq || now - pr.sentTime < resendAfter)) continue;
                    // Reached when not full and the same hash and photo were sent before, except
                    // when the partner's ack is below that package's number and resendAfter has
                    // passed. Example: sent in package 5, ack 4, 15 days later, so it goes again.
                    changed.add(r);
                    if (hasPhoto) withPhoto.add(r.key);
                }
            }

            /* the manifest of all records, the pairs and the declined keys go in every package */
            List<List<String>> manifest = new ArrayList<List<String>>();
            // Every indexed record is listed, including those kept local or declined, so the
            // partner sees this side's whole holding.
            for (Rec r : mine.values())
                manifest.add(Arrays.asList(r.key, r.hash, r.photo, r.idKey, r.nameKey));
            // Pairs whose record of mine is gone are left out; each line is [my key, their key].
            List<List<String>> pairsOut = new ArrayList<List<String>>();
            for (Pair pr : pairs.values())
                if (pr.their != null && mine.containsKey(pr.my))
                    pairsOut.add(Arrays.asList(pr.my, pr.their));
            // Their keys declined here, which the partner stores as its skip list.
            List<String> declOut = new ArrayList<String>(skipDecl);

            /* nothing changed and the same digest was sent before: no package */
            String digest = sha256Hex((LicJson.str(myHashFields)
                    + LicJson.str(manifest) + LicJson.str(declOut)
                    + LicJson.str(pairsOut)).getBytes(StandardCharsets.UTF_8));
            // The digest leaves out seq, ack and time. No package is made when nothing changed,
            // the digest equals the last committed one, a package was committed before, no reply
            // is wanted and force is not set.
            if (changed.isEmpty() && digest.equals(p.digestOut) && p.mySeq != 0 && !p.replyWanted
                    && !force) {
                // Pairs found by matching and cached photo hashes are still kept even when no
                // package is made.
                savePairs(d, targetId, partnerPid, pairs.values());
                d.commit();
                out.put("ok", true);
                out.put("empty", true);
                return out;
            }

            /* records go in until maxBytes is reached; the first one always goes, the rest wait for the next package */
            Map<String, Object> recsJson = new LinkedHashMap<String, Object>();
            Map<String, String> photoUse = new LinkedHashMap<String, String>();
            Map<String, byte[]> pics = new LinkedHashMap<String, byte[]>();
            // The size is counted in JSON characters plus photo bytes, with 2000 for the rest of
            // the payload; it bounds the input to zip and seal, not the sealed package.
            long size = LicJson.str(manifest).length() + 2000;
            boolean more = false;
            Pending pend = new Pending();
            int picN = 0;
            // Records go in the order of index, which is the caller's order.
            for (Rec r : changed) {
                Map<String, Object> j = new LinkedHashMap<String, Object>();
                for (String f : fieldList) j.put(f, norm(val(r.values, f)));
                j.put("_p", r.photo);  /* the photo hash is always sent */
                Pair bp = pairs.get(r.key);
                if (bp != null && bp.baseH != null) j.put("_b", bp.baseH + "/" + bp.baseP);  /* the partner's version agreed on here */
                long add = LicJson.str(j).length();
                byte[] photo = null;
                if (withPhoto.contains(r.key)) {
                    // Falls back to the record's own "_photo" when no stored photo is found.
                    photo = photoBytes(d, targetId, keySide, r.key, r.values);
                    if (photo != null) add += photo.length;
                }
                // Stopping at the first record that doesn't fit keeps later, smaller records for
                // the next package too; the first record goes in whatever its size.
                if (size + add > maxBytes && !recsJson.isEmpty()) { more = true; break; }
                size += add;
                recsJson.put(r.key, j);
                // The photo entry is named "p/N" and linked from the record key through the
                // "photos" map.
                if (photo != null) { picN++; String ref = "p/" + picN; pics.put(ref, photo); photoUse.put(r.key, ref); }
                // Only records that went in get sent marks at commit, so those left out stay due.
                pend.sent.add(new String[] {r.key, r.hash, r.photo});
            }

            // my_seq moves only at commit, so preparing twice without commit gives both packages
            // the same number, and receive treats the second as already received.
            long seq = p.mySeq + 1;
            Map<String, Object> payload = new LinkedHashMap<String, Object>();
            payload.put("v", 1);
            payload.put("app", text(opts == null ? null : opts.get("app")));
            payload.put("from", text(me.get("pid")));
            payload.put("to", partnerPid);
            payload.put("seq", seq);
            // Tells the partner the last package number taken in here; it becomes their their_ack.
            payload.put("ack", p.seenSeq);
            payload.put("time", now);
            payload.put("label", text(me.get("label")));
            payload.put("fields", fieldList);
            payload.put("hf", myHashFields);
            payload.put("man", manifest);
            payload.put("skip", declOut);
            payload.put("pairs", pairsOut);
            payload.put("recs", recsJson);
            payload.put("photos", photoUse);
            payload.put("more", more);
            // want asks the partner to send its manifest back even when it has no changes.
            payload.put("want", !fieldsAreSame);

            // Sealed with this side's private key to the partner's trusted key and this route;
            // only the partner holding its private key can open it.
            byte[] pkg = seal(zip(LicJson.str(payload), pics), text(me.get("priv")), p.pub,
                    text(me.get("pid")), partnerPid);

            /* the sequence number and sent marks are only recorded by commit, once the package has been written out */
            savePairs(d, targetId, partnerPid, pairs.values());
            // Commits pairs found by matching and photo hashes; the package number and sent marks
            // wait for commit.
            d.commit();

            pend.src = targetId;
            pend.pid = partnerPid;
            pend.seq = seq;
            pend.digest = digest;
            pend.time = now;
            // 12 random bytes, 16 characters; the ticket exists only in memory, so a restart
            // before commit loses it.
            String code = randomId(12);
            synchronized (PENDING) {
                PENDING.put(code, pend);
            }

            out.put("ok", true);
            out.put("empty", false);
            out.put("bytes", pkg);   /* raw bytes, not base64 */
            out.put("token", code);  /* handed to commit once the package has been written out */
            out.put("seq", seq);
            out.put("recs", recsJson.size());
            out.put("photos", picN);
            out.put("size", pkg.length);
            out.put("more", more);
            out.put("want", !fieldsAreSame);
            out.put("records", mine.size());
            return out;
        }
    }

    /** Records a prepared package as sent; false when the ticket is unknown. */
    static boolean commit(Object db, String token) throws SQLException {
        Pending p;
        synchronized (PENDING) {
            // Removed under the lock, so two calls with the same ticket can't both record the
            // package.
            p = PENDING.remove(token);
        }
        // An unknown ticket, or one already used or forgotten, changes nothing.
        if (p == null) return false;
        try (Db d = new Db(db)) {
            d.begin();
            // MAX keeps a late commit of an older ticket from lowering my_seq; clearing
            // reply_wanted marks the reply as sent.
            d.exec("UPDATE share_partner SET my_seq = MAX(my_seq, ?), digest_out = ?, last_out = ?,"
                    + " reply_wanted = 0 WHERE source_id = ? AND pid = ?",
                    p.seq, p.digest, now(), p.src, p.pid);
            // Pairs are reloaded instead of reused from prepare, since other calls may have
            // changed them in between.
            Map<String, Pair> pairs = loadPairs(d, p.src, p.pid);
            // pairFor makes rows for records without a partner key too, so their sent marks are
            // kept and prepare doesn't resend them early.
            for (String[] s : p.sent) {
                Pair pr = pairFor(pairs, s[0]);
                pr.sentH = s[1];
                pr.sentP = s[2];
                pr.sentSeq = p.seq;
                pr.sentTime = p.time;
                pr.dirty = true;
            }
            savePairs(d, p.src, p.pid, pairs.values());
            d.commit();
        }
        return true;
    }

    /**
     * Drops a ticket whose package won't be written out; nothing in the database changes.
     */
    static void forgetPending(String token) {
        synchronized (PENDING) {
            PENDING.remove(token);
        }
    }

    /**
     * Fills and returns the given map, so a caller can return fail(out, ...) in one step.
     */
    static Map<String, Object> fail(Map<String, Object> out, String msg) {
        out.put("ok", false);
        out.put("error", msg);
        return out;
    }

    /* ======================================================================
     *  receiving a package
     * ====================================================================== */

    static Map<String, Object> receive(Object db, int targetId, String partnerPid, byte[] pkg,
            List<?> targetRecords, List<?> targetFields, boolean targetKeySide) throws Exception {
        // dropChanges defaults to false, so every difference found is queued for review.
        return receive(db, targetId, partnerPid, pkg, targetRecords, targetFields, targetKeySide, false);
    }

    /** Opens a package, pairs its records with ours, snapshots what agrees and queues the rest for review; dropChanges queues nothing. */
    static Map<String, Object> receive(Object db, int targetId, String partnerPid, byte[] pkg,
            List<?> targetRecords, List<?> targetFields, boolean targetKeySide,
            boolean dropChanges) throws Exception {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        try (Db d = new Db(db)) {
            Map<String, Object> me = pointRow(d, targetId);
            Partner p = loadPartner(d, targetId, partnerPid);
            if (me == null || p == null)
                return fail(out, "That database isn't connected to this one");
            // A turned-off partner's package is accepted and dropped: ok with ignored set, nothing
            // stored.
            if ("off".equals(p.state)) {
                out.put("ok", true);
                out.put("ignored", true);
                return out;
            }

            byte[] body;
            try {
                // Uses the partner's trusted key; a key waiting in new_pub is not tried, so
                // packages made with it fail here until trustKey moves it into pub.
                body = open(pkg, text(me.get("priv")), p.pub, partnerPid, text(me.get("pid")));
            } catch (Exception e) {
                return fail(out, "The package from " + p.label
                        + " can't be opened - it wasn't made with the key this PC knows for it ("
                        + e.getClass().getSimpleName() + ")");
            }
            // Throws on a damaged zip, one without share.json or one over the size cap; the job
            // wrapper turns that into a failed result.
            Object[] z = unzip(body);
            Map<String, Object> j = LicJson.map((String) z[0]);
            Map<String, byte[]> pics = (Map<String, byte[]>) z[1];

            // A second check of the route inside the payload, beside the one built into the sealed
            // data.
            if (!partnerPid.equals(text(j.get("from"))) || !text(me.get("pid")).equals(text(j.get("to"))))
                return fail(out, "The package isn't addressed to this database");

            long seq = toLong(j.get("seq"), 0);
            out.put("seq", seq);
            // Any number not above the last one taken in is a repeat. Example: seen_seq 7, package
            // 7 is a repeat; package 9 after 7 is accepted, gaps allowed.
            if (seq <= p.seenSeq) {
                /* already received */
                out.put("ok", true);
                out.put("dup", true);
                return out;
            }

            // All pairing, review and partner changes below commit together or roll back on close.
            d.begin();

            List<String> theirFields = strList(j.get("fields"));
            List<String> theirHf = strList(j.get("hf"));
            // common is our fields that the partner also sends, sorted; it is both the set of
            // fields compared and the set snapshotted.
            List<String> myHashFields = hashFields(strList(targetFields), theirFields);
            // Agreement needs the partner's hash fields to equal ours; without it no pair is
            // snapshotted as the same, though new, change and delete items are still made.
            boolean fieldsAreSame = sameFields(theirHf, myHashFields);
            List<String> common = myHashFields;
            Map<String, Rec> mine = index(targetRecords);
            // Our records are hashed with the partner's hash fields, so their hashes can be
            // compared with the manifest line by line.
            for (Rec r : mine.values()) r.hash = hash(r.values, theirHf);
            photoHashes(d, targetId, targetKeySide, mine);

            Map<String, Pair> pairs = loadPairs(d, targetId, partnerPid);
            Set<String> skipDecl = skipSet(d, targetId, partnerPid, "declined");
            Set<String> skipLocal = skipSet(d, targetId, partnerPid, "local");
            List<String[]> man = manifestOf(j);
            Map<String, String[]> manByKey = new LinkedHashMap<String, String[]>();
            for (String[] m : man) manByKey.put(m[0], m);

            /* the partner's pairs are taken over, unless a pair with an agreed base is in the way */
            Map<String, String> myPaired = new HashMap<String, String>();
            // Their key to my key, kept current through hinting and matching below so each of
            // their records maps to one of mine.
            for (Pair pr : pairs.values()) if (pr.their != null) myPaired.put(pr.their, pr.my);
            Object hints = j.get("pairs");
            if (hints instanceof List)
                for (Object x : (List<?>) hints) {
                    // Each hint is [their key, my key] as the partner sent it; short or malformed
                    // lines are skipped.
                    if (!(x instanceof List) || ((List<?>) x).size() < 2) continue;
                    String their = text(((List<?>) x).get(0));
                    String my = text(((List<?>) x).get(1));
                    // A hint is used only when both records still exist: their key is in the
                    // manifest and my key is among our records.
                    if (!manByKey.containsKey(their) || !mine.containsKey(my)) continue;
                    Pair pr = pairs.get(my);
                    // && binds tighter than ||: skip when the pair already says so, or when my
                    // record is paired elsewhere with an agreed base.
                    if (pr != null && their.equals(pr.their) || pr != null && pr.their != null && pr.base != null) continue;
                    String old = myPaired.get(their);
                    // Their record was paired with another of mine: an agreed pair wins over the
                    // hint, an unagreed one loses its partner key.
                    if (old != null) {
                        Pair oldPr = pairs.get(old);
                        if (oldPr.base != null) continue;  /* already agreed with another record */
                        oldPr.their = null;
                        oldPr.dirty = true;
                    }
                    pr = pairFor(pairs, my);
                    // My record's old partner key, if any, is freed so it can match again below.
                    if (pr.their != null) myPaired.remove(pr.their);
                    pr.their = their;
                    pr.dirty = true;
                    myPaired.put(their, my);
                }

            /* the rest is matched by id and name */
            for (Map.Entry<String, String> e : match(mine, pairs, man, myPaired.keySet()).entrySet()) {
                Pair pr = pairFor(pairs, e.getValue());
                pr.their = e.getKey();
                pr.dirty = true;
                myPaired.put(e.getKey(), e.getValue());
            }

            /* pairs whose hashes already agree are snapshotted as the same */
            Set<String> used = new HashSet<String>();
            Set<String> usedMine = new HashSet<String>();
            int same = 0;
            // A pair whose hash and photo hash equal the manifest line gets both base and mine set
            // to our current values.
            if (fieldsAreSame) {
                for (String[] m : man) {
                    String mk = myPaired.get(m[0]);
                    Rec r = mk == null ? null : mine.get(mk);
                    if (r != null && r.hash.equals(m[1]) && r.photo.equals(m[2])) {
                        Pair pr = pairs.get(mk);
                        pr.base = pick(r.values, common);
                        pr.mine = pick(r.values, common);
                        pr.baseH = m[1];
                        // Recomputed from the picked values with our hash fields, which equal
                        // theirs here, so it matches the manifest hash.
                        pr.mineH = hash(pr.mine, myHashFields);
                        pr.baseP = m[2];
                        pr.mineP = r.photo;
                        pr.dirty = true;
                        used.add(m[0]);
                        usedMine.add(mk);
                        same++;
                    }
                }
            }

            /* the records sent become new, change or conflict items */
            List<Item> items = new ArrayList<Item>();
            // recs maps their keys to field maps; photos maps their keys to entry names in the
            // zip.
            Map<String, Object> theirRecs = LicJson.map(j.get("recs"));
            Map<String, Object> refs = LicJson.map(j.get("photos"));
            int news = 0, changes = 0, conflicts = 0, deletes = 0;
            for (Map.Entry<String, Object> re : theirRecs.entrySet()) {
                String theirKey = re.getKey();
                Map<String, Object> rec = LicJson.map(re.getValue());
                // Declined records and records just found the same make no item.
                if (skipDecl.contains(theirKey) || used.contains(theirKey)) continue;
                String[] m = manByKey.get(theirKey);
                // The manifest hash is preferred; the hash is recomputed only for a record not in
                // the manifest.
                String theirH = m != null ? m[1] : hash(rec, theirHf);
                String theirP = text(rec.get("_p"));
                // Photo bytes exist only when the sender attached them; the photo hash _p comes
                // with every record.
                byte[] ph = refs.containsKey(theirKey) ? pics.get(text(refs.get(theirKey))) : null;

                // After hinting and matching, an unpaired record of theirs becomes a new item.
                String mk = myPaired.get(theirKey);
                Rec lr = mk == null ? null : mine.get(mk);
                if (lr == null) {
                    /* paired with a record of mine that isn't there: the pair is dropped */
                    if (mk != null) {
                        // Our record under this pair is no longer in our list, so the pair loses
                        // its partner key and the record is offered as new.
                        Pair pr = pairs.get(mk);
                        pr.their = null;
                        pr.dirty = true;
                        myPaired.remove(theirKey);
                    }

                    Item it = new Item();
                    it.kind = "new";
                    it.theirKey = theirKey;
                    it.label = nameOf(rec);
                    it.record = rec;
                    it.photo = ph;
                    it.theirH = theirH;
                    it.theirP = theirP;
                    List<Object> lines = new ArrayList<Object>();
                    // Lists only the non-empty values of the compared fields, for a person to look
                    // at.
                    for (String f : common) {
                        String nv = norm(val(rec, f));
                        if (!nv.isEmpty()) lines.add(LicJson.obj("f", f, "theirs", nv));
                    }
                    // The photo part appears only when the partner has a photo hash.
                    it.detail = LicJson.obj("fields", lines,
                            "photo", theirP.isEmpty() ? null
                                    : LicJson.obj("k", "theirs", "removed", false));
                    items.add(it);
                    news++;
                    used.add(theirKey);
                    continue;
                }

                // From here their record is paired with one of ours that exists.
                Pair pr = pairs.get(mk);
                // The partner agreed on this side's current version and still differs: each
                // difference is its change.
                boolean onMine = (lr.hash + "/" + lr.photo).equals(text(rec.get("_b")));
                List<Object> lines = new ArrayList<Object>();
                boolean conflict = false;
                for (String f : common) {
                    // A field their record lacks and their field list doesn't name is not
                    // compared.
                    if (val(rec, f) == null && !hasIgnoreCase(theirFields, f)) continue;
                    String nv = norm(val(lr.values, f));
                    String tv = norm(val(rec, f));
                    if (nv.equals(tv)) continue;
                    // base and mine2 are the values at the last agreement; with onMine both are
                    // our current value, so every difference is theirs. Example: base Sales, mine
                    // Sales, ours Sales, theirs HR gives "theirs"; ours Ops gives "both" and a
                    // conflict.
                    String base = onMine ? nv : pr.base == null ? null : norm(val(pr.base, f));
                    String mine2 = onMine ? nv : pr.mine == null ? null : norm(val(pr.mine, f));
                    boolean theirChanged = base == null || !tv.equals(base);
                    boolean iChanged = mine2 == null || !nv.equals(mine2);
                    // Example without a base: ours empty, theirs HR counts only as their change;
                    // theirs empty, ours HR counts as no change of theirs and is skipped.
                    if (base == null) {
                        /* without a base an empty value on one side is not a change of that side */
                        if (tv.isEmpty()) theirChanged = false;
                        else if (nv.isEmpty()) iChanged = false;
                    }
                    // A difference made only here is left for this side's next package to carry.
                    if (!theirChanged) continue;  /* only my own change */
                    String k = iChanged ? "both" : "theirs";
                    if (iChanged) conflict = true;
                    lines.add(LicJson.obj("f", f, "mine", nv, "theirs", tv, "k", k));
                }
                Object dPhoto = null;
                // The photo follows the same three-way rule on photo hashes, with onMine forcing
                // their change and no change here.
                if (!theirP.equals(lr.photo)) {
                    boolean theirChanged = onMine || pr.baseP == null || !theirP.equals(pr.baseP);
                    boolean iChanged = !onMine && (pr.mineP == null || !lr.photo.equals(pr.mineP));
                    if (pr.baseP == null) {
                        if (theirP.isEmpty()) theirChanged = false;
                        else if (lr.photo.isEmpty()) iChanged = false;
                    }
                    if (theirChanged) {
                        dPhoto = LicJson.obj("k", iChanged ? "both" : "theirs",
                                "removed", theirP.isEmpty(), "mine", !lr.photo.isEmpty());
                        if (iChanged) conflict = true;
                    }
                }
                // No field or photo difference is left for a person, so the pair is snapshotted
                // with no field kept from either side.
                if (lines.isEmpty() && dPhoto == null) {
                    /* nothing for a person to decide: the state is snapshotted */
                    snapshot(pr, lr.values, rec, common, myHashFields, Collections.<String>emptySet(),
                            Collections.<String>emptySet(),
                            theirH, theirP, lr.photo, false, false);
                    used.add(theirKey);
                    usedMine.add(mk);
                    continue;
                }
                Item it = new Item();
                it.kind = "change";
                it.theirKey = theirKey;
                it.myKey = mk;
                it.label = nameOf(lr.values);
                it.record = rec;
                it.photo = ph;
                it.theirH = theirH;
                it.theirP = theirP;
                // conflict is true when any field or the photo changed on both sides; conflicts
                // and changes are counted apart.
                it.detail = LicJson.obj("fields", lines, "photo", dPhoto, "conflict", conflict);
                items.add(it);
                if (conflict) conflicts++;
                else changes++;
                used.add(theirKey);
                usedMine.add(mk);
            }

            /* paired records missing from their manifest were deleted there */
            for (Pair pr : pairs.values()) {
                // A pair whose their key is missing from the current manifest means their record
                // was deleted.
                if (pr.their == null || manByKey.containsKey(pr.their)) continue;
                Rec lr = mine.get(pr.my);
                // If our record is gone too, or kept local, the pair is just dropped with no item.
                if (lr == null || skipLocal.contains(pr.my)) {
                    pr.gone = true;
                    continue;
                }
                // A delete item carries no record or photo, only an empty field list.
                Item it = new Item();
                it.kind = "delete";
                it.theirKey = pr.their;
                it.myKey = pr.my;
                it.label = nameOf(lr.values);
                it.detail = LicJson.obj("fields", new ArrayList<Object>());
                items.add(it);
                usedMine.add(pr.my);
                deletes++;
            }

            /* waiting items that are replaced or no longer apply are dropped */
            for (Map<String, Object> rv : d.rows("SELECT id, kind, their_key, my_key FROM share_review"
                    + " WHERE source_id = ? AND partner = ?", targetId, partnerPid)) {
                String theirKey = text(rv.get("their_key"));
                String myKey = text(rv.get("my_key"));
                String kind = text(rv.get("kind"));
                // A waiting row is stale when its record was handled now, when its record of mine
                // got a new item or snapshot, when its record of theirs left the manifest
                // (non-deletes), reappeared (deletes), or when its record of mine is gone.
                boolean stale = used.contains(theirKey)
                        || !myKey.isEmpty() && usedMine.contains(myKey)
                        || !kind.equals("delete") && !manByKey.containsKey(theirKey)
                        || kind.equals("delete") && manByKey.containsKey(theirKey)
                        || !myKey.isEmpty() && !mine.containsKey(myKey);
                if (stale) d.exec("DELETE FROM share_review WHERE id = ?", rv.get("id"));
            }

            String at = now();
            // Stale rows are already removed and pairs still change; only the new items are
            // dropped and their counts zeroed.
            if (dropChanges) {
                items.clear();
                deletes = conflicts = changes = news = 0;
            }
            // Items are inserted after the stale sweep, so the fresh rows are never removed by it.
            for (Item it : items)
                d.exec("INSERT INTO share_review (source_id, partner, kind, their_key, my_key, label, detail,"
                        + " record, photo, their_h, their_p, created) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    targetId, partnerPid, it.kind, it.theirKey, it.myKey, it.label,
                    LicJson.str(it.detail),
                    it.record == null ? null : LicJson.str(it.record),
                    it.photo, it.theirH, it.theirP, at);

            // Writes pair changes from hints, matching, same snapshots, change snapshots and
            // drops.
            savePairs(d, targetId, partnerPid, pairs.values());

            boolean want = Boolean.TRUE.equals(j.get("want"));
            // seen keeps their hash fields and manifest for the next prepare; skip keeps the keys
            // of ours they declined; the label is replaced only by a non-empty one.
            d.exec("UPDATE share_partner SET fields = ?, seen = ?, skip = ?,"
                    + " seen_seq = ?, their_ack = MAX(their_ack, ?), last_in = ?,"
                    + " reply_wanted = ?, label = CASE WHEN ? <> '' THEN ? ELSE label END"
                    + " WHERE source_id = ? AND pid = ?",
                LicJson.str(theirFields),
                LicJson.str(LicJson.obj("hf", theirHf, "man", j.get("man"))),
                LicJson.str(strList(j.get("skip"))),
                seq, toLong(j.get("ack"), 0), at,
                want || p.replyWanted ? 1 : 0,  /* a reply asked for stays wanted until one is sent */
                text(j.get("label")), text(j.get("label")),
                targetId, partnerPid);

            // Only now is seen_seq raised, so a failure before this leaves the package to be
            // received again.
            d.commit();

            out.put("ok", true);
            out.put("dup", false);
            out.put("recs", theirRecs.size());
            out.put("same", same);
            out.put("news", news);
            out.put("changes", changes);
            out.put("conflicts", conflicts);
            out.put("deletes", deletes);
            out.put("more", Boolean.TRUE.equals(j.get("more")));
            out.put("want", want);
            out.put("hfOk", fieldsAreSame);
            out.put("label", text(j.get("label")));
            return out;
        }
    }

    /** Records a pair's new agreed state: theirs as the base, and for mine the kept values per field. */
    static void snapshot(Pair pr, Map<String, Object> lr, Map<String, Object> rec, List<String> common,
            List<String> hf, Set<String> keepMine, Set<String> keepTheirs, String theirH, String theirP,
            String myPhoto, boolean tookTheirs, boolean photoSide) {
        // base always holds their values over common, the version the partner had when it was
        // agreed.
        Map<String, Object> base = new LinkedHashMap<String, Object>();
        Map<String, Object> mine = new LinkedHashMap<String, Object>();
        for (String f : common) {
            String tv = norm(val(rec, f));
            String lv = norm(val(lr, f));
            base.put(f, tv);
            String kept;
            // Per field: a field kept mine takes our value, one taken from theirs takes theirs,
            // equal values take either; otherwise an earlier snapshot value of mine, or else
            // theirs. A value recorded that differs from our record makes prepare treat the record
            // as changed here.
            if (hasIgnoreCase(keepMine, f)) kept = lv;
            else if (hasIgnoreCase(keepTheirs, f)) kept = tv;
            else if (lv.equals(tv)) kept = lv;
            else if (pr.mine != null && val(pr.mine, f) != null) kept = norm(val(pr.mine, f));  /* the earlier snapshot of mine stays */
            else kept = tv;
            mine.put(f, kept);
        }
        // Both maps and hashes are replaced together, and dirty set, so the next savePairs writes
        // the whole agreed state.
        pr.base = base;
        pr.mine = mine;
        pr.baseH = theirH;
        pr.mineH = hash(mine, hf);
        pr.baseP = theirP;
        // Taking their photo or equal photos record ours; with photoSide their hash is recorded,
        // so our photo counts as changed here; otherwise the earlier value stays, or theirs when
        // there is none.
        if (tookTheirs || myPhoto.equals(theirP)) pr.mineP = myPhoto;
        else pr.mineP = photoSide ? theirP : (pr.mineP != null ? pr.mineP : theirP);
        pr.dirty = true;
    }

    /* ======================================================================
     *  the review queue
     * ====================================================================== */

    static List<Map<String, Object>> items(Object db, int targetId, String partnerPid) throws SQLException {
        try (Db d = new Db(db)) {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            // Sorted new first, then change, then the rest, by label and id; the photo blob is not
            // read, only whether one is present.
            for (Map<String, Object> r : d.rows("SELECT id, kind, their_key, my_key, label, detail,"
                    + " their_h, their_p, created, photo IS NOT NULL AS has_photo FROM share_review"
                    + " WHERE source_id = ? AND partner = ?"
                    + " ORDER BY CASE kind WHEN 'new' THEN 0 WHEN 'change' THEN 1 ELSE 2 END,"
                    + " label, id", targetId, partnerPid)) {
                Map<String, Object> it = new LinkedHashMap<String, Object>();
                it.put("id", toLong(r.get("id"), 0));
                it.put("kind", text(r.get("kind")));
                it.put("theirKey", text(r.get("their_key")));
                it.put("myKey", text(r.get("my_key")));
                it.put("label", text(r.get("label")));
                Map<String, Object> detail = LicJson.map(text(r.get("detail")));
                it.put("fields", detail.get("fields") instanceof List ? detail.get("fields") : new ArrayList<Object>());
                it.put("photo", detail.get("photo") instanceof Map ? detail.get("photo") : null);
                // conflict is true only when the stored detail says so, so new and delete items
                // read false.
                it.put("conflict", Boolean.TRUE.equals(detail.get("conflict")));
                it.put("hasPhoto", toLong(r.get("has_photo"), 0) != 0);
                it.put("created", text(r.get("created")));
                out.add(it);
            }
            return out;
        }
    }

    static int reviewCount(Object db) throws SQLException {
        try (Db d = new Db(db)) {
            // Counts waiting items of turned-on partners across every local source.
            Map<String, Object> r = d.one("SELECT COUNT(*) AS n FROM share_review r"
                + " JOIN share_partner p ON p.source_id = r.source_id AND p.pid = r.partner"
                + " WHERE p.state = 'on'");
            return r == null ? 0 : (int) toLong(r.get("n"), 0);
        }
    }

    /**
     * An unknown id gives an empty map instead of null.
     */
    static Map<String, Object> itemRecord(Object db, long id) throws SQLException {
        try (Db d = new Db(db)) {
            Map<String, Object> r = d.one("SELECT record FROM share_review WHERE id = ?", id);
            return r == null ? new LinkedHashMap<String, Object>() : LicJson.map(text(r.get("record")));
        }
    }

    /**
     * Null when the id is unknown or the item has no photo.
     */
    static byte[] itemPhoto(Object db, long id) throws SQLException {
        try (Db d = new Db(db)) {
            Map<String, Object> r = d.one("SELECT photo FROM share_review WHERE id = ?", id);
            Object ph = r == null ? null : r.get("photo");
            return ph instanceof byte[] ? (byte[]) ph : null;
        }
    }

    /* ======================================================================
     *  deciding a change
     * ====================================================================== */

    /** Applies a person's decision on a waiting item; returns "" or the reason it can't be applied. */
    @SuppressWarnings("unchecked")
    static String decided(Object db, int targetId, boolean keySide, long id, boolean take,
            String myKey, Map<String, Object> mine, List<?> fields, List<?> skipFields,
            boolean tookTheirs) throws SQLException {
        // The source id is part of the lookup, so an id of another source's item is treated as not
        // waiting.
        try (Db d = new Db(db)) {
            Map<String, Object> item = d.one("SELECT * FROM share_review WHERE id = ? AND source_id = ?",
                id, targetId);
            if (item == null) return "That change is no longer waiting";
            String partnerPid = text(item.get("partner"));
            Partner p = loadPartner(d, targetId, partnerPid);
            if (p == null) return "That database isn't connected any more";
            // Pair, skip and review changes commit together; an early return before this line
            // writes nothing.
            d.begin();
            // Compared fields are recomputed from the caller's current fields and the partner's
            // stored list, the same way receive built common.
            List<String> common = hashFields(strList(fields), p.fields);
            Map<String, Pair> pairs = loadPairs(d, targetId, partnerPid);
            String kind = text(item.get("kind"));
            String theirKey = text(item.get("their_key"));
            Map<String, Object> rec = LicJson.map(text(item.get("record")));
            Map<String, Object> detail = LicJson.map(text(item.get("detail")));
            // The fields that differed when the item was made, read back from its detail.
            Set<String> diffs = new HashSet<String>();
            if (detail.get("fields") instanceof List)
                for (Object o : (List<?>) detail.get("fields"))
                    diffs.add(text(LicJson.map(o).get("f")));
            Set<String> declined = new HashSet<String>(strList(skipFields));
            String at = now();

            switch (kind) {
                case "new":
                    // Taking a new record without a key of ours to pair it with only removes the
                    // item.
                    if (take && myKey != null && !myKey.trim().isEmpty()) {
                        // mine is the record as now stored here, and its key is paired with their
                        // record.
                        Pair pr = pairFor(pairs, myKey.trim());
                        pr.their = theirKey;
                        /* the new record is paired; its own values count as mine for every field */
                        Map<String, Rec> idx = index(Collections.singletonList(withKey(mine, myKey.trim())));
                        photoHashes(d, targetId, keySide, idx);
                        Rec lr = idx.get(myKey.trim());
                        // Every common field is kept mine and tookTheirs is set, so the snapshot
                        // records our stored values and photo as agreed.
                        snapshot(pr, mine, rec, common, common, new HashSet<String>(common),
                                Collections.<String>emptySet(), text(item.get("their_h")),
                                text(item.get("their_p")), lr == null ? "" : lr.photo, true, false);
                    } else if (!take) {
                        // A declined new record goes on the declined list, and receive skips it in
                        // later packages.
                        d.exec("INSERT OR REPLACE INTO share_skip (source_id, partner, kind, rec_key, ts)"
                                + " VALUES (?,?,?,?,?)", targetId, partnerPid, "declined", theirKey, at);
                    }
                    break;
                case "change":
                    String myKey0 = text(item.get("my_key"));
                    Pair pr = pairs.get(myKey0);
                    // Without a pair or the current values, only the item is removed.
                    if (pr != null && mine != null) {
                        Set<String> iTake = new HashSet<String>();
                        for (String f : diffs) {
                            if (take && declined.contains(f)) continue;  /* a declined field stays mine */
                            iTake.add(f);
                        }
                        // Declining the whole change records their value for every differing field
                        // as mine, so prepare sees our record as changed and sends it.
                        if (!take) declined.clear();
                        Map<String, Rec> idx = index(Collections.singletonList(withKey(mine, myKey0)));
                        photoHashes(d, targetId, keySide, idx);
                        Rec lr = idx.get(myKey0);
                        // Whether the item had a photo difference decides if a kept photo of ours
                        // is marked for sending.
                        boolean hadPhoto = detail.get("photo") instanceof Map;
                        snapshot(pr, mine, rec, common, common, declined,
                                iTake, text(item.get("their_h")), text(item.get("their_p")),
                                lr == null ? "" : lr.photo, take && tookTheirs, hadPhoto && (!take || !tookTheirs));
                        // The version kept here is due again, even when it went out before.
                        pr.sentH = null;
                    }
                    break;
                case "delete":
                    String dmyKey = text(item.get("my_key"));
                    pr = pairs.get(dmyKey);
                    // The pair is dropped whether or not the delete is taken.
                    if (pr != null) pr.gone = true;
                    // Refusing a delete keeps our record local, so it is no longer offered to this
                    // partner.
                    if (!take)
                        d.exec("INSERT OR REPLACE INTO share_skip (source_id, partner, kind, rec_key, ts)"
                                + " VALUES (?,?,?,?,?)", targetId, partnerPid, "local", dmyKey, at);
                    break;
            }
            // The item's removal commits with the pair and skip changes, so a failure leaves the
            // item waiting.
            savePairs(d, targetId, partnerPid, pairs.values());
            d.exec("DELETE FROM share_review WHERE id = ?", id);
            d.commit();
            return "";
        }
    }

    /**
     * A copy with "_key" set so index accepts the values; null values give a map with the key
     * only.
     */
    static Map<String, Object> withKey(Map<String, Object> mine, String key) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (mine != null) out.putAll(mine);
        out.put("_key", key);
        return out;
    }

    /* ---- resetting ---------------------------------------------------------- */

    /** Clears the partner's skip lists and its digest, so the next package is sent in full. */
    static int clearDeclined(Object db, int targetId, String partnerPid) throws SQLException {
        // Both skip kinds are cleared; the count returned is the rows deleted. The two statements
        // commit separately.
        try (Db d = new Db(db)) {
            int n = d.exec("DELETE FROM share_skip WHERE source_id = ? AND partner = ?",
                targetId, partnerPid);
            // Without a stored digest the next prepare can't be skipped as empty.
            d.exec("UPDATE share_partner SET digest_out = NULL WHERE source_id = ? AND pid = ?",
                targetId, partnerPid);
            return n;
        }
    }

    /* ---- forgets what was sent, so that every record goes again next time */
    static void resendAll(Object db, int targetId, String partnerPid) throws SQLException {
        try (Db d = new Db(db)) {
            // Clearing the sent marks lets every differing record through prepare's resend check;
            // records must still differ from the partner's manifest.
            d.exec("UPDATE share_pair SET sent_h = NULL, sent_p = NULL, sent_seq = 0, sent_time = 0"
                + " WHERE source_id = ? AND partner = ?", targetId, partnerPid);
            // reply_wanted forces a package even when nothing has changed.
            d.exec("UPDATE share_partner SET digest_out = NULL, reply_wanted = 1"
                + " WHERE source_id = ? AND pid = ?", targetId, partnerPid);
        }
    }

    /* ---- bytes in pieces ---------------------------------------------------- */

    /** Splits bytes into base64 pieces of the given size (1000000 when not positive); at least one piece. */
    static List<String> parts(byte[] bytes, int lines) {
        // Example: 2,500,000 bytes at 1,000,000 per piece give pieces of 1,000,000, 1,000,000 and
        // 500,000 bytes, each base64 with its own padding.
        List<String> out = new ArrayList<String>();
        if (lines <= 0) lines = 1_000_000;
        for (int i = 0; i < bytes.length; i += lines)
            out.add(b64(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + lines))));
        // An empty input still yields one empty piece, which join turns back into an empty array.
        if (out.isEmpty()) out.add("");
        return out;
    }

    static byte[] join(List<?> xs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Pieces are decoded one by one, so each must be a whole base64 text as parts makes them,
        // and their order must be kept.
        for (Object x : xs) { byte[] b = unb64(text(x)); out.write(b, 0, b.length); }
        return out.toByteArray();
    }

    /* ---- the database, through its own lock ---- */

    /** Guards the connections opened by path with own(). */
    static final java.util.concurrent.locks.ReentrantLock OWN_LOCK =
            new java.util.concurrent.locks.ReentrantLock();

    /** Opens an SQLite connection to the given file. */
    static Connection own(String path) throws SQLException {
        // Loading the class registers the SQLite driver with DriverManager.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("sqlite-jdbc is missing");
        }
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
        try (Statement s = conn.createStatement()) {
            // SQLite waits up to 15,000 ms on a locked database instead of failing at once.
            s.execute("PRAGMA busy_timeout = 15000");
        }
        return conn;
    }

    static void closeOwn() {
    }

    /**
     * A database to work on: a path opens an own connection under OWN_LOCK;
     * a Connection is used as it is; any other object is read for its
     * "connection" field and, when present, its "sqliteLock" field.
     */
    static final class Db implements AutoCloseable {
        final Connection c;
        final java.util.concurrent.locks.Lock lock;
        private boolean began;

        /**
         * The lock is taken here and released in close, so a Db must be closed, which the
         * try-with-resources blocks do.
         */
        Db(Object db) {
            Connection conn;
            java.util.concurrent.locks.Lock onLock = null;
            if (db instanceof String) {
                // Taken before opening; on success it stays held until close, which then also
                // closes the connection.
                OWN_LOCK.lock();
                try {
                    c = own((String) db);
                } catch (SQLException e) {
                    // Released on failure, because no Db exists to release it in close.
                    OWN_LOCK.unlock();
                    throw new IllegalStateException("sharing: the database can't be opened (" + e.getMessage() + ")");
                }
                this.lock = OWN_LOCK;
                return;
            }
            try {
                // A bare Connection gets no lock; the caller handles any sharing of it.
                if (db instanceof Connection) {
                    conn = (Connection) db;
                } else {
                    // getField finds only public fields, so both "connection" and "sqliteLock"
                    // must be public on the passed object.
                    conn = (Connection) db.getClass().getField("connection").get(db);
                    try {
                        Object l = db.getClass().getField("sqliteLock").get(db);
                        if (l instanceof java.util.concurrent.locks.Lock) onLock = (java.util.concurrent.locks.Lock) l;
                    } catch (Exception ignore) {
                        /* a database without its own lock */
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("sharing: not a database (" + e + ")");
            }
            c = conn;
            lock = onLock;
            // The object's own lock is held for the life of this Db; the connection itself is not
            // closed at the end.
            if (lock != null) lock.lock();
        }

        /** Starts a transaction unless one is already open on the connection. */
        void begin() throws SQLException {
            // began is set only when this Db turned auto-commit off; when the caller already has a
            // transaction open, begin and commit leave it to the caller.
            if (c.getAutoCommit()) { c.setAutoCommit(false); began = true; }
        }

        void commit() throws SQLException {
            // Auto-commit comes back on so later statements on a shared connection aren't caught
            // in a transaction.
            if (began) { c.commit(); c.setAutoCommit(true); began = false; }
        }

        public void close() {
            try {
                // An unfinished transaction of this Db is rolled back, which is how a thrown
                // exception undoes a half-done prepare, receive or decided.
                if (began) { c.rollback(); c.setAutoCommit(true); }
            } catch (SQLException ignored) {
            }
            // Only a connection this Db opened by path is closed; a passed connection stays open.
            if (lock == OWN_LOCK)
                try { c.close(); } catch (SQLException ignored) { }
            if (lock != null)
                lock.unlock();
        }

        PreparedStatement statement(String sql, Object... args) throws SQLException {
            // Parameters are bound by position from 1, in the order given.
            PreparedStatement s = c.prepareStatement(sql);
            for (int i = 0; i < args.length; i++)
                s.setObject(i + 1, args[i]);
            return s;
        }

        List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            try (PreparedStatement s = statement(sql, args); ResultSet r = s.executeQuery()) {
                // Column labels give aliases such as "k", "n" and "review" as map keys, in column
                // order.
                ResultSetMetaData m = r.getMetaData();
                int n = m.getColumnCount();
                while (r.next()) {
                    LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= n; i++)
                        row.put(m.getColumnLabel(i), r.getObject(i));
                    out.add(row);
                }
            }
            return out;
        }

        Map<String, Object> one(String sql, Object... args) throws SQLException {
            List<Map<String, Object>> rows = rows(sql, args);
            // The query is read fully and the first row returned, or null when there are none.
            return rows.isEmpty() ? null : rows.get(0);
        }

        int exec(String sql, Object... args) throws SQLException {
            try (PreparedStatement s = statement(sql, args)) {
                // Returns the number of rows changed, which clearDeclined reports.
                return s.executeUpdate();
            }
        }
    }

    static Map<String, Object> pointRow(Db d, int targetId) throws SQLException {
        return d.one("SELECT * FROM share_point WHERE source_id = ?", targetId);
    }

    /**
     * A share_partner row in memory. skip holds our keys the partner declined; seenSeq is the last
     * package taken in, mySeq the last committed package sent, theirAck the highest of ours the
     * partner reported.
     */
    static final class Partner {
        String pid, label, company, pub, state;
        List<String> fields;
        Map<String, Object> seen;
        Set<String> skip = new HashSet<String>();
        long seenSeq, mySeq, theirAck;
        String digestOut;
        boolean replyWanted;
    }

    /**
     * One row of share_pair. base and mine with their hash and photo hash record the last
     * agreement; sent fields say which version went out in which package and when. dirty asks
     * savePairs to write it, gone to delete it.
     */
    static final class Pair {
        String my, their;
        Map<String, Object> base, mine;
        String baseH, baseP, mineH, mineP, sentH, sentP;
        long sentSeq, sentTime;
        boolean dirty, gone;
    }

    /**
     * One of our records for a single call; hash uses ours in prepare and the partner's hash
     * fields in receive, so it is compared only with hashes built the same way.
     */
    static final class Rec {
        String key;
        String hash = "", photo = "", idKey = "", nameKey = "";
        Map<String, Object> values;
    }

    /**
     * A review row before insert: kind is "new", "change" or "delete"; record and photo stay null
     * for deletes.
     */
    static final class Item {
        String kind, theirKey, myKey, label, theirH, theirP;
        Map<String, Object> detail, record;
        byte[] photo;
    }

}
