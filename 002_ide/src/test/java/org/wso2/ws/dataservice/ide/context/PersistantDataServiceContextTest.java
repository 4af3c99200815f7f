package org.wso2.ws.dataservice.ide.context;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What one wizard run keeps for the next (W12).
 */
public class PersistantDataServiceContextTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void nextRunReadsWhatThisRunKept() {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            PersistantDataServiceContext first = new PersistantDataServiceContext();
            assertEquals("http://localhost:9763", first.getRemoteServerUrl());
            assertEquals("", first.getDatabaseJarFilePath("com.mysql.jdbc.Driver"));
            first.setRemoteServerUrl("https://127.0.0.1:9443");
            first.setRemoteServerCredentials("deployer", "secret");
            first.setTrustStoreFilePath("/keys/client.jks");
            first.setTrustStoreFilePassword("storepass");
            first.setDatabaseJarFilePath("com.mysql.jdbc.Driver", "/jars/mysql.jar");
            first.setDatabaseJarFilePath("org.apache.derby.jdbc.EmbeddedDriver", "/jars/derby.jar");

            PersistantDataServiceContext next = new PersistantDataServiceContext();
            assertEquals("https://127.0.0.1:9443", next.getRemoteServerUrl());
            assertEquals("deployer", next.getRemoteServerUserName());
            assertEquals("secret", next.getRemoteServerPassword());
            assertEquals("/keys/client.jks", next.getTrustStoreFilePath());
            assertEquals("storepass", next.getTrustStoreFilePassword());
            assertEquals("/jars/mysql.jar", next.getDatabaseJarFilePath("com.mysql.jdbc.Driver"));
            assertEquals("/jars/derby.jar", next.getDatabaseJarFilePath("org.apache.derby.jdbc.EmbeddedDriver"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
