package org.wso2.ws.dataservice.ide.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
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
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.dialog.AddOperationDialog;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;

/**
 * Step three: the operations. Each operation row is [name, query id, HashMap from the query's
 * parameter name to the value passed]; the rows are the context's operation data.
 */
public class WSO2DataserviceWizardStepThree extends AbstractWSO2DataserviceWizardPage {

	/* ----------------------- Class Variables ----------------------------*/
	private Button newButton, editButton, deleteButton;
	/**
	 * The context's operation data list (adopted in createControl and updatePageWithContext).
	 * Changes made through this page change the context's operation data directly.
	 */
	private List operationToUIMapping;
	private Table table;
	private PersistentDSContext dsContext;
	/**
	 * Static: holds the most recently constructed page and is overwritten by each new instance.
	 */
	private static WSO2DataserviceWizardStepThree lastInstance;

	// OperationData
	private static final int OPERATION_NAME = 0;		// Varchar
	private static final int OPERATION_QUERYID = 1;	// Varchar :: query called

	/**
	 * Constructor for WSO2DataserviceWizardStepThree.
	 * @param selection not used
	 */
	public WSO2DataserviceWizardStepThree(ISelection selection) {
		super("Data service Wizard Step Three : Add Operation");
		setTitle("Data service Wizard Step Three : Add Operation");
		setDescription("This wizard allows you to work with data service files");
		this.dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		lastInstance = this;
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

		// canvas space 
		Label label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 7;
		label.setLayoutData(gd);

		// 1. Table to display existing operations 
		table = new Table(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// column widths
		declareColumn(table, 200, "Current Operations");
		declareColumn(table, 300, "Query Used");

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
				handleEditOperation();
			}
		});

		//  Add New Button
		newButton = new Button(container, SWT.PUSH);
		newButton.setText("Add New Operation");
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAddOperation();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newButton.setLayoutData(gd);

		//  Add Edit Button
		editButton = new Button(container, SWT.PUSH);
		editButton.setText("Edit Operation");
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleEditOperation();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		editButton.setLayoutData(gd);

		//  Add Delete Button
		deleteButton = new Button(container, SWT.PUSH);
		deleteButton.setText("Delete Operation");
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDeleteOperation();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		deleteButton.setLayoutData(gd);

		operationToUIMapping = dsContext.getOperationData();
		updateTable(operationToUIMapping);
		// required initializations of container
		setControl(container);
	}


	/* _________________________ DATA METHODS ___________________________*/

	/* ---------------------- updateTable ---------------------------------
	 * This method updates the table of defined operations and the page status
	 */
	private void updateTable(List fillItems) 
	{
		String selectedId = getSelectedOperationId();
		table.removeAll();

		for (int ix = 0; ix < fillItems.size(); ix++) {
			TableItem item = new TableItem(table, SWT.NONE);
			List iOperationItem = (List) fillItems.get(ix);
			item.setText(new String[]{
					iOperationItem.get(OPERATION_NAME).toString(),
					iOperationItem.get(OPERATION_QUERYID).toString()});
			if (iOperationItem.get(OPERATION_NAME).toString().equals(selectedId)) {
				table.setSelection(ix);
			}
		}
		handleTableItemSelected();
	}

	/* ---------------------- getOperationData ---------------------------------
	 * This Method retrieves the saved operation row (not a copy) according to the operation
	 * name, or null
	 */
	public static List getOperationData(List operationData, String operationId) {
		for (int ix = 0; ix < operationData.size(); ix++) {
			List iOperationItem = (List) operationData.get(ix);
			if (iOperationItem.get(OPERATION_NAME).toString().equals(operationId)) {
				return iOperationItem;
			}
		}
		return null;
	}

	public List getOperationData(String operationId) {
		return getOperationData(operationToUIMapping, operationId);
	}

	/* ---------------------- setOperationData ---------------------------------
	 * This Method replaces the saved operation with the given name, or adds it at the end if no
	 * such operation exists
	 */
	public void setOperationData(String operationId, List data) {
		for (int ix = 0; ix < operationToUIMapping.size(); ix++) {
			List iOperationItem = (List) operationToUIMapping.get(ix);
			if (iOperationItem.get(OPERATION_NAME).toString().equals(operationId)) {
				operationToUIMapping.set(ix, data);
				return;
			}
		}
		operationToUIMapping.add(data);
	}

	/* ---------------------- removeOperationData ---------------------------------
	 * Removes the first operation with the given name
	 */
	public static void removeOperationData(List operationData, String operationId) {
		for (int ix = 0; ix < operationData.size(); ix++) {
			List iOperationItem = (List) operationData.get(ix);
			if (iOperationItem.get(OPERATION_NAME).toString().equals(operationId)) {
				operationData.remove(ix);
				return;
			}
		}
	}

	/* ---------------------- getOperationIdList ---------------------------------
	 * get All ID List, as a new list: callers remove operations while looping over it
	 */
	public static List getOperationIdList(List operationData) 
	{
		List idList = new ArrayList();
		for (int ix = 0; ix < operationData.size(); ix++) {
			List iOperationItem = (List) operationData.get(ix);
			idList.add(iOperationItem.get(OPERATION_NAME).toString());
		}
		return idList;
	}

	public List getOperationIdList() {
		return getOperationIdList(operationToUIMapping);
	}

	/* ---------------------- getSelectedOperationId ---------------------------------
	 * get Selected Operation Id
	 */
	public String getSelectedOperationId() {
		if (table.getSelectionIndex() > -1 ) {
			return table.getItem(table.getSelectionIndex()).getText(); 
		}
		return null;
	}

	/* ---------------------- getQueryDataInputMappingList ---------------------------------
	 * Returns the input mappings (slot 5) of the query with the given id; each mapping's entry 0
	 * is the parameter name. An unknown query gives an empty list.
	 */
	public List getQueryDataInputMappingList(String queryId, List queryData) {
		for (int ix = 0; ix < queryData.size(); ix++) {
			List iQueryItem = (List) queryData.get(ix);
			if (iQueryItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString().equals(queryId)) {
				return (List) iQueryItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_INPUT_MAPS);
			}
		}
		return new ArrayList();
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

	/* ---------------------- handleAddOperation ---------------------------------
	 * This method opens the add operation dialog; its OK stores the operation and calls
	 * configChanged
	 */
	private void handleAddOperation() 
	{
		AddOperationDialog addOperationDialog = new AddOperationDialog(getShell(), "Add", this);
		addOperationDialog.open();
	}

	/* ---------------------- handleEditOperation ---------------------------------
	 * This Method opens the selected operation in the operation dialog
	 */
	private void handleEditOperation() 
	{
		// Without a selection nothing opens, which also covers double-clicks on empty table space.
		if (table.getSelectionIndex() >= 0) {
			AddOperationDialog addOperationDialog = new AddOperationDialog(getShell(), "Edit", this);
			addOperationDialog.open();
			// The dialog edits the stored row in place, so the row shows its state even after a
			// cancel.
			updateTable(operationToUIMapping);
		}
	}

	/* ---------------------- handleDeleteOperation ---------------------------------
	 * This Method handles the removal of an operation
	 */
	private void handleDeleteOperation() 
	{
		String operationId = getSelectedOperationId();
		if (operationId != null) {
			MessageBox messageBox = new MessageBox (getShell(),SWT.YES|SWT.NO);
			messageBox.setMessage ("Are you sure you want to remove the selected operation?");
			if (messageBox.open() == SWT.YES) {
				removeOperationData(operationToUIMapping, operationId);
				configChanged();
			}
		}
	}


	/* *************************************************************************
	 * 							UI Loading Methods  
	 **************************************************************************/

	/* ---------------------- loadPreviousConfig ---------------------------------
	 * This Method loads the previously saved data service configuration 
	 */
	@Override
	public String loadPreviousConfig() 
	{
		String defaultConfig = null;
		try {
			// Returns null if formatting fails. The formatted text is also stored back as the
			// current configuration.
			defaultConfig = DataServiceXMLUtil.prettyPrintDSConfig(dsContext.getDSConfig()).toString();
			refreshConfig(defaultConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultConfig; 
	}

	@Override
	public void refreshConfig(String config) {
		// save current configuration 
		dsContext.setDSConfig(config);
	}


	/* *************************************************************************
	 * 							Utility Methods 
	 **************************************************************************/

	/* ---------------------- configChanged ---------------------------------
	 * Regenerates the operation elements of the configuration from the operation data and
	 * refreshes the table, which step two's query removal also changes
	 */
	public void configChanged() 
	{
		try {
			dsContext.updateOperationDataOnXml();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateTable(operationToUIMapping);
	}


	/* *********************************************************************
	 *  UI UPDATE METHODS 
	 */
	@Override
	public void updatePageWithContext() {
		// Adopts the context's list, so later edits on this page go to that list.
		this.operationToUIMapping = this.dsContext.getOperationData();
		updateTable(operationToUIMapping);
		refreshConfig(dsContext.getDSConfig());
	}

	/* --------------------- getLastInstance -------------------------------------------
	 * get the last instance of step three.
	 */
	public static WSO2DataserviceWizardStepThree getLastInstance() {
		return lastInstance;
	}

}
