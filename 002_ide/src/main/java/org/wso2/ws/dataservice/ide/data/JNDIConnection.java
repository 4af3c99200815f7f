/*
 * Holds the settings for reaching one JNDI resource as five string fields, each read and written
 * through its own getter and setter, and copied whole by clone.
 */
package org.wso2.ws.dataservice.ide.data;

/**
 * Connection data of one JNDI source. The strings are never null.
 */
public class JNDIConnection implements Cloneable {

	private String contextClass = "";
	private String providerUrl = "";
	private String resourceName = "";
	private String username = "";
	private String password = "";

	public JNDIConnection() {
	}

	/**
	 * Every field is a String and strings cannot change, so the shallow copy from Object.clone can
	 * be edited without touching this object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable; the InternalError keeps clone
			// free of a checked exception.
			throw new InternalError(e.toString());
		}
	}

	public String getContextClass() {
		return contextClass;
	}

	public void setContextClass(String contextClass) {
		this.contextClass = contextClass;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
