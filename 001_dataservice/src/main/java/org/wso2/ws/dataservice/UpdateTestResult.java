package org.wso2.ws.dataservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="WSO2_QAP_AUTOMATION_TEST_RESULT" type="{http://www.w3.org/2001/XMLSchema}int" nillable="true"/&gt;
 *         &lt;element name="WSO2_QAP_TEST_RESULT_ID" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "wso2QAPAUTOMATIONTESTRESULT",
    "wso2QAPTESTRESULTID"
})
@XmlRootElement(name = "updateTestResult")
public class UpdateTestResult {

    // Required and nillable, so the element is always written. A null value is sent as a nil
    // element rather than left out.
    @XmlElement(name = "WSO2_QAP_AUTOMATION_TEST_RESULT", required = true, type = Integer.class, nillable = true)
    protected Integer wso2QAPAUTOMATIONTESTRESULT;
    // Repeated element: each list entry becomes one WSO2_QAP_TEST_RESULT_ID element, in list
    // order. A null entry is sent as nil.
    @XmlElement(name = "WSO2_QAP_TEST_RESULT_ID", required = true, nillable = true)
    protected List<Integer> wso2QAPTESTRESULTID;

    /**
     * Gets the value of the wso2QAPAUTOMATIONTESTRESULT property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getWSO2QAPAUTOMATIONTESTRESULT() {
        return wso2QAPAUTOMATIONTESTRESULT;
    }

    /**
     * Sets the value of the wso2QAPAUTOMATIONTESTRESULT property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setWSO2QAPAUTOMATIONTESTRESULT(Integer value) {
        // Null is accepted and marshals as nil.
        this.wso2QAPAUTOMATIONTESTRESULT = value;
    }

    /**
     * Gets the value of the wso2QAPTESTRESULTID property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the wso2QAPTESTRESULTID property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWSO2QAPTESTRESULTID().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getWSO2QAPTESTRESULTID() {
        // Created on first access, so this getter never returns null. With no setter, callers fill
        // the list through the returned reference.
        if (wso2QAPTESTRESULTID == null) {
            wso2QAPTESTRESULTID = new ArrayList<Integer>();
        }
        return this.wso2QAPTESTRESULTID;
    }

}
