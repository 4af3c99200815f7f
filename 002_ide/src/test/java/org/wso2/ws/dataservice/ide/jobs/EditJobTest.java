package org.wso2.ws.dataservice.ide.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.dialog.AddQueryDialog;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * W5: step zero "Modify" on an existing .dbs; the steps show its data source, query and
 * operation; a changed query is written back over the file.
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
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard());
        Object page = wizard.getCurrentPage();
        Ui.click((Button) Ui.get(page, "editDataServiceButton"));
        assertTrue(!Ui.enabled(wizard, IDialogConstants.NEXT_ID));
        ((Text) Ui.get(page, "dataServiceFileLocationText")).setText(dbs.getPath());
        assertTrue(((Button) Ui.get(page, "overwriteDataServiceFileCheck")).getSelection());
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        page = wizard.getCurrentPage();
        assertEquals("Employees", ((Text) Ui.get(page, "serviceNameText")).getText());
        assertEquals("[Default]", ((Table) Ui.get(page, "table")).getItem(0).getText());
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        page = wizard.getCurrentPage();
        Table queries = (Table) Ui.get(page, "table");
        queries.setSelection(0);
        queries.notifyListeners(SWT.Selection, new Event());
        Ui.when(AddQueryDialog.class, s -> {
            assertEquals("getEmployee", ((Text) Ui.get(s.getData(), "queryIDText")).getText());
            ((Text) Ui.get(s.getData(), "rowNameText")).setText("person");
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "editButton"));
        Ui.press(wizard, IDialogConstants.NEXT_ID);

        page = wizard.getCurrentPage();
        assertEquals("getEmployeeById", ((Table) Ui.get(page, "table")).getItem(0).getText());
        Ui.answer(SWT.OK);
        Ui.press(wizard, IDialogConstants.FINISH_ID);
        Ui.waitFor("the wizard to close", 30000, () -> wizard.getShell() == null);
        assertEquals("[Data Service Deployed Successfully]", Ui.messages.toString());

        PersistentDSContext read = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        assertTrue(DataServiceXMLUtil.processDataServicesFile(dbs.getPath(), read));
        assertEquals("[[getEmployee, select id, name from ide_employee where id = ?, , employees, person, "
                + "[[id, INTEGER, IN, 1]], [[element, name, name]], [Default], , , , , ]]", read.getQueryData().toString());
        assertEquals("[[getEmployeeById, getEmployee, {id=employeeId}]]", read.getOperationData().toString());
    }
}
