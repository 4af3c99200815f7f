/*
 * Creates a data service from scratch through all four wizard steps and deploys it into a carbon
 * home. It then reads the written .dbs back into the plugin context and checks its sources,
 * queries and operations. Dialog handlers are registered with Ui.when before the click that opens
 * their dialog. Nested dialogs, such as a parameter dialog opened from the query dialog, get
 * handlers registered inside the outer handler. After a simulated next run, the driver jar path
 * typed in the RDBMS dialog must still be known for its driver class.
 */
package org.wso2.ws.dataservice.ide.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.dialog.AddInputParamDialog;
import org.wso2.ws.dataservice.ide.dialog.AddOperationDialog;
import org.wso2.ws.dataservice.ide.dialog.AddOutputMappingDialog;
import org.wso2.ws.dataservice.ide.dialog.AddQueryDialog;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.dialog.InputBox;
import org.wso2.ws.dataservice.ide.dialog.RDBMSConfigurationDialog;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * A new data service from scratch into a carbon home, through all four steps and their
 * dialogs, read back from the written .dbs.
 */
public class CreateJobTest {

    @Before
    public void setUp() {
        Ui.reset();
    }

    @Test
    public void createsDataServiceIntoCarbonHome() throws Exception {
        // Runs before the wizard, because step two fills the output column combo from the query's
        // result set in the database.
        Ui.employeeTable();
        File carbon = Ui.carbonHome();
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard());

        // Step zero: "Create" is preselected. A wrong server url stays refused when the workspace
        // copy is ticked and unticked; then deploy into the carbon home.
        Object page = wizard.getCurrentPage();
        ((Text) Ui.get(page, "remoteServerUrlText")).setText("not a url");
        // Ticking and then unticking the workspace copy must not clear the bad url error. Next
        // stays disabled until the carbon home radio makes the url irrelevant.
        Ui.click((Button) Ui.get(page, "deployInWorkspaceCheck"));
        Ui.click((Button) Ui.get(page, "deployInWorkspaceCheck"));
        assertEquals("Deploy url validation failed!, Please type a valid url", ((WizardPage) page).getErrorMessage());
        assertFalse(Ui.enabled(wizard, IDialogConstants.NEXT_ID));
        // With carbon home chosen, the invalid remote url no longer blocks Next once a valid
        // carbon home path is typed.
        Ui.click((Button) Ui.get(page, "carbonHomeRadio"));
        ((Text) Ui.get(page, "carbonHomeText")).setText(carbon.getPath());
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        // Step one: the service name and an RDBMS source on the MariaDB, the driver as a jar path.
        page = wizard.getCurrentPage();
        ((Text) Ui.get(page, "serviceNameText")).setText("Employees");
        // Accepting the type dialog unchanged leads to the RDBMS dialog, as the handler registered
        // next expects.
        Ui.when(DataSourceType.class, s -> Ui.ok(s));
        Ui.when(RDBMSConfigurationDialog.class, s -> {
            Object d = s.getData();
            ((Text) Ui.get(d, "jdbcURLText")).setText(Ui.JDBC_URL);
            ((Text) Ui.get(d, "userNameText")).setText("root");
            ((Text) Ui.get(d, "jarFilePathText")).setText(Ui.DRIVER_JAR);
            // Only a jar path is given for the driver, so a successful ping shows the driver
            // loaded from that jar.
            Ui.click((Button) Ui.get(d, "testConButton"));
            assertEquals("Ping Result :Test Connection Successful !!\n", ((Label) Ui.get(d, "connectionResultLabel")).getText());
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "newButton"));
        // The first source gets the id "[Default]". The query and the read-back assertions below
        // refer to it by that name.
        assertEquals("[Default]", ((Table) Ui.get(page, "table")).getItem(0).getText());
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        // Step two: a query with an input parameter and an output mapping.
        page = wizard.getCurrentPage();
        // Query fields are filled before the mapping buttons. The output mapping dialog needs the
        // SQL text to list the result columns.
        Ui.when(AddQueryDialog.class, s -> {
            Object d = s.getData();
            ((Text) Ui.get(d, "queryIDText")).setText("getEmployee");
            ((StyledText) Ui.get(d, "sqlStatementText")).setText("select id, name from ide_employee where id = ?");
            ((Text) Ui.get(d, "groupByElementText")).setText("employees");
            ((Text) Ui.get(d, "rowNameText")).setText("employee");
            // Registered inside the query handler because the parameter dialog opens from the
            // query dialog, not from the wizard page.
            Ui.when(AddInputParamDialog.class, p -> {
                ((Text) Ui.get(p.getData(), "nameText")).setText("id");
                ((Combo) Ui.get(p.getData(), "sqlTypeCombo")).select(1);
                ((Text) Ui.get(p.getData(), "ordinalText")).setText("1");
                Ui.ok(p);
            });
            Ui.click((Button) Ui.get(d, "inputMappingButton"));
            Ui.when(AddOutputMappingDialog.class, p -> {
                // the SQL's result columns, from the database
                Combo column = (Combo) Ui.get(p.getData(), "sqlColumnNameCombo");
                // The combo holds exactly the two selected columns, id and name. Index 1 therefore
                // picks name.
                assertArrayEquals(new String[] { "id", "name" }, column.getItems());
                column.select(1);
                ((Text) Ui.get(p.getData(), "outputFieldNameText")).setText("name");
                Ui.ok(p);
            });
            Ui.click((Button) Ui.get(d, "outMappingButton"));
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "newButton"));
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        // Step three: an operation calling the query, its parameter given through the InputBox.
        page = wizard.getCurrentPage();
        Ui.when(AddOperationDialog.class, s -> {
            Object d = s.getData();
            ((Text) Ui.get(d, "operationNameText")).setText("getEmployeeById");
            Table params = (Table) Ui.get(d, "tableInputMaps");
            params.setSelection(0);
            // Table.setSelection sends no selection event in SWT, so one is fired by hand for the
            // dialog to react to the chosen parameter row.
            params.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            Ui.when(InputBox.class, p -> {
                ((Text) Ui.get(p.getData(), "valueText")).setText("employeeId");
                Ui.ok(p);
            });
            // The value typed in the InputBox maps parameter id to employeeId, which reads back as
            // {id=employeeId}.
            Ui.click((Button) Ui.get(d, "editButtonInputMap"));
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "newButton"));

        // Queued before Finish so the deploy result message box is confirmed with OK and its text
        // recorded in Ui.messages.
        Ui.answer(SWT.OK);
        Ui.press(wizard, IDialogConstants.FINISH_ID);
        // Finish deploys in the background, so the test polls for up to 30 seconds until the shell
        // is gone.
        Ui.waitFor("the wizard to close", 30000, () -> wizard.getShell() == null);
        assertEquals("[Data Service Deployed Successfully]", Ui.messages.toString());

        // The .dbs lands under repository/dataservices in the carbon home, named after the service
        // name typed on step one.
        File dbs = new File(carbon, "repository/dataservices/Employees.dbs");
        PersistentDSContext read = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        // Parsing into the plugin's context object lets the getters below check what was actually
        // written to disk.
        assertTrue(DataServiceXMLUtil.processDataServicesFile(dbs.getPath(), read));
        assertEquals("Employees", read.getServiceName());
        assertEquals(Ui.JDBC_URL, read.getDataSource("[Default]").getDBConnectionData().getJdbcUrl());
        assertEquals("[[getEmployee, select id, name from ide_employee where id = ?, , employees, employee, "
                + "[[id, INTEGER, IN, 1]], [[element, name, name]], [Default], , , , , ]]", read.getQueryData().toString());
        assertEquals("[[getEmployeeById, getEmployee, {id=employeeId}]]", read.getOperationData().toString());

        // the driver's jar path is remembered for the next run
        Ui.nextRun();
        // The jar path is looked up by driver class name after Ui.nextRun, so it must have been
        // persisted rather than held only in the wizard.
        assertEquals(Ui.DRIVER_JAR, PersistantDataServiceContext.getInstance().getDatabaseJarFilePath("com.mysql.jdbc.Driver"));
    }
}
