/*
 * Stands in for the Eclipse workbench, the host that loads the plug-in. It does only the host's
 * part: it creates the display and a shell, creates the bundle activator (as the OSGi framework
 * would), creates the data service wizard and opens it in a WizardDialog.
 *
 * With no argument it opens the new-wizard (as File > New would). With "edit <file.dbs>" or
 * "deploy <file.dbs>" it opens the wizard in edit or deploy mode for that file, as the .dbs
 * context-menu action does.
 *
 * Run as a single-file program with the plug-in's classes and dependencies on the class path:
 *   java -cp 002_ide/target/classes:$(cat 002_ide/target/classpath.txt) stubs/EclipseWorkbenchHost.java [edit|deploy file.dbs]
 */

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

public class EclipseWorkbenchHost {

    public static void main(String[] args) {
        boolean modeGiven = args.length == 2 && (args[0].equals("edit") || args[0].equals("deploy"));
        if (args.length != 0 && !modeGiven) {
            System.err.println("usage: EclipseWorkbenchHost [edit|deploy <file.dbs>]");
            System.exit(2);
        }

        Display display = new Display();
        // The workbench window: the parent of the wizard dialog.
        Shell shell = new Shell(display);

        // The framework creates the bundle activator before any of the plug-in's code runs.
        new WSO2DataservicePlugin();

        WSO2DataserviceWizard wizard;
        if (args.length == 0) {
            wizard = new WSO2DataserviceWizard();
        } else if (args[0].equals("edit")) {
            wizard = new WSO2DataserviceWizard(WSO2DataserviceWizard.DATA_SERVICE_EDIT, args[1]);
        } else {
            wizard = new WSO2DataserviceWizard(WSO2DataserviceWizard.DATA_SERVICE_DEPLOY, args[1]);
        }
        wizard.init(null, StructuredSelection.EMPTY);

        WizardDialog dialog = new WizardDialog(shell, wizard);
        // Blocks until the wizard is finished or cancelled.
        dialog.open();

        display.dispose();
    }
}
