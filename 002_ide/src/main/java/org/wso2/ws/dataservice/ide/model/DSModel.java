/*
 * Holds what the editor keeps from a .dbs file: the configuration as a DOM document, the service
 * name and the data source as a string. The setters and getters store and return values unchecked,
 * and ExelDSModel extends the class with an Excel file location.
 */
package org.wso2.ws.dataservice.ide.model;

import org.w3c.dom.Document;

/**
 * This is the model class of .dbs file content.
 */
public class DSModel {

    /** Document for dataServiceConfig */
    private Document dataServiceConfig;

    /** Service name */
    private String serviceName;

    /** Data source */
    private String dataSource;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Document getDataServiceConfig() {
        return dataServiceConfig;
    }

    /**
     * The document is stored by reference, so later changes the caller makes to it are seen
     * through getDataServiceConfig.
     */
    public void setDataServiceConfig(Document dataServiceConfig) {
        this.dataServiceConfig = dataServiceConfig;
    }


}
