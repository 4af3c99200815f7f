package org.wso2.ws.dataservice.ide.data;

import java.text.SimpleDateFormat;

/**
 * Holds one snapshot of server statistics. Each accessor stores or returns its value as given,
 * with no checks. A field that was never set keeps the Java default of null, 0 or 0.0.
 */
public class ServerStatus {

	private String serverName;
	/**
	 * Start time and uptime are kept as already formatted strings and are never parsed here.
	 */
	private String serverStartTime;
	private String systemUpTime;
	/**
	 * The counts are independent ints. Nothing here ties responseCount or faultCount to
	 * requestCount.
	 */
	private int requestCount;
	private int responseCount;
	private int faultCount;
	private int services;
	/**
	 * The average is a double so it can keep fractions, while the minimum and maximum are whole
	 * longs.
	 */
	private double avgResponseTime;
	private long minResponseTime;
	private long maxResponseTime;
	private String wso2wsasVersion;
	/**
	 * SimpleDateFormat is not thread-safe, and getDateFormatter hands out this same instance.
	 * Callers sharing one ServerStatus therefore share the formatter's state.
	 */
	private SimpleDateFormat dateFormatter;
	private String javaVersion;
	
	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	/**
	 * @param serverStartTime the serverStartTime to set
	 */
	public void setServerStartTime(String serverStartTime) {
		this.serverStartTime = serverStartTime;
	}
	/**
	 * @return the serverStartTime
	 */
	public String getServerStartTime() {
		return serverStartTime;
	}
	/**
	 * @param requestCount the requestCount to set
	 */
	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}
	/**
	 * @return the requestCount
	 */
	public int getRequestCount() {
		return requestCount;
	}
	/**
	 * @param systemUpTime the systemUpTime to set
	 */
	public void setSystemUpTime(String systemUpTime) {
		this.systemUpTime = systemUpTime;
	}
	/**
	 * @return the systemUpTime
	 */
	public String getSystemUpTime() {
		return systemUpTime;
	}
	/**
	 * @param responseCount the responseCount to set
	 */
	public void setResponseCount(int responseCount) {
		this.responseCount = responseCount;
	}
	/**
	 * @return the responseCount
	 */
	public int getResponseCount() {
		return responseCount;
	}
	/**
	 * @param faultCount the faultCount to set
	 */
	public void setFaultCount(int faultCount) {
		this.faultCount = faultCount;
	}
	/**
	 * @return the faultCount
	 */
	public int getFaultCount() {
		return faultCount;
	}
	/**
	 * @param services the services to set
	 */
	public void setServices(int services) {
		this.services = services;
	}
	/**
	 * @return the services
	 */
	public int getServices() {
		return services;
	}
	/**
	 * @param avgResponseTime the avgResponseTime to set
	 */
	public void setAvgResponseTime(double avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}
	/**
	 * @return the avgResponseTime
	 */
	public double getAvgResponseTime() {
		return avgResponseTime;
	}
	/**
	 * @param minResponseTime the minResponseTime to set
	 */
	public void setMinResponseTime(long minResponseTime) {
		this.minResponseTime = minResponseTime;
	}
	/**
	 * @return the minResponseTime
	 */
	public long getMinResponseTime() {
		return minResponseTime;
	}
	/**
	 * @param maxResponseTime the maxResponseTime to set
	 */
	public void setMaxResponseTime(long maxResponseTime) {
		this.maxResponseTime = maxResponseTime;
	}
	/**
	 * @return the maxResponseTime
	 */
	public long getMaxResponseTime() {
		return maxResponseTime;
	}
	/**
	 * @param dateFormatter the dateFormatter to set
	 */
	public void setDateFormatter(SimpleDateFormat dateFormatter) {
		this.dateFormatter = dateFormatter;
	}
	/**
	 * @return the dateFormatter
	 */
	public SimpleDateFormat getDateFormatter() {
		return dateFormatter;
	}
	/**
	 * @param wso2wsasVersion the wso2wsasVersion to set
	 */
	public void setWso2wsasVersion(String wso2wsasVersion) {
		this.wso2wsasVersion = wso2wsasVersion;
	}
	/**
	 * @return the wso2wsasVersion
	 */
	public String getWso2wsasVersion() {
		return wso2wsasVersion;
	}
	/**
	 * @param javaVersion the javaVersion to set
	 */
	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	/**
	 * @return the javaVersion
	 */
	public String getJavaVersion() {
		return javaVersion;
	}
	
}
