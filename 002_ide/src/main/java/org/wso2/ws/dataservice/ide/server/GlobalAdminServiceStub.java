package org.wso2.ws.dataservice.ide.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

/**
 * Client of the server's admin login service. The login is a SOAP 1.1 request posted over plain
 * HTTP(S); the session of a successful login is the cookie the server sets.
 */
public class GlobalAdminServiceStub {

    private static final String NAMESPACE = "urn:dataservices:admin";

    private String targetEndpoint;

    private SSLSocketFactory socketFactory;

    /**
     * The socket factory is used for an https endpoint; null keeps the JVM's default trust.
     */
    public GlobalAdminServiceStub(String targetEndpoint, SSLSocketFactory socketFactory) {
        this.targetEndpoint = targetEndpoint;
        this.socketFactory = socketFactory;
    }

    /**
     * Logs in with the user name and password. A refused login is not an exception: the response
     * then says false and carries the server's HTTP status.
     */
    public LoginResponse login(String username, String password) throws Exception {
        SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        OMNamespace namespace = factory.createOMNamespace(NAMESPACE, "adm");
        OMElement login = factory.createOMElement("login", namespace);
        factory.createOMElement("username", namespace, login).setText(username);
        factory.createOMElement("password", namespace, login).setText(password);
        envelope.getBody().addChild(login);

        HttpURLConnection connection = (HttpURLConnection) new URL(targetEndpoint).openConnection();
        if (socketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        connection.setRequestProperty("SOAPAction", "\"urn:login\"");
        OutputStream out = connection.getOutputStream();
        envelope.serialize(out);
        out.close();

        LoginResponse response = new LoginResponse();
        response.statusCode = connection.getResponseCode();
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            InputStream in = connection.getInputStream();
            SOAPEnvelope reply = OMXMLBuilderFactory.createSOAPModelBuilder(in, "UTF-8").getSOAPEnvelope();
            OMElement result = reply.getBody().getFirstElement().getFirstChildWithName(new QName(NAMESPACE, "return"));
            response._return = result != null && result.getText().trim().equals("true");
            in.close();
            // "JSESSIONID=...; Path=/" is sent back as "JSESSIONID=..."
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                response.sessionCookie = cookie.split(";")[0];
            }
        }
        connection.disconnect();
        return response;
    }

    /**
     * Reply of a login call.
     */
    public static class LoginResponse {

        private boolean _return;

        private String sessionCookie;

        private int statusCode;

        /**
         * True when the server accepted the user name and password.
         */
        public boolean get_return() {
            return _return;
        }

        /**
         * The cookie ("name=value") that carries the logged-in session; null without a login.
         */
        public String getSessionCookie() {
            return sessionCookie;
        }

        /**
         * HTTP status of the login reply.
         */
        public int getStatusCode() {
            return statusCode;
        }
    }
}
