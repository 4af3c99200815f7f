/*
 * Runs the generated SOAP client against a local server process started once for the class, then
 * checks what that process printed or stored. startStandIn launches DataServicesServer.java on
 * free HTTP and HTTPS ports, with its output in out.txt under a temp folder, and waits for its
 * ready line. Each test counts the "-> automation result" lines before its call and compares only
 * the lines added after it, so the tests pass in any order.
 */
package org.wso2.ws.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client against the stand-in server (stubs/DataServicesServer.java), started here on free
 * ports; the stand-in prints one line per test result id it updates.
 */
public class UpdateResultsServiceTest {

    private static Process server;
    private static File dir;
    private static int httpPort;

    @BeforeClass
    public static void startStandIn() throws Exception {
        dir = Files.createTempDirectory("stand-in").toFile();
        httpPort = freePort();
        // The current JVM's java binary runs the .java source directly; the relative stubs path
        // resolves against the working directory, and stderr is merged so output() sees startup
        // errors too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("../stubs/DataServicesServer.java").getAbsolutePath(), "--http-port=" + httpPort,
                "--https-port=" + freePort(), "--dir=" + dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        // Polls at most 600 times at 100 ms, about a minute, and stops early if the process exits.
        for (int i = 0; i < 600 && server.isAlive() && !output().contains("stand-in on"); i++) {
            Thread.sleep(100);
        }
        assertTrue("stand-in did not start: " + output(), server.isAlive() && output().contains("stand-in on"));
        // Set only after startup, since the truststore is read from the temp folder the server was
        // given.
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.jks").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed before the server binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String output() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "UTF-8");
    }

    private static List<String> updates() throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : output().split("\n")) {
            if (line.contains("-> automation result")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static UpdateResultsService service() throws Exception {
        return new UpdateResultsService(new URL("http://localhost:" + httpPort + "/services/UpdateResultsService?wsdl"));
    }

    private static void assertUpdated(int before, String... lines) throws Exception {
        List<String> all = updates();
        assertEquals(Arrays.asList(lines), all.subList(before, all.size()));
    }

    @Test
    public void soap11EndpointSendsTheResultForEveryIdInOrder() throws Exception {
        int before = updates().size();
        service().getSOAP11Endpoint().updateTestResult(2, Arrays.asList(13, 11, 12));
        assertUpdated(before, "SOAP11Endpoint: test result 13 -> automation result 2",
                "SOAP11Endpoint: test result 11 -> automation result 2",
                "SOAP11Endpoint: test result 12 -> automation result 2");
    }

    @Test
    public void secureSoap11EndpointSendsOverHttps() throws Exception {
        int before = updates().size();
        service().getSecureSOAP11Endpoint().updateTestResult(1, Arrays.asList(21, 22));
        assertUpdated(before, "SecureSOAP11Endpoint: test result 21 -> automation result 1",
                "SecureSOAP11Endpoint: test result 22 -> automation result 1");
    }

    @Test
    public void nullResultTravelsAsNilAndReplacesTheLatest() throws Exception {
        UpdateResultsServicePortType port = service().getSOAP11Endpoint();
        port.updateTestResult(3, Arrays.asList(31));
        port.updateTestResult(null, Arrays.asList(31));
        // The second call, with a null result, must leave 31 stored as nil instead of the earlier
        // 3.
        List<String> stored = Files.readAllLines(new File(dir, "results.properties").toPath());
        assertTrue(stored.toString(), stored.contains("31=nil"));
    }
}
