package org.wso2.ws.dataservice.ide.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * This class provides functionality to extract and return different relational database 
 * information such as table list, columns, etc.
 */
public class RDBMSDataRetriever {
		
	private DBConnection dbConnectionData;
	
	public RDBMSDataRetriever(DBConnection dbConnectionData) {
		this.dbConnectionData = dbConnectionData;
	}
	
	/**
	 * Opens a new connection, which the caller closes; closing it also closes its statements and
	 * their results. When none is available, the last error reported by dbConnectionData is thrown
	 * instead of returning null.
	 */
	private Connection getConnection() throws Exception {
		Connection dbConnection = dbConnectionData.getDatabaseConnection();
		
		if (dbConnection == null) {
			throw dbConnectionData.getLastError();
		} else {
			return dbConnection;
		}
	}

	/**
	 * Get table list of the relational database currently connected to.
	 * @return Array of table names.
	 */
	public String[] getTableList() {
		// Starts as an empty array and is returned as is when the connection or query fails, so
		// callers get an empty list rather than null.
		String[] list = new String[0];
		
		try (Connection con = getConnection()) {
			Statement statement = con.createStatement();
			ResultSet results = statement.executeQuery("show tables");

			ArrayList tablesList = new ArrayList();
			while (results.next()) {
				// JDBC columns are 1-based, so this reads the first column of each row, which
				// holds the table name.
				tablesList.add(results.getString(1));
			}
			list = (String[]) tablesList.toArray(new String[tablesList.size()]);

		} catch (Exception e) {
		}		
		
		return list;
	}
	
	
	/**
	 * Get table column list of the relational database currently connected to.
	 * @param tableName Table whose columns are needed.
	 * @return Array of column names.
	 */	
	public String[] getTableColumnList(String tableName) {
		String[] list = new String[0];
		
		try (Connection con = getConnection()) {
			// The table name is bound as a parameter. Columns of every table with that name are
			// returned, whatever schema it is in.
			PreparedStatement statement = con.prepareStatement("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = ?");
			statement.setString(1, tableName);
			ResultSet results = statement.executeQuery();
	
			ArrayList columnList = new ArrayList();
			while (results.next()) {
				columnList.add(results.getString(1));
			}
			list = (String[]) columnList.toArray(new String[columnList.size()]);
			
		} catch (Exception e) {
		}
		
		return list;
	}


	/**
	 * Get SQL query column list investigating the query itself.
	 * @param sql SQL query.
	 * @return Array of column names produced when the query is executed.
	 */	
	public String[] getSQLColumnList(String sql) {
		String[] list = new String[0];
		
		try (Connection con = getConnection()) {
			Statement statement = con.createStatement();
			// Every '?' placeholder becomes the literal '0', so the query can run without bound
			// parameters.
			sql = sql.replace("?", "'0'");
			
			// Appending "Limit 0,0" asks for zero rows, so only the result metadata is read. For
			// example, "select id, name from t" becomes "select id, name from t Limit 0,0", which
			// yields the columns id and name.
			ResultSet results = statement.executeQuery(sql + " Limit 0,0");
			ArrayList columnList = new ArrayList();
			for (int i = 1; i <= results.getMetaData().getColumnCount(); i++) {
				columnList.add(results.getMetaData().getColumnName(i));
			}
			list = (String[]) columnList.toArray(new String[columnList.size()]);
			
		} catch (Exception e) {
		}		
		
		return list;
	}
}
