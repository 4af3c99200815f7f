/**
 * Binds the schema namespace to this package, with qualified local elements.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://ws.wso2.org/dataservice", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.wso2.ws.dataservice;
