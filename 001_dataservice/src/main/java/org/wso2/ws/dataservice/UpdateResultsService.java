/*
 * Builds JAX-WS client proxies for the UpdateResultsService data service. A static block parses
 * the default WSDL URL once and keeps either the URL or the parse failure. Constructors without a
 * URL argument read it through __getWsdlLocation, which throws the stored failure. Every
 * constructor hands a WSDL location and service QName to Service, and the four getters ask it for
 * an UpdateResultsServicePortType proxy bound to one of two named ports.
 */
package org.wso2.ws.dataservice;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * JAX-WS client for the UpdateResultsService data service.
 * 
 */
@WebServiceClient(name = "UpdateResultsService", targetNamespace = "http://ws.wso2.org/dataservice", wsdlLocation = "http://localhost:9763/services/UpdateResultsService?wsdl")
public class UpdateResultsService
    extends Service
{

    private final static URL UPDATERESULTSSERVICE_WSDL_LOCATION;
    /**
     * Holds the URL parse failure so that it surfaces only when a default-location constructor
     * runs; the class still loads, and constructors given an explicit URL keep working.
     */
    private final static WebServiceException UPDATERESULTSSERVICE_EXCEPTION;
    private final static QName UPDATERESULTSSERVICE_QNAME = new QName("http://ws.wso2.org/dataservice", "UpdateResultsService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:9763/services/UpdateResultsService?wsdl");
        } catch (MalformedURLException ex) {
            // Caught instead of thrown, because an exception escaping a static block would make
            // the whole class unusable.
            e = new WebServiceException(ex);
        }
        // After this step exactly one of the two fields is non-null.
        UPDATERESULTSSERVICE_WSDL_LOCATION = url;
        UPDATERESULTSSERVICE_EXCEPTION = e;
    }

    public UpdateResultsService() {
        // The default location is resolved before the superclass constructor runs, so a malformed
        // default URL throws WebServiceException here.
        super(__getWsdlLocation(), UPDATERESULTSSERVICE_QNAME);
    }

    public UpdateResultsService(WebServiceFeature... features) {
        super(__getWsdlLocation(), UPDATERESULTSSERVICE_QNAME, features);
    }

    /**
     * An explicit WSDL location skips the stored default and its exception, while the service name
     * stays the fixed QName.
     */
    public UpdateResultsService(URL wsdlLocation) {
        super(wsdlLocation, UPDATERESULTSSERVICE_QNAME);
    }

    public UpdateResultsService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, UPDATERESULTSSERVICE_QNAME, features);
    }

    public UpdateResultsService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public UpdateResultsService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns UpdateResultsServicePortType
     */
    @WebEndpoint(name = "SOAP11Endpoint")
    public UpdateResultsServicePortType getSOAP11Endpoint() {
        // Asks the base Service for a proxy bound to the SOAP11Endpoint port, whose QName shares
        // the service's namespace.
        return super.getPort(new QName("http://ws.wso2.org/dataservice", "SOAP11Endpoint"), UpdateResultsServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UpdateResultsServicePortType
     */
    @WebEndpoint(name = "SOAP11Endpoint")
    public UpdateResultsServicePortType getSOAP11Endpoint(WebServiceFeature... features) {
        return super.getPort(new QName("http://ws.wso2.org/dataservice", "SOAP11Endpoint"), UpdateResultsServicePortType.class, features);
    }

    /**
     * 
     * @return
     *     returns UpdateResultsServicePortType
     */
    @WebEndpoint(name = "SecureSOAP11Endpoint")
    public UpdateResultsServicePortType getSecureSOAP11Endpoint() {
        // Returns the same interface as getSOAP11Endpoint; only the port name differs, so which
        // endpoint is called depends on that port's entry in the WSDL.
        return super.getPort(new QName("http://ws.wso2.org/dataservice", "SecureSOAP11Endpoint"), UpdateResultsServicePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UpdateResultsServicePortType
     */
    @WebEndpoint(name = "SecureSOAP11Endpoint")
    public UpdateResultsServicePortType getSecureSOAP11Endpoint(WebServiceFeature... features) {
        return super.getPort(new QName("http://ws.wso2.org/dataservice", "SecureSOAP11Endpoint"), UpdateResultsServicePortType.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same stored exception instance on every call, so each default-location
        // constructor fails the same way.
        if (UPDATERESULTSSERVICE_EXCEPTION!= null) {
            throw UPDATERESULTSSERVICE_EXCEPTION;
        }
        return UPDATERESULTSSERVICE_WSDL_LOCATION;
    }

}
