/*
 * Declares the service's single operation, a one-way call that sends one nullable Integer result
 * and a list of Integer result ids. JAX-WS wraps both values in an UpdateTestResult element named
 * updateTestResult. Because the operation is @Oneway, it returns nothing, and the caller gets no
 * reply or fault from the service.
 */
package org.wso2.ws.dataservice;

import java.util.List;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;

/**
 * Port type of the UpdateResultsService data service.
 * 
 */
@WebService(name = "UpdateResultsServicePortType", targetNamespace = "http://ws.wso2.org/dataservice")
@XmlSeeAlso({
    // Lets JAXB find the wrapper classes through ObjectFactory.
    org.wso2.ws.dataservice.ObjectFactory.class
})
public interface UpdateResultsServicePortType {


    /**
     * 
     * @param wso2QAPTESTRESULTID
     * @param wso2QAPAUTOMATIONTESTRESULT
     */
    @WebMethod(action = "urn:updateTestResult")
    @Oneway
    @RequestWrapper(localName = "updateTestResult", targetNamespace = "http://ws.wso2.org/dataservice", className = "org.wso2.ws.dataservice.UpdateTestResult")
    public void updateTestResult(
        @WebParam(name = "WSO2_QAP_AUTOMATION_TEST_RESULT", targetNamespace = "http://ws.wso2.org/dataservice")
        Integer wso2QAPAUTOMATIONTESTRESULT,
        @WebParam(name = "WSO2_QAP_TEST_RESULT_ID", targetNamespace = "http://ws.wso2.org/dataservice")
        List<Integer> wso2QAPTESTRESULTID);

}
