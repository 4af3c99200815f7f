package org.wso2.ws.dataservice.ide.wizard;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.CSVConnection;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.data.ExcelConnection;
import org.wso2.ws.dataservice.ide.data.JNDIConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.dialog.CSVConfigurationDialog;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.dialog.ExelConfigurationDialog;
import org.wso2.ws.dataservice.ide.dialog.JNDIConfigurationDialog;
import org.wso2.ws.dataservice.ide.dialog.RDBMSConfigurationDialog;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;

/**
 * Step one: the service name, which names the root <data> element of the configuration, and the
 * data sources, each written as a <config> element by its type's configuration dialog.
 */
public class WSO2DataserviceWizardStepOne extends AbstractWSO2DataserviceWizardPage {

	/* ----------------------- Class Variables ----------------------------*/
	private Text serviceNameText;
	private Button newButton, editButton, deleteButton;
	private Table table;
	private PersistentDSContext dsContext;
	/**
	 * Set while updatePageWithContext fills in the service name, so that the modify listener does
	 * not write the loaded name back into the configuration.
	 */
	private boolean isUpdating = false;

	/**
	 * Constructor for WSO2DataserviceWizardStepOne.
	 * @param selection not used
	 */
	public WSO2DataserviceWizardStepOne(ISelection selection) {
		super("Data service Wizard Step One : Data Sources");
		setTitle("Data service Wizard Step One : Data Sources");
		setDescription("Name the data service and define its data sources");
		this.dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
	}


	/* *************************************************************************
	 * 							Event Handlers 
	 **************************************************************************/
	/* ---------------------- createControl ---------------------------------
	 * This Method creates the controls in the UI
	 * param parent :: parent control
	 */
	public void createControl(Composite parent) 
	{
		// initialize the UI 
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 7;
		layout.verticalSpacing = 10;

		// 1. Service name
		Label label = new Label(container, SWT.NULL);
		label.setText("Service Name");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);

		serviceNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 6;
		serviceNameText.setLayoutData(gd);
		serviceNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleServiceNameChanged();
			}
		});

		// canvas space 
		label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 7;
		label.setLayoutData(gd);

		// 2. Table to display the data sources, in the context's order
		table = new Table(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// column widths
		declareColumn(table, 200, "Current Data Sources");
		declareColumn(table, 300, "Data Source Type");

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 7;
		gd.heightHint=100;
		table.setLayoutData(gd);

		// associate a selection adapter with the table
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleTableItemSelected();
			}
		});

		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				handleEditDataSource();
			}
		});

		//  Add New Button
		newButton = new Button(container, SWT.PUSH);
		newButton.setText("Add New Data Source");
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAddDataSource();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newButton.setLayoutData(gd);

		//  Add Edit Button
		editButton = new Button(container, SWT.PUSH);
		editButton.setText("Edit Data Source");
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleEditDataSource();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		editButton.setLayoutData(gd);

		//  Add Delete Button
		deleteButton = new Button(container, SWT.PUSH);
		deleteButton.setText("Delete Data Source");
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDeleteDataSource();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		deleteButton.setLayoutData(gd);

		// required initializations of container
		setControl(container);
		updatePageWithContext();
	}


	/* _________________________ DATA METHODS ___________________________*/

	/* ---------------------- updateTable ---------------------------------
	 * This method refills the table from the context's data sources, keeps the selected id
	 * selected and updates the page status
	 */
	private void updateTable() 
	{
		String selectedId = getSelectedDataSourceId();
		table.removeAll();

		String[] dataSourceIds = dsContext.getDataSourceIdList();
		for (int ix = 0; ix < dataSourceIds.length; ix++) {
			TableItem item = new TableItem(table, SWT.NONE);
			WSO2DataSource dataSource = dsContext.getDataSource(dataSourceIds[ix]);
			// A type outside 0..3 has no name; its column stays empty.
			item.setText(new String[]{
					dataSourceIds[ix],
					DataSourceType.getDataSourceTypeName(dataSource.getDataSourceType())});
			if (dataSourceIds[ix].equals(selectedId)) {
				table.setSelection(ix);
			}
		}
		handleTableItemSelected();
		validatePage();
	}

	/* ---------------------- getSelectedDataSourceId ---------------------------------
	 * get Selected Data Source Id
	 */
	private String getSelectedDataSourceId() {
		if (table.getSelectionIndex() > -1 ) {
			return table.getItem(table.getSelectionIndex()).getText(); 
		}
		return null;
	}

	/* ---------------------- getQueryUsingDataSource ---------------------------------
	 * Returns the id of the first query whose data source (slot 7) is the given one, or null
	 */
	private String getQueryUsingDataSource(String dataSourceId) {
		List queryData = dsContext.getQueryData();
		for (int ix = 0; ix < queryData.size(); ix++) {
			List iQueryItem = (List) queryData.get(ix);
			if (iQueryItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID).toString().equalsIgnoreCase(dataSourceId)) {
				return iQueryItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString();
			}
		}
		return null;
	}

	/* ---------------------- renameDataSource ---------------------------------
	 * Gives a data source a new id. The queries that use it (slot 7), its <config id> and the
	 * queries' useConfig follow. "[Default]" stands for a missing attribute, as in the dialogs.
	 */
	void renameDataSource(String oldId, String newId) 
	{
		WSO2DataSource dataSource = dsContext.getDataSource(oldId);
		dsContext.removeDataSource(oldId);
		dataSource.setDataSourceId(newId);
		dsContext.setDataSource(dataSource);

		List queryData = dsContext.getQueryData();
		for (int ix = 0; ix < queryData.size(); ix++) {
			List iQueryItem = (List) queryData.get(ix);
			if (iQueryItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID).toString().equalsIgnoreCase(oldId)) {
				iQueryItem.set(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID, newId);
			}
		}

		try {
			OMElement root = getConfigRoot();
			// Only attributes change here, so iterating while editing is safe.
			Iterator children = root.getChildElements();
			while (children.hasNext()) {
				OMElement node = (OMElement) children.next();
				String attributeName = null;
				if (node.getLocalName().equals("config")) {
					attributeName = "id";
				} else if (node.getLocalName().equals("query")) {
					attributeName = "useConfig";
				}
				if (attributeName != null && isDataSourceReference(node.getAttributeValue(new QName(attributeName)), oldId)) {
					OMAttribute attribute = node.getAttribute(new QName(attributeName));
					if (attribute != null) {
						node.removeAttribute(attribute);
					}
					if (!newId.equalsIgnoreCase("[Default]")) {
						node.addAttribute(attributeName, newId, null);
					}
				}
			}
			saveConfig(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ---------------------- isDataSourceReference ---------------------------------
	 * True when an id or useConfig attribute value names the given data source. A missing or
	 * empty value names "[Default]"; ids compare ignoring case.
	 */
	private static boolean isDataSourceReference(String attributeValue, String dataSourceId) {
		if (attributeValue == null || attributeValue.equals("")) {
			return dataSourceId.equalsIgnoreCase("[Default]");
		}
		return dataSourceId.equalsIgnoreCase(attributeValue);
	}


	/* *************************************************************************
	 * 							UI Creation Methods  
	 **************************************************************************/

	/**
	 * This Method declares/creates the UI properties of the column 
	 * @param table
	 * @param width
	 * @param colName
	 */
	private void declareColumn(Table table, int width, String colName) 
	{
		TableColumn column = new TableColumn (table, SWT.NONE);
		column.setWidth(width);
		column.setText(colName);
	}

	/**
	 * This method runs when a table item is selected 
	 */
	private void handleTableItemSelected() 
	{
		// Edit and delete are enabled only while a row is selected.
		editButton.setEnabled(table.getSelectionIndex() != -1);
		deleteButton.setEnabled(table.getSelectionIndex() != -1);
	}


	/* *************************************************************************
	 * 							Button Event Handlers 
	 **************************************************************************/

	/* ---------------------- handleServiceNameChanged ---------------------------------
	 * Stores the typed service name and writes it into the root element
	 */
	private void handleServiceNameChanged() 
	{
		if (isUpdating) {
			return;
		}
		dsContext.setServiceName(serviceNameText.getText());
		try {
			OMElement root = getConfigRoot();
			root.addAttribute("name", serviceNameText.getText(), null);
			saveConfig(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		validatePage();
	}

	/* ---------------------- handleAddDataSource ---------------------------------
	 * DataSourceType gives the new id and type; the source gets a new connection of that type and
	 * is stored before its type's dialog opens. A cancelled dialog removes it again.
	 */
	private void handleAddDataSource() 
	{
		DataSourceType dataSourceType = new DataSourceType(getShell(), null);
		if (dataSourceType.open() == Window.OK) {
			int type = dataSourceType.getDataSourceType();
			Object connection;
			if (type == DataSourceType.EXCEL) {
				connection = new ExcelConnection();
			} else if (type == DataSourceType.CSV) {
				connection = new CSVConnection();
			} else if (type == DataSourceType.JNDI) {
				connection = new JNDIConnection();
			} else {
				connection = new DBConnection();
			}
			WSO2DataSource dataSource = new WSO2DataSource(dataSourceType.getDataSourceId(), type, connection);
			dsContext.setDataSource(dataSource);
			if (openConfigurationDialog(dataSource) != Window.OK) {
				dsContext.removeDataSource(dataSource.getDataSourceId());
			}
			updateTable();
		}
	}

	/* ---------------------- handleEditDataSource ---------------------------------
	 * DataSourceType may give the selected source a new id (its type is fixed); then its type's
	 * dialog edits it
	 */
	private void handleEditDataSource() 
	{
		// Without a selection nothing opens, which also covers double-clicks on empty table space.
		String dataSourceId = getSelectedDataSourceId();
		if (dataSourceId != null) {
			WSO2DataSource dataSource = dsContext.getDataSource(dataSourceId);
			DataSourceType dataSourceType = new DataSourceType(getShell(), dataSource);
			if (dataSourceType.open() == Window.OK) {
				if (!dataSourceType.getDataSourceId().equals(dataSourceId)) {
					renameDataSource(dataSourceId, dataSourceType.getDataSourceId());
				}
				openConfigurationDialog(dataSource);
				updateTable();
			}
		}
	}

	/* ---------------------- handleDeleteDataSource ---------------------------------
	 * Removes the selected source and its <config>. A source that a query uses stays, because
	 * step two looks up the source of every query.
	 */
	private void handleDeleteDataSource() 
	{
		String dataSourceId = getSelectedDataSourceId();
		if (dataSourceId != null) {
			String queryId = getQueryUsingDataSource(dataSourceId);
			if (queryId != null) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.OK);
				messageBox.setMessage("The selected data source is used by the query '" + queryId + 
						"' defined in the next page. Change or remove that query first.");
				messageBox.open();
				return;
			}

			MessageBox messageBox = new MessageBox(getShell(), SWT.YES | SWT.NO);
			messageBox.setMessage("Are you sure you want to remove the selected data source?");
			if (messageBox.open() == SWT.YES) {
				dsContext.removeDataSource(dataSourceId);
				try {
					OMElement root = getConfigRoot();
					Iterator children = root.getChildElements();
					while (children.hasNext()) {
						OMElement node = (OMElement) children.next();
						if (node.getLocalName().equals("config") && 
								isDataSourceReference(node.getAttributeValue(new QName("id")), dataSourceId)) {
							// the iterator is not used after a detach
							node.detach();
							break;
						}
					}
					saveConfig(root);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateTable();
			}
		}
	}

	/* ---------------------- openConfigurationDialog ---------------------------------
	 * Opens the dialog of the source's type and returns its return code. The dialogs rewrite the
	 * configuration text, so it is created first when still empty.
	 */
	private int openConfigurationDialog(WSO2DataSource dataSource) 
	{
		if (dsContext.getDSConfig().equals("")) {
			try {
				saveConfig(getConfigRoot());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Dialog dialog;
		int type = dataSource.getDataSourceType();
		if (type == DataSourceType.EXCEL) {
			dialog = new ExelConfigurationDialog(getShell(), this, dataSource);
		} else if (type == DataSourceType.CSV) {
			dialog = new CSVConfigurationDialog(getShell(), this, dataSource);
		} else if (type == DataSourceType.JNDI) {
			dialog = new JNDIConfigurationDialog(getShell(), this, dataSource);
		} else {
			dialog = new RDBMSConfigurationDialog(getShell(), this, dataSource);
		}
		return dialog.open();
	}


	/* *************************************************************************
	 * 							Error Validations  
	 **************************************************************************/

	/* ---------------------- validatePage ---------------------------------
	 * The page is complete when the service name is a valid XML name and at least one data source
	 * exists
	 */
	private void validatePage() {
		if (!WSO2DataserviceWizardStepTwo.isStringValidXmlTag(serviceNameText.getText())) {
			updateStatus("The service name must be a valid XML name.");
		} else if (dsContext.getDataSourceIdList().length == 0) {
			updateStatus("No data sources defined.");
		} else {
			updateStatus(null);
		}
	}

	/* ---------------------- updateStatus ---------------------------------
	 * This Method updates the status using the message 
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message clears the error and marks the page complete; any message marks it
		// incomplete.
		setPageComplete(message == null);
	}


	/* *************************************************************************
	 * 							UI Loading Methods  
	 **************************************************************************/

	/* ---------------------- getConfigRoot ---------------------------------
	 * Returns the root element of the configuration text; while the text is still empty, a new
	 * <data> root named after the service
	 */
	private OMElement getConfigRoot() throws Exception {
		if (dsContext.getDSConfig().equals("")) {
			OMElement root = OMAbstractFactory.getOMFactory().createOMElement("data", null);
			root.addAttribute("name", serviceNameText.getText(), null);
			return root;
		}
		return DataServiceXMLUtil.getOMDocFromString(dsContext.getDSConfig());
	}

	/* ---------------------- saveConfig ---------------------------------
	 * Stores the pretty-printed element as the current configuration
	 */
	private void saveConfig(OMElement root) throws Exception {
		OutputStream xmlOutputStream = new ByteArrayOutputStream();
		root.serialize(xmlOutputStream);
		xmlOutputStream = DataServiceXMLUtil.prettyPrintDSConfig(xmlOutputStream.toString());
		refreshConfig(xmlOutputStream.toString());
	}

	/* ---------------------- loadPreviousConfig ---------------------------------
	 * This Method loads the previously saved data service configuration, creating the root
	 * element when there is none yet
	 */
	@Override
	public String loadPreviousConfig() 
	{
		String defaultConfig = null;
		try {
			if (dsContext.getDSConfig().equals("")) {
				saveConfig(getConfigRoot());
			}
			// Returns null if formatting fails.
			defaultConfig = DataServiceXMLUtil.prettyPrintDSConfig(dsContext.getDSConfig()).toString();
			refreshConfig(defaultConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultConfig; 
	}

	@Override
	public void refreshConfig(String config) {
		// save current configuration; the configuration dialogs return their result through here
		dsContext.setDSConfig(config);
	}


	/* *********************************************************************
	 *  UI UPDATE METHODS 
	 */
	@Override
	public void updatePageWithContext() {
		// A loaded file may have no name attribute.
		isUpdating = true;
		serviceNameText.setText(dsContext.getServiceName() == null ? "" : dsContext.getServiceName());
		isUpdating = false;
		updateTable();
		refreshConfig(dsContext.getDSConfig());
	}

}
