package org.wso2.ws.dataservice.ide.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;
import org.wso2.ws.dataservice.ide.server.GlobalAdminServiceStub;

/**
 * Deploys a data service configuration to a remote server (serverUrl is http(s)://host[:port]):
 * logs in, uploads the .dbs, asks whether the service is listed and gives its try-it page. No
 * SWT: the wizard calls it on its worker thread.
 */
public class WSASUploadServiceRequestUtil {

    private static WSASUploadServiceRequestUtil instance = null;

    public static WSASUploadServiceRequestUtil getInstance() {
        if (instance == null) {
            instance = new WSASUploadServiceRequestUtil();
        }
        return instance;
    }

    /**
     * Logs in as user and uploads the file as serviceName.dbs with the session of that login.
     * Returns the HTTP status of a refused login, otherwise that of the upload (200 once stored).
     */
    public int sendUploadFileToWSAS(File file, String serviceName, String serverUrl, String user, String password)
            throws Exception {
        SSLSocketFactory socketFactory = getSocketFactory(serverUrl);
        GlobalAdminServiceStub.LoginResponse login = new GlobalAdminServiceStub(serverUrl + "/services/AdminService",
                socketFactory).login(user, password);
        if (!login.get_return()) {
            // a login refused with 200 must not read as success
            return login.getStatusCode() == HttpURLConnection.HTTP_OK ? HttpURLConnection.HTTP_UNAUTHORIZED : login.getStatusCode();
        }
        HttpURLConnection connection = openConnection(serverUrl + "/fileupload?filename="
                + URLEncoder.encode(serviceName + ".dbs", "UTF-8"), socketFactory);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml");
        connection.setRequestProperty("Cookie", login.getSessionCookie());
        OutputStream out = connection.getOutputStream();
        Files.copy(file.toPath(), out);
        out.close();
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    /**
     * True when the server lists the service (one name a line at /services/); false when it does
     * not or cannot be asked.
     */
    public boolean isServiceDeployedCorrectly(String serviceName, String serverUrl) {
        try {
            HttpURLConnection connection = openConnection(serverUrl + "/services/", getSocketFactory(serverUrl));
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            boolean listed = false;
            String line;
            while ((line = reader.readLine()) != null) {
                listed |= line.equals(serviceName);
            }
            reader.close();
            return listed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The service's try-it page; the page needs no login.
     */
    public String getTryItUrl(String serviceName, String serverUrl, String user, String password) {
        return serverUrl + "/services/" + serviceName + "?tryit";
    }

    private HttpURLConnection openConnection(String url, SSLSocketFactory socketFactory) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (socketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        return connection;
    }

    /**
     * For an https server, trusts the trust store set in the wizard; null (the JVM's default trust)
     * for http or when none is set.
     */
    private SSLSocketFactory getSocketFactory(String serverUrl) throws Exception {
        if (!serverUrl.toLowerCase().startsWith("https:")) {
            return null;
        }
        PersistantDataServiceContext context = PersistantDataServiceContext.getInstance();
        if (context.getTrustStoreFilePath().equals("")) {
            return null;
        }
        KeyStore trustStore = KeyStore.getInstance(new File(context.getTrustStoreFilePath()),
                context.getTrustStoreFilePassword().toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }
}
