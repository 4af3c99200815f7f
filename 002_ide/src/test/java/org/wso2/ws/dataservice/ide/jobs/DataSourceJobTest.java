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
import org.wso2.ws.dataservice.ide.dialog.CSVConfigurationDialog;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.dialog.RDBMSConfigurationDialog;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * Data sources on step one: a CSV source whose column ordering is picked from the headers of
 * its file, split on its own separator, and dropped with the headers; an RDBMS source whose Test
 * Connection reports a wrong password.
 */
public class DataSourceJobTest {

    @Before
    public void setUp() {
        Ui.reset();
    }

    /** Double-clicks a row of the CSV dialog's column table and returns the order each row shows. */
    private static String rank(Table table, int row) {
        if (row >= 0) {
            table.setSelection(row);
            table.notifyListeners(SWT.MouseDoubleClick, new Event());
        }
        String shown = "";
        for (int i = 0; i < table.getItemCount(); i++) {
            shown += table.getItem(i).getText(0) + "=" + table.getItem(i).getText(1) + " ";
        }
        return shown.trim();
    }

    @Test
    public void csvColumnOrderingAndWrongPassword() throws Exception {
        File csv = File.createTempFile("employees", ".csv");
        Files.write(csv.toPath(), "id;name;salary\n1;Ann;10\n".getBytes("UTF-8"));
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard());
        Ui.press(wizard, IDialogConstants.NEXT_ID);
        Object page = wizard.getCurrentPage();
        ((Text) Ui.get(page, "serviceNameText")).setText("Employees");

        Ui.when(DataSourceType.class, s -> {
            ((Combo) Ui.get(s.getData(), "dataSourceTypeCombo")).select(DataSourceType.CSV);
            Ui.ok(s);
        });
        Ui.when(CSVConfigurationDialog.class, s -> {
            Object d = s.getData();
            ((Text) Ui.get(d, "csvFileLocationText")).setText(csv.getPath());
            ((Text) Ui.get(d, "columnSeperationText")).setText(";");
            Combo header = (Combo) Ui.get(d, "headerAvailableCombo");
            // "Header Available": the headers are read from the line before the starting row,
            // so without a starting row the choice goes back to FALSE
            ((Text) Ui.get(d, "startingRowText")).setText("");
            Ui.answer(SWT.OK);
            header.setText("TRUE");
            assertEquals("[Starting row must be a number.]", Ui.messages.toString());
            assertEquals("FALSE", header.getText());
            ((Text) Ui.get(d, "startingRowText")).setText("2");
            header.setText("TRUE");
            Table columns = (Table) Ui.get(d, "table");
            assertEquals("id= name= salary=", rank(columns, -1));
            assertEquals("id= name= salary=1", rank(columns, 2));
            assertEquals("id= name=2 salary=1", rank(columns, 1));
            // unranking salary moves name up
            assertEquals("id= name=1 salary=", rank(columns, 2));
            assertEquals("id=2 name=1 salary=", rank(columns, 0));
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "newButton"));
        String config = WSO2DataservicePlugin.getDefault().getPersistentDSContext().getDSConfig();
        assertTrue(config, config.contains("<property name=\"csv_columns\">name,id</property>"));
        assertTrue(config, config.contains("<property name=\"csv_columnordinal\">2,1</property>"));

        // Without headers the source offers no ranked columns.
        Table sources = (Table) Ui.get(page, "table");
        sources.setSelection(0);
        sources.notifyListeners(SWT.Selection, new Event());
        Ui.when(DataSourceType.class, s -> Ui.ok(s));
        Ui.when(CSVConfigurationDialog.class, s -> {
            ((Combo) Ui.get(s.getData(), "headerAvailableCombo")).setText("FALSE");
            Ui.ok(s);
        });
        Ui.click((Button) Ui.get(page, "editButton"));
        config = WSO2DataservicePlugin.getDefault().getPersistentDSContext().getDSConfig();
        assertTrue(config, config.contains("<property name=\"csv_hasheader\">FALSE</property>"));
        assertTrue(config, !config.contains("name,id") && !config.contains("2,1"));

        // A second source: RDBMS with a wrong password; Test Connection says why, Cancel drops it.
        Ui.when(DataSourceType.class, s -> {
            assertEquals("MyDataSource1", ((Text) Ui.get(s.getData(), "dataSourceIdText")).getText());
            Ui.ok(s);
        });
        Ui.when(RDBMSConfigurationDialog.class, s -> {
            Object d = s.getData();
            ((Text) Ui.get(d, "jdbcURLText")).setText(Ui.JDBC_URL);
            ((Text) Ui.get(d, "userNameText")).setText("root");
            ((Text) Ui.get(d, "passwordText")).setText("wrong");
            Ui.click((Button) Ui.get(d, "testConButton"));
            String result = ((Label) Ui.get(d, "connectionResultLabel")).getText();
            assertTrue(result, result.startsWith("Ping Result :Couldn't get connection!!\nAccess denied for user 'root'"));
            Ui.press(d, IDialogConstants.CANCEL_ID);
        });
        Ui.click((Button) Ui.get(page, "newButton"));
        assertEquals(1, sources.getItemCount());
        assertEquals("CSV", sources.getItem(0).getText(1));
    }
}
