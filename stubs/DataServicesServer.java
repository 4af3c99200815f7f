/*
 * Stand-in for the data services server that both parts of this project talk to: the
 * UpdateResultsService data service called by the 001_dataservice client, and the admin login,
 * .dbs upload, service listing and try-it pages used by the 002_ide wizard's remote deployment.
 * JDK only. Start it from the project's root with
 *
 *   java stubs/DataServicesServer.java [--http-port=9763] [--https-port=9443] [--dir=FOLDER]
 *                                      [--user=admin] [--password=admin]
 *
 * FOLDER (default: <java.io.tmpdir>/dataservices-stand-in) keeps what it is sent. On both ports:
 *   GET  /services/UpdateResultsService?wsdl  WSDL declaring the ports SOAP11Endpoint (http) and
 *                                             SecureSOAP11Endpoint (https) with this server's addresses
 *   POST /services/UpdateResultsService.SOAP11Endpoint/ (http), .SecureSOAP11Endpoint/ (https)
 *        one-way updateTestResult (answer 202): the latest result of each test result id is kept in
 *        FOLDER/results.properties ("nil" for a nil result) for this run; one line per id is printed
 *   POST /services/AdminService               SOAP 1.1 login {urn:dataservices:admin}login(username,
 *        password): 200 with loginResponse/return true and a JSESSIONID cookie, or 401 with a fault
 *   POST /fileupload?filename=NAME.dbs        the .dbs in the body, stored as FOLDER/NAME.dbs; 403
 *                                             without the cookie of a login
 *   GET  /services/                           the listed services, one name a line: UpdateResultsService
 *        and each stored NAME.dbs that parses as a data service (root element <data name="...">)
 *   GET  /services/NAME?tryit                 HTML page naming the <operation>s of NAME.dbs
 * The https port uses FOLDER/keystore.p12, a self-signed key for localhost made with keytool when
 * missing; clients trust it with FOLDER/truststore.jks (both with the password changeit).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataServicesServer {

    static final String DS_NS = "http://ws.wso2.org/dataservice";
    static final String ADMIN_NS = "urn:dataservices:admin";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XML = "text/xml; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final String UPDATE_SCHEMA = "<xs:element name=\"updateTestResult\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"WSO2_QAP_AUTOMATION_TEST_RESULT\" type=\"xs:int\" nillable=\"true\"/>"
            + "<xs:element name=\"WSO2_QAP_TEST_RESULT_ID\" type=\"xs:int\" nillable=\"true\" maxOccurs=\"unbounded\"/>"
            + "</xs:sequence></xs:complexType></xs:element>";

    static Path dir;
    static String user, password;
    static int httpPort, httpsPort;
    static final Map<Integer, String> results = new TreeMap<>();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if (!arg.startsWith("--") || pair.length < 2) {
                throw new IllegalArgumentException("expected --name=value, got " + arg);
            }
            options.put(pair[0].substring(2), pair[1]);
        }
        httpPort = Integer.parseInt(options.getOrDefault("http-port", "9763"));
        httpsPort = Integer.parseInt(options.getOrDefault("https-port", "9443"));
        dir = Paths.get(options.getOrDefault("dir", System.getProperty("java.io.tmpdir") + "/dataservices-stand-in"));
        user = options.getOrDefault("user", "admin");
        password = options.getOrDefault("password", "admin");
        Files.createDirectories(dir);

        InetAddress localhost = InetAddress.getByName("localhost");
        HttpServer http = HttpServer.create(new InetSocketAddress(localhost, httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(localhost, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", DataServicesServer::handle);
        https.createContext("/", DataServicesServer::handle);
        http.start();
        https.start();
        System.out.println("data services stand-in on http://localhost:" + httpPort + " and https://localhost:"
                + httpsPort + ", folder " + dir.toAbsolutePath());
    }

    static SSLContext sslContext() throws Exception {
        Path keystore = dir.resolve("keystore.p12"), truststore = dir.resolve("truststore.jks");
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
            Files.deleteIfExists(truststore);
        }
        KeyStore keys = KeyStore.getInstance(keystore.toFile(), STORE_PASSWORD);
        if (!Files.exists(truststore)) {
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("localhost", keys.getCertificate("localhost"));
            try (OutputStream out = Files.newOutputStream(truststore)) {
                trust.store(out, STORE_PASSWORD);
            }
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String port = exchange instanceof HttpsExchange ? "SecureSOAP11Endpoint" : "SOAP11Endpoint";
            if (method.equals("POST") && path.equals("/services/UpdateResultsService." + port + "/")) {
                updateTestResult(exchange, port);
            } else if (method.equals("POST") && path.equals("/services/AdminService")) {
                login(exchange);
            } else if (method.equals("POST") && path.equals("/fileupload")) {
                upload(exchange, query);
            } else if (method.equals("GET") && path.equals("/services/")) {
                send(exchange, 200, TEXT, String.join("\n", services()) + "\n");
            } else if (method.equals("GET") && path.startsWith("/services/") && query != null) {
                describe(exchange, path.substring("/services/".length()), query);
            } else {
                send(exchange, 404, TEXT, "nothing at " + method + " " + path + "\n");
            }
        } catch (Exception e) {
            send(exchange, 500, XML, fault("soapenv:Server", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    static void updateTestResult(HttpExchange exchange, String port) throws Exception {
        String result = null;
        List<Integer> ids = new ArrayList<>();
        for (Element element : children(bodyElement(exchange, DS_NS, "updateTestResult"))) {
            boolean nil = "true".equals(element.getAttributeNS(XSI_NS, "nil"));
            String value = nil ? "nil" : String.valueOf(Integer.parseInt(element.getTextContent().trim()));
            if (!DS_NS.equals(element.getNamespaceURI())) {
                throw new IllegalArgumentException("element outside " + DS_NS + ": " + element.getTagName());
            } else if (element.getLocalName().equals("WSO2_QAP_AUTOMATION_TEST_RESULT")) {
                result = value;
            } else if (element.getLocalName().equals("WSO2_QAP_TEST_RESULT_ID") && !nil) {
                ids.add(Integer.valueOf(value));
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("updateTestResult without WSO2_QAP_AUTOMATION_TEST_RESULT");
        }
        // Results live only in this in-memory map and its properties file, and nothing persists
        // them across runs; a real data services server would instead run the query that the
        // service's .dbs maps this operation to, against that service's data source.
        synchronized (results) {
            StringBuilder file = new StringBuilder();
            for (Integer id : ids) {
                results.put(id, result);
                System.out.println(port + ": test result " + id + " -> automation result " + result);
            }
            results.forEach((id, value) -> file.append(id).append('=').append(value).append('\n'));
            Files.writeString(dir.resolve("results.properties"), file);
        }
        send(exchange, 202, null, "");
    }

    static void login(HttpExchange exchange) throws Exception {
        Element login = bodyElement(exchange, ADMIN_NS, "login");
        String name = null, secret = null;
        for (Element element : children(login)) {
            if (element.getLocalName().equals("username")) {
                name = element.getTextContent();
            } else if (element.getLocalName().equals("password")) {
                secret = element.getTextContent();
            }
        }
        if (!user.equals(name) || !password.equals(secret)) {
            send(exchange, 401, XML, fault("soapenv:Client", "login refused for user " + name));
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        send(exchange, 200, XML, envelope("<adm:loginResponse xmlns:adm=\"" + ADMIN_NS
                + "\"><adm:return>true</adm:return></adm:loginResponse>"));
    }

    static void upload(HttpExchange exchange, String query) throws Exception {
        boolean loggedIn = false;
        for (String cookie : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) {
            loggedIn |= cookie.startsWith("JSESSIONID=") && sessions.contains(cookie.substring("JSESSIONID=".length()));
        }
        String name = query != null && query.startsWith("filename=")
                ? URLDecoder.decode(query.substring("filename=".length()), StandardCharsets.UTF_8) : "";
        if (!loggedIn) {
            send(exchange, 403, TEXT, "upload refused: no logged-in session\n");
        } else if (!name.matches("[\\w.-]+\\.dbs")) {
            send(exchange, 400, TEXT, "upload refused: not a .dbs file name: " + name + "\n");
        } else {
            // The uploaded .dbs is only stored, then listed and described from its root element
            // and operation names. It is not deployed, so a SOAP call to its operations gets a 404
            // here, whereas a data services server deploys an uploaded .dbs as a callable service.
            Files.write(dir.resolve(name), exchange.getRequestBody().readAllBytes());
            System.out.println("stored " + name);
            send(exchange, 200, TEXT, "stored " + name + "\n");
        }
    }

    static void describe(HttpExchange exchange, String service, String query) throws Exception {
        List<String> operations = service.equals("UpdateResultsService") ? null : operations(service);
        if (service.equals("UpdateResultsService") && query.equals("wsdl")) {
            send(exchange, 200, XML, wsdl(service, List.of("updateTestResult"), UPDATE_SCHEMA));
        } else if (operations == null) {
            send(exchange, 404, TEXT, "service " + service + " is not listed\n");
        } else if (query.equals("tryit")) {
            StringBuilder page = new StringBuilder("<html><head><title>Try " + escape(service) + "</title></head><body><h1>"
                    + escape(service) + "</h1><p>Operations:</p><ul>");
            for (String operation : operations) {
                page.append("<li>").append(escape(operation)).append("</li>");
            }
            send(exchange, 200, "text/html; charset=utf-8", page + "</ul></body></html>\n");
        } else {
            send(exchange, 404, TEXT, "unknown request ?" + query + "\n");
        }
    }

    /** The service names listed: the built-in one and each stored .dbs that is a data service. */
    static List<String> services() throws IOException {
        List<String> names = new ArrayList<>(List.of("UpdateResultsService"));
        try (Stream<Path> files = Files.list(dir)) {
            files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".dbs")).sorted()
                    .map(file -> file.substring(0, file.length() - 4))
                    .filter(service -> operations(service) != null).forEach(names::add);
        }
        return names;
    }

    /** The operation names of service.dbs, or null when it is missing or no data service. */
    static List<String> operations(String service) {
        try (InputStream in = Files.newInputStream(dir.resolve(service + ".dbs"))) {
            Element data = parse(in);
            if (!data.getLocalName().equals("data") || data.getAttribute("name").isEmpty()) {
                return null;
            }
            List<String> operations = new ArrayList<>();
            for (Element element : children(data)) {
                if (element.getLocalName().equals("operation")) {
                    operations.add(element.getAttribute("name"));
                }
            }
            return operations;
        } catch (Exception e) {
            return null;
        }
    }

    static String wsdl(String service, List<String> operations, String schema) {
        StringBuilder messages = new StringBuilder(), portType = new StringBuilder(), binding = new StringBuilder();
        for (String operation : operations) {
            String name = escape(operation);
            messages.append("<wsdl:message name=\"").append(name).append("Request\"><wsdl:part name=\"parameters\" element=\"ns:")
                    .append(name).append("\"/></wsdl:message>");
            portType.append("<wsdl:operation name=\"").append(name).append("\"><wsdl:input message=\"ns:").append(name)
                    .append("Request\"/></wsdl:operation>");
            binding.append("<wsdl:operation name=\"").append(name).append("\"><soap:operation soapAction=\"urn:").append(name)
                    .append("\" style=\"document\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input></wsdl:operation>");
        }
        String name = escape(service);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:ns=\"" + DS_NS + "\" targetNamespace=\"" + DS_NS + "\">"
                + "<wsdl:types><xs:schema targetNamespace=\"" + DS_NS + "\" elementFormDefault=\"qualified\">" + schema
                + "</xs:schema></wsdl:types>" + messages
                + "<wsdl:portType name=\"" + name + "PortType\">" + portType + "</wsdl:portType>"
                + "<wsdl:binding name=\"" + name + "SOAP11Binding\" type=\"ns:" + name + "PortType\">"
                + "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>" + binding
                + "</wsdl:binding><wsdl:service name=\"" + name + "\">"
                + "<wsdl:port name=\"SOAP11Endpoint\" binding=\"ns:" + name + "SOAP11Binding\"><soap:address location=\"http://localhost:"
                + httpPort + "/services/" + name + ".SOAP11Endpoint/\"/></wsdl:port>"
                + "<wsdl:port name=\"SecureSOAP11Endpoint\" binding=\"ns:" + name + "SOAP11Binding\"><soap:address location=\"https://localhost:"
                + httpsPort + "/services/" + name + ".SecureSOAP11Endpoint/\"/></wsdl:port>"
                + "</wsdl:service></wsdl:definitions>\n";
    }

    static Element bodyElement(HttpExchange exchange, String namespace, String name) throws Exception {
        Element envelope = parse(exchange.getRequestBody());
        for (Element body : children(envelope)) {
            if (SOAP_NS.equals(body.getNamespaceURI()) && body.getLocalName().equals("Body")) {
                for (Element call : children(body)) {
                    if (namespace.equals(call.getNamespaceURI()) && call.getLocalName().equals(name)) {
                        return call;
                    }
                }
            }
        }
        throw new IllegalArgumentException("expected a SOAP 1.1 body holding {" + namespace + "}" + name);
    }

    static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>\n";
    }

    static String fault(String code, String message) {
        return envelope("<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(message)
                + "</faultstring></soapenv:Fault>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
