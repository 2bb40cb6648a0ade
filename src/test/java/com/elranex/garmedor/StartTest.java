/*
 * Drives the running program through AppHarness and checks its shell from end to end. The tests
 * cover start-up to the login page and the first administrator, every sidebar page, the theme
 * switch and the shell's pills, the contrast of status-bar icons in the light theme, and the
 * prompt on closing with an unsaved design. Most tests share one signed-in program and put back,
 * in finally blocks, what they change (theme, test mode, dialog answer, page). The last test
 * starts two more programs in child JVMs through again(), which runs the nested Again class on one
 * temporary home folder. It then searches their START, KEPT and SELFTEST lines and the audit trail
 * those runs leave.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.NodeWrapper;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsToTheLoginPageAndCreatesTheFirstAdministrator() throws Exception {
        // The main form must be showing before the sign-in below, which creates or reuses the
        // administrator account.
        AppHarness.start();
        assertTrue(fx(() -> main._mainform.stage.isShowing()));
        AppHarness.signedIn();
        // the harness waits for the dashboard after the sign-in; other test classes may have moved on since
        assertTrue(fx(() -> main._shellroot.getObject() instanceof javafx.scene.Node
                && ((javafx.scene.Node) main._shellroot.getObject()).isVisible()));
        // The first account made on an empty data folder gets the administrator role.
        assertEquals(auth._role_admin, fx(() -> auth._role()));
    }

    @Test
    void everySidebarPageOpensWithoutAnError() throws Exception {
        AppHarness.signedIn();
        // The page names are copied into a plain list inside fx, so the loop below can walk them
        // off the FX thread.
        List<String> pages = fx(() -> new ArrayList<>(Arrays.asList(selftest._pagenames)));
        // Adding or removing a sidebar page changes this count.
        assertEquals(16, pages.size());
        // Standard error is captured for the whole loop: an exception that a page prints instead
        // of throwing still fails the test at the end.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            for (String p : pages) {
                // Fires the page's navigation button, looked up by page name in _navbtns, as a
                // click would.
                fx(() -> { ((Button) main._navbtns.Get(p)).fire(); return null; });
                // Polls until the program reports this page as current, with a limit of 30.
                waitFor(() -> fx(() -> p.equals(main._currentpage)), 30);
                // The pause gives the page's later work time to run, so anything it prints to
                // standard error lands in the buffer before the next page opens.
                Thread.sleep(300);
                // Calls the page object's Root sub to get the node the page puts in the content
                // host.
                Node root = fx(() -> (Node) Common.CallSubNew(main.ba, main._getpage(p), "Root"));
                assertTrue(fx(() -> ((Pane) main._contenthost.getObject()).getChildren().contains(root)), p);
                // Each message is the page name, so a failure names the page that opened blank,
                // with zero height or without a title.
                assertTrue(fx(() -> root.isVisible() && root.getLayoutBounds().getHeight() > 0
                        && !main._lbltitle.getText().isEmpty()), p);
            }
        } finally {
            // Standard error is put back before the final assertion, so its message prints
            // normally, and the shell returns to the dashboard for the other test classes.
            System.setErr(err);
            fx(() -> main._showpage("dashboard"));
        }
        // The match is on the plain substring "Exception" anywhere in the captured text, and the
        // whole text is the failure message.
        assertFalse(printed.toString().contains("Exception"), printed.toString());
    }

    @Test
    void themeSwitchesAndShellPiecesShow() throws Exception {
        AppHarness.signedIn();
        // The dark stylesheet's URI, in the form the scene's stylesheet list holds it.
        String dark = fx(() -> Common.File.GetUri(Common.File.getDirAssets(), "dark.css"));
        // The starting mode is kept, so the finally block can name the theme to return to.
        boolean was = fx(() -> main._darkmode);
        try {
            fx(() -> { main._btntheme.getObject().fire(); return null; });
            assertEquals(!was, fx(() -> main._darkmode));
            // The dark stylesheet must be on the scene exactly when dark mode is on.
            assertEquals(!was, fx(() -> main._mainform.stage.getScene().getStylesheets().contains(dark)));
            // The choice is stored per user under "theme." plus the lowercased signed-in name.
            // Starting in light (was false), the toggle stores "dark".
            assertEquals(was ? "light" : "dark", fx(() -> db._localget("theme." + auth._signedinname().toLowerCase(), "")));
        } finally {
            // Sets the original theme by name instead of toggling again, so a failed assertion
            // above still leaves the first theme.
            fx(() -> { main._settheme(was ? "dark" : "light"); return null; });
        }
        // After the restore, the stylesheet's presence again matches the starting mode.
        assertEquals(was, fx(() -> main._mainform.stage.getScene().getStylesheets().contains(dark)));
        // the profile menu, the refusing licence server's pill, the network pill and the status bar
        fx(() -> { main._btnprofile.getObject().fire(); return null; });
        // In JavaFX a context menu is a window of its own, so the profile menu is found as the
        // first showing ContextMenu in the window list.
        ContextMenu menu = fx(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElse(null));
        assertNotNull(menu);
        assertTrue(fx(() -> menu.getItems().stream().anyMatch(i -> "Sign out".equals(i.getText()))));
        // The menu is hidden so it does not stay open over later tests.
        fx(() -> { menu.hide(); return null; });
        assertTrue(fx(() -> main._btnlicence.getObject().isVisible()));
        // The licence server the tests run against refuses the licence, so the pill stays visible
        // and asks for one.
        assertEquals("Licence needed", fx(() -> main._btnlicence.getObject().getText()));
        // Polls, with a limit of 60, until the network pill's text holds a digit.
        waitFor(() -> fx(() -> main._btnnet.getObject().getText().matches(".*\\d.*")), 60);
        // The back-reference \1 makes both numbers equal: "3 of 3" matches, "2 of 3" does not.
        assertTrue(fx(() -> main._statusbarplacement()).matches("(\\d+) of \\1"));
        assertTrue(fx(() -> main._statussummary().contains(auth._displayname(auth._user))));
    }

    @Test
    void statusBarIconsStandOutFromTheBarInTheLightTheme() throws Exception {
        AppHarness.signedIn();
        // Keeps the theme choice as text, so whatever it was comes back in the finally block.
        String was = fx(() -> main._themechoice());
        try {
            List<Boolean> hidden = fx(() -> {
                main._settheme("light");
                javafx.scene.layout.Region bar = (javafx.scene.layout.Region) main._statusbar.getObject();
                // applyCss resolves the light theme's styles now, so the background read on the
                // next line is the light one.
                bar.applyCss();
                javafx.scene.paint.Paint bg = bar.getBackground().getFills().get(0).getFill();
                // Compares the bar's first background fill with each .icon-shape fill; true marks
                // an icon painted in the bar's own colour.
                return bar.lookupAll(".icon-shape").stream().map(n -> bg.equals(((javafx.scene.shape.Shape) n).getFill())).toList();
            });
            // A non-empty list shows the lookup found icons, so the check below cannot pass with
            // nothing to check.
            assertFalse(hidden.isEmpty());
            assertFalse(hidden.contains(true), hidden.toString());
        } finally {
            fx(() -> main._settheme(was));
        }
    }

    @Test
    void closingWithAnUnsavedDesignAsksFirstAndCancelKeepsTheWindowOpen() throws Exception {
        AppHarness.signedIn();
        pagedesigner d = fx(() -> { main._showpage("designer"); return (pagedesigner) main._getpage("designer"); });
        // A synthetic close request aimed at the main stage; it is passed to the handler directly
        // below and is not fired.
        WindowEvent ev = new WindowEvent(main._mainform.stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        // The previous test answer is kept, so the finally block can put it back.
        String answer = main._testdialogaction;
        try {
            fx(() -> {
                // The dirty flag makes the handler ask. Test mode with the answer "cancel" lets it
                // take that answer without showing the dialog, and it records the question in
                // _testlastdialog.
                d._dirty = true;
                main._testmode = true;
                main._testdialogaction = "cancel";
                // Calls the close-request handler directly, with the event wrapped in a
                // ConcreteEventWrapper the way the handler receives it.
                return main._mainform_closerequest((NodeWrapper.ConcreteEventWrapper)
                        AbsObjectWrapper.ConvertToWrapper(new NodeWrapper.ConcreteEventWrapper(), ev));
            });
            assertEquals("Save changes before closing?", main._testlastdialog);
            // Cancel consumes the event; a consumed close request in JavaFX leaves the window
            // open.
            assertTrue(ev.isConsumed());
            assertTrue(fx(() -> main._mainform.stage.isShowing()));
        } finally {
            // Clears the dirty flag and test mode, restores the answer and goes back to the
            // dashboard, so the other tests do not meet the prompt.
            fx(() -> { d._dirty = false; main._testmode = false; main._testdialogaction = answer; return main._showpage("dashboard"); });
        }
    }

    /**
     * Two more starts of the program in their own processes on one new data folder: the first creates
     * the administrator, signs in again kept signed in and closes the window; the second comes back into
     * the kept session with --selftest, runs the self-test and closes. Each close is in the audit trail.
     */
    @Test
    void closesCleanlyAndStartsAgainIntoTheKeptSessionWithTheSelfTest() throws Exception {
        AppHarness.start();
        // A new temporary folder becomes user.home in both child runs, so the second finds the
        // first run's data and kept session.
        Path home = Files.createTempDirectory("garmedor-again");
        // "first" names the run's mode and its output file, first.out.
        String first = again(home, "first");
        // On an empty data folder, the login button reads "Create account and sign in".
        assertTrue(first.contains("START login Create account and sign in"), first);
        assertTrue(first.contains("KEPT true"), first);
        // "--selftest" is passed on to the program's main after the mode "again".
        String second = again(home, "again", "--selftest");
        assertTrue(second.contains("START shell dashboard"), second);
        assertTrue(second.contains("SELFTEST failed=0"), second);
        // Opens the database the two children wrote under the temporary home; one row carries
        // three counts or values from subqueries.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + home.resolve(".GarmeDor/garmedor.db"));
             ResultSet r = c.createStatement().executeQuery("SELECT"
                     + " (SELECT COUNT(*) FROM audit_log WHERE area = 'App' AND action = 'Closed'),"
                     + " (SELECT COUNT(*) FROM audit_log WHERE action = 'Signed in (kept signed in)'),"
                     + " (SELECT detail FROM audit_log WHERE area = 'Self-test' AND action = 'Finished')")) {
            // One "Closed" entry from each run.
            assertEquals(2, r.getInt(1));
            // Only the first run's second sign-in, with the keep box ticked, writes this; the
            // second run's resumed session must add none.
            assertEquals(1, r.getInt(2));
            // The self-test's "Finished" entry must carry an empty detail.
            assertEquals("", r.getString(3));
        }
    }

    /**
     * Builds the child command from this JVM's java binary and class path: Again's main, then the
     * home folder, the licence API property, then args, whose first value is the mode.
     */
    static String again(Path home, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Again.class.getName(), home.toString(),
                System.getProperty("garmedor.licenceApi")));
        cmd.addAll(Arrays.asList(args));
        // The output file sits in the home folder and is named after the mode, such as first.out.
        File out = home.resolve(args[0] + ".out").toFile();
        // Standard error is merged into the file, so a stack trace shows up in the failure
        // messages below.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // Waits at most 240 seconds; on timeout the message carries whatever the child printed.
        assertTrue(p.waitFor(240, java.util.concurrent.TimeUnit.SECONDS), "the program did not end: " + Files.readString(out.toPath()));
        String text = Files.readString(out.toPath());
        // A nonzero exit fails the test; Again exits with 1 after printing any throwable.
        assertEquals(0, p.exitValue(), text);
        return text;
    }

    /** One program start in this process: data folder, licence server, "first" or "again", then main's arguments. */
    static class Again {
        public static void main(String[] a) {
            try {
                run(a);
            } catch (Throwable e) {
                // The trace goes to standard output, which the parent redirects into the run's
                // output file.
                e.printStackTrace(System.out);
                System.exit(1);
            }
        }

        static void run(String[] a) throws Exception {
            // Must be set before main starts, so the program puts its data folder under the
            // temporary home.
            System.setProperty("user.home", a[0]);
            System.setProperty("garmedor.licenceApi", a[1]);
            // main runs on its own thread, getting the arguments after the first three: for home,
            // url, "again", "--selftest" it gets only "--selftest".
            new Thread(() -> main.main(Arrays.copyOfRange(a, 3, a.length)), "app").start();
            // Polls, with a limit of 60, until the main form exists and shows; an
            // IllegalStateException from fx in this early phase counts as not ready yet.
            waitFor(() -> {
                try {
                    return fx(() -> main._mainform != null && main._mainform.stage.isShowing());
                } catch (IllegalStateException notYet) {
                    return false;
                }
            }, 60);
            // Prints "shell" and the current page when a kept session was resumed, else "login"
            // and the login button's text.
            System.out.println("START " + fx(() -> auth._signedin() ? "shell " + main._currentpage
                    : "login " + main._loginpage._btngo.getText()));
            if (a[2].equals("first")) {
                fx(() -> {
                    pagelogin p = main._loginpage;
                    // With no accounts yet, this form creates the first account, so both password
                    // fields are filled.
                    p._tfname.setText("Ada Admin");
                    p._tfuser.setText("admin");
                    p._pfpass.setText("Secret-pass-1");
                    p._pfconfirm.setText("Secret-pass-1");
                    p._submit();
                    return null;
                });
                waitFor(() -> fx(() -> auth._signedin()), 60);
                fx(() -> {
                    // Signs out and back in with the remember box ticked; this second sign-in
                    // creates the kept session the next run resumes.
                    main._signoutnow("");
                    pagelogin p = main._loginpage;
                    p._tfuser.setText("admin");
                    p._pfpass.setText("Secret-pass-1");
                    p._chkremember.setChecked(true);
                    p._submit();
                    return null;
                });
                waitFor(() -> fx(() -> auth._signedin() && "dashboard".equals(main._currentpage)), 60);
                // The parent looks for "KEPT true".
                System.out.println("KEPT " + fx(() -> auth._remembered()));
            } else {
                // Waits, with a limit of 200, for a self-test that is set up, has passed at least
                // one check and has stopped running.
                waitFor(() -> fx(() -> main._st.IsInitialized() && main._st._passed > 0 && !main._st._running), 200);
                System.out.println("SELFTEST failed=" + main._st._failed + " passed=" + main._st._passed);
            }
            fx(() -> {
                // Closes the other stages first, over a copy of the window list, because closing
                // changes that list.
                for (Window w : new ArrayList<>(Window.getWindows()))
                    if (w instanceof Stage s && s != main._mainform.stage) s.close();
                Stage s = main._mainform.stage;
                // Fires a close request on the main stage instead of closing it, so the close runs
                // through the program's own close handling, the path the audit count of 2 checks.
                s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
                return null;
            });
        }
    }
}
