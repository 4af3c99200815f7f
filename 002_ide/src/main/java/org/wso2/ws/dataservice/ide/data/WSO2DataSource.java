package org.wso2.ws.dataservice.ide.data;

/**
 * This class provides an opaque parent for different data source definitions.
 * Currently supported data sources include: Excel, CSV, Relational Database, JNDI.
 */
public class WSO2DataSource {

	private String dataSourceId;
	/**
	 * A plain int code. Nothing here checks it against the actual class of data.
	 */
	private int dataSourceType;
	private Object data;
	
	public WSO2DataSource(String dataSourceId, int dataSourceType, Object dataSourceInfo) {
		this.dataSourceId = dataSourceId;
		this.dataSourceType = dataSourceType;
		this.data = dataSourceInfo;
	}
	
	/**
	 * @param dataSourceId the dataSourceId to set
	 */
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	/**
	 * @return the dataSourceId
	 */
	public String getDataSourceId() {
		return dataSourceId;
	}
	/**
	 * @param dataSourceType the dataSourceType to set
	 */
	public void setDataSourceType(int dataSourceType) {
		this.dataSourceType = dataSourceType;
	}
	/**
	 * @return the dataSourceType
	 */
	public int getDataSourceType() {
		return dataSourceType;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(Object data) {
		// Replacing data leaves dataSourceType unchanged. The typed getters below follow the new
		// object.
		this.data = data;
	}
	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * These typed getters look at the runtime class of data, not at dataSourceType. Each returns
	 * null when data holds another kind of connection or is null.
	 */
	public DBConnection getDBConnectionData() {
		if (data instanceof DBConnection) {
			return (DBConnection)data;
		} else {
			return null;
		}
	}
	
	public ExcelConnection getExcelConnectionData() {
		if (data instanceof ExcelConnection) {
			return (ExcelConnection)data;
		} else {
			return null;
		}
	}
	
	public CSVConnection getCSVConnectionData() {
		if (data instanceof CSVConnection) {
			return (CSVConnection)data;
		} else {
			return null;
		}		
	}
	
	public JNDIConnection getJNDIConnectionData() {
		if (data instanceof JNDIConnection) {
			return (JNDIConnection)data;
		} else {
			return null;
		}		
	}
}
