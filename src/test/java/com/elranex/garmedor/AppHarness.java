package com.elranex.garmedor;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Starts the program's own main once per test JVM (under the X display in DISPLAY), on a new data
 * folder and against the refusing licence server stand-in, then signs in the first administrator
 * through the login page. Tests run the program's code on its FX thread with fx().
 */
final class AppHarness {
    static Path home;
    private static boolean started;

    private AppHarness() {}

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        home = Files.createTempDirectory("garmedor-home");
        System.setProperty("user.home", home.toString());
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        licenceserver.LicenceServer.main(new String[]{String.valueOf(port)});
        System.setProperty("garmedor.licenceApi", "http://127.0.0.1:" + port + "/licence/api/");
        Thread t = new Thread(() -> main.main(new String[0]), "app");
        t.setDaemon(true);
        t.start();
        waitFor(() -> {
            try {
                return fx(() -> main._loginpage != null && main._loginpage._btngo != null
                        && main._loginpage._btngo.IsInitialized());
            } catch (IllegalStateException toolkitNotStartedYet) {
                return false;
            }
        }, 60);
    }

    /** Starts the program and creates the first administrator from the login page. */
    static synchronized void signedIn() throws Exception {
        start();
        if (fx(() -> auth._signedin())) return;
        fx(() -> {
            pagelogin p = main._loginpage;
            p._tfname.setText("Ada Admin");
            p._tfuser.setText("admin");
            p._pfpass.setText("Secret-pass-1");
            p._pfconfirm.setText("Secret-pass-1");
            p._submit();
            return null;
        });
        waitFor(() -> fx(() -> auth._signedin() && main._currentpage.equals("dashboard")), 60);
    }

    /** Saves a JDBC data source as the Data sources page does and makes it the active one. */
    static void useSource(String name, String driver, String url, String query, String key) throws Exception {
        fx(() -> {
            db._savesource(0, anywheresoftware.b4a.keywords.Common.createMap(new Object[]{"name", name, "kind", "jdbc",
                    "driver", driver, "url", url, "query", query, "key_field", key}));
            db._setactivesource((int) Double.parseDouble(db._sql1.ExecQuerySingleResult2("SELECT id FROM sources WHERE name = ?",
                    anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{name}))));
            main._reloadsources();
            return null;
        });
    }

    /** Presses the button under root whose user data is the tag. */
    static void press(Object root, String tag) throws Exception {
        fx(() -> {
            for (javafx.scene.Node n : ((javafx.scene.Parent) root).lookupAll(".button"))
                if (tag.equals(n.getUserData())) { ((javafx.scene.control.Button) n).fire(); break; }
            return null;
        });
    }

    /** Test mode with dialogs answering Save; gives the active source's id for leaveTestMode. */
    static String enterTestMode() throws Exception {
        signedIn();
        String active = fx(() -> db._nz(db._activesource().Get("id")));
        fx(() -> { main._testmode = true; main._testdialogaction = "save"; return null; });
        return active;
    }

    /** Ends test mode, makes the source active again and leaves the program on the dashboard. */
    static void leaveTestMode(String activeBefore) throws Exception {
        waitFor(() -> fx(() -> main._overlaycount == 0), 30);
        fx(() -> {
            main._testmode = false;
            main._testdialogaction = "";
            db._setactivesource((int) Double.parseDouble(activeBefore));
            main._reloadsources();
            main._showpage("dashboard");
            return null;
        });
    }

    /** Runs code on the FX thread and waits for its answer. */
    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(c.call()); } catch (Throwable e) { f.completeExceptionally(e); }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    interface Check { boolean ok() throws Exception; }

    /** Waits until the check holds, failing after the given seconds. */
    static void waitFor(Check c, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
            Thread.sleep(100);
        }
    }
}
