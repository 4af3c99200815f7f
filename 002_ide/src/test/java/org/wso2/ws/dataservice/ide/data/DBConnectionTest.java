package org.wso2.ws.dataservice.ide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DBConnection against the MariaDB on 127.0.0.1:3306 (root, empty password, database test).
 */
public class DBConnectionTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";

    private static DBConnection mysql(String password, String jar) {
        DBConnection connection = new DBConnection();
        connection.setDriverClass("com.mysql.jdbc.Driver");
        connection.setJdbcUrl(URL);
        connection.setUserName("root");
        connection.setPassword(password);
        connection.setJarFilePath(jar);
        return connection;
    }

    /**
     * Runs in a JVM without the MySQL driver on its class path, as the RDBMS dialog does when the
     * user gives only the driver jar. args: the driver jar, a jar without the driver. Prints one
     * line per attempt: connected, driver in class path, invalid jar, error in connection data,
     * last error class.
     */
    public static void main(String[] args) throws Exception {
        String[][] attempts = { { "", args[0] }, { "wrong", args[0] }, { "", args[1] }, { "", "" } };
        for (int i = 0; i < attempts.length; i++) {
            DBConnection connection = mysql(attempts[i][0], attempts[i][1]);
            Connection con = connection.getDatabaseConnection();
            if (con != null) {
                // the connection really works
                con.createStatement().executeQuery("select 1").close();
                con.close();
            }
            System.out.println((con != null) + " " + connection.isDriverExistsInClassPath() + " "
                    + connection.isInvalidJarProvided() + " " + connection.isErrorInConnectionData() + " "
                    + (connection.getLastError() == null ? "-" : connection.getLastError().getClass().getSimpleName()));
        }
    }

    @Test
    public void driverGivenOnlyAsJarPath() throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String driverJar = null;
        String otherJar = null;
        StringBuffer childClassPath = new StringBuffer();
        String[] entries = classPath.split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].contains("mysql-connector-java")) {
                driverJar = entries[i];
                continue;
            }
            if (entries[i].contains("derbytools")) {
                otherJar = entries[i];
            }
            childClassPath.append(entries[i]).append(File.pathSeparator);
        }
        assertNotNull("MySQL connector on the test class path", driverJar);
        assertNotNull("derbytools on the test class path", otherJar);

        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", childClassPath.toString(), DBConnectionTest.class.getName(),
                driverJar, otherJar).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List lines = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        assertEquals(lines.toString(), 0, child.waitFor());
        // connected through the jar
        assertEquals("true false false false -", lines.get(0));
        // driver loaded from the jar, login refused
        assertEquals("false false false true SQLException", lines.get(1));
        // a jar without the driver
        assertEquals("false false true false Exception", lines.get(2));
        // no jar: the driver cannot be loaded at all
        assertEquals("false false false false Exception", lines.get(3));
    }
}
