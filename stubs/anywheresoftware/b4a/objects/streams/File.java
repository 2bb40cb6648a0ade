// Stand-in for the B4J runtime, written from the callers: file access; DirAssets is read from the classpath root.
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class File {
    private static final String ASSETS = "AssetsDir";

    public static String getDirAssets() {
        return ASSETS;
    }

    public static String getDirTemp() {
        return System.getProperty("java.io.tmpdir");
    }

    private static java.io.File f(String dir, String name) {
        return name.isEmpty() ? new java.io.File(dir) : new java.io.File(dir, name);
    }

    private static String res(String name) {
        return name.replace('\\', '/').replaceFirst("^/+", "");
    }

    public static String Combine(String dir, String name) {
        return new java.io.File(dir, name).toString();
    }

    public static boolean Exists(String dir, String name) {
        if (ASSETS.equals(dir))
            return File.class.getClassLoader().getResource(res(name)) != null;
        return f(dir, name).exists();
    }

    public static boolean IsDirectory(String dir, String name) {
        return f(dir, name).isDirectory();
    }

    public static void MakeDir(String parent, String dir) {
        f(parent, dir).mkdirs();
    }

    public static boolean Delete(String dir, String name) {
        return f(dir, name).delete();
    }

    public static long Size(String dir, String name) {
        return f(dir, name).length();
    }

    public static String GetName(String path) {
        return new java.io.File(path).getName();
    }

    public static String GetFileParent(String path) {
        String p = new java.io.File(path).getParent();
        return p == null ? "" : p;
    }

    public static String GetUri(String dir, String name) {
        if (ASSETS.equals(dir)) {
            java.net.URL u = File.class.getClassLoader().getResource(res(name));
            return u == null ? "file:" + res(name) : u.toExternalForm();
        }
        return f(dir, name).toURI().toString();
    }

    public static List ListFiles(String dir) {
        List l = new List();
        l.Initialize();
        String[] names = new java.io.File(dir).list();
        // A folder that cannot be listed gives an empty, initialized list in this stub, unlike
        // B4J, whose File.ListFiles returns an uninitialized list in that case.
        if (names != null)
            for (String n : names)
                l.Add(n);
        return l;
    }

    public static InputStreamWrapper OpenInput(String dir, String name) throws IOException {
        InputStreamWrapper w = new InputStreamWrapper();
        w.setObject(open(dir, name));
        return w;
    }

    private static InputStream open(String dir, String name) throws IOException {
        if (ASSETS.equals(dir)) {
            InputStream in = File.class.getClassLoader().getResourceAsStream(res(name));
            if (in == null)
                throw new java.io.FileNotFoundException("asset not found: " + name);
            return in;
        }
        return new java.io.FileInputStream(f(dir, name));
    }

    public static byte[] ReadBytes(String dir, String name) throws IOException {
        try (InputStream in = open(dir, name)) {
            return in.readAllBytes();
        }
    }

    public static void WriteBytes(String dir, String name, byte[] data) throws IOException {
        Files.write(f(dir, name).toPath(), data);
    }

    public static String ReadString(String dir, String name) throws IOException {
        String s = new String(ReadBytes(dir, name), StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    public static void WriteString(String dir, String name, String text) throws IOException {
        WriteBytes(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    public static List ReadList(String dir, String name) throws IOException {
        List l = new List();
        l.Initialize();
        String s = ReadString(dir, name);
        if (s.isEmpty())
            return l;
        for (String line : s.split("\r?\n", -1))
            l.Add(line);
        if (s.endsWith("\n"))
            l.RemoveAt(l.getSize() - 1);
        return l;
    }

    public static void Copy(String dirSrc, String nameSrc, String dirDst, String nameDst) throws IOException {
        try (InputStream in = open(dirSrc, nameSrc)) {
            Files.copy(in, f(dirDst, nameDst).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
    }
}
