package org.wso2.ws.dataservice;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Object factory for the types of package org.wso2.ws.dataservice.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     * for package: org.wso2.ws.dataservice
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link UpdateTestResult }
     * 
     */
    public UpdateTestResult createUpdateTestResult() {
        return new UpdateTestResult();
    }

}
