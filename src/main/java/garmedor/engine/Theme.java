package garmedor.engine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The desktop's light/dark preference. */
final class Theme {
    private Theme() {}

    /** True when the desktop asks for a dark colour scheme (GNOME-style setting, read with
     *  gsettings); false when it does not, or when there is no such setting. Never throws. */
    static boolean systemDark() {
        try {
            Process p = new ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", "color-scheme")
                    .redirectErrorStream(true).start();
            if (!p.waitFor(3, TimeUnit.SECONDS)) { p.destroyForcibly(); return false; }
            try (InputStream in = p.getInputStream()) {
                return p.exitValue() == 0 && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("dark");
            }
        } catch (Exception e) {
            return false;
        }
    }
}
