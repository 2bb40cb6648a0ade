package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The six connectors through Engine's ac* calls, as the access page and accesssync make them,
 *  against the access-control stand-in (stubs/accessserver); and the upload queue (Engine's outbox*)
 *  over an SQLite file source. */
class AccessControlTest {
    /**
     * Shared by every test; started before all tests and stopped after them.
     */
    static HttpServer server;
    static String at;

    @BeforeAll
    static void up() throws Exception {
        // Port 0 takes any free port. The false flag gives plain HTTP, while the certificate test
        // starts a second server with true for HTTPS.
        server = accessserver.AccessServer.start(0, false);
        at = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void down() { server.stop(0); }

    /** The system's form as the page fills it: each declared setting's default, then what the operator typed. */
    static Map<String, Object> form(String sys) {
        // Typed values for every system at once. A null means the field is left blank, so the
        // declared default is used instead.
        Map<String, Object> in = LicJson.obj("clientId", "ABCD-123-456", "username", "operator", "password", "secret",
            "apiKey", "key-1", "clientSecret", "s3", "credentialFormat", sys.equals("brivo") ? "Standard 26 Bit Format" : null,
            "email", sys.equals("alta") ? "integration@example.com" : null, "authValue", sys.equals("rest") ? "tok" : null,
            "levelsPath", sys.equals("rest") ? "/levels" : null), out = LicJson.obj();
        Map<String, Object> spec = null;
        // The system id must be one Engine.acSystems lists. Otherwise spec stays null and the loop
        // below throws.
        for (Object o : (List<?>) LicJson.parse(Engine.acSystems())) if (sys.equals(LicJson.map(o).get("id"))) spec = LicJson.map(o);
        List<String> keys = new ArrayList<>();
        for (Object f : (List<?>) spec.get("settings")) {
            String k = LicJson.s(LicJson.map(f), "key");
            keys.add(k);
            // Only settings the system declares reach the result, so typed values for other
            // systems' fields are dropped.
            out.put(k, in.get(k) != null ? in.get(k) : LicJson.s(LicJson.map(f), "def"));
        }
        Map<String, Object> where = LicJson.obj("net2", "server", "gallagher", "server", "brivo", "apiBase",
            "verkada", "apiBase", "alta", "apiBase", "rest", "baseUrl");
        out.put((String) where.get(sys), at + (sys.equals("gallagher") ? "/gallagher/api" : "/" + sys));
        assertTrue(keys.contains(where.get(sys)), sys + " declares no address setting");
        return out;
    }

    static Map<String, Object> run(String op, String sys, Map<String, Object> settings, Map<String, Object> person) throws Exception {
        // Settings and person travel as JSON strings. The job id is then polled every 10 ms with
        // no time limit.
        int id = Engine.acStart(op, sys, LicJson.str(settings), LicJson.str(person));
        while (!Engine.acDone(id)) Thread.sleep(10);
        Map<String, Object> r = LicJson.map(Engine.acResult(id));
        // The connector's error text goes into the failure message.
        assertEquals(true, r.get("ok"), sys + " " + op + ": " + r.get("error"));
        return r;
    }

    static Map<String, Object> person(String sys, String emp, String card) {
        return LicJson.obj("key", emp, "employeeId", emp, "fullName", "Ann Lee " + sys + emp, "email", emp + "@example.com",
            "department", "Security", "cardNumber", card, "accessLevel", "staff", "active", true);
    }

    /** The settings with "Staff" mapped to the system's "Office" level, as read by Read access levels. */
    static Map<String, Object> mapped(String sys) throws Exception {
        Map<String, Object> s = form(sys);
        // If no level is named Office, levelMap is never set and the settings carry no mapping.
        for (Object o : (List<?>) run("levels", sys, s, LicJson.obj()).get("items"))
            if ("Office".equals(LicJson.map(o).get("name"))) s.put("levelMap", LicJson.obj("Staff", List.of(LicJson.map(o).get("id"))));
        return s;
    }

    @ParameterizedTest
    @ValueSource(strings = {"net2", "gallagher", "brivo", "verkada", "alta", "rest"})
    void testConnectionAndReadLevels(String sys) throws Exception {
        assertFalse(LicJson.s(run("test", sys, form(sys), LicJson.obj()), "info").isEmpty());
        List<String> names = new ArrayList<>();
        for (Object o : (List<?>) run("levels", sys, form(sys), LicJson.obj()).get("items")) names.add(LicJson.s(LicJson.map(o), "name"));
        assertEquals(List.of("All staff", "Office", "Server room"), names);
    }

    @ParameterizedTest
    @ValueSource(strings = {"net2", "gallagher", "brivo", "verkada", "alta", "rest"})
    void upsertAddsThenFindsAndUpdates(String sys) throws Exception {
        // Uses the mapped settings, so the first upsert has a level to grant.
        Map<String, Object> s = mapped(sys);
        Map<String, Object> first = run("upsert", sys, s, person(sys, "E100", "123456"));
        // The second upsert carries no userRef, so the connector must find the person again by key
        // rather than add a duplicate.
        Map<String, Object> again = run("upsert", sys, s, person(sys, "E100", "654321"));   // no userRef: found again
        assertFalse(LicJson.s(first, "userRef").isEmpty());
        assertEquals(first.get("userRef"), again.get("userRef"));
        assertEquals("654321", again.get("cardNumber"));
        // The generic REST connector is not held to the message wording the other five produce.
        if (!sys.equals("rest")) {
            assertTrue(LicJson.s(first, "message").startsWith("Added"), LicJson.s(first, "message"));
            assertTrue(LicJson.s(first, "message").contains("group") || LicJson.s(first, "message").contains("level"));
            assertTrue(LicJson.s(again, "message").startsWith("Updated") && LicJson.s(again, "message").contains("654321"), LicJson.s(again, "message"));
            // Group or level membership is granted only when the person is added, so the update
            // message does not mention a group.
            assertFalse(LicJson.s(again, "message").contains("group"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"net2", "gallagher", "brivo", "verkada", "alta", "rest"})
    void lostCardIsRevokedAndLeaverDisabled(String sys) throws Exception {
        Map<String, Object> s = form(sys), p = person(sys, "E200", "777001");
        // The returned reference is put on the person so revoke and disable act on that same user.
        String ref = LicJson.s(run("upsert", sys, s, p), "userRef");
        p.put("userRef", ref);
        p.put("oldCardNumber", "777001");
        p.put("reason", "lost");
        Map<String, Object> lost = run("revoke", sys, s, p);
        // A lost card with a known old number must give exactly one action and no warnings.
        assertEquals(1, ((List<?>) lost.get("actions")).size(), String.valueOf(lost));
        assertTrue(((List<?>) lost.get("warnings")).isEmpty());
        Map<String, Object> gone = run("disable", sys, s, p);
        assertEquals(ref, gone.get("userRef"));
        assertNotEquals("Nothing to change", gone.get("message"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"net2", "brivo", "verkada", "alta"})
    void signsInAgainWhenTheTokenExpires(String sys) throws Exception {
        run("levels", sys, form(sys), LicJson.obj());
        var http = java.net.http.HttpClient.newHttpClient();
        http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(at + "/_expire"))
            .POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(), java.net.http.HttpResponse.BodyHandlers.discarding());
        assertEquals(3, ((List<?>) run("levels", sys, form(sys), LicJson.obj()).get("items")).size());
    }

    @Test
    void aSelfSignedServerIsTrustedByItsFingerprint() throws Exception {
        HttpServer tls = accessserver.AccessServer.start(0, true);
        try {
            Map<String, Object> s = form("brivo");
            s.put("apiBase", "https://127.0.0.1:" + tls.getAddress().getPort() + "/brivo");
            // The first attempt has no pin, so the self-signed certificate is refused.
            int id = Engine.acStart("test", "brivo", LicJson.str(s), "{}");
            while (!Engine.acDone(id)) Thread.sleep(10);
            Map<String, Object> refused = LicJson.map(Engine.acResult(id));
            assertEquals(false, refused.get("ok"));
            assertTrue(LicJson.s(refused, "error").contains("certificate"), LicJson.s(refused, "error"));
            assertEquals(95, LicJson.s(refused, "fingerprint").length());
            // The form must declare certPin, or the fingerprint could not be stored as a setting.
            assertTrue(s.containsKey("certPin"));
            // Pinning the fingerprint from the refusal makes the same server accepted on the
            // second attempt.
            s.put("certPin", refused.get("fingerprint"));
            assertTrue(LicJson.s(run("test", "brivo", s, LicJson.obj()), "info").startsWith("Signed in to Brivo"));
        } finally {
            tls.stop(0);
        }
    }

    @Test
    void anEmptiedEmailFieldSendsNoEmail() throws Exception {
        for (String sys : new String[]{"net2", "gallagher"}) {
            Map<String, Object> s = form(sys);
            // The email setting is keyed differently per system, and an empty string overrides its
            // default.
            s.put(sys.equals("net2") ? "emailField" : "emailPdf", "");
            Map<String, Object> p = person(sys, "E300", "");
            p.put("userRef", run("upsert", sys, s, p).get("userRef"));
            AcContext c = new AcContext(AccessControl.REGISTRY.get(sys), s);
            String stored = sys.equals("net2")
                ? ((AcPaxtonNet2) c.connector).n2(c, "GET", "/users/" + p.get("userRef"), null).body
                : LicJson.str(((AcGallagher) c.connector).find(c, new AcPerson(p, s)));
            assertTrue(stored.contains("E300") && !stored.contains("@example.com"), stored);
        }
    }

    /** An SQLite master file with one person, registered with the upload queue as main.java does. */
    static String master(Path dir) throws Exception {
        // Each test gets its own TempDir, so the master file and the queue file start empty.
        String url = "jdbc:sqlite:" + dir.resolve("master.db");
        try (Connection c = DriverManager.getConnection(url)) {
            c.createStatement().execute("CREATE TABLE people (EmployeeID TEXT PRIMARY KEY, FullName TEXT, Department TEXT)");
            c.createStatement().execute("INSERT INTO people VALUES ('E1', 'Ann Lee', 'Security')");
        }
        Engine.outboxOpen(dir.resolve("outbox.db").toString());
        // Registered under source id 7 with empty user and password; EmployeeID is the key column
        // rows are matched on.
        Engine.outboxRegister(7, "Head office", "org.sqlite.JDBC", url, "", "", "SELECT * FROM people", "EmployeeID");
        return url;
    }

    static String fullName(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url);
             ResultSet rs = c.createStatement().executeQuery("SELECT FullName FROM people WHERE EmployeeID = 'E1'")) {
            // Null when the person is missing.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void aQueuedSaveIsUploaded(@TempDir Path dir) throws Exception {
        String url = master(dir);
        // The arguments are the new values, then the values the edit started from; the second map
        // lets the queue tell whether the master changed in between.
        Engine.outboxAdd(7, "save", "E1", "", Map.of("FullName", "Ann Mine"), Map.of("FullName", "Ann Lee"), null, "edit Ann Lee");
        assertTrue(Engine.outboxFlush(10_000));
        assertEquals("Ann Mine", fullName(url));
        // The first status figure drops to 0 once the save is uploaded.
        assertEquals(0, Engine.outboxStatus().get(0));
        assertTrue(Engine.outboxItems().isEmpty());
    }

    @Test
    void aConflictWaitsForKeepMine(@TempDir Path dir) throws Exception {
        String url = master(dir);
        try (Connection c = DriverManager.getConnection(url)) {
            // The master no longer holds the value the edit started from, so the upload must not
            // overwrite it silently.
            c.createStatement().execute("UPDATE people SET FullName = 'Ann Theirs' WHERE EmployeeID = 'E1'");
        }
        Engine.outboxAdd(7, "save", "E1", "", Map.of("FullName", "Ann Mine"), Map.of("FullName", "Ann Lee"), null, "edit Ann Lee");
        assertTrue(Engine.outboxFlush(10_000));
        // The flush returns true, yet the item stays in the queue as a conflict and the master
        // keeps the other value.
        assertEquals(1, Engine.outboxStatus().get(1));
        assertEquals("conflict", LicJson.map(Engine.outboxItems().get(0)).get("state"));
        assertEquals("Ann Theirs", fullName(url));
        // Resolving with overwrite returns 1 item, and the next flush writes the queued value.
        assertEquals(1, Engine.outboxResolve("overwrite"));
        assertTrue(Engine.outboxFlush(10_000));
        assertEquals("Ann Mine", fullName(url));
    }
}
