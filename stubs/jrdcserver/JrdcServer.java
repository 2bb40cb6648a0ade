package jrdcserver;

import anywheresoftware.b4a.randomaccessfile.B4XSerializator;
import com.elranex.garmedor.main;
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the jRDC2 remote database connector, the server a "jRDC2 server" data source reads (no registry
 * serves it). Written from the program's caller (datasource._rdcquery) and the B4XSerializator stand-in: a POST to
 * <path>?method=query2 carries a serialized map {command: main._dbcommand, limit, version}; the command's Name is
 * looked up as sql.<Name> in the config file, that SQL runs over JDBC on the config's database, and the answer is a
 * serialized main._dbresult (Columns: name -> index, Rows: Object arrays). An unknown command or method, or a
 * failing query, gets an HTTP error with the reason.
 *
 * Start (after mvn compile; target/classes and the JDBC driver's jar on the class path):
 *   java -cp "target/classes:<jdbc jar>" stubs/jrdcserver/JrdcServer.java [port] [config]
 *   (default 17178 on 127.0.0.1, stubs/jrdcserver/config.properties); a jRDC2 source's link: http://127.0.0.1:17178/rdc
 */
public class JrdcServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 17178;
        Properties config = new Properties();
        try (FileReader r = new FileReader(args.length > 1 ? args[1] : "stubs/jrdcserver/config.properties", StandardCharsets.UTF_8)) {
            config.load(r);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rdc", ex -> {
            byte[] out;
            int status = 200;
            try {
                Map<?, ?> req = (Map<?, ?>) new B4XSerializator().ConvertBytesToObject(ex.getRequestBody().readAllBytes());
                String name = ((main._dbcommand) req.get("command")).Name;
                String sql = config.getProperty("sql." + name);
                if (!"method=query2".equals(ex.getRequestURI().getQuery()) || sql == null)
                    throw new IllegalArgumentException("Unknown method or command: " + ex.getRequestURI().getQuery() + ", " + name);
                main._dbresult res = new main._dbresult();
                res.Initialize();
                res.Columns.Initialize();
                res.Rows.Initialize();
                try (Connection c = DriverManager.getConnection(config.getProperty("url"), config.getProperty("user", ""),
                        config.getProperty("password", ""));
                     PreparedStatement st = c.prepareStatement(sql)) {
                    st.setMaxRows(((Number) req.get("limit")).intValue());
                    ResultSet rs = st.executeQuery();
                    int n = rs.getMetaData().getColumnCount();
                    for (int i = 0; i < n; i++)
                        res.Columns.Put(rs.getMetaData().getColumnLabel(i + 1), i);
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) {
                            Object v = rs.getObject(i + 1);
                            // the serializer's own types pass as they are; decimals, dates and the like as text
                            row[i] = v == null || v instanceof String || v instanceof byte[] || v instanceof Boolean
                                    || v instanceof Integer || v instanceof Long || v instanceof Double || v instanceof Float
                                    ? v : rs.getString(i + 1);
                        }
                        res.Rows.Add(row);
                    }
                }
                System.out.println("query2 " + name + ": " + res.Rows.getSize() + " rows");
                out = new B4XSerializator().ConvertObjectToBytes(res);
            } catch (Exception e) {
                status = e instanceof IllegalArgumentException ? 400 : 500;
                out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                System.out.println("refused: " + e.getMessage());
            }
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("jRDC2 server stand-in on http://127.0.0.1:" + port + "/rdc (" + config.getProperty("url") + ")");
    }
}
