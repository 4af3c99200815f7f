/*
 * Tests how the wizard's shared context loads a data service file and writes operations back. The
 * file is read only in edit mode, and the test checks the service name, data sources, queries and
 * operation rows that result. It then edits the operation rows in place, as step three does, and
 * regenerates the XML. That XML is parsed into a cleared context and compared with the first one.
 * Last, it checks that resetData empties the context, that a later load refills it, and that a
 * malformed file fails to load.
 */
package org.wso2.ws.dataservice.ide.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;

/**
 * Loading a .dbs into the wizard's context and writing the operations back.
 */
public class PersistentDSContextTest {

    /**
     * One config has no id and one CSV config has the id cities; byName has no useConfig and
     * allCities uses cities. The single operation maps the query's name parameter to customerName.
     */
    private static final String DBS = "<data name=\"Customers\">\n"
            + "  <config>\n"
            + "    <property name=\"org.wso2.ws.dataservice.driver\">com.mysql.jdbc.Driver</property>\n"
            + "    <property name=\"org.wso2.ws.dataservice.protocol\">jdbc:mysql://127.0.0.1:3306/test</property>\n"
            + "    <property name=\"org.wso2.ws.dataservice.user\">root</property>\n"
            + "    <property name=\"org.wso2.ws.dataservice.minpoolsize\">1</property>\n"
            + "  </config>\n"
            + "  <config id=\"cities\">\n"
            + "    <property name=\"csv_datasource\">cities.csv</property>\n"
            + "    <property name=\"csv_columns\">city,id</property>\n"
            + "    <property name=\"csv_columnordinal\">3,1</property>\n"
            + "    <property name=\"csv_hasheader\">TRUE</property>\n"
            + "  </config>\n"
            + "  <query id=\"byName\">\n"
            + "    <sql>select id, name from customers where name = ?</sql>\n"
            + "    <param name=\"name\" sqlType=\"STRING\" type=\"IN\" ordinal=\"1\"/>\n"
            + "    <result element=\"customers\" rowName=\"customer\"><element name=\"id\" column=\"id\"/></result>\n"
            + "  </query>\n"
            + "  <query id=\"allCities\" useConfig=\"cities\">\n"
            + "    <result element=\"cities\" rowName=\"city\"><element name=\"city\" column=\"city\"/></result>\n"
            + "  </query>\n"
            + "  <operation name=\"getCustomer\">\n"
            + "    <call-query href=\"byName\"><with-param name=\"name\" query-param=\"customerName\"/></call-query>\n"
            + "  </operation>\n"
            + "</data>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Files go into the JUnit temporary folder, which is deleted after the test; newFile throws on
     * a repeated name, so each call uses a new one.
     */
    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    /**
     * Removes the in-memory context before fetching it, so data from earlier loads does not carry
     * over into the next check.
     */
    private static PersistentDSContext freshContext() {
        PersistentDSContext.getInstance().removeContextFromMemory();
        return PersistentDSContext.getInstance();
    }

    /**
     * Builds a row in step three's layout, [name, query id, parameter map], as a plain ArrayList
     * so list equality compares it element by element with loaded rows.
     */
    private static List operation(String name, String queryId, String param, String queryParam) {
        HashMap params = new HashMap();
        params.put(param, queryParam);
        return new ArrayList(Arrays.asList(new Object[] { name, queryId, params }));
    }

    @Test
    public void editRunLoadsTheFileAndWritesOperationsBack() throws Exception {
        PersistentDSContext context = freshContext();
        String path = write("customers.dbs", DBS).getPath();
        // create mode: nothing to load, so nothing is marked loaded either
        context.setDataServicePathForEditing(path);
        // Outside edit mode the load succeeds without reading the path, so the configuration stays
        // the empty string.
        assertTrue(context.loadDataServiceFileToContext());
        assertFalse(context.isDataServiceFileLoaded());
        assertEquals("", context.getDSConfig());

        context.setDataServiceOperation(PersistentDSContext.DS_OPERATION_EDIT);
        assertTrue(context.loadDataServiceFileToContext());
        assertTrue(context.isDataServiceFileLoaded());
        assertEquals("Customers", context.getServiceName());
        // The config without an id is listed as [Default], in file order before cities.
        assertArrayEquals(new String[] { "[Default]", "cities" }, context.getDataSourceIdList());
        DBConnection db = context.getDataSource("[Default]").getDBConnectionData();
        assertEquals(0, db.getDatabaseType());
        assertEquals(1, db.getMinimumPoolSize());
        // No max pool property is given, so the maximum reads back as -1, while the min pool size
        // comes from the file.
        assertEquals(-1, db.getMaximumPoolSize());
        assertEquals(DataSourceType.CSV, context.getDataSource("cities").getDataSourceType());
        // city is first in csv_columns, so its ranking is 1 even though its ordinal is 3.
        assertEquals(1, context.getDataSource("cities").getCSVConnectionData().getColumnHeaderRanking("city"));
        // every query's data source resolves, as step two needs when it writes the queries
        assertEquals(2, context.getQueryData().size());
        for (int i = 0; i < 2; i++) {
            // Entry 7 of a query row is its data source id; byName has no useConfig yet must still
            // resolve.
            assertNotNull(context.getDataSource((String) ((List) context.getQueryData().get(i)).get(7)));
        }
        assertEquals(Arrays.asList(new Object[] { operation("getCustomer", "byName", "name", "customerName") }),
                context.getOperationData());

        // step three edits the operations
        ((HashMap) ((List) context.getOperationData().get(0)).get(2)).put("name", "otherName");
        // The map change above and this add both act on the context's own list, so
        // updateOperationDataOnXml sees them without any setter.
        context.getOperationData().add(operation("listCities", "allCities", "city", "cityName"));
        context.updateOperationDataOnXml();
        // Parsing the regenerated text fails the test by exception if it is not well-formed XML.
        DataServiceXMLUtil.getXMLDocFromString(context.getDSConfig());

        PersistentDSContext reloaded = freshContext();
        assertTrue(DataServiceXMLUtil.processDataServicesFile(write("saved.dbs", context.getDSConfig()).getPath(),
                reloaded));
        assertEquals(Arrays.asList(new Object[] { operation("getCustomer", "byName", "name", "otherName"),
                operation("listCities", "allCities", "city", "cityName") }), reloaded.getOperationData());
        assertArrayEquals(new String[] { "[Default]", "cities" }, reloaded.getDataSourceIdList());
        // Queries compare equal after the round trip, so rewriting operations leaves them
        // unchanged.
        assertEquals(context.getQueryData(), reloaded.getQueryData());

        // a new choice on step zero starts clean, and the file is loaded again
        reloaded.setDataServiceOperation(PersistentDSContext.DS_OPERATION_EDIT);
        reloaded.setDataServicePathForEditing(path);
        reloaded.loadDataServiceFileToContext();
        reloaded.resetData();
        assertTrue(reloaded.isResetData());
        assertFalse(reloaded.isDataServiceFileLoaded());
        // The sum is zero only if data sources, queries and operations are all empty.
        assertEquals(0, reloaded.getDataSourceIdList().length + reloaded.getQueryData().size()
                + reloaded.getOperationData().size());
        // Edit mode and the path outlive the reset, so this load reads the file again.
        assertTrue(reloaded.loadDataServiceFileToContext());
        assertEquals(1, reloaded.getOperationData().size());

        // a file that is there but is no data service
        reloaded.setDataServicePathForEditing(write("broken.dbs", "<data name=\"x\"><config>").getPath());
        // Unclosed elements make the parse fail, so the load reports false.
        assertFalse(reloaded.loadDataServiceFileToContext());
    }
}
