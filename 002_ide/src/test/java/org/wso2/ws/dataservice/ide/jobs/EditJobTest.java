/*
 * Opens an existing .dbs in "Modify" mode, walks its pages, changes the query and writes the
 * result back over the same file. Before the wizard opens, the file gets a second source, a copy
 * of its first config with the id backup, so the query can be moved to it. Editing the data source
 * is checked with Ui.connections before and after, so the connections tried by the RDBMS dialog
 * must not stay open. The operation dialog is checked for its refusal of empty and duplicate names
 * before it is cancelled. The file is then parsed again to check the new row name and source.
 */
package org.wso2.ws.dataservice.ide.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.dialog.AddOperationDialog;
import org.wso2.ws.dataservice.ide.dialog.AddQueryDialog;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.dialog.RDBMSConfigurationDialog;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * Step zero "Modify" on an existing .dbs; the steps show its data source, query and
 * operation; editing the source leaves no connection open; a query moved to another source shows
 * it in the table and is written back over the file.
 */
public class EditJobTest {

    @Before
    public void setUp() {
        Ui.reset();
    }

    @Test
    public void editsAndOverwritesDataServiceFile() throws Exception {
        Ui.employeeTable();
        File dbs = Ui.employeesDbs();
        // a second source on the same database, for the query to move to
        String xml = new String(Files.readAllBytes(dbs.toPath()), "UTF-8");
        // Cuts the text from the first config element up to the first query element. For the
        // employees file this is the Default source block, including its trailing whitespace.
        String config = xml.substring(xml.indexOf("  <config>"), xml.indexOf("  <query"));
        // The copied block is appended with id="backup" in its opening tag, so the file then has
        // two sources on the same database.
        Files.write(dbs.toPath(), xml.replace(config, config + config.replace("<config>", "<config id=\"backup\">")).getBytes("UTF-8"));
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard());
        Object page = wizard.getCurrentPage();
        Ui.click((Button) Ui.get(page, "editDataServiceButton"));
        // In modify mode Next stays disabled until a file location is typed.
        assertTrue(!Ui.enabled(wizard, IDialogConstants.NEXT_ID));
        ((Text) Ui.get(page, "dataServiceFileLocationText")).setText(dbs.getPath());
        // The overwrite option is ticked by default, which is why Finish writes back into the
        // opened file.
        assertTrue(((Button) Ui.get(page, "overwriteDataServiceFileCheck")).getSelection());
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        page = wizard.getCurrentPage();
        assertEquals("Employees", ((Text) Ui.get(page, "serviceNameText")).getText());
        Table sources = (Table) Ui.get(page, "table");
        assertEquals("[Default]", sources.getItem(0).getText());
        // Editing the source tries its connection when the dialog opens and on OK; both are closed.
        System.gc();
        Ui.spin(500);
        int[] connections = Ui.connections();
        sources.setSelection(0);
        sources.notifyListeners(SWT.Selection, new Event());
        Ui.when(DataSourceType.class, s -> Ui.ok(s));
        Ui.when(RDBMSConfigurationDialog.class, s -> Ui.ok(s));
        Ui.click((Button) Ui.get(page, "editButton"));
        System.gc();
        // The first count may take a while to fall after collection, so it is polled and compared
        // with <=. The second count must return to exactly its baseline.
        Ui.waitFor("the tried connections to close", 5000, () -> Ui.connections()[0] <= connections[0]);
        Ui.spin(500);
        assertEquals(connections[1], Ui.connections()[1]);
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        page = wizard.getCurrentPage();
        Table queries = (Table) Ui.get(page, "table");
        queries.setSelection(0);
        // setSelection fires no SWT event, so the event is sent by hand to make the page treat row
        // 0 as chosen for Edit.
        queries.notifyListeners(SWT.Selection, new Event());
        Ui.when(AddQueryDialog.class, s -> {
            assertEquals("getEmployee", ((Text) Ui.get(s.getData(), "queryIDText")).getText());
            ((Text) Ui.get(s.getData(), "rowNameText")).setText("person");
            ((Combo) Ui.get(s.getData(), "dataSourceIdCombo")).setText("backup");
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "editButton"));
        assertEquals("backup", queries.getItem(0).getText(1));
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        page = wizard.getCurrentPage();
        assertEquals("getEmployeeById", ((Table) Ui.get(page, "table")).getItem(0).getText());
        // A new operation needs a name of its own; a typed query id that names no query has
        // no parameters.
        Ui.when(AddOperationDialog.class, s -> {
            Object d = s.getData();
            Label message = (Label) Ui.get(d, "labelMessage");
            // OK with no name keeps the dialog open and shows the message in its label, so the
            // label can be read after the press.
            Ui.ok(s);
            assertEquals("Operation name is required.", message.getText());
            ((Text) Ui.get(d, "operationNameText")).setText("getEmployeeById");
            Ui.ok(s);
            // Reusing the existing operation's name is refused the same way, with the dialog still
            // open.
            assertEquals("Operation ID already exists.", message.getText());
            ((Text) Ui.get(d, "operationNameText")).setText("findEmployee");
            Combo query = (Combo) Ui.get(d, "queryCombo");
            Table params = (Table) Ui.get(d, "tableInputMaps");
            // The partial id getEmp names no query, so no parameter rows appear. The full id
            // brings back its single parameter, id.
            query.setText("getEmp");
            assertEquals(0, params.getItemCount());
            query.setText("getEmployee");
            assertEquals("id", params.getItem(0).getText());
            // Cancelled, so the read-back below still holds only the original operation.
            Ui.press(d, IDialogConstants.CANCEL_ID);
        });
        Ui.click((Button) Ui.get(page, "newButton"));
        Ui.answer(SWT.OK);
        Ui.press(wizard, IDialogConstants.FINISH_ID);
        Ui.waitFor("the wizard to close", 30000, () -> wizard.getShell() == null);
        assertEquals("[Data Service Deployed Successfully]", Ui.messages.toString());

        PersistentDSContext read = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        assertTrue(DataServiceXMLUtil.processDataServicesFile(dbs.getPath(), read));
        // The new row name person and the source backup appear in the rewritten file, and the rest
        // of the query is unchanged.
        assertEquals("[[getEmployee, select id, name from ide_employee where id = ?, , employees, person, "
                + "[[id, INTEGER, IN, 1]], [[element, name, name]], backup, , , , , ]]", read.getQueryData().toString());
        assertEquals("[[getEmployeeById, getEmployee, {id=employeeId}]]", read.getOperationData().toString());
    }
}
