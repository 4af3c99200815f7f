package org.wso2.ws.dataservice.ide.server;

/**
 * Callback class for admin service.
 */
public abstract class GlobalAdminServiceCallbackHandler {

    /** Client data. */
    protected Object clientData;

    /**
     * Constructor that takes in a clientData.
     */
    public GlobalAdminServiceCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Constructor takes no clientData.
     */
    public GlobalAdminServiceCallbackHandler() {
        // Handlers built this way return null from getClientData.
        this.clientData = null;
    }

    /**
     * @return Returns the clientData.
     */
    public Object getClientData() {
        // Returns the object passed to the constructor unchanged. There is no setter, so it is
        // fixed for the life of the handler.
        return clientData;
    }

    /**
     * We anticipate that clients will make asynchronous requests and receive execution
     * of their methods later. The following methods are for handling these cases
     */
    public void receiveResultlogin(GlobalAdminServiceStub.LoginResponse result) {
    }

    /**
     * Auto generated method signature Please use this method to handle Webservice Fault.
     */
    public void receiveErrorlogin(Exception e) {
    }
}
