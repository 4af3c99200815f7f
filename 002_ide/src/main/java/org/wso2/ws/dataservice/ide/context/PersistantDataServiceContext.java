package org.wso2.ws.dataservice.ide.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * What is kept from one wizard run to the next: the remote server url, saved credentials, the
 * trust store and the driver jar path of each driver class. It lives in a plain properties file
 * in the user's home folder, so it needs no Eclipse runtime; every change is written at once.
 * The getters return "" when nothing was kept.
 */
public class PersistantDataServiceContext {

    private static final String FILE_NAME = ".dataservice-ide.properties";

    private static final String REMOTE_SERVER_URL = "remote.server.url";

    private static final String USER_NAME = "remote.server.user";

    private static final String PASSWORD = "remote.server.password";

    private static final String TRUST_STORE_FILE_PATH = "truststore.path";

    private static final String TRUST_STORE_FILE_PASSWORD = "truststore.password";

    /**
     * Followed by the driver class name.
     */
    private static final String DATABASE_JAR_PREFIX = "driver.jar.";

    private static PersistantDataServiceContext instance;

    private File file;

    private Properties properties = new Properties();

    /**
     * Reads the file under the current user.home, when there is one.
     */
    PersistantDataServiceContext() {
        file = new File(System.getProperty("user.home"), FILE_NAME);
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized PersistantDataServiceContext getInstance() {
        if (instance == null) {
            instance = new PersistantDataServiceContext();
        }
        return instance;
    }

    private synchronized String get(String key) {
        return properties.getProperty(key, "");
    }

    /**
     * A failed write is printed and the value is kept for this run only. An unchanged value is not
     * written again (the driver jar path is set on every keystroke of the RDBMS dialog).
     */
    private synchronized void set(String key, String value) {
        if (value.equals(properties.getProperty(key))) {
            return;
        }
        properties.setProperty(key, value);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, "Data service wizard settings");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The url of the last successful upload; before the first, the example url on this machine.
     */
    public String getRemoteServerUrl() {
        return properties.getProperty(REMOTE_SERVER_URL, "http://localhost:9763");
    }

    public void setRemoteServerUrl(String url) {
        set(REMOTE_SERVER_URL, url);
    }

    public void setRemoteServerCredentials(String userName, String password) {
        set(USER_NAME, userName);
        set(PASSWORD, password);
    }

    public String getRemoteServerUserName() {
        return get(USER_NAME);
    }

    public String getRemoteServerPassword() {
        return get(PASSWORD);
    }

    public String getTrustStoreFilePath() {
        return get(TRUST_STORE_FILE_PATH);
    }

    public void setTrustStoreFilePath(String path) {
        set(TRUST_STORE_FILE_PATH, path);
    }

    public String getTrustStoreFilePassword() {
        return get(TRUST_STORE_FILE_PASSWORD);
    }

    public void setTrustStoreFilePassword(String password) {
        set(TRUST_STORE_FILE_PASSWORD, password);
    }

    public String getDatabaseJarFilePath(String driverClass) {
        return get(DATABASE_JAR_PREFIX + driverClass);
    }

    public void setDatabaseJarFilePath(String driverClass, String jarFilePath) {
        set(DATABASE_JAR_PREFIX + driverClass, jarFilePath);
    }
}
