package org.wso2.ws.dataservice.ide.data;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.wso2.ws.dataservice.ide.util.JarLoader;

/**
 * Connection data of one relational database source. The strings are never null, and -1 stands
 * for "not set" in the database type and the pool sizes.
 */
public class DBConnection implements Cloneable {

	/**
	 * A combo index of the RDBMS dialog: 0 is MySQL, 1 is Apache Derby.
	 */
	private int databaseType = -1;
	private String driverClass = "";
	private String jdbcUrl = "";
	private String userName = "";
	private String password = "";
	private String jarFilePath = "";
	private int minimumPoolSize = -1;
	private int maximumPoolSize = -1;

	// Outcome of the last getDatabaseConnection call
	private Exception lastError;
	private boolean invalidJarProvided = false;
	private boolean errorInConnectionData = false;
	private boolean driverExistsInClassPath = false;

	public DBConnection() {
	}

	/**
	 * Every field is a String or a primitive, so the copy shares nothing with this object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Opens a new connection, or returns null and records the reason in the flags and in
	 * getLastError. The driver is loaded from the class path when it is there; otherwise from the
	 * jar file given, through JarLoader. A driver from that jar is asked for the connection
	 * directly, because DriverManager only hands out drivers that the caller's class loader can
	 * see.
	 */
	public Connection getDatabaseConnection() {
		lastError = null;
		invalidJarProvided = false;
		errorInConnectionData = false;
		driverExistsInClassPath = false;

		Exception classPathError = null;
		try {
			Class.forName(driverClass);
			driverExistsInClassPath = true;
		} catch (Throwable e) {
			classPathError = new Exception("Driver class " + driverClass + " is not in the class path", e);
		}

		try {
			if (driverExistsInClassPath) {
				return DriverManager.getConnection(jdbcUrl, userName, password);
			}
			// no jar given: the driver cannot be loaded
			if (jarFilePath.trim().equals("")) {
				lastError = classPathError;
				return null;
			}
			JarLoader jarLoader = new JarLoader();
			jarLoader.addJar(jarFilePath);
			Class driver;
			try {
				driver = jarLoader.forName(driverClass);
			} catch (Throwable e) {
				invalidJarProvided = true;
				lastError = new Exception("Driver class " + driverClass + " is not in " + jarFilePath, e);
				return null;
			}
			Properties info = new Properties();
			info.put("user", userName);
			info.put("password", password);
			Connection connection = ((Driver) driver.getDeclaredConstructor().newInstance()).connect(jdbcUrl, info);
			if (connection == null) {
				// Driver.connect returns null for a URL that belongs to another driver
				throw new SQLException("The driver " + driverClass + " does not accept the URL " + jdbcUrl);
			}
			return connection;
		} catch (SQLException e) {
			errorInConnectionData = true;
			lastError = e;
		} catch (Exception e) {
			lastError = e;
		}
		return null;
	}

	public Exception getLastError() {
		return lastError;
	}

	/**
	 * True when the last attempt loaded the driver from no class path and the jar given does not
	 * hold it.
	 */
	public boolean isInvalidJarProvided() {
		return invalidJarProvided;
	}

	/**
	 * True when the last attempt loaded the driver but the database refused the connection.
	 */
	public boolean isErrorInConnectionData() {
		return errorInConnectionData;
	}

	/**
	 * True when the last attempt loaded the driver class without the jar.
	 */
	public boolean isDriverExistsInClassPath() {
		return driverExistsInClassPath;
	}

	public int getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(int databaseType) {
		this.databaseType = databaseType;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getJarFilePath() {
		return jarFilePath;
	}

	public void setJarFilePath(String jarFilePath) {
		this.jarFilePath = jarFilePath;
	}

	public int getMinimumPoolSize() {
		return minimumPoolSize;
	}

	public void setMinimumPoolSize(int minimumPoolSize) {
		this.minimumPoolSize = minimumPoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}
}
