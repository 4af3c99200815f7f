/*
 * Turns a data service configuration (.dbs XML) into the editor's in-memory state, and produces
 * XML text and elements in the other direction. processDataServicesFile reads the file through
 * getUrlFromLocation and getXMLString, stores the raw text in the PersistentDSContext and clears
 * its connection, query and operation lists. It then parses the text with Axiom and hands each
 * top-level config, query and operation element to a builder. Config elements become
 * WSO2DataSource objects; queries and operations become positional lists whose slot indexes come
 * from WSO2DataserviceWizardStepTwo constants, so those constants and the builders here must
 * agree.
 */
package org.wso2.ws.dataservice.ide.util;

// The JDK's internal copy of these classes is not accessible since Java 9; xercesImpl has them.
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.w3c.dom.Document;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.CSVConnection;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.data.ExcelConnection;
import org.wso2.ws.dataservice.ide.data.JNDIConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepTwo;

public class DataServiceXMLUtil {

    /**
     * Parses the text into a DOM first, so malformed XML throws before anything is serialized.
     */
    public static OutputStream prettyPrintDSConfig(String rawConfig) throws Exception {
        Document doc = getXMLDocFromString(rawConfig);
        return prettyPrintDSConfig(doc);
    }

    /**
     * The returned stream is a ByteArrayOutputStream holding the whole document, indented by 2
     * spaces, wrapped near 65 columns and without an XML declaration; callers read it back with
     * toString.
     */
    public static OutputStream prettyPrintDSConfig(Document doc) throws Exception {
        OutputStream xmlOutputStream = new ByteArrayOutputStream();
        OutputFormat format = new OutputFormat(doc);
        format.setLineWidth(65);
        format.setIndenting(true);
        format.setOmitXMLDeclaration(true);
        format.setIndent(2);
        XMLSerializer serializer = new XMLSerializer(xmlOutputStream, format);
        serializer.serialize(doc);
        return xmlOutputStream;
    }

    public static Document getXMLDocFromString(String stringDoc) throws Exception {
        // The text is encoded as UTF-8 bytes and parsed from those bytes.
        ByteArrayInputStream xmlStream = new ByteArrayInputStream(stringDoc.getBytes("UTF-8"));
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        return docBuilder.parse(xmlStream);
    }

    /**
     * Unlike getXMLDocFromString, this encodes the text with the platform default charset before
     * StAX reads it, and it returns the root element rather than a document.
     */
    public static OMElement getOMDocFromString(String stringDoc) throws Exception {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // do not resolve external entities
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader parser = inputFactory.createXMLStreamReader(
                new ByteArrayInputStream(stringDoc.getBytes()));
        StAXOMBuilder builder = new StAXOMBuilder(parser);
        return builder.getDocumentElement();
    }

    /**
     * Builds a config element with one property child per entry. Each entry must be a String array
     * with the property name at index 0 and its text at index 1. An id of "[Default]", in any
     * case, adds no id attribute, which mirrors the reader turning a missing id into "[Default]".
     * For example, id "ds1" with one entry {"driver","x"} gives a config element with id "ds1" and
     * one property named driver whose text is x.
     */
    public static OMElement createConfigElement(List propertyList, String id) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement root = factory.createOMElement("config", null);

        if (!(id.equalsIgnoreCase("[Default]"))) {
            root.addAttribute("id", id, null);
        }

        Iterator iterator = propertyList.iterator();

        while (iterator.hasNext()) {
            String[] currentProperty = (String[]) iterator.next();
            OMElement currentElement = factory.createOMElement("property", null);
            currentElement.addAttribute("name", currentProperty[0], null);
            currentElement.setText(currentProperty[1]);
            root.addChild(currentElement);
        }

        return root;
    }

    public static URL getUrlFromLocation(String location) {
        URL url = null;
        try {
            if (location.toUpperCase().startsWith("HTTP:") || location.toUpperCase().startsWith("HTTPS:")) {
                url =  new URL(location);
            } else {
                if (location.toUpperCase().startsWith("FILE:")) {
                    // Removes the five characters of "file:", so "file:/tmp/a.dbs" becomes the
                    // path "/tmp/a.dbs" and is turned into a URL through File.
                    location = location.substring(5, location.length());
                }
                url = (new File(location)).toURL();
            }
        } catch (IOException e) {
        }
        // Null when the location could not be turned into a URL; getXMLString then fails on
        // openStream, and processDataServicesFile reports that as false.
        return url;
    }

    /**
     * Reads the resource line by line with the default charset and appends "\n" after each line,
     * so all line endings become "\n" and the text always ends with one. The reader is closed when
     * the block exits.
     */
    private static String getXMLString(String xmlFileLocation) throws Exception {
        String xmlStr = "";
        URL url = getUrlFromLocation(xmlFileLocation);
        try (BufferedReader in =  new BufferedReader(new InputStreamReader(url.openStream()))) {
            String str;
            while ((str = in.readLine()) != null) {
                xmlStr += str + "\n";
            }
            return xmlStr;
        }
    }

    public static boolean processDataServicesFile(String location, PersistentDSContext dsContext) {
        try {
            // Reading happens before any context change, so if the file cannot be read the context
            // is left as it was.
            String xml = getXMLString(location);
            dsContext.setDSConfig(xml);
            // The lists are emptied before parsing. If parsing then fails, the context keeps the
            // new raw text with empty lists, and the method returns false.
            dsContext.getDataSourceConnectionList().clear();
            dsContext.getQueryData().clear();
            dsContext.getOperationData().clear();

            OMElement root = getOMDocFromString(xml);

            String serviceName = root.getAttributeValue(new QName("name"));
            dsContext.setServiceName(serviceName);

            // Unknown child tags are ignored. Each config element is kept under its own id, so
            // several data sources live side by side.
            Iterator children = root.getChildElements();
            while (children.hasNext()) {
                OMElement node = (OMElement) children.next();
                String tag = node.getLocalName();
                if (tag.equals("config")) {
                    dsContext.setDataSource(getDataSourceFromNode(node));
                } else if (tag.equals("query")) {
                    dsContext.getQueryData().add(getQueryDataFromNode(node));
                } else if (tag.equals("operation")) {
                    dsContext.getOperationData().add(getOperationDataFromNode(node));
                }
            }

        } catch (Exception e) {
            // Any failure while reading, parsing or building is reported only as false; the cause
            // is dropped.
            return false;
        }

        return true;
    }

    /**
     * The kind of data source is chosen from the name of the first property child alone. The
     * matching builder then reads all properties of the whole config element, not just that child.
     * A config with no property children yields type -1 and a null connection object. A missing or
     * empty id becomes "[Default]".
     */
    private static WSO2DataSource getDataSourceFromNode(OMElement node) {
        String id = node.getAttributeValue(new QName("id"));
        Object dataSourceObject = null;
        int dataSourceType = -1;

        Iterator children = node.getChildElements();
        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            if (!(node2.getLocalName().equals("property"))) {
                continue;
            }
            String name = node2.getAttributeValue(new QName("name"));
            // The prefix tests are case-sensitive, while the CSV, Excel and JNDI builders compare
            // full names ignoring case. A first property named "csv_datasource" selects CSV; a
            // first property such as "driver" matches no prefix and selects RDBMS.
            if (name.startsWith("jndi_")) {
                dataSourceObject = getJNDIConnectionDataSource(node);
                dataSourceType = DataSourceType.JNDI;
            } else if (name.startsWith("csv_")) {
                dataSourceObject = getCSVConnectionDataSource(node);
                dataSourceType = DataSourceType.CSV;
            } else if (name.startsWith("excel_")) {
                dataSourceObject = getExcelConnectionDataSource(node);
                dataSourceType = DataSourceType.EXCEL;
            } else {
                dataSourceObject = getDBConnectionDataSource(node);
                dataSourceType = DataSourceType.RDBMS;
            }
            break;
        }

        if (nullToEmpty(id).equalsIgnoreCase("")) {
            id = "[Default]";
        }

        return new WSO2DataSource(id, dataSourceType, dataSourceObject);
    }

    /**
     * Returns one list per query element, with 13 slots filled first so that set() at any index
     * from 0 to 12 does not throw. The slots are later placed by the wizard constants. When the
     * same tag appears more than once, the last sql, result or excel value wins, except that param
     * and result children keep adding to the input and output lists.
     */
    private static List getQueryDataFromNode(OMElement node) {
        // ID, SQL, Namespace, Group By Element, Row Name,
        // Inputs, Outputs, Data Source, Work Book Name,
        // Start Read From, Rows To Be Read, Has Header(First Row)
        ArrayList configList = new ArrayList();
        ArrayList inputMapList = new ArrayList();
        ArrayList outputMapList = new ArrayList();
        configList.add("");
        configList.add("");
        configList.add("");
        configList.add("");
        configList.add("");
        configList.add(inputMapList);
        configList.add(outputMapList);
        configList.add("");
        configList.add("");
        configList.add("");
        configList.add("");
        configList.add("");
        configList.add("");
        String sql = "";
        String queryId = "";
        String dataSourceId = "";
        String groupByElement = "";
        String rowName = "";
        String rowNameSpace = "";

        String workbookName = "";
        String startReadFrom = "";
        String rowsToRead = "";
        String hasHeader = "";

        queryId = node.getAttributeValue(new QName("id"));
        // useConfig names the data source id the query runs against.
        dataSourceId = node.getAttributeValue(new QName("useConfig"));

        Iterator children = node.getChildElements();
        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            String tag = node2.getLocalName();

            if (tag.equals("sql")) {
                sql = node2.getText();
            } else if (tag.equals("param")) {
                inputMapList.add(getParamDataFromNode(node2));
            } else if (tag.equals("result")) {
                // The result element gives the namespace, grouping element and row name; a second
                // result element replaces these.
                rowNameSpace = node2.getAttributeValue(new QName("defaultNamespace"));
                groupByElement = node2.getAttributeValue(new QName("element"));
                rowName = node2.getAttributeValue(new QName("rowName"));
                // Every child of result becomes an output mapping, whatever its tag; the tag
                // itself is stored in the mapping.
                Iterator children2 = node2.getChildElements();
                while (children2.hasNext()) {
                    OMElement node3 = (OMElement) children2.next();
                    outputMapList.add(getResultDataFromNode(node3));
                }
            } else if (tag.equals("excel")) {
                // Only the four known child tags are read; any others inside excel are ignored.
                Iterator children2 = node2.getChildElements();
                while (children2.hasNext()) {
                    OMElement node3 = (OMElement) children2.next();
                    String tag2 = node3.getLocalName();

                    if (tag2.equals("workbookname")) {
                        workbookName = node3.getText();
                    }
                    if (tag2.equals("startingrow")) {
                        startReadFrom = node3.getText();
                    }
                    if (tag2.equals("maxrowcount")) {
                        rowsToRead = node3.getText();
                    }
                    if (tag2.equals("hasheader")) {
                        hasHeader = node3.getText();
                    }
                }
            }
        }

        // A query with no useConfig is linked to "[Default]", the same id an unnamed config
        // element receives, so the two meet in the context.
        if (nullToEmpty(dataSourceId).equalsIgnoreCase("")) {
            dataSourceId = "[Default]";
        }

        // The string slots pass through nullToEmpty, so they hold "" and never null.
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID, nullToEmpty(queryId));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY, nullToEmpty(sql));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_INPUT_MAPS, inputMapList);
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT, nullToEmpty(groupByElement));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID, nullToEmpty(dataSourceId));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_NAME_SPACE, nullToEmpty(rowNameSpace));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OUTPUT_MAPS, outputMapList);
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_ROW_NAME, nullToEmpty(rowName));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_WORKBOOK_NAME, nullToEmpty(workbookName));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_START_READ, nullToEmpty(startReadFrom));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_ROWS_TO_READ, nullToEmpty(rowsToRead));
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_HEADERS, nullToEmpty(hasHeader));

        return configList;
    }

    /**
     * Returns [name, href, value map] for an operation. The map goes from each with-param name to
     * its query-param value, and a repeated name keeps the last value. If several call-query
     * children exist, the last href is kept while all their with-param entries go into the same
     * map.
     */
    private static List getOperationDataFromNode(OMElement node) {
        // ID, Callable SQL, Value Maps
        ArrayList configList = new ArrayList();
        HashMap valueMaps = new HashMap();
        configList.add("");
        configList.add("");
        configList.add(valueMaps);

        String name = node.getAttributeValue(new QName("name"));
        String href = "";

        Iterator children = node.getChildElements();

        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            String tag = node2.getLocalName();

            if (tag.equals("call-query")) {
                href = node2.getAttributeValue(new QName("href"));
                Iterator children2 = node2.getChildElements();
                while (children2.hasNext()) {
                    OMElement node3 = (OMElement) children2.next();
                    String tag2 = node3.getLocalName();
                    if (tag2.equals("with-param")) {
                        String attName = node3.getAttributeValue(new QName("name"));
                        String value = node3.getAttributeValue(new QName("query-param"));
                        valueMaps.put(attName, value);
                    }
                }
            }

        }

        configList.set(0, nullToEmpty(name));
        configList.set(1, nullToEmpty(href));
        configList.set(2, valueMaps);

        return configList;
    }

    /**
     * Builds a four-slot list for one param element, placed by the wizard's input-map constants.
     * Unlike the query fields, these attribute values are stored without nullToEmpty.
     */
    private static List getParamDataFromNode(OMElement node) {
        // 0-Name, 1-SQL Type, 2-Type, 3-Ordinal
        ArrayList data = new ArrayList();

        String name = node.getAttributeValue(new QName("name"));
        String ordinal = node.getAttributeValue(new QName("ordinal"));
        String sqlType = node.getAttributeValue(new QName("sqlType"));
        String type = node.getAttributeValue(new QName("type"));

        data.add("");
        data.add("");
        data.add("");
        data.add("");
        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME, name);
        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_ORDINAL, ordinal);
        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_SQL_TYPE, sqlType);
        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_INOUT_TYPE, type);

        return data;
    }

    /**
     * Builds a three-slot list for one result child, placed by the wizard's output-map constants.
     * The child's local name is stored as the mapping type, next to its column and name
     * attributes.
     */
    private static List getResultDataFromNode(OMElement node) {
        // 0-Element tag, 1-Name, 2-Column
        ArrayList data = new ArrayList();

        String tag = node.getLocalName();
        String name = node.getAttributeValue(new QName("name"));
        String column = node.getAttributeValue(new QName("column"));

        data.add("");
        data.add("");
        data.add("");

        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_TYPE, tag);
        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_SQL_COL, column);
        data.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_OUT_FIELD, name);

        return data;
    }

    /**
     * Properties are matched by name suffix, so any prefix before "driver", "protocol", "user",
     * "password", "minpoolsize" or "maxpoolsize" is accepted.
     */
    private static DBConnection getDBConnectionDataSource(OMElement node) {
        Iterator children = node.getChildElements();
        DBConnection connection = new DBConnection();
        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            if (!(node2.getLocalName().equals("property"))) {
                continue;
            }

            String name = node2.getAttributeValue(new QName("name"));
            String value = node2.getText();

            if (name.endsWith("driver")) {
                connection.setDriverClass(value);
            } else if (name.endsWith("protocol")) {
                connection.setJdbcUrl(value);
            } else if (name.endsWith("user")) {
                connection.setUserName(value);
            } else if (name.endsWith("password")) {
                connection.setPassword(value);
            } else if (name.endsWith("minpoolsize")) {
                try {
                    // A pool size that is not an integer is skipped, leaving whatever value
                    // DBConnection already holds.
                    connection.setMinimumPoolSize(Integer.parseInt(value));
                } catch (Exception e) {

                }
            } else if (name.endsWith("maxpoolsize")) {
                try {
                    connection.setMaximumPoolSize(Integer.parseInt(value));
                } catch (Exception e) {

                }
            }

        }

        // The type is worked out after the loop, once the driver class has been read, wherever the
        // driver property appears among the properties.
        connection.setDatabaseType(getDataBaseType(connection.getDriverClass()));
        return connection;
    }

    private static ExcelConnection getExcelConnectionDataSource(OMElement node) {
        Iterator children = node.getChildElements();
        ExcelConnection connection = new ExcelConnection();
        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            if (!(node2.getLocalName().equals("property"))) {
                continue;
            }

            String name = node2.getAttributeValue(new QName("name"));
            String value = node2.getText();

            // Only the file path is read; every other property of an Excel config is ignored.
            if (name.equalsIgnoreCase("excel_datasource")) {
                connection.setExcelFilePath(value);
            }

        }
        return connection;
    }

    private static CSVConnection getCSVConnectionDataSource(OMElement node) {
        Iterator children = node.getChildElements();
        CSVConnection connection = new CSVConnection();

        // Column names and ordinals stay "" when absent, and they are handed over together after
        // the loop whatever order they appear in.
        String columns = "";
        String columnOrdinals = "";

        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            if (!(node2.getLocalName().equals("property"))) {
                continue;
            }

            String name = node2.getAttributeValue(new QName("name"));
            String value = node2.getText();

            if (name.equalsIgnoreCase("csv_datasource")) {
                connection.setDatasourcePath(value);
            } else if (name.equalsIgnoreCase("csv_columnseperator")) {
                connection.setColumnSeparator(value);
            } else if (name.equalsIgnoreCase("csv_columns")) {
                columns = value;
            } else if (name.equalsIgnoreCase("csv_columnordinal")) {
                columnOrdinals = value;
            } else if (name.equalsIgnoreCase("csv_startingrow")) {
                connection.setStartingRow(value);
            } else if (name.equalsIgnoreCase("csv_maxrowcount")) {
                connection.setMaxRowCount(value);
            } else if (name.equalsIgnoreCase("csv_hasheader")) {
                connection.setHasHeader(value);
            }

        }

        connection.setColumnHeaderOrdinals(columns, columnOrdinals);

        return connection;
    }

    /**
     * Reads the five jndi_ properties, ignoring case; any other property is skipped, and a later
     * duplicate overwrites an earlier one.
     */
    private static JNDIConnection getJNDIConnectionDataSource(OMElement node) {
        Iterator children = node.getChildElements();
        JNDIConnection connection = new JNDIConnection();
        while (children.hasNext()) {
            OMElement node2 = (OMElement) children.next();
            if (!(node2.getLocalName().equals("property"))) {
                continue;
            }

            String name = node2.getAttributeValue(new QName("name"));
            String value = node2.getText();

            if (name.equalsIgnoreCase("jndi_context_class")) {
                connection.setContextClass(value);
            } else if (name.equalsIgnoreCase("jndi_provider_url")) {
                connection.setProviderUrl(value);
            } else if (name.equalsIgnoreCase("jndi_resource_name")) {
                connection.setResourceName(value);
            } else if (name.equalsIgnoreCase("jndi_username")) {
                connection.setUsername(value);
            } else if (name.equalsIgnoreCase("jndi_password")) {
                connection.setPassword(value);
            }
        }
        return connection;
    }


    /**
     * Maps an exact driver class name to 0 for the MySQL driver, to 1 for the embedded Derby
     * driver and to -1 for anything else. Calling equals on the literal means a null driver also
     * gives -1.
     */
    private static int getDataBaseType(String databaseDriver) {
        if ("com.mysql.jdbc.Driver".equals(databaseDriver)) {
            return 0;
        } else if ("org.apache.derby.jdbc.EmbeddedDriver".equals(databaseDriver)) {
            return 1;
        }
        return -1;
    }

    /**
     * Replaces null with ""; other strings, including blank ones, are returned unchanged.
     */
    private static String nullToEmpty(String testString) {
        if (testString == null) {
            return "";
        }
        return testString;
    }
}
