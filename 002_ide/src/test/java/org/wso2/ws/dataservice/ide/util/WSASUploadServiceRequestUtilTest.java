/*
 * Starts the DataServicesServer source once per class as a separate Java process, on two free
 * ports and with a fresh temporary folder. It then exercises WSASUploadServiceRequestUtil against
 * that process: uploading a .dbs, reading back the HTTP status, and asking whether the service is
 * deployed. user.home points at the same folder while the tests run, so the trust store setting
 * the context keeps lands there; stopStandIn restores it. The tests share a single server and
 * folder, so each uses its own service name.
 */
package org.wso2.ws.dataservice.ide.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;

/**
 * Remote deployment against the stand-in server (stubs/DataServicesServer.java), started here on
 * free ports with a fresh folder.
 */
public class WSASUploadServiceRequestUtilTest {

    /**
     * The server process, shared by all tests and destroyed after the class.
     */
    private static Process server;
    /**
     * Temporary folder holding the server's log, the uploaded files and the user.home used by the
     * tests.
     */
    private static File dir;
    private static String serverUrl;
    private static String secureServerUrl;
    /**
     * user.home as it was before this class ran, put back in stopStandIn.
     */
    private static String home;

    @BeforeClass
    public static void startStandIn() throws Exception {
        dir = Files.createTempDirectory("stand-in").toFile();
        // Two separate ports, each picked by the operating system and released before the server
        // binds them.
        int httpPort = freePort();
        int httpsPort = freePort();
        serverUrl = "http://localhost:" + httpPort;
        secureServerUrl = "https://localhost:" + httpsPort;
        // the trust store setting is kept under user.home
        home = System.getProperty("user.home");
        // Set before the server starts and before any context writes its settings.
        System.setProperty("user.home", dir.getPath());
        server = startStandIn(dir, httpPort, httpsPort);
    }

    /**
     * Starts the stand-in on these ports with the user deployer (password s3cret), keeping what
     * it is sent in dir.
     */
    public static Process startStandIn(File dir, int httpPort, int httpsPort) throws Exception {
        File out = new File(dir, "out.txt");
        // Runs the current JDK's java launcher on a .java source file, which it compiles and runs
        // directly. The path is relative to the working directory, so the tests expect to run from
        // the module folder. Output and errors are merged into out.txt.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File("../stubs/DataServicesServer.java").getAbsolutePath(), "--http-port=" + httpPort,
                "--https-port=" + httpsPort, "--dir=" + dir, "--user=deployer", "--password=s3cret")
                .redirectErrorStream(true).redirectOutput(out).start();
        // Polls every 100 ms, up to 600 times (about 60 seconds). It stops early once the startup
        // line appears in the log or the process exits.
        for (int i = 0; i < 600 && server.isAlive() && !read(out).contains("stand-in on"); i++) {
            Thread.sleep(100);
        }
        // The failure message carries the whole log, so a startup error is visible.
        assertTrue("stand-in did not start: " + read(out), server.isAlive() && read(out).contains("stand-in on"));
        return server;
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
        // Clears the trust store path that the HTTPS test sets, before user.home is restored.
        PersistantDataServiceContext.getInstance().setTrustStoreFilePath("");
        System.setProperty("user.home", home);
    }

    public static int freePort() throws Exception {
        // Port 0 asks the operating system for any free port; the socket is closed at once so the
        // server can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static String read(File file) throws Exception {
        // Returns an empty string while the server has not yet created its log file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static String get(String url) throws Exception {
        // openStream throws for an error status such as 404, so a successful read proves the page
        // exists.
        InputStream in = new URL(url).openStream();
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }

    private static int upload(String service, String dbs, String password) throws Exception {
        return upload(service, dbs, password, serverUrl);
    }

    private static int upload(String service, String dbs, String password, String url) throws Exception {
        // Each upload writes its own temporary file in the shared folder, in UTF-8.
        File file = File.createTempFile("temp", ".tmp", dir);
        Files.write(file.toPath(), dbs.getBytes("UTF-8"));
        // Returns the HTTP status of the upload, for example 200 on success or 401 when the login
        // is refused.
        return WSASUploadServiceRequestUtil.getInstance().sendUploadFileToWSAS(file, service, url, "deployer",
                password);
    }

    @Test
    public void uploadedDataServiceIsListedWithItsOperations() throws Exception {
        WSASUploadServiceRequestUtil util = WSASUploadServiceRequestUtil.getInstance();
        // Books has not been uploaded yet, so it must not be reported as deployed.
        assertFalse(util.isServiceDeployedCorrectly("Books", serverUrl));
        // A service with two operations, only one of which calls a query.
        assertEquals(200, upload("Books", "<data name=\"Books\"><config/><query id=\"q\"/>"
                + "<operation name=\"listBooks\"><call-query href=\"q\"/></operation><operation name=\"addBook\"/></data>",
                "s3cret"));
        assertTrue(util.isServiceDeployedCorrectly("Books", serverUrl));
        // the try-it page answers (a missing page throws)
        get(util.getTryItUrl("Books", serverUrl, "deployer", "s3cret"));
    }

    @Test
    public void refusedLoginReturnsTheServerCodeAndStoresNothing() throws Exception {
        // A wrong password yields the server's 401 unchanged.
        assertEquals(401, upload("Refused", "<data name=\"Refused\"><operation name=\"op\"/></data>", "wrong"));
        // The server keeps an accepted upload in the folder as <service>.dbs; a refused one leaves
        // no such file.
        assertFalse(new File(dir, "Refused.dbs").exists());
        assertFalse(WSASUploadServiceRequestUtil.getInstance().isServiceDeployedCorrectly("Refused", serverUrl));
    }

    @Test
    public void httpsDeploymentTrustsTheStoreSetInTheWizard() throws Exception {
        // The trust store is a file inside the server's folder, set in the context the way the
        // wizard sets it.
        PersistantDataServiceContext.getInstance().setTrustStoreFilePath(new File(dir, "truststore.jks").getPath());
        PersistantDataServiceContext.getInstance().setTrustStoreFilePassword("changeit");
        // The same upload path, but over the HTTPS port.
        assertEquals(200, upload("Secure", "<data name=\"Secure\"><operation name=\"op\"/></data>", "s3cret",
                secureServerUrl));
        assertTrue(WSASUploadServiceRequestUtil.getInstance().isServiceDeployedCorrectly("Secure", secureServerUrl));
    }
}
