// Stand-in for the B4J runtime, written from the callers: CSV writing and base64.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.objects.collections.List;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    /** Writes headers and rows (each a String array) as CSV; fields with the separator, quotes or line breaks are quoted. */
    public static void SaveCSV2(String dir, String name, char separator, List rows, List headers) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (headers != null && headers.IsInitialized())
            line(sb, headers.getObject().toArray(), separator);
        for (int i = 0; i < rows.getSize(); i++)
            line(sb, (Object[]) rows.Get(i), separator);
        anywheresoftware.b4a.objects.streams.File.WriteString(dir, name, sb.toString());
    }

    private static void line(StringBuilder sb, Object[] fields, char sep) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                sb.append(sep);
            String s = fields[i] == null ? "" : String.valueOf(fields[i]);
            if (s.indexOf(sep) >= 0 || s.contains("\"") || s.contains("\n") || s.contains("\r"))
                s = "\"" + s.replace("\"", "\"\"") + "\"";
            sb.append(s);
        }
        sb.append("\r\n");
    }

    public String EncodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public byte[] DecodeBase64(String data) {
        return java.util.Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
    }
}
