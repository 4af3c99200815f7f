package org.wso2.ws.dataservice.ide.action;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizard;

/**
 * The two context-menu actions on a .dbs file (plugin.xml). Each opens the wizard on the file's
 * file-system location: the deploy action in DATA_SERVICE_DEPLOY mode, the edit action in
 * DATA_SERVICE_EDIT mode.
 */
public class DataServiceFileAction implements IObjectActionDelegate {

	public static final String EDIT_ACTION_ID = "org.wso2.ws.dataservice.ide.action.edit";
	public static final String DEPLOY_ACTION_ID = "org.wso2.ws.dataservice.ide.action.deploy";

	private IWorkbenchPart targetPart;
	private IStructuredSelection selection;
	private IFile selectedFile;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	/**
	 * Keeps the first selected element when it is, or adapts to, a file.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		selectedFile = null;
		this.selection = null;
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			Object element = this.selection.getFirstElement();
			if (element instanceof IFile) {
				selectedFile = (IFile) element;
			} else if (element instanceof IAdaptable) {
				selectedFile = ((IAdaptable) element).getAdapter(IFile.class);
			}
		}
	}

	public void run(IAction action) {
		if (selectedFile == null || selectedFile.getLocation() == null) {
			return;
		}
		int mode = DEPLOY_ACTION_ID.equals(action.getId()) ? WSO2DataserviceWizard.DATA_SERVICE_DEPLOY
				: WSO2DataserviceWizard.DATA_SERVICE_EDIT;
		WSO2DataserviceWizard wizard = new WSO2DataserviceWizard(mode, selectedFile.getLocation().toOSString());
		// Step zero offers the selected file's folder as the workspace target.
		wizard.init(targetPart.getSite().getWorkbenchWindow().getWorkbench(), selection);
		new WizardDialog(targetPart.getSite().getShell(), wizard).open();
	}
}
