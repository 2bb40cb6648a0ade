package updateserver;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for the vendor's update server. At start it makes an EC P-256 key pair, prints the
 * public key (Base64 X.509, the form Updater.verify reads) and serves:
 *   latest.json      version, minimum, notes, page and one entry per installer kind
 *                    (windows, windowsmsi, mac, macpkg: file, sha256, size, teamId, app)
 *   latest.json.sig  Base64 DER SHA256withECDSA over latest.json's raw bytes
 *   the installer files named in the entries (placeholder bytes) and download.html.
 *
 * Start: java stubs/updateserver/UpdateServer.java [port] [version]   (default 18772 1.22.0, localhost only)
 * Point the program at it: -Dgarmedor.updateApi=http://127.0.0.1:18772/ -Dgarmedor.updateKey=<printed key>
 */
public class UpdateServer {
    public final HttpServer server;
    public final String publicKey;

    public UpdateServer(int port, String version) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = g.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Map<String, byte[]> files = new HashMap<>();
        StringBuilder entries = new StringBuilder();
        for (String[] e : new String[][] {{"windows", ".exe"}, {"windowsmsi", ".msi"}, {"mac", ".dmg"}, {"macpkg", ".pkg"}}) {
            String name = "GarmeDor-" + version + e[1];
            byte[] body = ("placeholder installer " + name + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8);
            files.put(name, body);
            entries.append(",\"").append(e[0]).append("\":{\"file\":\"").append(name).append("\",\"sha256\":\"")
                    .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)))
                    .append("\",\"size\":").append(body.length)
                    .append(",\"teamId\":\"TEAMID1234\",\"app\":\"/Applications/ID Badge Designer.app\"}");
        }
        String notes = version + " (2026-11-02)\\n- Printing: the preview follows the chosen printer's margins (and duplex)."
                + " Large batches start sooner.\\n- Cardholders: fixed search of names with accents\\n- README.md: updated"
                + "\\n\\n1.21.30 (2026-10-28)\\n- Designer: snapping to guides is more precise\\n- fixed a crash when a photo was missing";
        byte[] json = ("{\"version\":\"" + version + "\",\"minimum\":\"1.20.0\",\"notes\":\"" + notes
                + "\",\"page\":\"" + base + "download.html\"" + entries + "}").getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(keys.getPrivate());
        s.update(json);
        files.put("latest.json", json);
        files.put("latest.json.sig", Base64.getEncoder().encode(s.sign()));
        files.put("download.html", ("<html><body><h1>ID Badge Designer " + version + "</h1><p>Installers: "
                + String.join(", ", files.keySet()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] out = files.get(name);
            System.out.println(ex.getRequestMethod() + " /" + name + (out == null ? " 404" : " 200"));
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (out != null) os.write(out);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer u = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 18772,
                args.length > 1 ? args[1] : "1.22.0");
        int port = u.server.getAddress().getPort();
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + "/");
        System.out.println("Public key: " + u.publicKey);
        System.out.println("Start the program with -Dgarmedor.updateApi=http://127.0.0.1:" + port
                + "/ -Dgarmedor.updateKey=" + u.publicKey);
    }
}
