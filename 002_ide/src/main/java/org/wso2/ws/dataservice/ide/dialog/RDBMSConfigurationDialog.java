/*
 * Lets the user edit the JDBC connection settings of one data source in a modal dialog, working on
 * a clone of its DBConnection so that nothing reaches the data source until OK. Every edit to a
 * text field runs createListFromRDBMSConfig, which copies the fields into the clone and rebuilds
 * configList, the key/value pairs used for the XML. Driver checks run when the dialog opens, when
 * the database type changes and when the driver field loses focus; they show the jar-path row only
 * when the driver is not on the class path. On OK the clone is stored in the data source, and
 * configChanged replaces the matching config element in the stored XML and passes the
 * pretty-printed result to the wizard page.
 */
package org.wso2.ws.dataservice.ide.dialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistantDataServiceContext;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepOne;

public class RDBMSConfigurationDialog extends Dialog {

	private Combo databaseTypeCombo;

	private Button testConButton;

	private Button browseJarButton;

	private Text driverClassText;

	private Text jdbcURLText;

	private Text userNameText;

	private Text passwordText;

	private Text minPoolSizeText;

	private Text maxPoolSizeText;

	private Text jarFilePathText;
	
	private Label connectionResultLabel;
	
	/**
	 * Shared plugin context; its getDSConfig() supplies the XML that configChanged edits.
	 */
	private PersistentDSContext dsContext;
	
	private WSO2DataserviceWizardStepOne parentPage;
	
	/**
	 * Key/value String[2] pairs, rebuilt on each field edit and read by configChanged; the call to
	 * createListFromRDBMSConfig at the end of createDialogArea ensures it is filled before OK can
	 * be pressed.
	 */
	private List configList;
	
	/**
	 * Working copy of the connection data; the original stays untouched until okPressed hands this
	 * copy to defaultDataSource.
	 */
	private DBConnection dbConnectionData;
	
	private WSO2DataSource defaultDataSource;
	
	/**
	 * True only while restoreValuesFromDbConnection fills the fields, so their modify events do
	 * not copy half-filled fields back into dbConnectionData.
	 */
	private boolean isUpdating = false;
	
	/**
	 * Matched case-insensitively against the id attribute of config elements; "[Default]" matches
	 * a config element that has no id.
	 */
	private String dataSourceId;
	
	private Label jarFileBrowseLabel;
	
	private Label lineLabel;
	

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 */
	public RDBMSConfigurationDialog(Shell parentShell,
			WSO2DataserviceWizardStepOne page, WSO2DataSource dataSource) {
		super(parentShell);
		dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		this.defaultDataSource = dataSource;
		// Cloning keeps a cancelled dialog from changing the data source's own connection data.
		this.dbConnectionData = (DBConnection) dataSource.getDBConnectionData().clone();
		this.dataSourceId = dataSource.getDataSourceId();
		this.parentPage = page;
	}

	/**
	 * Create the dialog area which will be used to display all components
	 */
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Three columns: a label in the first column, and most inputs span the other two.
		layout.numColumns = 3;
		layout.verticalSpacing = 10;

		// Data source type combo
		Label label = new Label(container, SWT.NONE);
		label.setText("Database Type");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		databaseTypeCombo = new Combo(container, SWT.NONE);
		loadDatabaseTypeCombo();

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		// Selected before the modify listener is attached, so this selection does not run
		// comboChanged.
		databaseTypeCombo.select(0);
		databaseTypeCombo.setLayoutData(gd);
		databaseTypeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				comboChanged();

			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("Driver Class");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		driverClassText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		driverClassText.setLayoutData(gd);
		driverClassText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
            }
        });
		// Checking on focus loss rather than on every keystroke avoids opening a test connection
		// and showing a message box for each typed character.
		driverClassText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				testForDBClassValidity();
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("JDBC URL");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		jdbcURLText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		jdbcURLText.setLayoutData(gd);
		jdbcURLText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("User Name");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		userNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		userNameText.setLayoutData(gd);
		userNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("Password");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		passwordText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		passwordText.setLayoutData(gd);
		passwordText.setEchoChar('*');
		passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("Minimum Pool Size");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		minPoolSizeText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		minPoolSizeText.setLayoutData(gd);
		minPoolSizeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("Maximum Pool Size");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		maxPoolSizeText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		maxPoolSizeText.setLayoutData(gd);
		maxPoolSizeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
			}
		});

		// Separator spanning all three columns to mark off the jar-path row.
		label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setText("");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		
		// Label, path text and Browse button fill the three columns of one row, which
		// setJarBrowseSectionVisibleState shows or hides as a unit.
		jarFileBrowseLabel = new Label(container, SWT.NONE);
		jarFileBrowseLabel.setText("Jar path to driver class");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		jarFileBrowseLabel.setLayoutData(gd);

		jarFilePathText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		jarFilePathText.setLayoutData(gd);
		jarFilePathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				createListFromRDBMSConfig();
			}
		});
		
		browseJarButton = new Button(container, SWT.NONE);
		browseJarButton.setText("Browse");
		browseJarButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleJarBrowse();
			}
		});
		
		lineLabel = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lineLabel.setText("");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		lineLabel.setLayoutData(gd);
		
		testConButton = new Button(container, SWT.NONE);
		testConButton.setText("Test Connection");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		testConButton.setLayoutData(gd);
		testConButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleTestCon(parent.getShell());
			}
		});
		
		// Spans three columns, so it cannot fit beside the one-column test button and GridLayout
		// places it on the next row.
		connectionResultLabel = new Label(container, SWT.NONE);
		connectionResultLabel.setText("");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		connectionResultLabel.setLayoutData(gd);
		
		// The jar row starts hidden; testForDBClassValidity at the end decides whether it is
		// shown.
		setJarBrowseSectionVisibleState(false);
		// A database type of -1 marks connection data that has never been set: the first combo
		// entry's defaults are loaded and its index recorded, otherwise the stored values are put
		// back into the fields.
		if (this.dbConnectionData.getDatabaseType() == -1) {
			loadDefaultDatabaseParams(databaseTypeCombo.getText());
			this.dbConnectionData.setDatabaseType(databaseTypeCombo
	                .getSelectionIndex());
		} else {
			// Stored database types are combo indexes, so they rely on the add order in
			// loadDatabaseTypeCombo (0 MySQL, 1 Apache Derby); reordering the entries changes what
			// saved types mean.
			databaseTypeCombo.select(this.dbConnectionData.getDatabaseType());
			restoreValuesFromDbConnection();
		}
		
		// Replaces any restored jar path with the path remembered for the current driver class;
		// this setText runs outside the isUpdating guard, so its modify event also updates
		// dbConnectionData.
		jarFilePathText.setText(PersistantDataServiceContext.getInstance().getDatabaseJarFilePath(
				dbConnectionData.getDriverClass()));
		// Called explicitly because setText fires no modify event when the text does not change,
		// and configList must exist before OK.
		createListFromRDBMSConfig();
		testForDBClassValidity();

		return container;
	}
	/**
	 * Handles the jar browsing event
	 *
	 */
	private void handleJarBrowse() {
		FileDialog fileDialog = new FileDialog(getShell());
		fileDialog.setFilterExtensions(new String[] { "*.jar" });
		String fileName = fileDialog.open();
		// A null name means the file dialog was cancelled; the modify listener then pushes a
		// chosen path into dbConnectionData.
		if (fileName != null) {
			jarFilePathText.setText(fileName);
		}

	}
	
	/**
	 * Reports the first flag that applies, in this order: jar without the driver, bad connection
	 * data, driver not on the class path, then an unknown error.
	 */
	private void handleTestCon(Shell parent) {
		
		try {
			Connection dbConnection = dbConnectionData.getDatabaseConnection();
			if (dbConnection != null) {
				updateConnectionResults("Test Connection Successful !!", null);
				dbConnection.close();
			} else {
				if (dbConnectionData.isInvalidJarProvided()) {
					updateConnectionResults("Provided jar file does not contain the relevant driver !!", 
							dbConnectionData.getLastError());
				} else {
					if (dbConnectionData.isErrorInConnectionData()) {
						updateConnectionResults("Couldn't get connection!!", 
								dbConnectionData.getLastError());
					} else {
						if (!dbConnectionData.isDriverExistsInClassPath()) {
							updateConnectionResults("Unable to load the driver class!!",
									dbConnectionData.getLastError());
						} else {
							updateConnectionResults("Unknown error occured while trying to connect !!",
									dbConnectionData.getLastError());
						}
					}
				}
			}
		} catch (SQLException e) {
			updateConnectionResults("Error in closing the test connection !!", e);
		}
	}
	
	/**
	 * Opens a connection with the current data and closes it at once. The outcome stays in the
	 * flags of dbConnectionData.
	 */
	private boolean isConnectionAvailable() {
		Connection dbConnection = dbConnectionData.getDatabaseConnection();
		if (dbConnection == null) {
			return false;
		}
		// A failed close is ignored; the connection still counted as available.
		try {
			dbConnection.close();
		} catch (SQLException e) {
		}
		return true;
	}

	/**
	 * First branch: no connection and no driver on the class path, so the jar row is shown and the
	 * message is skipped when the connection data itself was wrong. Otherwise the row shows only
	 * while the driver is not on the class path, e.g. when the connection was opened through a
	 * driver loaded from the jar.
	 */
	private void testForDBClassValidity() {
		if (!isConnectionAvailable() &&
				(!dbConnectionData.isDriverExistsInClassPath())) {
			if (!dbConnectionData.isErrorInConnectionData()) {
				showMsg("Currently typed database driver class does not reside in the class path. " + 
						"Please provide correct path to the jar file.");
			}
			setJarBrowseSectionVisibleState(true);
		} else {
			setJarBrowseSectionVisibleState(!dbConnectionData.isDriverExistsInClassPath());
		}
	}
	
	
	private void updateConnectionResults(String message, Exception e) {
		// The exception text, when there is one, goes on a second line; a null exception leaves
		// that line empty.
		connectionResultLabel.setText("Ping Result :" + message + "\n"
				+ ((e == null)? "" : e.getMessage()));
	}

	/**
	 * Loads the Combo for data source type
	 */
	private void loadDatabaseTypeCombo() {
		// Add order sets the indexes saved as database types: 0 for MySQL, 1 for Apache Derby.
		databaseTypeCombo.add("MySQL");
		databaseTypeCombo.add("Apache Derby");
	}

	/**
	 * Text that matches neither entry leaves the driver and URL fields as they are; the bracketed
	 * URL parts are placeholders for the user to replace.
	 */
	private void loadDefaultDatabaseParams(String databaseSelection) {
		if ("MySQL".equals(databaseSelection)) {
			driverClassText.setText("com.mysql.jdbc.Driver");
			jdbcURLText
			        .setText("jdbc:mysql://[machine-name/ip]:[port]/[database-name]");
		} else if ("Apache Derby".equals(databaseSelection)) {
			driverClassText.setText("org.apache.derby.jdbc.EmbeddedDriver");
			jdbcURLText.setText("jdbc:derby:[path-to-data-file]");
		}
	}

	private void comboChanged() {
		// Defaults are loaded only when the index really changes, so a modify event without a new
		// index does not overwrite the user's driver and URL; their setText calls run
		// createListFromRDBMSConfig before the validity check.
		if (this.dbConnectionData.getDatabaseType() != databaseTypeCombo
		        .getSelectionIndex()) {
			loadDefaultDatabaseParams(databaseTypeCombo.getText());
			this.dbConnectionData.setDatabaseType(databaseTypeCombo
			        .getSelectionIndex());
			testForDBClassValidity();
		}
	}

	protected void cancelPressed() {
		super.cancelPressed();
	}

	protected void okPressed() {
		// Without a working connection the user must confirm; answering No returns and keeps the
		// dialog open.
		if (!isConnectionAvailable()) {
			MessageBox messageBox = new MessageBox(getShell(),
					SWT.YES | SWT.NO);
			messageBox
			        .setMessage("An error occured while trying to connect with the database. "
			                + "Do you want to continue with the current values?");
			if (messageBox.open() == SWT.NO) {
				return;
			}
		}
		// The dialog closes first; the edited copy is then stored and the XML rewritten.
		super.okPressed();
		defaultDataSource.setData(this.dbConnectionData);
		configChanged();
	}

	/**
	 * Only the first config element matching dataSourceId is detached; the new element is appended
	 * at the end of the root, so a replaced config moves to the last position.
	 */
	private void configChanged() {
		try {
	        OMElement root = DataServiceXMLUtil.getOMDocFromString(dsContext.getDSConfig());
	        OMElement element = DataServiceXMLUtil.createConfigElement(configList, dataSourceId);
	        Iterator children = root.getChildElements();
	        while (children.hasNext()) {
	            OMElement node = (OMElement) children.next();
	            if (!node.getLocalName().equals("config")) {
	                continue;
	            }
	            String id = node.getAttributeValue(new QName("id"));
	            if ((dataSourceId.equalsIgnoreCase("[Default]") && id == null)
	                    || dataSourceId.equalsIgnoreCase(id)) {
	                node.detach();
	                break;
	            }
	        }
	        // When nothing matched, this adds a new config element without removing any.
	        root.addChild(element);
	        OutputStream xmlOutputStream = new ByteArrayOutputStream();
	        root.serialize(xmlOutputStream);
	        OutputStream stream = DataServiceXMLUtil.prettyPrintDSConfig(xmlOutputStream.toString());
	        parentPage.refreshConfig(stream.toString());

        } catch (Exception e) {
	        e.printStackTrace();
        } 
			
	}

	/**
	 * Pairs are added in the order driver, URL, user, password, minimum and maximum pool size; the
	 * jar path goes only to dbConnectionData and is not in configList.
	 */
	private void createListFromRDBMSConfig() {
		if (!isUpdating) {
			configList = new ArrayList();
			configList.add(new String[] {
					"org.wso2.ws.dataservice.driver", driverClassText.getText() });
			configList.add(new String[] {
					"org.wso2.ws.dataservice.protocol", jdbcURLText.getText()});
			configList.add(new String[] {
					"org.wso2.ws.dataservice.user", userNameText.getText() });
			configList.add(new String[] {
					"org.wso2.ws.dataservice.password", passwordText.getText() });
			configList.add(new String[] {
					"org.wso2.ws.dataservice.minpoolsize", minPoolSizeText.getText() });
			configList.add(new String[] {
					"org.wso2.ws.dataservice.maxpoolsize", maxPoolSizeText.getText() });
			
			dbConnectionData.setDriverClass(driverClassText.getText());
			dbConnectionData.setJdbcUrl(jdbcURLText.getText());
			dbConnectionData.setUserName(userNameText.getText());
			dbConnectionData.setPassword(passwordText.getText());
			dbConnectionData.setJarFilePath(jarFilePathText.getText());
			// The jar path is remembered per driver class only once it names an existing file, so
			// partially typed paths are not stored.
			if ( new File(dbConnectionData.getJarFilePath()).exists()) {
				PersistantDataServiceContext.getInstance().setDatabaseJarFilePath(
						dbConnectionData.getDriverClass(), dbConnectionData.getJarFilePath());
			}
			// Text that is not an integer, such as an empty field or "10a", is ignored and the
			// previous pool size is kept.
			try {
				dbConnectionData.setMinimumPoolSize(Integer.parseInt(minPoolSizeText.getText()));
			} catch (Exception e) {}
			try {
				dbConnectionData.setMaximumPoolSize(Integer.parseInt(maxPoolSizeText.getText()));
			} catch (Exception e) {}
		}
	}
	
	private void restoreValuesFromDbConnection() {
		// Without this guard, setting the driver text would copy the still-empty URL field into
		// dbConnectionData, and the next line would then read back an empty URL.
		isUpdating = true;
		driverClassText.setText(dbConnectionData.getDriverClass());
		jdbcURLText.setText(dbConnectionData.getJdbcUrl());
		userNameText.setText(dbConnectionData.getUserName());
		passwordText.setText(dbConnectionData.getPassword());
		jarFilePathText.setText(dbConnectionData.getJarFilePath());
		
		// -1 marks an unset pool size, which leaves the field empty; parsing the empty text later
		// fails and keeps -1.
		if (dbConnectionData.getMinimumPoolSize() != -1) {
			minPoolSizeText.setText(String.valueOf(dbConnectionData.getMinimumPoolSize()));
		}
		if (dbConnectionData.getMaximumPoolSize() != -1) {
			maxPoolSizeText.setText(String.valueOf(dbConnectionData.getMaximumPoolSize()));
		}
		isUpdating = false;
	}
	
	/**
	 * Hidden controls keep their place in the grid, so the dialog's layout does not shift when the
	 * row is toggled.
	 */
	private void setJarBrowseSectionVisibleState(boolean state) {
		lineLabel.setVisible(state);
		jarFileBrowseLabel.setVisible(state);
		jarFilePathText.setVisible(state);
		browseJarButton.setVisible(state);
	}
	
	private void showMsg(String msg) {
		MessageBox messageBox = new MessageBox(getShell(),
				SWT.OK);
		messageBox.setMessage(msg);
		messageBox.open();
	}
}
