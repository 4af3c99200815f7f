/*
 * First page of the data service wizard: the user picks whether to create, modify or deploy a data
 * service, chooses a .dbs file when needed, and picks a deploy target, either a remote server URL
 * or a CARBON home directory, plus an optional copy into a workspace project. Every choice is
 * written into the PersistentDSContext fetched from the plugin, which later pages share. Radio,
 * text and check listeners funnel into updateLocationControls, which dispatches on the context's
 * current operation to the file, overwrite or location checks. Each of these ends in updateStatus,
 * which sets the error message and page completion. In deploy-only mode the operation, file and
 * workspace widgets are never created, so those fields stay null and some methods test for that.
 */
package org.wso2.ws.dataservice.ide.wizard;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.dialog.InputBox;
import org.wso2.ws.dataservice.ide.dialog.PasswordBox;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.util.FontUtil;

/**
 * This class renders the fist page of the data service wizard. User has to select which operation is
 * he going to do (creating, editing or deploying an existing data service file).
 * The wizard and the fields change accordingly.
 *
 */
public class WSO2DataserviceWizardStepZero extends AbstractWSO2DataserviceWizardPage {

	/**
	 * Context shared with the rest of the wizard; handlers read the current operation from it and
	 * store every validated user choice in it.
	 */
	private PersistentDSContext dsContext;
	/**
	 * These three operation radios, and the file, overwrite and workspace widgets further down,
	 * exist only when the context is not in deploy-only mode; otherwise they stay null.
	 */
	private Button createNewDataServiceButton;
	private Button editDataServiceButton;
	private Button deployDataServiceInWSASButton;
	/**
	 * Exactly one of these two radios picks the deploy target; checkLocations reads
	 * carbonHomeRadio to decide which target to validate.
	 */
	private Button carbonHomeRadio;
	private Button remoteServerUrlRadio;
	private Text dataServiceFileLocationText;
	private Text carbonHomeText;
	private Text remoteServerUrlText;
	private Button carbonHomeBrowseButton;
	private Button browseDataServiceButton;
	private Button overwriteDataServiceFileCheck;
	private Label labelRemoteSample;
	private Label labelLocation;
	private Label dataserviceFileBrowseLabel;
	private Button tryItCheck;
	private Button trustStoreButton;
	private Button credentialButton;
	/**
	 * Stays null when the wizard was opened with a selection that is not structured.
	 */
	private IStructuredSelection currentSelection;
	private Button deployInWorkspaceCheck;
	private Button deployInWorkspaceBrowseButton;
	private Text deployInWorkspaceText;
	private Combo deployInWorkspaceCombo;

	public WSO2DataserviceWizardStepZero(ISelection selection) {
		super("WSO2 Data service Wizard Step Two : Add Query");
		setTitle("WSO2 Data service Wizard");
		if (selection instanceof IStructuredSelection) {
			currentSelection = (IStructuredSelection) selection;
		}

		// The context is read once here; its deploy-only flag decides the description now and
		// which widgets createControl builds.
		dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();

		if (dsContext.isShowOnlyDeployLocations()) {
			setDescription("This wizard will deploy the selected data service file");
		} else {
			setDescription("This wizard allows you to work with data service files");
		}
	}

	/**
	 * Derives a workspace-relative folder from the first selected element, used to prefill the
	 * workspace deploy text. A selected file is replaced by its parent, so a file whose full path
	 * is /proj/conf/x.dbs yields "proj/conf" where the OS separator is "/". Any failure, including
	 * a null selection, yields an empty string.
	 */
	private String getSelectedFolderPath() {
		String deployFolderPath = "";

		try {
			Iterator iter = currentSelection.iterator();
			if (iter.hasNext()){
				Object firstElement = iter.next();
				
				IResource res = null;
				if (firstElement instanceof IResource) {
					res = (IResource)firstElement;
				} else if (firstElement instanceof IAdaptable){
					// Elements that are not resources themselves, such as items in other views,
					// may still adapt to one; when they do not, res stays null and the empty
					// string is returned.
					res = ((IAdaptable)firstElement).getAdapter(IResource.class);
				}
				
				if (res != null) {
					if (res.getType() == IResource.FILE) {
						res = res.getParent();
					}

					// Closed projects and missing resources are not accessible, so they leave the
					// result empty.
					if (res.isAccessible()) {
						deployFolderPath = res.getFullPath().toOSString();
						if (deployFolderPath.startsWith("/")) {
							deployFolderPath = deployFolderPath.substring(1);
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return deployFolderPath;
	}

	/**
	 * Pretty-prints the context's current config and passes it to refreshConfig, which does
	 * nothing on this page. If printing throws, the trace is printed and null is returned.
	 */
	@Override
	public String loadPreviousConfig() {
		String defaultConfig = null;
		try {
			defaultConfig = DataServiceXMLUtil.prettyPrintDSConfig(dsContext.getDSConfig()).toString();
			refreshConfig(defaultConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultConfig;
	}

	@Override
	public void refreshConfig(String config) {
	}

	/**
	 * Builds a three-column grid; most rows are filled by widgets spanning three columns or by a
	 * label, text and button triple.
	 */
	public void createControl(final Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;

		GridData gd;
		Label label;

		// Operation radios, the file chooser and the overwrite check are built only when the
		// wizard is not limited to deployment.
		if (!dsContext.isShowOnlyDeployLocations()) {
			Composite containerAction = new Composite(container, SWT.NONE);
			layout = new GridLayout();
			containerAction.setLayout(layout);
			layout.numColumns = 3;
			layout.verticalSpacing = 2;
			createNewDataServiceButton = new Button(containerAction, SWT.RADIO);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			createNewDataServiceButton.setLayoutData(gd);
			createNewDataServiceButton.setText("Create a new data service from scratch");
			createNewDataServiceButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Each radio clears the context data before setting its operation, then
					// re-runs the visibility and validation chain for the new operation.
					dsContext.resetData();
					dsContext.setDataServiceOperation(PersistentDSContext.DS_OPERATION_CREATE);
					updateLocationControls();
				}
			});

			// Empty labels spanning all three columns act only as vertical spacers.
			label = new Label(containerAction, SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			editDataServiceButton = new Button(containerAction, SWT.RADIO);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			editDataServiceButton.setLayoutData(gd);
			editDataServiceButton.setText("Modify an existing data service");
			editDataServiceButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					dsContext.resetData();
					dsContext.setDataServiceOperation(PersistentDSContext.DS_OPERATION_EDIT);
					updateLocationControls();
				}
			});

			label = new Label(containerAction, SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			deployDataServiceInWSASButton = new Button(containerAction, SWT.RADIO);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			deployDataServiceInWSASButton.setLayoutData(gd);
			deployDataServiceInWSASButton.setText("Deploy an existing data service file to a WSAS server or Data service solution");
			deployDataServiceInWSASButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					dsContext.resetData();
					dsContext.setDataServiceOperation(PersistentDSContext.DS_OPERATION_DEPLOY);
					updateLocationControls();
				}
			});

			label = new Label(container, SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			label = new Label(container, SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			dataserviceFileBrowseLabel = new Label(container, SWT.NONE);
			dataserviceFileBrowseLabel.setText("Specify the path or url to the dataservice file");
			gd = new GridData(GridData.FILL_HORIZONTAL);
			dataserviceFileBrowseLabel.setLayoutData(gd);

			dataServiceFileLocationText = new Text(container, SWT.SINGLE | SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			dataServiceFileLocationText.setLayoutData(gd);
			// Validation runs on every edit of the path, not only after browsing.
			dataServiceFileLocationText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					handleDataServicePathChanged();
				}
			});

			browseDataServiceButton = new Button(container, SWT.NONE);
			browseDataServiceButton.setText("Browse");
			browseDataServiceButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					handleDataServiceBrowse();
				}
			});

			// add the check box
			label = new Label(container, SWT.HORIZONTAL);
			// A one-column empty label pushes the overwrite check into the middle column, under
			// the path text.
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 1;
			label.setLayoutData(gd);

			overwriteDataServiceFileCheck = new Button(container, SWT.CHECK);
			overwriteDataServiceFileCheck.setText("Overwrite the given dataservice file");
			overwriteDataServiceFileCheck.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					handleDataServiceOverwriteCheck();
				}
			});
		}

		labelLocation = new Label(container, SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		// Blank placeholder text; the real caption is set near the end of createControl.
		labelLocation.setText("                                   ");
		labelLocation.setLayoutData(gd);
		labelLocation.setFont(FontUtil.getInstance(getShell().getDisplay()).getArialBoldFont());

		remoteServerUrlRadio = new Button(container, SWT.RADIO);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		remoteServerUrlRadio.setLayoutData(gd);
		remoteServerUrlRadio.setText("                                                             ");
		// Selecting the remote target enables the URL, try-it, truststore and credential widgets,
		// disables the CARBON ones, then re-validates.
		remoteServerUrlRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setLocationControlStatus(false);
				updateLocationControls();
			}
		});

		remoteServerUrlText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		remoteServerUrlText.setLayoutData(gd);
		remoteServerUrlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				remoteServerUrlChanged();
			}
		});

		labelRemoteSample = new Label(container, SWT.HORIZONTAL);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		labelRemoteSample.setText("eg: http://myhost:9763");
		labelRemoteSample.setLayoutData(gd);

		// These three widgets fill one grid row and are enabled and shown together with the remote
		// URL.
		tryItCheck = new Button(container, SWT.CHECK);
		tryItCheck.setText("Try it after deploying");
		tryItCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleTryItCheckSelect();
			}
		});

		trustStoreButton = new Button(container, SWT.NONE);
		trustStoreButton.setText("Set Truststore");
		trustStoreButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleTruststoreBrowse();
			}
		});

		credentialButton = new Button(container, SWT.NONE);
		credentialButton.setText("Set Credentials");
		credentialButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleCredentials();
			}
		});

		label = new Label(container, SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		carbonHomeRadio = new Button(container, SWT.RADIO);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		carbonHomeRadio.setLayoutData(gd);
		carbonHomeRadio.setText("                                                             ");
		// Selecting the CARBON target swaps which widget group is enabled and re-validates, so the
		// CARBON home check now decides the status.
		carbonHomeRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setLocationControlStatus(true);
				updateLocationControls();
			}
		});

		carbonHomeText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		carbonHomeText.setLayoutData(gd);
		carbonHomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				carbonHomeChanged();
			}
		});

		carbonHomeBrowseButton = new Button(container, SWT.PUSH);
		carbonHomeBrowseButton.setText("Browse");
		carbonHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The directory chosen here is written into carbonHomeText, whose modify listener
				// validates it.
				handleBrowse(parent.getShell());
			}
		});

		if (!dsContext.isShowOnlyDeployLocations()) {
			label = new Label(container, SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			label = new Label(container, SWT.HORIZONTAL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			label.setLayoutData(gd);

			// The workspace copy option starts unchecked, with its text and browse button disabled
			// until handleDeployInWorkspaceCheck enables them.
			deployInWorkspaceCheck = new Button(container, SWT.CHECK);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			deployInWorkspaceCheck.setLayoutData(gd);
			deployInWorkspaceCheck.setText("Deploy a copy of this data service to a workspace project");
			deployInWorkspaceCheck.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					handleDeployInWorkspaceCheck();
				}
			});

			deployInWorkspaceText = new Text(container, SWT.SINGLE | SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			deployInWorkspaceText.setLayoutData(gd);
			deployInWorkspaceText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					handleDeployInWorkspaceText();
				}
			});
			deployInWorkspaceText.setEnabled(false);

			deployInWorkspaceBrowseButton = new Button(container, SWT.PUSH);
			deployInWorkspaceBrowseButton.setText("Browse");
			deployInWorkspaceBrowseButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					handleDeployInWorkspaceBrowseButton();
				}
			});
			deployInWorkspaceBrowseButton.setEnabled(false);
			
			// If this changes the text, the modify listener already stores the folder in the
			// context when it is an existing directory, though the workspace copy is still off.
			deployInWorkspaceText.setText(getSelectedFolderPath());

		}

		labelLocation.setText("Location to deploy the new dataservice");
		carbonHomeRadio.setText("CARBON based path");
		remoteServerUrlRadio.setText("Data service solution url for deploying the data service");
		
		// Default state when the operation radios exist: create a new service, with overwrite
		// checked.
		if (!dsContext.isShowOnlyDeployLocations()) {
			// set data service operation to create
			dsContext.setDataServiceOperation(PersistentDSContext.DS_OPERATION_CREATE);
			// select creating a new data service
			createNewDataServiceButton.setSelection(true);
			// set overwrite
			overwriteDataServiceFileCheck.setSelection(true);
		}

		// Setting these texts triggers their modify listeners, so both default values are
		// validated immediately.
		loadDefaultCarbonHome();
		loadDefaultWSASUrl();

		showEditingControls();
		// The remote URL is the default target; the CARBON widgets are then disabled to match the
		// radio state.
		remoteServerUrlRadio.setSelection(true);
		carbonHomeRadio.setSelection(false);
		setLocationControlStatus(carbonHomeRadio.getSelection());
		// Runs the full visibility and validation chain for the default operation before the page
		// is shown.
		updateLocationControls();
		setControl(container);
		// Records remote-versus-CARBON usage in the context and sets the initial error message and
		// completion state.
		checkLocations();
	}

	/**
	 * Asks for server credentials, prefilled with the stored user name; cancelling changes
	 * nothing. A blank user name is replaced by a fixed default user and password and is never
	 * saved; otherwise the pair is saved persistently only when the dialog's save option is set.
	 * After OK the context always gets the resulting pair.
	 */
	protected void handleCredentials() {
		PasswordBox input = new PasswordBox(getShell());
		input.setMessage("Enter server credentials.");
		input.setUserName(dsContext.getServerUserName());
		input.create();
		// The size is set after create and before open, which is when the shell exists.
		input.getShell().setSize(500, 230);
		
		if (input.open() == PasswordBox.OK) {
			String userName = input.getUserName();
			String password = input.getPassword();
			if (userName.equalsIgnoreCase("")) {
				userName = "admin";
				password = "admin";
			} else if(input.isSaveCredentials()){
				PersistantDataServiceContext.getInstance().setRemoteServerCredentials(userName, password);
			}
			
			dsContext.setServerUserName(userName);
			dsContext.setServerPassword(password);
		}

	}

	/**
	 * The truststore path and password are stored in the persistent context only after both a .jks
	 * file is picked and the password box is confirmed; a blank password is replaced by a fixed
	 * default. Cancelling either dialog leaves the previous values.
	 */
	protected void handleTruststoreBrowse() {
		FileDialog fileDialog = new FileDialog(getShell());
		fileDialog.setFilterExtensions(new String[] { "*.jks" });
		fileDialog.setText("Open");
		String selected = fileDialog.open();
		if (selected != null) {
			InputBox input = new InputBox(getShell());
			input.setMessage("Enter the password for the trust store (blank for default password).");
			input.setValue("");
			if (input.open() == InputBox.OK) {
				String result = input.getTypedValue();
				PersistantDataServiceContext.getInstance().setTrustStoreFilePath(selected);
				if (result.equalsIgnoreCase("")) {
					PersistantDataServiceContext.getInstance().setTrustStoreFilePassword("wso2carbon");
				} else {
					PersistantDataServiceContext.getInstance().setTrustStoreFilePassword(result);
				}
			}
		}

	}

	protected void handleTryItCheckSelect() {
		// The try-it flag is copied straight from the check each time it toggles.
		dsContext.setTryIt(tryItCheck.getSelection());
	}

	/**
	 * Enables or disables the workspace text and browse button together with the check and mirrors
	 * the check into the context flag that updateStatus tests.
	 */
	private void handleDeployInWorkspaceCheck() {
		deployInWorkspaceText.setEnabled(deployInWorkspaceCheck.getSelection());
		deployInWorkspaceBrowseButton.setEnabled(deployInWorkspaceCheck.getSelection());

		dsContext.setDeployInWorkspaceProject(deployInWorkspaceCheck.getSelection());

		// Re-validates the current text when the option is enabled. When disabled, the workspace
		// path no longer blocks completion, and the chosen location is checked again.
		if (deployInWorkspaceCheck.getSelection()) {
			handleDeployInWorkspaceText();
		} else {
			updateLocationControls();
		}
	}

	private void handleDeployInWorkspaceText() {
		try {
			// The stored location is cleared first, so any failure below leaves it null and
			// updateStatus, reached through the location checks, reports an invalid project path.
			// For example, empty text has no segment 0 and ends in the catch.
			dsContext.setDeployWorkSpaceLocation(null);
			// The text is read as a workspace path, first segment the project. For "proj/sub/dir"
			// the location starts at the project's filesystem location and gets "sub" then "dir"
			// appended.
			Path path = new Path(deployInWorkspaceText.getText());

			IPath location = ResourcesPlugin.getWorkspace().getRoot().getProject(
			                                                                     path.segment(0)).getLocation();

			String[] pathSegments = path.segments();

			for (int i = 1; i < pathSegments.length; i++) {
				location = location.append(pathSegments[i]);
			}

			File file = new File(location.toOSString());

			// Only an existing directory is accepted, and what is stored is the workspace-relative
			// path from the text, not the filesystem location built above.
			if (file.isDirectory()) {
				dsContext.setDeployWorkSpaceLocation(path);
			}

			// Both the success path and the failure path re-run the location checks, so the error
			// message tracks the current text.
			updateLocationControls();
		} catch (Exception e) {
			updateLocationControls();
		}
	}

	/**
	 * Lets the user pick an existing workspace container; the false argument does not offer a
	 * field for typing a new container name.
	 */
	private void handleDeployInWorkspaceBrowseButton() {
		ContainerSelectionDialog dialog =
		                                  new ContainerSelectionDialog(getShell(),
		                                                               ResourcesPlugin.getWorkspace()
		                                                                              .getRoot(),
		                                                               false,
		                                                               "Select a location in the project");

		if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			if (result.length == 1) {
				Path path = (Path) result[0];
				// The leading "/" is dropped so the text matches the form produced by
				// getSelectedFolderPath and parsed by handleDeployInWorkspaceText, whose modify
				// listener runs on setText.
				String pathString = path.toOSString();

				if (pathString.startsWith("/")) {
					pathString = pathString.substring(1);
				}

				deployInWorkspaceText.setText(pathString);
			}
		}

	}

	/**
	 * A checked overwrite hides the target controls, and updateStatus(null) still applies its file
	 * and workspace checks. An unchecked one shows them and validates the chosen target.
	 * Visibility and the context flag are updated before either status path runs.
	 */
	private void handleDataServiceOverwriteCheck() {
		showTargetLocationControls(!overwriteDataServiceFileCheck.getSelection());
		dsContext.setOverwriteDataServiceEditing(overwriteDataServiceFileCheck.getSelection());

		if (dsContext.isOverwriteDataServiceEditing()) {
			updateStatus(null);
		} else {
			checkLocations();
		}
	}

	private void handleDataServicePathChanged() {

		// A path is valid only when it names an existing file ending in .dbs, compared
		// case-insensitively.
		if (validateDataServicePath(dataServiceFileLocationText.getText())) {
			dsContext.setDataServicePathForEditing(dataServiceFileLocationText.getText());
			if (dsContext.isEditingDataService()) {
				// For an edited file the context treats as a URL, the overwrite check is hidden
				// and cleared, so the following overwrite handling shows and validates a deploy
				// target.
				if (dsContext.isDataServiceEditingFileUrl()) {
					overwriteDataServiceFileCheck.setVisible(false);
					overwriteDataServiceFileCheck.setSelection(false);
				} else {
					overwriteDataServiceFileCheck.setVisible(true);
				}

				handleDataServiceOverwriteCheck();
			} else {
				// Outside edit mode a valid file is followed by the remote URL check, which ends
				// in updateStatus.
				remoteServerUrlChanged();
			}
		} else {
			// An invalid file in edit mode also hides the target controls; in every mode the page
			// gets an error and the overwrite check is hidden.
			if (dsContext.isEditingDataService()) {
				showTargetLocationControls(false);
			}
			updateStatus("Data service file specified for editing is not valid!, Please select a valid file");
			overwriteDataServiceFileCheck.setVisible(false);
		}
	}

	private void handleDataServiceBrowse() {
		FileDialog fileDialog = new FileDialog(getShell());
		// Only .dbs files are offered; the chosen path goes into the text, whose modify listener
		// runs the validation.
		fileDialog.setFilterExtensions(new String[] { "*.dbs" });
		fileDialog.setText("Open");
		String selected = fileDialog.open();
		if (selected != null) {
			dataServiceFileLocationText.setText(selected);
		}
	}

	

	/**
	 * Puts the chosen directory into carbonHomeText, where its modify listener validates it; a
	 * cancelled dialog returns null and changes nothing.
	 */
	private void handleBrowse(Shell parent) {
		try {
			DirectoryDialog dirDialog = new DirectoryDialog(parent);
			dirDialog.setText("Open");
			String selected = dirDialog.open();
			if (selected != null) {
				carbonHomeText.setText(selected);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDefaultCarbonHome() {
		// The CARBON home default comes from the wizard context, while the remote URL default
		// below comes from the persistent singleton.
		carbonHomeText.setText(dsContext.getCarbonHome());
	}

	private void loadDefaultWSASUrl() {
		remoteServerUrlText.setText(PersistantDataServiceContext.getInstance().getRemoteServerUrl());
	}

	/**
	 * Central dispatcher called after any operation or target change. Edit mode re-validates the
	 * file path, which chains into the overwrite logic. Create mode always shows and checks the
	 * target. The remaining case, deployment, is handled below.
	 */
	private void updateLocationControls() {
		showEditingControls();
		if (dsContext.isEditingDataService()) {
			handleDataServicePathChanged();
		} else if (dsContext.isCreatingDataService()) {
			showTargetLocationControls(true);
			checkLocations();
		} else {
			// The deploy branch unchecks overwrite so the target location shows and gets
			// validated. In deploy-only mode the check does not exist, so the locations are shown
			// and checked directly.
			if (overwriteDataServiceFileCheck != null) {
				overwriteDataServiceFileCheck.setSelection(false);
				handleDataServiceOverwriteCheck();
			} else {
				showTargetLocationControls(true);
				checkLocations();
			}
		}
	}

	/**
	 * Changes only enablement; which widgets are visible is decided by showTargetLocationControls.
	 */
	private void setLocationControlStatus(boolean carbonEnabled) {
		remoteServerUrlText.setEnabled(!carbonEnabled);
		labelRemoteSample.setEnabled(!carbonEnabled);
		tryItCheck.setEnabled(!carbonEnabled);
		trustStoreButton.setEnabled(!carbonEnabled);
		credentialButton.setEnabled(!carbonEnabled);
		carbonHomeText.setEnabled(carbonEnabled);
		carbonHomeBrowseButton.setEnabled(carbonEnabled);

	}

	private void carbonHomeChanged() {
		// The home is stored in the context only when valid; an invalid one leaves the previous
		// value.
		if (validateCarbonHome(carbonHomeText.getText())) {
			dsContext.setCarbonHome(carbonHomeText.getText());
			updateStatus(null);
		} else {
			updateStatus("Carbon Home Validation Failed!, Please select a valid carbon home");
		}
	}

	private boolean validateDataServicePath(String dataServicePath) {
		// Both conditions must hold; an empty string names no existing file and fails.
		return new File(dataServicePath).exists() && dataServicePath.toLowerCase().endsWith(".dbs");
	}

	/**
	 * Passes when the directory and its repository subfolder exist, e.g. /opt/carbon with
	 * /opt/carbon/repository. As a side effect it creates repository/dataservices when that folder
	 * is missing, and the result of mkdirs is not checked.
	 */
	private boolean validateCarbonHome(String carbonHome) {
		File carbonHomeFile = new File(carbonHome);
		if (!carbonHomeFile.exists()) {
			return false;
		}

		File carbonRepositoryLocationFile = new File(carbonHome + File.separator + "repository");

		if (!carbonRepositoryLocationFile.exists()) {
			return false;
		}

		File carbonDSRepositoryLocation = new File(carbonRepositoryLocationFile.getPath() +
		                                           File.separator + "dataservices");

		if (!carbonDSRepositoryLocation.exists()) {
			carbonDSRepositoryLocation.mkdirs();
		}

		return true;
	}

	private boolean validateRemoteUrl(String serverUrl) {
		Pattern p =
		            Pattern.compile("[hH][tT][tT][pP]([sS])?://[A-Za-z0-9]([A-Za-z0-9._]|-)*(:([0-9])+)?");
		return p.matcher(serverUrl).matches();
	}

	/**
	 * A caller's message always wins. Only when it is null do two further checks run in order, the
	 * data service file in edit or deploy mode when its text widget exists, then the workspace
	 * location when the workspace copy is on. The page is complete only when no message remains.
	 */
	private void updateStatus(String message) {

		if (message == null &&
		    (dsContext.isEditingDataService() || dsContext.isDeployingDataService()) &&
		    (dataServiceFileLocationText != null) &&
		    !validateDataServicePath(dataServiceFileLocationText.getText())) {
			message = "Data service file specified for editing is not valid!, Please select a valid file";
		}

		if (message == null && dsContext.isDeployInWorkspaceProject() &&
		    dsContext.getDeployWorkSpaceLocation() == null) {
			message = "Invalid project path to deploy the dataservice.";
		}

		setErrorMessage(message);
		setPageComplete(message == null);
	}

	private void checkLocations() {
		// Stores which target is in use before validating, so the context flag follows the radio
		// even when validation fails.
		dsContext.setRemoteServerUsage(!carbonHomeRadio.getSelection());

		if (carbonHomeRadio.getSelection()) {
			carbonHomeChanged();
		} else {
			remoteServerUrlChanged();
		}
	}

	/**
	 * The URL is stored in the context only when it passes the pattern; otherwise the previous URL
	 * stays.
	 */
	private void remoteServerUrlChanged() {
		if (validateRemoteUrl(remoteServerUrlText.getText())) {
			dsContext.setWSASServerUrl(remoteServerUrlText.getText());
			updateStatus(null);
		} else {
			updateStatus("Deploy url validation failed!, Please type a valid url");
		}
	}

	@Override
	public void updatePageWithContext() {
	}

	/**
	 * The CARBON widgets are hidden while deploying even when show is true, so a deployment can
	 * only target the remote URL.
	 */
	private void showTargetLocationControls(boolean show) {
		carbonHomeRadio.setVisible(show && !dsContext.isDeployingDataService());
		carbonHomeText.setVisible(show && !dsContext.isDeployingDataService());
		carbonHomeBrowseButton.setVisible(show && !dsContext.isDeployingDataService());
		remoteServerUrlRadio.setVisible(show);
		remoteServerUrlText.setVisible(show);
		labelRemoteSample.setVisible(show);
		tryItCheck.setVisible(show);
		trustStoreButton.setVisible(show);
		credentialButton.setVisible(show);
		labelLocation.setVisible(show);
	}

	/**
	 * In deploy-only mode these widgets are null, so nothing is done. Otherwise the file chooser
	 * shows for editing or deploying, while the overwrite check shows only for editing.
	 */
	private void showEditingControls() {
		if (!dsContext.isShowOnlyDeployLocations()) {
			dataServiceFileLocationText.setVisible(dsContext.isEditingDataService() ||
			                                       dsContext.isDeployingDataService());
			browseDataServiceButton.setVisible(dsContext.isEditingDataService() ||
			                                   dsContext.isDeployingDataService());

			overwriteDataServiceFileCheck.setVisible(dsContext.isEditingDataService());

			dataserviceFileBrowseLabel.setVisible(dsContext.isEditingDataService() ||
			                                      dsContext.isDeployingDataService());
		}
	}
}
