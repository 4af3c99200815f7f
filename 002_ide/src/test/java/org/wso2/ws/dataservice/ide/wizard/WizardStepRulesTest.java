/*
 * Tests wizard steps one, two and three on a bare shell with no wizard dialog. The pages share
 * state only through the plugin's PersistentDSContext, which is rebuilt for each test. A .dbs is
 * written from DBS and read through the edit path. The assertions check both the context's lists
 * and the configuration text it holds, parsed again by attributes, so a change must reach the
 * stored XML as well as the page.
 */
package org.wso2.ws.dataservice.ide.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;

/**
 * The rules of wizard steps one and three, on a .dbs loaded the way edit mode loads it: page
 * controls first, then the file, then updatePageWithContext.
 */
public class WizardStepRulesTest {

	/**
	 * Two data sources: one without an id, which the wizard names [Default], and "other". q1 uses
	 * the default source and q2 uses "other". op1 and op3 call q1, and op2 calls q2.
	 */
	private static final String DBS = "<data name=\"svc\">"
			+ "<config><property name=\"org.wso2.ws.dataservice.driver\">com.mysql.jdbc.Driver</property></config>"
			+ "<config id=\"other\"><property name=\"org.wso2.ws.dataservice.driver\">com.mysql.jdbc.Driver</property></config>"
			+ "<query id=\"q1\"><sql>select 1</sql><result element=\"r\" rowName=\"row\"/></query>"
			+ "<query id=\"q2\" useConfig=\"other\"><sql>select 2</sql><result element=\"r\" rowName=\"row\"/></query>"
			+ "<operation name=\"op1\"><call-query href=\"q1\"/></operation>"
			+ "<operation name=\"op2\"><call-query href=\"q2\"/></operation>"
			+ "<operation name=\"op3\"><call-query href=\"q1\"/></operation>"
			+ "</data>";

	/**
	 * Fetched again in each test after the previous context is dropped, so no test sees another's
	 * state.
	 */
	private PersistentDSContext ctx;
	/**
	 * The parent for the page controls, disposed after each test along with them.
	 */
	private Shell shell;

	@BeforeClass
	public static void activator() {
		// Creates the display before any widget, and the activator so that
		// WSO2DataservicePlugin.getDefault() returns an instance.
		Display.getDefault();
		new WSO2DataservicePlugin();
	}

	@Before
	public void freshContext() {
		// The old context is removed first, so the call after it returns a new one.
		WSO2DataservicePlugin.getDefault().getPersistentDSContext().removeContextFromMemory();
		ctx = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		shell = new Shell(Display.getDefault());
	}

	@After
	public void dispose() {
		shell.dispose();
	}

	private void load() throws Exception {
		File dbs = File.createTempFile("svc", ".dbs");
		dbs.deleteOnExit();
		Files.write(dbs.toPath(), DBS.getBytes("UTF-8"));
		// The edit operation and the path must be set before loading; the load returns false on
		// failure, which fails the test here.
		ctx.setDataServiceOperation(PersistentDSContext.DS_OPERATION_EDIT);
		ctx.setDataServicePathForEditing(dbs.getPath());
		assertTrue(ctx.loadDataServiceFileToContext());
	}

	/** The values of attribute on the root's children named tag, in document order (null when absent). */
	private List attributes(String tag, String attribute) throws Exception {
		List values = new ArrayList();
		// Parses the context's current configuration string on each call, so the result reflects
		// what would be saved.
		Iterator children = DataServiceXMLUtil.getOMDocFromString(ctx.getDSConfig()).getChildElements();
		while (children.hasNext()) {
			OMElement node = (OMElement) children.next();
			if (node.getLocalName().equals(tag)) {
				// A missing attribute gives null, which is kept so that list positions match
				// document order.
				values.add(node.getAttributeValue(new QName(attribute)));
			}
		}
		return values;
	}

	@Test
	public void renamingADataSourceCarriesItsQueriesAlong() throws Exception {
		// Controls are created before the file is loaded, as edit mode does.
		WSO2DataserviceWizardStepOne one = new WSO2DataserviceWizardStepOne(null);
		one.createControl(shell);
		load();
		one.updatePageWithContext();

		one.renameDataSource("[Default]", "main");
		// After the rename, the id list reads other, main.
		assertEquals(Arrays.asList("other", "main"), Arrays.asList(ctx.getDataSourceIdList()));
		// The first config element now carries id="main", and document order is unchanged.
		assertEquals(Arrays.asList("main", "other"), attributes("config", "id"));
		assertEquals(Arrays.asList("main", "other"), attributes("query", "useConfig"));
		// Row 0 of the query data is q1 and row 1 is q2; only q1 follows the renamed source.
		assertEquals("main", ((List) ctx.getQueryData().get(0)).get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID));
		assertEquals("other", ((List) ctx.getQueryData().get(1)).get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID));

		// Back to "[Default]": the attributes go, as a missing id stands for it.
		one.renameDataSource("main", "[Default]");
		// The first config and the first query lose their attribute, so null sits in first place
		// in each list.
		assertEquals(Arrays.asList(null, "other"), attributes("config", "id"));
		assertEquals(Arrays.asList(null, "other"), attributes("query", "useConfig"));
		assertEquals("[Default]", ((List) ctx.getQueryData().get(0)).get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID));
	}

	@Test
	public void stepOneNeedsAnXmlServiceNameAndADataSource() throws Exception {
		WSO2DataserviceWizardStepOne one = new WSO2DataserviceWizardStepOne(null);
		one.createControl(shell);
		// Nothing has been set in the fresh context, so the page is incomplete.
		assertFalse(one.isPageComplete());

		ctx.setServiceName("svc");
		one.updatePageWithContext();
		assertFalse("no data source", one.isPageComplete());

		ctx.setDataSource(new WSO2DataSource("[Default]", DataSourceType.RDBMS, new DBConnection()));
		one.updatePageWithContext();
		assertTrue(one.isPageComplete());

		// "1 svc" starts with a digit and contains a space, so it is not an XML name.
		ctx.setServiceName("1 svc");
		one.updatePageWithContext();
		assertFalse("not an XML name", one.isPageComplete());

		// With no configuration text yet, the page creates the root element.
		ctx.setServiceName("svc");
		one.updatePageWithContext();
		// The context holds no configuration text yet, so the page builds a data root whose name
		// attribute is the service name.
		one.loadPreviousConfig();
		OMElement root = DataServiceXMLUtil.getOMDocFromString(ctx.getDSConfig());
		assertEquals("data", root.getLocalName());
		assertEquals("svc", root.getAttributeValue(new QName("name")));
	}

	@Test
	public void operationsGoWithTheirQuery() throws Exception {
		WSO2DataserviceWizardStepTwo two = new WSO2DataserviceWizardStepTwo(null);
		two.createControl(shell);
		// Both pages are built on the same shell and read the same context.
		WSO2DataserviceWizardStepThree three = new WSO2DataserviceWizardStepThree(null);
		three.createControl(shell);
		load();
		two.updatePageWithContext();
		three.updatePageWithContext();

		// op1 and op3 call q1. Step two's removal of q1's operations (as its Delete does) goes
		// through step three.
		two.removeOperationFromOperationList("q1");
		// Both operations that called q1 are gone, from the operation data and from the XML alike;
		// op2 stays because it calls q2.
		assertEquals(Arrays.asList("op2"), WSO2DataserviceWizardStepThree.getOperationIdList(ctx.getOperationData()));
		assertEquals(Arrays.asList("op2"), attributes("operation", "name"));
	}
}
