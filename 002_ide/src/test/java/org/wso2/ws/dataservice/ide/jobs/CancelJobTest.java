/*
 * Drives the data service wizard from a refused carbon home to a valid one and the service name
 * page, then cancels it. The plugin must then hold a new, empty PersistentDSContext, and a second
 * wizard must start with no service name and no sources. Ui.reset in setUp runs before each test,
 * so each test starts from the same state.
 */
package org.wso2.ws.dataservice.ide.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * Cancel drops the wizard's context and the next wizard starts fresh; on the way, a carbon
 * home without repository/ is refused.
 */
public class CancelJobTest {

    @Before
    public void setUp() {
        Ui.reset();
    }

    @Test
    public void cancelStartsNextWizardFresh() throws Exception {
        WizardDialog wizard = Ui.open(new WSO2DataserviceWizard());
        // Kept so that assertNotSame below can compare against the exact context instance this
        // wizard started with.
        PersistentDSContext first = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        WizardPage page = (WizardPage) wizard.getCurrentPage();
        Ui.click((Button) Ui.get(page, "carbonHomeRadio"));
        // A new temp directory has no repository folder, so the page's carbon home check fails and
        // Next stays disabled.
        File bare = Files.createTempDirectory("not-carbon").toFile();
        Text carbonHome = (Text) Ui.get(page, "carbonHomeText");
        carbonHome.setText(bare.getPath());
        assertEquals("Carbon Home Validation Failed!, Please select a valid carbon home", page.getErrorMessage());
        assertFalse(Ui.enabled(wizard, IDialogConstants.NEXT_ID));
        // Ui.carbonHome passes the same check, which is what lets the Next press below move on.
        carbonHome.setText(Ui.carbonHome().getPath());
        Ui.press(wizard, IDialogConstants.NEXT_ID);
        ((Text) Ui.get(wizard.getCurrentPage(), "serviceNameText")).setText("Scratch");

        // The service name typed just before Cancel is what the second wizard must not show.
        Ui.press(wizard, IDialogConstants.CANCEL_ID);
        // getShell returns null once the dialog has closed, so this proves Cancel closed the
        // wizard.
        assertEquals(null, wizard.getShell());
        PersistentDSContext fresh = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        assertNotSame(first, fresh);
        // The new context reports empty strings, not null, for both the config and the carbon
        // home.
        assertEquals("", fresh.getDSConfig());
        assertEquals("", fresh.getCarbonHome());

        WizardDialog next = Ui.open(new WSO2DataserviceWizard());
        Ui.press(next, IDialogConstants.NEXT_ID);
        assertEquals("", ((Text) Ui.get(next.getCurrentPage(), "serviceNameText")).getText());
        // Besides the empty name, the source table must have no rows, so nothing from the
        // cancelled run reaches the new wizard.
        assertEquals(0, ((Table) Ui.get(next.getCurrentPage(), "table")).getItemCount());
    }
}
