package licenceserver;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server (and the sharing calls made to the same server).
 * It answers every request under any path (check, trial, activate, deactivate, register, verify,
 * resend, sharing's operations...) with a refusal in the shape licence._post reads:
 * HTTP 403 and {"ok":false,"code":"refused","error":"..."}. It never issues a token.
 *
 * Start: java stubs/licenceserver/LicenceServer.java [port]   (default 18771, localhost only)
 * Point the program at it: -Dgarmedor.licenceApi=http://127.0.0.1:18771/licence/api/
 */
public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18771;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            ex.getRequestBody().readAllBytes();
            System.out.println(ex.getRequestMethod() + " " + path + " refused");
            byte[] out = ("{\"ok\":false,\"code\":\"refused\",\"error\":\"The licence server refuses this request ("
                    + op.replaceAll("[^A-Za-z0-9_-]", "") + ")\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(403, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + port + "/licence/api/ (refuses everything)");
    }
}
