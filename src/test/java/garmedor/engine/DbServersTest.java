/*
 * Runs the engine's database jobs against live MariaDB, PostgreSQL and ODBC sources, each test
 * skipped through assumeTrue when its server or ODBC setup is absent. Every job goes through
 * dbStart, which returns an id, then dbDone is polled and dbResult read, as job wraps it. The
 * parameterized test runs an add, save, fetch and delete cycle on one cardholders table per
 * driver; the ODBC test lists DSNs and reads through them; the last two check how SQL Server
 * addresses are shown and found over UDP.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The source jobs on the servers stubs/dbservers/setup.sh starts (MariaDB, PostgreSQL, unixODBC DSNs). */
class DbServersTest {
    /**
     * Polls every 20 ms with no time limit, so a job that never finishes hangs the test.
     */
    private static Object job(String op, Object... args) throws Exception {
        int id = Engine.dbStart(op, List.of(args));
        while (!Engine.dbDone(id)) Thread.sleep(20);
        return Engine.dbResult(id);
    }

    /**
     * The CSV columns are split on '!' because the SQL lists its columns with commas.
     */
    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @CsvSource(delimiter = '!', value = {
        "org.mariadb.jdbc.Driver!jdbc:mariadb://127.0.0.1:3306/garmedor_test?connectTimeout=10000&allowPublicKeyRetrieval=true"
            + "!SELECT `EmployeeID`, `FirstName`, `LastName`, `Department` FROM `cardholders`",
        "org.postgresql.Driver!jdbc:postgresql://127.0.0.1:5432/garmedor_test?connectTimeout=10&stringtype=unspecified"
            + "!SELECT \"employeeid\" AS \"EmployeeID\", \"firstname\" AS \"FirstName\", \"lastname\" AS \"LastName\","
            + " \"department\" AS \"Department\" FROM \"public\".\"cardholders\"",
        "garmedor.engine.OdbcJdbc!jdbc:odbc:garmedor_sqlite!SELECT EmployeeID, FirstName, LastName, Department FROM cardholders"})
    void loadsSavesAddsAndDeletesOnAServer(String drv, String url, String sql) throws Exception {
        // The test job returns an empty string on success; anything else skips this run.
        assumeTrue("".equals(job("test", drv, url, "garmedor", "garmedor")), "no server: run stubs/dbservers/setup.sh");
        // Removes a T900 left by an earlier failed run, so the insert below meets no existing key.
        job("delete", drv, url, "garmedor", "garmedor", sql, "EmployeeID", List.of("T900"));
        // other tests may have added people to the same table: counts are taken against what is there
        Object before = job("count", drv, url, "garmedor", "garmedor", sql);
        // With false, fetch returns data rows only, no header, so size is the row count.
        int rowsBefore = ((List<Object>) job("fetch", drv, url, "garmedor", "garmedor", sql, false)).size();
        assertTrue(((List<String>) job("list", drv, url, "garmedor", "garmedor", "tables", "")).stream()
                .anyMatch(t -> t.endsWith("|cardholders|TABLE")));
        // insertmany reports each row as status|key.
        assertEquals(List.of("ok|T900"), job("insertmany", drv, url, "garmedor", "garmedor", sql, "EmployeeID",
                List.of(Map.of("EmployeeID", "T900", "FirstName", "Tess", "LastName", "Row", "Department", "QA"))));
        // save takes the key, the new values and the values read before, and returns the key it
        // saved.
        assertEquals("T900", job("save", drv, url, "garmedor", "garmedor", sql, "EmployeeID", "T900",
                Map.of("LastName", "Moved"), Map.of("LastName", "Row")));
        List<Object> rows = (List<Object>) job("fetch", drv, url, "garmedor", "garmedor", sql + " ORDER BY 1", false);
        assertEquals(rowsBefore + 1, rows.size());
        assertArrayEquals(new Object[] { "T900", "Tess", "Moved", "QA" },
                (Object[]) rows.stream().filter(r -> "T900".equals(((Object[]) r)[0])).findFirst().get());
        // delete returns how many rows went.
        assertEquals(1, job("delete", drv, url, "garmedor", "garmedor", sql, "EmployeeID", List.of("T900")));
        assertEquals(before, job("count", drv, url, "garmedor", "garmedor", sql));
        assertTrue(((String) job("addcolumn", drv, url, "garmedor", "garmedor", sql, "Notes")).contains("Notes"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsOdbcSourcesAndQueriesThemThroughOdbcJdbc() throws Exception {
        String ini = System.getenv("ODBCSYSINI");
        assumeTrue(ini != null && new java.io.File(ini, "odbc.ini").isFile(), "ODBCSYSINI: run stubs/dbservers/setup.sh");
        List<String> dsns = Engine.odbcSources();
        // Each DSN comes back as one pipe-joined row; its first field is what odbcTakeover takes.
        assertTrue(dsns.stream().anyMatch(r -> r.matches("[^|]*\\|garmedor_pgsql\\|PostgreSQL Unicode\\|system\\|64\\|pgsql\\|yes\\|unixODBC")), dsns.toString());
        String pg = dsns.stream().filter(r -> r.contains("|garmedor_pgsql|")).findFirst().get().split("\\|")[0];
        assertTrue(Engine.odbcTakeover(pg).containsAll(List.of("kind=pgsql", "server=127.0.0.1", "port=5432", "database=garmedor_test")));
        for (String dsn : new String[] { "garmedor_sqlite", "garmedor_mariadb", "garmedor_pgsql" }) {
            List<Object> rows = (List<Object>) job("fetch", "garmedor.engine.OdbcJdbc", "jdbc:odbc:" + dsn, "", "",
                    "SELECT EmployeeID, LastName FROM cardholders WHERE EmployeeID LIKE 'E%' ORDER BY 1", false);
            assertEquals(4, rows.size(), dsn);
            // Index 2 is the third data row, since fetch with false returns no header.
            assertArrayEquals(new Object[] { "E1002", "Okafor" }, (Object[]) rows.get(2), dsn);
        }
    }

    @Test
    void showsASqlServerUrlAsHostInstanceAndPort() {
        List<String> a = Engine.sourceAddress("jdbc", "jdbc:sqlserver://;serverName=127.0.0.1;instanceName=SQLEXPRESS;"
                + "portNumber=1500;databaseName=hr;encrypt=false;trustServerCertificate=true;loginTimeout=10");
        // Host, instance and port are joined as host\instance:port.
        assertEquals(List.of("127.0.0.1\\SQLEXPRESS:1500", "MSSQL", "1"), a.subList(0, 3));
    }

    @Test
    void findsSqlServersFromABrowserReply() throws Exception {
        // Answers the discovery probe from a loopback UDP socket on a free port.
        try (DatagramSocket browser = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    DatagramPacket ask = new DatagramPacket(new byte[16], 16);
                    browser.receive(ask);
                    byte[] body = ("ServerName;DB1;InstanceName;SQLEXPRESS;IsClustered;No;Version;16.0.1000.6;tcp;1433;;"
                            + "ServerName;DB1;InstanceName;MSSQLSERVER;Version;15.0.2000.5;tcp;1500;;").getBytes(StandardCharsets.US_ASCII);
                    // The reply is one type byte, the body length as two bytes low first, then the
                    // ASCII body.
                    byte[] reply = new byte[body.length + 3];
                    reply[0] = 0x05;
                    reply[1] = (byte) body.length;
                    reply[2] = (byte) (body.length >> 8);
                    System.arraycopy(body, 0, reply, 3, body.length);
                    // Replies only when the probe's first byte is 0x02; the 16-byte buffer keeps
                    // just the start of a longer probe.
                    if (ask.getData()[0] == 0x02)
                        browser.send(new DatagramPacket(reply, reply.length, ask.getSocketAddress()));
                } catch (Exception ignored) {}
            });
            t.start();
            // Points discovery at this socket; cleared in finally so later tests use the default.
            System.setProperty("garmedor.sqlbrowser", "127.0.0.1:" + browser.getLocalPort());
            try {
                // A default instance named MSSQLSERVER shows as the bare server name, a named one
                // as server\instance, each with port and version.
                assertEquals(List.of("DB1\\SQLEXPRESS|1433|16.0.1000.6", "DB1|1500|15.0.2000.5"), job("discover", 600));
            } finally {
                System.clearProperty("garmedor.sqlbrowser");
            }
        }
    }
}
