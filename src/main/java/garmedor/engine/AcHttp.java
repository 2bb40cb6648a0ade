/*
 * Builds one HTTPS client from a settings map, optionally presenting a client certificate from a
 * PKCS12 file and checking the server through Checker, then sends requests with send and wraps
 * each reply in Resp. During each handshake Checker writes the SHA-256 fingerprint of the server's
 * leaf certificate into seenFingerprint, which callers can read after a request. When pin is
 * non-empty, Checker compares that fingerprint with pin; otherwise it hands the chain to the
 * platform's default trust manager. Static helpers build form bodies, decide whether a failed send
 * is worth one replay, and turn exceptions into operator messages.
 */
package garmedor.engine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/** HTTPS for the adapters: an optional PKCS12 client certificate and an optional SHA-256
 *  fingerprint pin on the server's certificate. When a pin is set, only a certificate with that
 *  fingerprint is accepted; otherwise the system trust store decides. */
final class AcHttp {
    final HttpClient client;
    /**
     * Compared with the norm of the presented fingerprint, so a setting written as "ab:cd" or "AB
     * CD" is stored as "ABCD" and matches the same certificate.
     */
    final String pin; // uppercase, no separators - empty = not pinned
    /**
     * Written by Checker on the thread doing the TLS handshake, so it is volatile to make the
     * value visible to the thread that reads it once the request has returned.
     */
    volatile String seenFingerprint = ""; // the last certificate presented - what the UI records

    /**
     * Reads certPin, clientCert and clientCertPassword; an unreadable certificate file or a wrong
     * password makes the constructor throw, so no client is built.
     */
    AcHttp(Map<String, Object> s) throws Exception {
        pin = norm(LicJson.s(s, "certPin"));
        String certFile = LicJson.s(s, "clientCert");
        String certPass = LicJson.s(s, "clientCertPassword");
        KeyManager[] km = null;
        // With no clientCert, km stays null and no certificate from a file is offered to the
        // server.
        if (!certFile.isEmpty()) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(certFile)) {
                ks.load(in, certPass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the store and the private key inside it.
            kmf.init(ks, certPass.toCharArray());
            km = kmf.getKeyManagers();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore loads the JVM's default trust store, which Checker
        // falls back to when nothing is pinned.
        tmf.init((KeyStore) null);
        X509ExtendedTrustManager system = null;
        // If more than one manager is returned, the last X509ExtendedTrustManager wins.
        for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509ExtendedTrustManager x) { system = x; }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, new TrustManager[] { new Checker(system) }, null);
        // Redirects are not followed, so a 3xx reply comes back as a Resp with that status; the
        // 12-second connect limit is separate from the 30-second limit each request gets in send.
        client = HttpClient.newBuilder()
                .sslContext(ctx)
                .connectTimeout(Duration.ofSeconds(12))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .proxy(ProxySelector.getDefault()) // the system proxy settings
                .build();
    }

    static String norm(String fp) {
        // Keeps only hex digits and uppercases them: "aa:bb-cc" becomes "AABBCC", and null becomes
        // "".
        return fp == null ? "" : fp.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    /**
     * Hashes the DER encoding, so the result is 32 hex pairs joined by colons (95 characters); any
     * failure returns "", which can never equal a non-empty pin.
     */
    static String fingerprint(X509Certificate cert) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) sb.append(i == 0 ? "" : ":").append(String.format("%02X", d[i]));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Returns the reply whatever its status; callers decide success with Resp.ok.
     */
    Resp send(String method, String url, Map<String, String> headers, String body, String contentType) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        b.header("Accept", "application/json");
        b.header("User-Agent", "CleanLytics-ID-Badge-Designer/" + Engine.version());
        // Caller headers are added after the defaults with header(), which adds a value rather
        // than replacing it; entries with a null value are skipped.
        if (headers != null)
            for (Map.Entry<String, String> h : headers.entrySet())
                if (h.getValue() != null) b.header(h.getKey(), h.getValue());
        if (body != null) {
            // Content-Type is only sent with a body; an empty or null contentType falls back to
            // UTF-8 JSON.
            b.header("Content-Type", contentType != null && !contentType.isEmpty() ? contentType : "application/json; charset=utf-8");
            b.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else
            b.method(method, HttpRequest.BodyPublishers.noBody());
        // Built once so the same request object can be replayed by the second send below.
        HttpRequest req = b.build();
        // A kept-alive connection the server has since closed surfaces as "EOF reached while
        // reading" - the request is replayed once on a fresh connection.
        HttpResponse<String> r;
        try {
            r = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Anything not judged stale is rethrown unchanged, and a failure of the replay
            // propagates as well.
            if (!stale(e)) throw e;
            r = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }
        Resp out = new Resp();
        out.status = r.statusCode();
        out.body = r.body() == null ? "" : r.body();
        out.headers = r.headers().map();
        return out;
    }

    /** Whether the failure was a dead pooled connection - only that is worth one retry.
     *  A timeout or a refused connection is never replayed. */
    static boolean stale(Throwable e) {
        // Walks the cause chain, stopping at a cause that points to itself. On each link the type
        // is checked before the message, so a timeout or refused connection ends the search with
        // false.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // String.valueOf turns a null message into "null", so the contains checks need no null
            // test.
            String m = String.valueOf(t.getMessage());
            if (t instanceof HttpTimeoutException || t instanceof ConnectException) return false;
            if (m.contains("EOF reached while reading") || m.contains("Broken pipe")
                || m.contains("Connection reset") || m.contains("received no bytes")) return true;
        }
        return false;
    }

    /**
     * Entries are joined in the map's iteration order: {"a b": "x&y"} becomes "a+b=x%26y", since
     * URLEncoder writes a space as "+".
     */
    static String form(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }

    static String enc(String s) {
        // A null value is encoded as an empty string.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** A readable message for the operator instead of an exception class name. */
    static String friendly(Throwable e0) {
        Throwable e = e0;
        // Unwraps causes until one of the three recognised network types is reached or the chain
        // ends, so the innermost useful message is shown.
        while (e.getCause() != null && e.getCause() != e && !(e instanceof SSLHandshakeException)
                && !(e instanceof ConnectException) && !(e instanceof UnknownHostException)) e = e.getCause();
        // A null message falls back to the exception's simple class name.
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        if (e instanceof UnknownHostException) return "Server not found: " + m;
        if (e instanceof ConnectException) return "Can't connect to the server (" + m + ") - check the address and port, and that it is running";
        if (e instanceof HttpTimeoutException || e instanceof SocketTimeoutException) return "The server didn't answer in time";
        // The message test also catches certificate failures wrapped in other exception types.
        if (e instanceof SSLHandshakeException || m.contains("certificate") || m.contains("PKIX"))
            return "The server's certificate isn't trusted (" + m + ") - if it is the server's own certificate, choose Trust this certificate";
        return m;
    }

    /**
     * Lets a lambda throw the checked CertificateException; Checker.wrap turns it into a Runnable
     * for pinned.
     */
    interface CheckCall { void run() throws CertificateException; }

    /**
     * Defaults give an unread reply status 0, an empty body and no headers.
     */
    static final class Resp {
        int status;
        String body = "";
        Map<String, List<String>> headers = new HashMap<>();
        /**
         * Case-insensitive lookup returning the first value of the named header, or "" when it is
         * absent or has no values.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return "";
        }
        /**
         * A blank or unparsable body yields an empty map, so callers reading fields get defaults
         * instead of an exception.
         */
        Object json() {
            if (body == null || body.trim().isEmpty()) return new LinkedHashMap<String, Object>();
            try { return LicJson.parse(body); } catch (RuntimeException e) { return new LinkedHashMap<String, Object>(); }
        }
        /**
         * True only for 2xx statuses.
         */
        boolean ok() { return status >= 200 && status < 300; }
    }

    /** Checks the pin when one is set, otherwise the system trust check; records the
     *  fingerprint of every server certificate presented. */
    final class Checker extends X509ExtendedTrustManager {
        final X509ExtendedTrustManager system;
        Checker(X509ExtendedTrustManager system) { this.system = system; }

        /** A pinned certificate is accepted on the pin alone, so a self-signed one that cannot
         *  chain still passes. An unpinned certificate has to pass the system trust check. */
        void pinned(X509Certificate[] chain, Runnable standardCheck) throws CertificateException {
            // An empty chain is rejected before any fingerprint is recorded.
            if (chain == null || chain.length == 0) throw new CertificateException("The server sent no certificate");
            // Recorded before the pin comparison, so the fingerprint of a rejected certificate is
            // still available to show.
            seenFingerprint = fingerprint(chain[0]);
            if (!pin.isEmpty()) {
                // seenFingerprint contains colons, so it is normalised the same way as the pin
                // before comparing.
                if (norm(seenFingerprint).equals(pin)) return;
                throw new CertificateException("The server's certificate is not the trusted one (fingerprint " + seenFingerprint + ")");
            }
            try {
                standardCheck.run();
            } catch (RuntimeException re) {
                // Unwraps the CertificateException that wrap packed into a RuntimeException and
                // rethrows its message as a CertificateException.
                throw new CertificateException(re.getCause() != null ? re.getCause().getMessage() : re.getMessage());
            }
        }

        private Runnable wrap(CheckCall fn) {
            // The checked exception is carried out of the Runnable inside a RuntimeException and
            // recovered in pinned.
            return () -> { try { fn.run(); } catch (CertificateException ce) { throw new RuntimeException(ce); } };
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            // All three server overloads route through pinned, so the pin and the fingerprint
            // recording apply whichever one the TLS engine calls.
            pinned(chain, wrap(() -> system.checkServerTrusted(chain, authType, s)));
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
            pinned(chain, wrap(() -> system.checkServerTrusted(chain, authType, e)));
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            pinned(chain, wrap(() -> system.checkServerTrusted(chain, authType)));
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            // Client-side checks are passed straight to the system manager; no pin applies to
            // them.
            system.checkClientTrusted(chain, authType, s);
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
            system.checkClientTrusted(chain, authType, e);
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
    }
}
