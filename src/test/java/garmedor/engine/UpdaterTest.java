package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

class UpdaterTest {
    static UpdateServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new UpdateServer(0, "1.22.0");
        base = "http://127.0.0.1:" + server.server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.server.stop(0);
    }

    /** Waits for the engine task and returns its poll: {running, task, done, total, result, error}. */
    static List<Object> finish() throws InterruptedException {
        for (int i = 0; i < 200 && (Boolean) Engine.updatePoll().get(0); i++) Thread.sleep(50);
        return Engine.updatePoll();
    }

    @Test
    void signedLatestJsonIsTrustedWithTheServersKeyOnly() throws Exception {
        Engine.updateFetch(base, server.publicKey, "test");
        List<Object> p = finish();
        assertEquals("", p.get(5));
        assertEquals("1.22.0", LicJson.map(p.get(4)).get("version"));

        Engine.updateFetch(base, new UpdateServer(0, "9.0.0").publicKey, "test");
        p = finish();
        assertEquals("", p.get(4));
        assertTrue(((String) p.get(5)).contains("not signed"));
    }

    @Test
    void downloadIsKeptOnlyWhenSizeAndHashMatch(@TempDir Path dir) throws Exception {
        Engine.updateFetch(base, server.publicKey, "test");
        @SuppressWarnings("unchecked")
        Map<String, Object> e = (Map<String, Object>) LicJson.map(finish().get(4)).get("windows");
        Path target = dir.resolve("setup.exe");
        Engine.updateDownload(base, e.get("file"), e.get("sha256"), e.get("size"), target.toString(), "test");
        List<Object> p = finish();
        assertEquals(target.toString(), p.get(4));
        assertEquals(((Number) e.get("size")).longValue(), Files.size(target));

        Path bad = dir.resolve("bad.exe");
        Engine.updateDownload(base, e.get("file"), "0".repeat(64), e.get("size"), bad.toString(), "test");
        assertTrue(((String) finish().get(5)).contains("does not match"));
        assertFalse(Files.exists(bad) || Files.exists(dir.resolve("bad.exe.part")));
    }
}
