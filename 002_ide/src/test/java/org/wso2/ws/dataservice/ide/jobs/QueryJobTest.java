/*
 * Drives the edit-mode wizard on the generated Employees .dbs through the Ui helper, the way a
 * user would: the first page shows the service name read from the file, and Next lists the file's
 * query. The New button opens an AddQueryDialog that blocks in open(), so its steps are queued
 * with Ui.when before the click. Inside that dialog, propose types SQL, sends Ctrl+Space, finds
 * the proposal popup, reads its entries and accepts one. The test then checks both the proposals
 * offered and the text that results.
 */
package org.wso2.ws.dataservice.ide.jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.dialog.AddQueryDialog;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * The edit-mode wizard on an existing .dbs shows its queries; in a new
 * query, Ctrl+Space proposes the database's table names for a typed prefix and the columns of a
 * table after '.', and OK without a query id is refused.
 */
public class QueryJobTest {

    @Before
    public void setUp() {
        // Clears queued dialog steps, recorded messages and any failure, closes shells an earlier
        // test left open, and drops the wizard's context, so each test starts from the workbench
        // shell alone.
        Ui.reset();
    }

    /** The content-assist popup's proposals after Ctrl+Space at the end of text; index picks one. */
    private static String propose(StyledText sql, String text, int index) {
        sql.setText(text);
        // The caret goes at the end so the proposals are computed for the whole typed prefix.
        sql.setCaretOffset(text.length());
        // The event looks like Ctrl+Space but is handed straight to the widget's listeners; no
        // native key press is posted.
        Event key = new Event();
        key.keyCode = ' ';
        key.character = ' ';
        key.stateMask = SWT.CTRL;
        sql.notifyListeners(SWT.KeyDown, key);
        // A one-element array, because the lambda below cannot assign a local variable.
        Shell[] popup = new Shell[1];
        // Spins the event loop in 50 ms slices until the popup is found, failing after 10 seconds.
        Ui.waitFor("the proposals popup", 10000, () -> {
            Shell[] shells = Ui.display.getShells();
            for (int i = 0; i < shells.length; i++) {
                // A shell counts only if it is visible and its data object's class has the simple
                // name ContentProposalPopup; if several match, the last one in the display's list
                // is kept.
                if (shells[i].isVisible() && shells[i].getData() != null
                        && shells[i].getData().getClass().getSimpleName().equals("ContentProposalPopup")) {
                    popup[0] = shells[i];
                }
            }
            return popup[0] != null;
        });
        // proposalTable is a field of the popup object, read by reflection.
        Table proposals = (Table) Ui.get(popup[0].getData(), "proposalTable");
        String[] names = new String[proposals.getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = proposals.getItem(i).getText();
        }
        proposals.setSelection(index);
        // DefaultSelection accepts the selected row, as Enter does, and writes it into the text;
        // the caller asserts the resulting text.
        proposals.notifyListeners(SWT.DefaultSelection, new Event());
        // Lets the popup close and the text update, and rethrows any failure recorded in a dialog
        // step.
        Ui.spin(100);
        // For example, a single proposal gives "[ide_employee]".
        return Arrays.toString(names);
    }

    @Test
    public void tableAndColumnProposalsFromTheDatabase() throws Exception {
        // Ensures the table exists with the columns id and name, which the proposals below come
        // from.
        Ui.employeeTable();
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard(WSO2DataserviceWizard.DATA_SERVICE_EDIT,
                Ui.employeesDbs().getPath()));
        Object page = wizard.getCurrentPage();
        assertEquals("Employees", ((Text) Ui.get(page, "serviceNameText")).getText());
        Ui.press(wizard, IDialogConstants.NEXT_ID);
        page = wizard.getCurrentPage();
        assertEquals("getEmployee", ((Table) Ui.get(page, "table")).getItem(0).getText());

        // Registered before the New click, because that click blocks until the dialog closes; the
        // step runs from the Ui timer once the dialog's shell shows.
        Ui.when(AddQueryDialog.class, s -> {
            Object d = s.getData();
            StyledText sql = (StyledText) Ui.get(d, "sqlStatementText");
            // The prefix ide_emp has a single match, and accepting it replaces the prefix with the
            // full table name.
            assertEquals("[ide_employee]", propose(sql, "select name from ide_emp", 0));
            assertEquals("select name from ide_employee", sql.getText());
            // After "table." the columns come in the order id, name, so index 1 picks name.
            assertEquals("[id, name]", propose(sql, "select ide_employee.", 1));
            assertEquals("select ide_employee.name", sql.getText());

            ((Text) Ui.get(d, "groupByElementText")).setText("employees");
            ((Text) Ui.get(d, "rowNameText")).setText("employee");
            // Queued before OK, so the validation message box is answered and its text is recorded
            // in Ui.messages.
            Ui.answer(SWT.OK);
            Ui.ok(s);
            assertEquals("[Query id is required.]", Ui.messages.toString());
            // Cancelling ends the dialog's open(), which lets the click below return.
            Ui.press(d, IDialogConstants.CANCEL_ID);
        });
        Ui.click((Button) Ui.get(page, "newButton"));
        // Only the query from the file remains; the refused one was never added.
        assertEquals(1, ((Table) Ui.get(page, "table")).getItemCount());
    }
}
