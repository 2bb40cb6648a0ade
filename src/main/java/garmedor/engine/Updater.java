package garmedor.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * What the "Updates" admin section needs: fetching, verifying and applying a
 * release.
 *
 * The ECDSA signature over latest.json is checked against the given public
 * key first, then the downloaded file against its size and SHA-256 before
 * anything is installed. A mismatch deletes the download and starts nothing.
 * Redirects are only followed to https addresses.
 *
 * The download and verification run on a background thread; the dialog reads
 * the state through {@link #poll()}.
 */
public final class Updater {
    private Updater() {}

    // --- background task ------------------------------------------------
    private static volatile String task = "";
    private static volatile boolean running;
    private static volatile long done;
    private static volatile long total;
    private static volatile String result = "";
    private static volatile String error = "";

    /**
     * One poll for the dialog: {running, task, done, total, result, error}. The
     * dialog samples it on its timer, so updating needs no callback.
     */
    public static List<Object> poll() {
        // The six fields are read one after another, not as one unit, so a poll taken during a
        // change may mix two moments.
        return new ArrayList<>(Arrays.asList(running, task, done, total, result, error));
    }

    interface Callable { String call() throws Exception; }

    /**
     * synchronized so two callers cannot both see running false and start a task each.
     */
    synchronized static boolean begin(String taskName) {
        if (running) return false;
        running = true;
        task = taskName; done = 0; total = 0; result = ""; error = "";
        return true;
    }

    static void startTask(String name, Callable work) {
        // A second start while a task runs is dropped with no signal to the caller.
        if (!begin(name)) return;
        Thread t = new Thread(() -> {
            // The result is written before running is cleared in finally, and both fields are
            // volatile, so a poll that sees running false also sees this task's result or error.
            try { result = work.call(); }
            catch (Throwable e) {
                // the dialog shows the error text; the diagnostics file gets the same line
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                Diagnostics.write("[Update] " + name + " failed: " + error);
            }
            finally { running = false; }
        }, "update-" + name);
        // Daemon, so a download still running never keeps the app from exiting for an install.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Fetches latest.json plus latest.json.sig and verifies the signature. The
     * result is the JSON text, or an error message (the task text says which).
     */
    public static void fetch(String downloadServer, String publicKeyBase64, String userAgent) {
        startTask("check", () -> {
            byte[] json = get(join(downloadServer, "latest.json"), userAgent, 1_000_000, null);
            byte[] sig = get(join(downloadServer, "latest.json.sig"), userAgent, 10_000, null);
            // US_ASCII plus trim takes the Base64 text with any trailing newline removed.
            String signature = new String(sig, StandardCharsets.US_ASCII).trim();
            // The signature covers the raw bytes as downloaded, so they are checked before any
            // decoding to text.
            if (!verify(json, signature, publicKeyBase64)) {
                throw new SecurityException(
                        "the update information is not signed by ExampleSoft - ignored");
            }
            return new String(json, StandardCharsets.UTF_8);
        });
    }

    static boolean verify(byte[] data, String signatureBase64, String publicKeyBase64)
            throws Exception {
        // The key is Base64 of an X.509 SubjectPublicKeyInfo. Text that is not valid Base64
        // throws, and the task ends with that error.
        var key = java.security.KeyFactory.getInstance("EC").generatePublic(
                new java.security.spec.X509EncodedKeySpec(
                        Base64.getDecoder().decode(publicKeyBase64.trim())));
        // The JCA SHA256withECDSA verifier expects the DER-encoded (r, s) signature.
        var s = java.security.Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(data);
        return s.verify(Base64.getDecoder().decode(signatureBase64));
    }

    /** Joins the download server with a plain file name from latest.json. */
    static String join(String downloadServer, String name) {
        // Only a bare name may be appended: "../x", "a/b", "a\b" and anything with ":" (a full URL
        // or a drive letter) are refused.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..") || name.contains(":")) {
            throw new SecurityException("bad file name in the update information: " + name);
        }
        return downloadServer.endsWith("/") ? downloadServer + name : downloadServer + "/" + name;
    }

    // --- download ---------------------------------------------------------

    /**
     * HTTP(S) GET with manual redirects; only redirects to https addresses are
     * followed, at most five.
     *
     * @param into  where to copy the body; null collects it in memory
     * @param limit transfers larger than this are refused (a wrong file cannot
     *              fill the customer's disk)
     * @return      the body, or empty if it was copied elsewhere
     */
    static byte[] get(String url, String userAgent, long limit, OutputStream into)
            throws Exception {
        // Five requests in all: up to four redirects end in a fetched body, and a fifth 3xx ends
        // in "too many redirects".
        for (int redirects = 0; redirects < 5; redirects++) {
            java.net.HttpURLConnection c =
                    (java.net.HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            // Redirects are handled by hand so every Location is checked for https before it is
            // requested.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Cache-Control", "no-cache");
            int status = c.getResponseCode();
            // Any 3xx counts as a redirect. One without a Location header, or with a relative one,
            // fails the check below.
            if (status / 100 == 3) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null || !location.toLowerCase().startsWith("https://")) {
                    throw new IOException("update server redirected to " + location);
                }
                url = location;
                continue;
            }
            if (status != 200) {
                c.disconnect();
                throw new IOException("update server answered " + status + " for " + url);
            }
            // getContentLengthLong is -1 when the length is unknown. total then keeps the value it
            // already has.
            long advertised = c.getContentLengthLong();
            if (advertised > 0) total = advertised;
            try (InputStream in = c.getInputStream()) {
                var buffer = into == null ? new ByteArrayOutputStream() : null;
                byte[] block = new byte[65536];
                long read = 0;
                int n;
                while ((n = in.read(block)) > 0) {
                    read += n;
                    done = read;
                    // The check comes before the write, so no more than limit bytes ever reach
                    // into or the buffer. done can still show a count past the limit just before
                    // the failure.
                    if (read > limit) throw new IOException("download larger than expected");
                    if (into != null) into.write(block, 0, n);
                    else buffer.write(block, 0, n);
                }
                return buffer == null ? new byte[0] : buffer.toByteArray();
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Downloads one file (.msi / .dmg), verifies size and SHA-256, and only then
     * moves it into place. A mismatch deletes the data. A file that is already
     * present and matches is reused, so a second attempt does not start over.
     */
    public static void download(String downloadServer, String file, String expectedSha256,
                                long expectedSize, String target, String userAgent) {
        startTask("download", () -> {
            File local = new File(target);
            // A file is reused only when both size and hash match. Any other file at target is
            // downloaded again and replaced by the move.
            if (local.isFile() && local.length() == expectedSize
                    && sha256Of(local).equalsIgnoreCase(expectedSha256)) {
                total = expectedSize;
                done = expectedSize;
                return target;                       // already verified - reuse
            }
            local.getParentFile().mkdirs();
            // Unverified bytes go only to ".part". FileOutputStream truncates an earlier partial
            // file, so each fresh attempt starts at byte zero.
            File partial = new File(target + ".part");
            total = expectedSize;
            // The limit is expectedSize + 1, so a body of exactly one extra byte still reaches the
            // size check below and is deleted there. A longer body makes get throw first.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(partial))) {
                get(join(downloadServer, file), userAgent, expectedSize + 1, out);
            }
            // The try block above has closed, and so flushed, the stream, so length() counts every
            // written byte.
            if (partial.length() != expectedSize) {
                partial.delete();
                throw new IOException("download incomplete (" + partial.length()
                        + " of " + expectedSize + " bytes)");
            }
            if (!sha256Of(partial).equalsIgnoreCase(expectedSha256)) {
                partial.delete();
                throw new SecurityException(
                        "the downloaded file does not match the update information - deleted");
            }
            // The move happens only after both checks, so target never holds an unverified file.
            java.nio.file.Files.move(partial.toPath(), local.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Diagnostics.write("[Update] downloaded and verified " + file
                    + " (" + expectedSize + " bytes)");
            return target;
        });
    }

    static String sha256Of(File file) throws Exception {
        var md = java.security.MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] block = new byte[65536];
            int n;
            while ((n = in.read(block)) > 0) md.update(block, 0, n);
        }
        var hex = new StringBuilder();
        // %02x keeps leading zeros, e.g. 0x0a gives "0a", so the 32 digest bytes always give 64
        // hex digits.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // --- installation -----------------------------------------------------

    /** "windows", "mac" or "linux". */
    public static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Every name matching neither "win" nor "mac" counts as "linux".
        return os.contains("win") ? "windows" : os.contains("mac") ? "mac" : "linux";
    }

    /** This install's own key in latest.json ("windows", "windowsmsi", "mac",
     *  "macpkg"), or "". */
    public static String entryKey() {
        String p = platform();
        // The .pkg route applies only when the bundle cannot be replaced in place but the user is
        // an administrator.
        if (p.equals("mac")) return (!macAppWritable() && macAdmin()) ? "macpkg" : "mac";
        if (!p.equals("windows")) return "";
        // An unins000.exe beside the runtime means the .exe install, even when the registry also
        // points here.
        return new File(System.getProperty("java.home", ""), "unins000.exe").isFile()
                ? "windows" : (isMsiInstall() ? "windowsmsi" : "windows");
    }

    /** The folder of the running ID Badge Designer (empty when not installed)
     *  - on macOS the .app bundle, on Windows the installation folder. */
    public static String installedAt() {
        File java = new File(System.getProperty("java.home", ""));
        if (platform().equals("windows")) {
            if (new File(java, "unins000.exe").isFile()) return java.getAbsolutePath();
            return isMsiInstall() ? java.getAbsolutePath() : "";
        }
        if (platform().equals("mac")) {
            File dir = java;
            // Example: a java.home of X.app/Contents/runtime/Contents/Home reaches X.app at the
            // fifth step, within the six allowed.
            for (int i = 0; i < 6 && dir != null; i++, dir = dir.getParentFile()) {
                if (dir.getName().endsWith(".app")) return dir.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * The values of the .msi install's registry key, by lower-case name.
     * Cached; empty map off Windows or when the key cannot be read.
     */
    private static volatile Map<String, String> msiReg;
    static Map<String, String> msiRegistry() {
        Map<String, String> cached = msiReg;
        // A failed or empty registry read is cached as well, so it is not retried until restart.
        if (cached != null) return cached;
        Map<String, String> regs = new HashMap<>();
        if (platform().equals("windows")) {
            try {
                for (String line : runCommand(10, "reg", "query",
                        "HKLM\\SOFTWARE\\4MEC\\Badge Studio", "/reg:64").split("\\r?\\n")) {
                    // reg query separates name, type and value by four spaces. The limit of 3
                    // keeps spaces inside the value.
                    String[] parts = line.trim().split(" {4}", 3);
                    if (parts.length == 3 && parts[1].startsWith("REG_")) {
                        // Names are stored lower-case, and callers look up "installdir" and
                        // "desktopshortcut".
                        regs.put(parts[0].trim().toLowerCase(), parts[2].trim());
                    }
                }
            } catch (Exception ignored) {}
        }
        msiReg = regs;
        return regs;
    }

    /** True when the running app is the .msi install (registry InstallDir points
     *  at its own directory). */
    static boolean isMsiInstall() {
        String dir = msiRegistry().getOrDefault("installdir", "");
        if (dir.isEmpty()) return false;
        try {
            // Canonical paths are compared, so differences in case or spelling of the same folder
            // still match.
            return new File(dir).getCanonicalFile()
                    .equals(new File(System.getProperty("java.home", "")).getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the in-app update on this install starts the installer itself
     * (Windows .exe/.msi, a writable macOS .app, or a .pkg install by an
     * administrator).
     */
    public static boolean canSelfInstall() {
        if (installedAt().isEmpty()) return false;
        if (platform().equals("windows")) return true;   // .exe / .msi: start and close
        return macAppWritable() || macAdmin();           // app copy or signed .pkg install
    }

    /** Can this Mac's app bundle be replaced in place (user-writable install)? */
    static boolean macAppWritable() {
        String app = installedAt();
        if (app.isEmpty()) return false;
        File bundle = new File(app);
        // The parent must be writable too, because the helper renames the bundle to "<app>.old"
        // beside it before copying the new one in.
        return bundle.canWrite() && bundle.getParentFile() != null
                && bundle.getParentFile().canWrite() && new File(bundle, "Contents").canWrite();
    }

    /** Does the running user belong to the macOS administrator group? Only
     *  administrators can complete a package install (Installer asks for their
     *  password), so the signed .pkg update is only offered to them. */
    private static volatile Boolean macAdmin;
    static boolean macAdmin() {
        Boolean cached = macAdmin;
        if (cached != null) return cached;
        boolean admin = false;
        if (platform().equals("mac")) {
            try {
                for (String g : runCommand(10, "/usr/bin/id", "-Gn").split("\\s+")) {
                    if (g.equals("admin")) admin = true;
                }
            } catch (Exception ignored) {}
        }
        // Cached for the process's lifetime. A failure counts as not an administrator.
        macAdmin = admin;
        return admin;
    }

    /**
     * Hands the Windows installer to a detached PowerShell helper and lets the
     * app exit, so it can be replaced. The helper waits for this process to be
     * gone, therefore installer and running app never touch the files at the
     * same time. A .msi goes to {@link #installMsi}.
     *
     * The setup runs with:
     *   /VERYSILENT /SUPPRESSMSGBOXES   no wizard and no message boxes
     *   /NORESTART                      Windows must not reboot the machine itself
     *   /CLOSEAPPLICATIONS /FORCECLOSEAPPLICATIONS /LOGCLOSEAPPLICATIONS
     *                                   close programs still using the files, and log them
     *   /RELAUNCH=0/1                   whether the app is started again
     *   /LOG=<file>                     the installer's own log
     *
     * @return "" when the helper was started, otherwise the error text
     */
    public static String installWindows(String exe, boolean relaunch, String log) {
        if (exe.toLowerCase().endsWith(".msi")) return installMsi(exe, relaunch, log);
        try {
            // The helper waits for this pid to exit before it touches the program folder.
            long pid = ProcessHandle.current().pid();
            String args = "/VERYSILENT /SUPPRESSMSGBOXES /NORESTART /CLOSEAPPLICATIONS"
                    + " /FORCECLOSEAPPLICATIONS /LOGCLOSEAPPLICATIONS"
                    + " /RELAUNCH=" + (relaunch ? "1" : "0") + " /LOG=\"" + log + "\"";
            String script = windowsHelper(pid, exe, args, installedAt(), relaunch);
            // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no command-line
            // quoting.
            String encoded = Base64.getEncoder().encodeToString(
                    script.getBytes(StandardCharsets.UTF_16LE));
            new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle",
                            "Hidden", "-EncodedCommand", encoded)
                    .directory(new File(log).getAbsoluteFile().getParentFile())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(log + ".launch.txt"))
                    .start();
            Diagnostics.write("[Update] installer scheduled: " + new File(exe).getName()
                    + (relaunch ? " (restarts the app)" : ""));
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The PowerShell helper installWindows hands off. Everything it does is
     * written to stdout, which the launcher redirects to <log>.launch.txt and
     * lastInstall() reads back later.
     *
     * It waits up to 60 s for the app to close (then stops it), closes or stops
     * any other process still running from the program folder, runs the setup
     * and notes its exit code, and, if asked, starts the app again when the new
     * version did not start by itself.
     */
    static String windowsHelper(long appPid, String exe, String args,
                                String installDir, boolean relaunch) {
        return String.join("\n", new String[] {
            "$ErrorActionPreference = 'Continue'",
            "$appPid = " + appPid,
            "$setup = " + psq(exe),
            "$setupArgs = " + psq(args),
            "$appDir = " + psq(installDir == null ? "" : installDir),
            "$relaunch = " + (relaunch ? "$true" : "$false"),
            "function Note([string]$m) { [Console]::Out.WriteLine((Get-Date).ToString('yyyy-MM-dd HH:mm:ss') + '  ' + $m); [Console]::Out.Flush() }",
            "function AppRunning { if ($appDir -eq '') { return @() }; $pre = $appDir.TrimEnd('\\', '/') + [IO.Path]::DirectorySeparatorChar; return @(Get-Process -ErrorAction SilentlyContinue | Where-Object { $_.Id -ne $PID -and $_.Path -and $_.Path.StartsWith($pre, [StringComparison]::OrdinalIgnoreCase) }) }",
            "Note ('helper ' + $PID + ': installing ' + [IO.Path]::GetFileName($setup))",
            "$p = Get-Process -Id $appPid -ErrorAction SilentlyContinue",
            "if ($p) {",
            "  Note ('waiting for ID Badge Designer (process ' + $appPid + ') to close')",
            "  if (-not $p.WaitForExit(60000)) {",
            "    Note 'it had not closed after 60 s - stopping it'",
            "    Stop-Process -Id $appPid -Force -ErrorAction SilentlyContinue",
            "    [void]$p.WaitForExit(10000)",
            "  }",
            "}",
            "foreach ($q in (AppRunning)) {",
            "  $win = $q.MainWindowHandle -ne [IntPtr]::Zero",
            "  Note ('still running from the program folder: ' + $q.Path + ' (process ' + $q.Id + $(if ($win) { ', with a window' } else { ', no window' }) + ')')",
            "  try { if ($win) { [void]$q.CloseMainWindow(); [void]$q.WaitForExit(15000) } } catch { }",
            "  if (-not $q.HasExited) { Stop-Process -Id $q.Id -Force -ErrorAction SilentlyContinue; [void]$q.WaitForExit(10000); Note ('stopped process ' + $q.Id) }",
            "}",
            "$code = $null",
            "try {",
            "  Note 'starting the installer'",
            "  $s = Start-Process -FilePath $setup -ArgumentList $setupArgs -PassThru -ErrorAction Stop",
            "  $null = $s.Handle",
            "  $s.WaitForExit()",
            "  $code = $s.ExitCode",
            "} catch { Note ('the installer did not start: ' + $_.Exception.Message); $code = -1 }",
            "Note ('setup exit code ' + $code)",
            "if ($relaunch -and $appDir -ne '' -and ($code -is [int])) {",
            "  $exe = Join-Path $appDir 'GarmeDor.exe'",
            "  $started = $false",
            "  if ($code -eq 0) { for ($i = 0; $i -lt 20 -and -not $started; $i++) { if (@(AppRunning).Count -gt 0) { $started = $true } else { Start-Sleep -Seconds 1 } } }",
            "  if (-not $started -and (Test-Path -LiteralPath $exe)) {",
            "    Note $(if ($code -eq 0) { 'the new version had not started - starting it' } else { 'the update did not install - starting the installed version again' })",
            "    Start-Process -FilePath $exe -WorkingDirectory $appDir",
            "  }",
            "}"}) + "\n";
    }

    /**
     * State and log text of the most recent installer start, read back from the
     * launcher log (<log>.launch.txt) when the dialog opens.
     *
     * @return [state, failure text, version]; state is "", "installing" (the
     *         helper is still running - the update is mid-flight) or "failed"
     *         (the helper finished without success; the text says why)
     */
    public static List<Object> lastInstall(String log) {
        List<Object> result = new ArrayList<>(Arrays.asList("", "", ""));
        try {
            File launch = new File(log + ".launch.txt");
            if (!launch.isFile() || launch.length() == 0) return result;
            String text = new String(java.nio.file.Files.readAllBytes(launch.toPath()),
                    StandardCharsets.ISO_8859_1).replace("\r", "");
            var version = java.util.regex.Pattern.compile(
                    "installing \\S*?(\\d+\\.\\d+\\.\\d+)").matcher(text);
            result.set(2, version.find() ? version.group(1) : "");
            var code = java.util.regex.Pattern.compile(
                    "setup exit code (-?\\d+)").matcher(text);
            if (!code.find()) {
                // no exit code yet: the helper may still be running
                var pid = java.util.regex.Pattern.compile(
                        "helper (\\d+):").matcher(text);
                if (pid.find()) {
                    // When the process's command cannot be read, it is counted as the helper.
                    Optional<ProcessHandle> helper = ProcessHandle.of(Long.parseLong(pid.group(1)));
                    // a reused pid may belong to an unrelated process - the helper is PowerShell
                    if (helper.isPresent() && helper.get().isAlive()
                            && helper.get().info().command()
                                    .map(c -> c.toLowerCase().matches(".*(powershell|pwsh).*"))
                                    .orElse(true)) {
                        result.set(0, "installing");
                        result.set(1, "ID Badge Designer " + result.get(2)
                                + " is being installed. If Windows is asking for permission,"
                                + " click the flashing shield on the taskbar and allow it."
                                + " Save your work: this window closes when the update"
                                + " installs, and the new version starts by itself.");
                    }
                }
                // Returning here writes no .seen stamp, so the finished run is still reported on a
                // later call.
                return result;
            }
            // Report each finished install to the diagnostics file only once.
            File reported = new File(log + ".seen");
            // lastModified:length changes whenever a new helper rewrites the launch file, so each
            // install is reported once.
            String stamp = launch.lastModified() + ":" + launch.length();
            if (reported.isFile() && new String(java.nio.file.Files.readAllBytes(reported.toPath()),
                    StandardCharsets.UTF_8).trim().equals(stamp)) return result;
            java.nio.file.Files.write(reported.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
            int exit = Integer.parseInt(code.group(1));
            Diagnostics.write("[Update] last install (" + (exit == 0 ? "finished" : "did not finish")
                    + "): " + text.trim().replace("\n", " | "));
            if (exit == 0) return result;
            result.set(0, "failed");
            result.set(1, installProblem(exit, text, new File(log)));
            return result;
        } catch (Exception e) {
            Diagnostics.write("[Update] last install: " + e);
            return result;
        }
    }

    /**
     * The customer-facing version of a failed install, built from what the
     * helper and the installer log actually reported.
     */
    static String installProblem(int exit, String scriptLog, File installerLog) {
        if (exit == -1) {
            var reason = java.util.regex.Pattern.compile("the installer did not start: (.*)")
                    .matcher(scriptLog);
            return "the installer did not start" + (reason.find() ? ": " + reason.group(1).trim() : "");
        }
        // an installer log older than this install's start belongs to an earlier run
        long start = 0;
        var started = java.util.regex.Pattern.compile(
                "(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)  starting the installer").matcher(scriptLog);
        if (started.find()) {
            try {
                // The note's time is local, so it is read in the system zone.
                start = java.time.LocalDateTime.parse(started.group(1).replace(' ', 'T'))
                        .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (Exception ignored) { /* fall back to accepting any installer log */ }
        }
        String setupLog = "";
        try {
            // A 2000 ms margin allows for the note's whole-second precision. With no start time
            // found, any installer log is accepted.
            if (installerLog.isFile() && installerLog.lastModified() >= start - 2000) {
                setupLog = new String(java.nio.file.Files.readAllBytes(installerLog.toPath()),
                        StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) { /* unreadable - treat as no report */ }
        if (setupLog.isEmpty())
            return "Windows' permission to install was not given, or the installer could not start (exit code " + exit + ")";
        if (setupLog.contains("could not be shut down")) {
            // INNO's RestartManager found a program it is told to close that it
            // could not shut down - name it, and say what stands in the way
            var names = new java.util.LinkedHashSet<String>();
            var app = java.util.regex.Pattern.compile(
                    "RestartManager found an application using one of our files: ([^\\r\\n]+)").matcher(setupLog);
            while (app.find()) names.add(app.group(1).trim());
            return "Windows could not close " + (names.isEmpty() ? "a program using its files"
                    : String.join(", ", names)) + " - close every ID Badge Designer window, then use Restart to update again";
        }
        if (exit == 2 || exit == 5 || setupLog.contains("User canceled"))
            return "the installation was cancelled (exit code " + exit + ")";
        return "the installer stopped (exit code " + exit + ") - see " + installerLog.getAbsolutePath();
    }

    /**
     * .msi update: a detached PowerShell helper waits until the app is gone,
     * then msiexec runs elevated (/passive: progress window only) and the app
     * is started again if asked. The desktop shortcut setting of the original
     * install is read from the app's registry key and carried over.
     */
    static String installMsi(String msi, boolean relaunch, String log) {
        try {
            long pid = ProcessHandle.current().pid();
            String installDir = installedAt();
            // The shortcut is carried over only when the registry shows 0x1, the form reg query
            // prints a DWORD in.
            String msiArgs = "/i \"" + msi + "\" /passive /norestart"
                    + (msiRegistry().getOrDefault("desktopshortcut", "")
                        .equalsIgnoreCase("0x1") ? " DESKTOPSHORTCUT=1" : "")
                    + " /l*v \"" + log + "\"";
            StringBuilder script = new StringBuilder();
            // wait until this app has exited, so its files are free
            script.append("Wait-Process -Id ").append(pid).append(" -ErrorAction SilentlyContinue; ")
                  // -Verb RunAs: only msiexec runs elevated
                  .append("try { $p = Start-Process -FilePath 'msiexec.exe' -ArgumentList ")
                  .append(psq(msiArgs)).append(" -Verb RunAs -Wait -PassThru; 'msiexec exit code ' + $p.ExitCode } catch { 'msiexec not started: ' + $_.Exception.Message }; ");
            // The app is started again whatever msiexec returned, including after a cancelled
            // prompt.
            if (relaunch && !installDir.isEmpty()) {
                script.append("Start-Process -FilePath ")
                      .append(psq(new File(installDir, "GarmeDor.exe").getAbsolutePath()))
                      .append(" -WorkingDirectory ").append(psq(installDir));
            }
            new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle",
                            "Hidden", "-Command", script.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(log + ".launch.txt"))
                    .start();
            Diagnostics.write("[Update] MSI update scheduled: "
                    + new File(msi).getName()
                    + " - Windows asks for permission, then it installs"
                    + (relaunch ? " and ID Badge Designer starts again" : ""));
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** Single quotes for PowerShell literals: command text from outside sources
     *  (paths, arguments) must never be able to escape its quoting. */
    static String psq(String s) {
        // Doubling is PowerShell's escape inside single quotes: it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * Verifies the app in the disk image now (code signature, Developer ID team
     * and Gatekeeper acceptance), then hands the update to a small helper that
     * runs after this app has quit: it copies the new app over the installed
     * bundle, keeps the old one if that fails, and reopens it if asked.
     */
    public static String installMac(String dmg, String appPath, String teamId,
                                    boolean relaunch, String log) {
        String volume = "";
        try {
            volume = attach(dmg);
            File app = new File(volume, new File(appPath).getName());
            if (!app.isDirectory()) {
                // The first .app in the image is used when the name differs. listFiles gives no
                // fixed order.
                var apps = new File(volume).listFiles((d, n) -> n.endsWith(".app"));
                if (apps == null || apps.length == 0) return "no app in the update";
                app = apps[0];
            }
            String signature = runCommand(30, "codesign", "--verify", "--deep",
                    "--strict", app.getAbsolutePath());
            // runCommand returns "" for a successful codesign --verify and the tool's output
            // otherwise.
            if (!signature.isEmpty()) return "the update's signature is not valid: " + signature;
            String details = runCommand(30, "codesign", "-dv", app.getAbsolutePath());
            // codesign -dv prints its details on stderr. runCommand merges stderr into the output,
            // so the TeamIdentifier line is found.
            if (!details.contains("TeamIdentifier=" + teamId)) {
                return "the update is not signed by ExampleSoft (" + teamId + ")";
            }
            String gatekeeper = runCommand(60, "spctl", "-a", "-t", "exec", "-vv",
                    app.getAbsolutePath());
            if (!gatekeeper.contains("accepted")) {
                return "macOS does not accept the update: " + gatekeeper;
            }
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            // The image is detached even on an early return. The helper attaches the dmg again
            // itself, so the file has to stay until the app has quit.
            if (!volume.isEmpty()) {
                try { runCommand(30, "hdiutil", "detach", volume, "-quiet"); }
                catch (Exception ignored) {}
            }
        }
        try {
            File script = new File(log, "install-update.sh");
            // The helper gets pid, dmg, app path and reopen flag as $1..$4, in the order the
            // ProcessBuilder below passes them. awk takes the last tab-separated field of the
            // /Volumes/ line as the mount point.
            java.nio.file.Files.write(script.toPath(),
                    ("#!/bin/bash\nPID=\"$1\"; DMG=\"$2\"; APP=\"$3\"; REOPEN=\"$4\"\n"
                    + "while kill -0 \"$PID\" 2>/dev/null; do sleep 0.5; done\n"
                    + "VOL=$(hdiutil attach \"$DMG\" -nobrowse -readonly | awk -F'\\t' '/\\/Volumes\\//{print $NF}' | tail -1)\n"
                    + "NEW=\"$VOL/$(basename \"$APP\")\"\n"
                    + "[ -d \"$NEW\" ] || NEW=$(ls -d \"$VOL\"/*.app | head -1)\n"
                    + "if [ -d \"$NEW\" ]; then\n"
                    + "  rm -rf \"$APP.old\"\n"
                    + "  if mv \"$APP\" \"$APP.old\" && ditto \"$NEW\" \"$APP\"; then rm -rf \"$APP.old\"; echo updated;"
                    + " else rm -rf \"$APP\"; mv \"$APP.old\" \"$APP\"; echo 'update failed - old version kept'; fi\n"
                    + "fi\nhdiutil detach \"$VOL\" -quiet\n"
                    + "[ \"$REOPEN\" = \"1\" ] && open \"$APP\"\n").getBytes(StandardCharsets.UTF_8));
            new ProcessBuilder("/usr/bin/nohup", "/bin/bash", script.getAbsolutePath(),
                    String.valueOf(ProcessHandle.current().pid()), dmg, appPath,
                    relaunch ? "1" : "0")
                    .redirectErrorStream(true)
                    .redirectOutput(new File(log, "install-update.log"))
                    .start();
            Diagnostics.write("[Update] verified " + new File(dmg).getName()
                    + " - it replaces " + appPath + " when the app closes");
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Hands a downloaded signed .pkg to a helper that runs once the app has
     * quit. The package is verified before anything elevates: its Developer ID
     * Installer signature and team, and macOS's own Gatekeeper acceptance for
     * installers (spctl --type install). The install then runs through
     * osascript's administrator prompt, and the app is reopened if asked.
     */
    public static String installMacPkg(String pkg, String appPath, String newAppPath,
                                       String teamId, boolean relaunch, String log,
                                       String version) {
        try {
            String signature = runCommand(30, "/usr/sbin/pkgutil", "--check-signature", pkg);
            if (!signature.contains("Developer ID Installer:")
                    || !signature.contains("(" + teamId + ")")) {
                return "the update is not signed by ExampleSoft (" + teamId + "): "
                        + signature.replaceAll("\\s+", " ");
            }
            String accepted = runCommand(60, "/usr/sbin/spctl", "-a", "-vv", "-t", "install", pkg);
            if (!accepted.contains("accepted")) {
                return "macOS does not accept the update: " + accepted.replaceAll("\\s+", " ");
            }
            File script = new File(log, "install-update.sh");
            // Path and version reach osascript as argv, not inside the script text, and the path
            // reaches the shell only through "quoted form of".
            java.nio.file.Files.write(script.toPath(),
                    ("#!/bin/bash\n# ID Badge Designer update (installer package) - runs once the app has closed\n"
                    + "PID=\"$1\"; PKG=\"$2\"; APP=\"$3\"; NEWAPP=\"$4\"; REOPEN=\"$5\"; VER=\"$6\"\n"
                    + "while kill -0 \"$PID\" 2>/dev/null; do sleep 0.5; done\n"
                    + "echo \"$(date '+%Y-%m-%d %H:%M:%S') installing $(basename \"$PKG\")\"\n"
                    // admin prompt that says what the password is for
                    + "/usr/bin/osascript -e 'on run argv' -e 'do shell script \"/usr/sbin/installer -pkg \" & quoted form of (item 1 of argv) & \" -target /\" with prompt (\"ID Badge Designer \" & (item 2 of argv) & \""
                    + " is ready to install. Enter your Mac password to install it - ID Badge Designer opens again afterwards.\")"
                    + " with administrator privileges' -e 'end run' \"$PKG\" \"$VER\"\n"
                    + "RC=$?\nif [ $RC -eq 0 ]; then echo updated;"
                    + " else echo \"not installed (exit $RC - password cancelled or the installer failed) - the installed version is kept\"; fi\n"
                    // the bundle path may have changed when the name changed
                    + "if [ \"$REOPEN\" = \"1\" ]; then\n"
                    + "  if [ -d \"$NEWAPP\" ]; then open \"$NEWAPP\"; elif [ -d \"$APP\" ]; then open \"$APP\"; fi\n"
                    + "fi\n").getBytes(StandardCharsets.UTF_8));
            // Argument order must match $1..$6 in the script: pid, pkg, app, new app, reopen flag,
            // version.
            new ProcessBuilder("/usr/bin/nohup", "/bin/bash", script.getAbsolutePath(),
                    String.valueOf(ProcessHandle.current().pid()), pkg, appPath,
                    newAppPath, relaunch ? "1" : "0", version)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(log, "install-update.log"))
                    .start();
            Diagnostics.write("[Update] verified " + new File(pkg).getName() + " (Developer ID Installer "
                    + teamId + ", accepted by macOS) - it installs once the app has closed, after the Mac's password"
                    + (relaunch ? ", then the app opens again" : ""));
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    static String attach(String dmg) throws Exception {
        // The mount point is the text from "/Volumes/" to the end of the first line that contains
        // it.
        for (String line : runCommand(120, "hdiutil", "attach", dmg, "-nobrowse", "-readonly").split("\n")) {
            int at = line.indexOf("/Volumes/");
            if (at >= 0) return line.substring(at).trim();
        }
        throw new IOException("the update disk image could not be opened");
    }

    static String runCommand(int seconds, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        var output = new ByteArrayOutputStream();
        // Output is drained on its own thread so a full pipe cannot stall the command until the
        // timeout.
        Thread drain = new Thread(() -> {
            try (InputStream in = p.getInputStream()) { in.transferTo(output); }
            catch (IOException ignored) {}
        });
        drain.start();
        // When the time runs out the process is killed and the call throws. It returns no partial
        // output.
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException(command[0] + " did not finish");
        }
        // The drain gets up to 2 s more to collect the rest of the output.
        drain.join(2000);
        String text = output.toString(StandardCharsets.UTF_8).trim();
        // codesign --verify: empty when the signature is valid, its output otherwise
        return command[0].equals("codesign") && command.length > 1 && command[1].equals("--verify")
                ? (p.exitValue() == 0 ? "" : text) : text;
    }
}
