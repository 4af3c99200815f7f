package org.wso2.ws.dataservice.ide.wizard;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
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
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.dialog.AddQueryDialog;
import org.wso2.ws.dataservice.ide.dialog.DataSourceType;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;

public class WSO2DataserviceWizardStepTwo extends AbstractWSO2DataserviceWizardPage {
	
	/* ----------------------- Class Variables ----------------------------*/
	private int noOfLoadedQuery;
	private Button newButton, editButton, deleteButton;
	/**
	 * The same list object is held by dsContext (set in createControl, adopted in
	 * updatePageWithContext). Changes made through this page change the context's query data
	 * directly.
	 */
	private List queryToUIMapping;
	private Table table;
	private PersistentDSContext dsContext;
	/**
	 * Static: holds the most recently constructed page and is overwritten by each new instance.
	 */
	private static WSO2DataserviceWizardStepTwo lastInstance;
	
	// SQLQueryData  
	public static final int SQLQUERY_QUERYID	 = 0; // Varchar
	/**
	 * Positions within one query row list. updateTable reads indexes 0 and 7. The Excel branch of
	 * createQueryElement reads up to SQLQUERY_HEADERS, so rows must be at least that long.
	 */
	public static final int SQLQUERY_QUERY		 = 1; // Text
	public static final int SQLQUERY_NAME_SPACE  = 2; // Varchar
	public static final int SQLQUERY_ELEMENT	 = 3; // Varchar
	public static final int SQLQUERY_ROW_NAME 	 = 4; // Varchar
	public static final int SQLQUERY_INPUT_MAPS	 = 5; // List<[SQL_IMAP_DATA]>
	public static final int SQLQUERY_OUTPUT_MAPS = 6; // List<[SQL_OMAP_DATA]> - 3 Data 
	public static final int SQLQUERY_DATASOURCE_ID = 7;
	public static final int SQLQUERY_WORKBOOK_NAME = 8;
	public static final int SQLQUERY_START_READ = 9;
	public static final int SQLQUERY_ROWS_TO_READ = 10;
	public static final int SQLQUERY_HEADERS = 11;
	
	// SQL_IMAP_DATA
	public static final int SQLQUERY_IMAP_NAME = 0;			// Varchar :: paramName
	/**
	 * Positions within one input-map list; each becomes a <param> attribute.
	 */
	public static final int SQLQUERY_IMAP_SQL_TYPE = 1;		// Varchar :: sqlType	
	public static final int SQLQUERY_IMAP_INOUT_TYPE = 2;   // Varchar :: type IN / OUT
	public static final int SQLQUERY_IMAP_ORDINAL = 3 ;		// TEXT :: ordinal position
	
	// SQL_OMAP_DATA
	public static final int SQLQUERY_OMAP_TYPE = 0 ;		// Varchar :: Type : element , attribute 
	/**
	 * The SQLQUERY_OMAP_TYPE value is lowercased and used as the element name, so "Element" yields
	 * <element>.
	 */
	public static final int SQLQUERY_OMAP_OUT_FIELD = 1;	// Varchar :: name
	public static final int SQLQUERY_OMAP_SQL_COL = 2;		// Varchar :: column 
	
	/**
	 * Constructor for WSO2DataserviceWizardStepTwo.
	 * @param selection not used
	 */
	public WSO2DataserviceWizardStepTwo(ISelection selection) {
		super("WSO2 Data service Wizard Step Two : Add Query");
		setTitle("WSO2 Data service Wizard Step Two : Add Query");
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
		

		// 1. Table to display existing queries 
		table = new Table(container, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(gd);
		
		// column widths
		declareColumn(table, 200, "Current Queries");
		declareColumn(table, 300, "Datasource Used");
		
		// canvas space 
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 7;
		gd.heightHint=100;
		table.setLayoutData(gd);
		// Kept hidden until updateTable, which always makes it visible.
		table.setVisible(false);
		
		// associate a selection adapter with the table
		table.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  handleTableItemSelected();
	          }
	          
	    });
		
		table.addMouseListener(new MouseAdapter() {
		    public void mouseDoubleClick(MouseEvent e) {
		    	handleEditQuery();
		    }
		});
		
		// Canvas Space 
		label = new Label(container, SWT.NULL);
		label.setText("");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 7;
		label.setLayoutData(gd);

		
		//  Add New Button
		newButton = new Button(container, SWT.PUSH);
		newButton.setText("Add New Query");
		// event bindings
		newButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAddQuery();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newButton.setLayoutData(gd);
		
		//  Add Edit Button
		editButton = new Button(container, SWT.PUSH);
		editButton.setText("Edit Query");
		// event bindings
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				 handleEditQuery();

			}
		});
		editButton.setEnabled(false);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		editButton.setLayoutData(gd);
		
		//  Add Delete Button
		deleteButton = new Button(container, SWT.PUSH);
		deleteButton.setText("Delete Query");
		// event bindings
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDeleteQuery();
			}
		});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		deleteButton.setLayoutData(gd);
		deleteButton.setEnabled(false);
		
		
		queryToUIMapping = new ArrayList();
		// Registers a fresh empty list with the context. updateTable then reports "No queries
		// defined." and leaves the page incomplete.
		dsContext.setQueryData(queryToUIMapping);
		updateTable(queryToUIMapping);
		initialize();
		// required initializations of container
		setControl(container);
		setPageComplete(false);
	}
	
	
	
	/* _________________________ DATA METHODS ___________________________*/

	/* ---------------------- updateTable ---------------------------------
	 * This method updates the table of defined queries
	 */
	private void updateTable(List fillItems) 
	{
		// fill the table with items if the items are not null
		if (fillItems != null) {
			
			int queryCount = fillItems.size();
			String selectedId = null;
			// removeAll below clears the selection, so the selected query ID is saved first. If
			// that ID is still present, its new position is reselected. Otherwise the old index is
			// kept, clamped to the last row. For example, deleting row 2 of 3 leaves 2 rows, and
			// index 2 becomes 1.
			int indexSelected =  table.getSelectionIndex();
			if (table.getSelectionIndex() > -1 ) {
				selectedId = table.getItem(table.getSelectionIndex()).getText(); 
			} 
			table.removeAll();
			
			
			if (queryCount > 0) {
				TableItem items[] = new TableItem[queryCount]; 
				
				for (int ix=0; ix < queryCount; ix++) {
					items[ix] = new TableItem(table, SWT.NONE);
					List iQueryItem = (List) fillItems.get(ix);
					items[ix].setText(new String[]{
							iQueryItem.get(SQLQUERY_QUERYID).toString(),
							iQueryItem.get(SQLQUERY_DATASOURCE_ID).toString()});
					// All rows start checked; the check state is not read by this page.
					items[ix].setChecked(true);
					if (selectedId != null && iQueryItem.get(SQLQUERY_QUERYID).toString().equals(selectedId)) {
						indexSelected = ix;
					}
				}
				if (indexSelected > queryCount - 1) {
					indexSelected = queryCount - 1;
				}
				table.setSelection(indexSelected);
				updateStatus(null);
			}  else {
				// An empty list marks the page incomplete, so the wizard cannot advance without at
				// least one query.
				updateStatus("No queries defined.");
			}
			table.redraw();
		}
		// Runs even when fillItems is null, which leaves the old rows in place but shows the
		// table.
		table.setVisible(true);
	}

	/* ---------------------- getQueryData ---------------------------------
	 * This Method retrieves the saved query data according to the query Identifier
	 */
	public List getQueryData(String queryId) {
		
		int queryCount = queryToUIMapping.size();
		for (int ix = 0; ix < queryCount; ix++) {
			List iQueryItem = (List) queryToUIMapping.get(ix);
			// Returns the first row whose ID text matches, or null when none does.
			if (iQueryItem.get(SQLQUERY_QUERYID).toString().equals(queryId)) {
				return iQueryItem;
			}
		}
		return null;
	}
	
	/* ---------------------- setQueryData ---------------------------------
	 * This Method replaces the saved query data with the given query Identifier,
	 * or adds it if no such query exists
	 */
	public void setQueryData(String queryId, List data) {
		
		int queryCount = queryToUIMapping.size();
		for (int ix = 0; ix < queryCount; ix++) {
			List iQueryItem =  (List) queryToUIMapping.get(ix);
			if (iQueryItem.get(SQLQUERY_QUERYID).toString().equals(queryId)) {
				// Replacing in place keeps the query's position; an unknown ID is appended at the
				// end.
				queryToUIMapping.set(ix, data);
				return;
			}
		}
		queryToUIMapping.add(data);
	}
	
	/* ---------------------- removeQueryData ---------------------------------
	 * Remove Query Data
	 */
	public void removeQueryData(String queryId) {
		
		int queryCount = queryToUIMapping.size();
		for (int ix = 0; ix < queryCount; ix++) {
			List iQueryItem =  (List) queryToUIMapping.get(ix);
			if (iQueryItem.get(SQLQUERY_QUERYID).toString().equals(queryId)) {
				queryToUIMapping.remove(ix);
				// Stops after the first match, so only one row with a duplicate ID is removed and
				// the shifted indexes are never visited.
				return;
			}
		}
	}

	/* ---------------------- getQueryIdList ---------------------------------
	 * get All ID List
	 */
	public static List getQueryIdList(List queryToUIMapping) 
	{
		// Keeps list order and any duplicate IDs.
		List idList = new ArrayList();
		int queryCount = queryToUIMapping.size();
		for (int ix = 0; ix < queryCount; ix++) {
			List iQueryItem =  (List) queryToUIMapping.get(ix);
			idList.add(iQueryItem.get(SQLQUERY_QUERYID).toString());
		}
		return idList;		
	}
	
	public List getQueryIdList() {
		return getQueryIdList(queryToUIMapping);
	}

	
	/* ---------------------- getSelectedQueryId ---------------------------------
	 * get Selected Query Id
	 */
	public String getSelectedQueryId() {
		if (table.getSelectionIndex() > -1 ) {
			return table.getItem(table.getSelectionIndex()).getText(); 
		}
		return null;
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



	/* ---------------------- initialize ---------------------------------
	 * This Method runs the code when the control is initialized,
	 */
	private void initialize() {}
	
	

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
	
	/* ---------------------- handleAddQuery ---------------------------------
	 * This method adds a query , this method opens the add query dialog
	 */
	private void handleAddQuery() 
	{
		AddQueryDialog addQueryDialog = new AddQueryDialog(getShell(),"Add", this);
		addQueryDialog.create();
		// The shell exists only after create(), so the size must be set between create() and
		// open().
		addQueryDialog.getShell().setSize(800, 900);
		addQueryDialog.open();
		
		// The table is refreshed only when the dialog returns OK; a cancelled dialog leaves it
		// unchanged.
		if (addQueryDialog.getReturnCode() == Window.OK) {
			// user wants to add a new query 
			noOfLoadedQuery ++;
			updateTable(queryToUIMapping);
		}
	}
	
	/* ---------------------- handleEditQuery ---------------------------------
	 * This Method handles the edit query event, the edit query UI is invoked 
	 */
	private void handleEditQuery() 
	{
		// Without a selection nothing opens, which also covers double-clicks on empty table space.
		int selectedIndex = table.getSelectionIndex();
		if (selectedIndex >= 0) {
			AddQueryDialog addQueryDialog = new AddQueryDialog(getShell(),"Edit", this);
			addQueryDialog.create();
			addQueryDialog.getShell().setSize(800, 900);
			addQueryDialog.open();
			// The dialog edits the stored query in place, so the rows are redrawn from it.
			updateTable(queryToUIMapping);
		}
	}
	
	
	/* ---------------------- handleDeleteQuery ---------------------------------
	 * This Method handles the removal of a query
	 */
	private void handleDeleteQuery() 
	{
		int selectedIndex = table.getSelectionIndex();
		if (selectedIndex >= 0) {
			MessageBox messageBox = new MessageBox (getShell(),SWT.YES|SWT.NO);

			// Row order in the table always equals list order because updateTable fills rows in
			// list order, so the selection index can be used directly as a list index here.
			String queryId =  ((List) queryToUIMapping.get(table.getSelectionIndex())).get(SQLQUERY_QUERYID).toString();
			
			// Check if mapping exists in any operations defined 
			boolean isMappingUsedElsewhere = isQueryUsedinOperations(queryId);
			
			if (isMappingUsedElsewhere) { 
				messageBox.setMessage ("The selected query is used in a query operation defined in the next page. " +
						"Are you sure you want to remove this query?");
			} else {
				messageBox.setMessage ("Are you sure you want to remove the selected query?");
			}
			
			int ret = messageBox.open(); 

			if (ret == SWT.YES) {
				// remove query data
				// remove operations where this query is being used
				if (isMappingUsedElsewhere) {
					removeOperationFromOperationList(queryId);
				}
				
				// Removes by the ID shown in the selected row's first column, which updateTable
				// fills with the query ID.
				removeQueryData(getSelectedQueryId());
				noOfLoadedQuery --;
				updateTable(queryToUIMapping);
				configChanged();
				// Re-evaluates the buttons because the refreshed table may have a different
				// selection or no rows at all.
				handleTableItemSelected();
			}
		}

	}
	
	

	/* *************************************************************************
	 * 							Error Validations  
	 **************************************************************************/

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
	 * 							Utility Method s 
	 **************************************************************************/
	
	/* ---------------------- configChanged ---------------------------------
	 * This method updates the data service configuration according to the added data 
	 * through the UI 
	 */
	public void configChanged() 
	{
		try {
			OMElement root= DataServiceXMLUtil.getOMDocFromString(dsContext.getDSConfig());
			// remove all queries from the data service to recreate them
			Iterator children = root.getChildElements();
			while (children.hasNext()) {
				OMElement node = (OMElement)children.next();
				if(node.getLocalName().equals("query"))
				{
					// through the iterator: node.detach() here made the next step throw
					// ConcurrentModificationException, so query edits never reached the XML
					children.remove();
				}
			}
			// Saving queries ...
			List qIdList =  WSO2DataserviceWizardStepTwo.getQueryIdList(dsContext.getQueryData());
			for (int i = 0; i < qIdList.size(); i++) {
				// Query Data
				OMElement  element = createQueryElement(getQueryData(qIdList.get(i).toString()));
				root.addChild(element);
			}
			// save the configuration
			OutputStream xmlOutputStream = new ByteArrayOutputStream();
			root.serialize(xmlOutputStream);
			xmlOutputStream = DataServiceXMLUtil.prettyPrintDSConfig(xmlOutputStream.toString());
			refreshConfig(xmlOutputStream.toString());
			// The formatted query XML is stored first so that updateOperationDataOnXml works on
			// it. The context's result is then stored again.
			dsContext.updateOperationDataOnXml();
			refreshConfig(dsContext.getDSConfig());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* ---------------------- createQueryElement ---------------------------------
	 * This Method creates a query element
	 */
	public OMElement createQueryElement(List configData) {
		
		WSO2DataSource dataSource = dsContext.getDataSource(configData.get(SQLQUERY_DATASOURCE_ID).toString());
		
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement root = factory.createOMElement("query", null);
		root.addAttribute("id",configData.get(SQLQUERY_QUERYID).toString(), null);
		
		// we are updating "useConfig" attribute only there is a datasource other than "[Default]"
		if (!configData.get(SQLQUERY_DATASOURCE_ID).toString().equalsIgnoreCase("[Default]")) {
			root.addAttribute("useConfig",configData.get(SQLQUERY_DATASOURCE_ID).toString(), null);
		} 
		
		OMElement currentElement;
		// A datasource of any other type gets no body element, only <result>.
		if (dataSource.getDataSourceType() == DataSourceType.RDBMS || dataSource.getDataSourceType() == DataSourceType.JNDI) {	
			// SQL :: DataSourceType :: RDBMS OR JNDI
			// <sql>
			currentElement = factory.createOMElement("sql", null);
			currentElement.setText(configData.get(SQLQUERY_QUERY).toString());
			root.addChild(currentElement);
			
			// <param>
			for (int i = 0; i < ((List) configData.get(SQLQUERY_INPUT_MAPS)).size(); i++) {
				List mapData = (List) ((List) configData.get(SQLQUERY_INPUT_MAPS)).get(i);
				currentElement = factory.createOMElement("param", null);
				currentElement.addAttribute("name", mapData.get(SQLQUERY_IMAP_NAME).toString(), null);
				currentElement.addAttribute("sqlType", mapData.get(SQLQUERY_IMAP_SQL_TYPE).toString(), null);
				currentElement.addAttribute("type", mapData.get(SQLQUERY_IMAP_INOUT_TYPE).toString(), null);
				currentElement.addAttribute("ordinal", mapData.get(SQLQUERY_IMAP_ORDINAL).toString(), null);
				root.addChild(currentElement);
			}
		}else if (dataSource.getDataSourceType() == DataSourceType.EXCEL) {	
			// <excel>
			currentElement = factory.createOMElement("excel", null);
			//WorkBookName
			OMElement innerElement = factory.createOMElement("workbookname", null);
			innerElement.setText(configData.get(SQLQUERY_WORKBOOK_NAME).toString());
			currentElement.addChild(innerElement);
			
			//StartingRow
			innerElement = factory.createOMElement("startingrow", null);
			innerElement.setText(configData.get(SQLQUERY_START_READ).toString());
			currentElement.addChild(innerElement);
			
			//MaxRowCount
			innerElement = factory.createOMElement("maxrowcount", null);
			innerElement.setText(configData.get(SQLQUERY_ROWS_TO_READ).toString());
			currentElement.addChild(innerElement);
			
			//hasHeader
			innerElement = factory.createOMElement("hasheader", null);
			innerElement.setText(configData.get(SQLQUERY_HEADERS).toString());
			currentElement.addChild(innerElement);
			root.addChild(currentElement);
		}
		
		// <result>
		currentElement = factory.createOMElement("result", null);
		// defaultNamespace is written only when the namespace is non-empty and there is at least
		// one output mapping.
		if (!configData.get(SQLQUERY_NAME_SPACE).toString().equals("") && ((List) configData.get(SQLQUERY_OUTPUT_MAPS)).size() > 0) {
			currentElement.addAttribute("defaultNamespace", configData.get(SQLQUERY_NAME_SPACE).toString(), null);
		}
		currentElement.addAttribute("element", configData.get(SQLQUERY_ELEMENT).toString(), null);
		currentElement.addAttribute("rowName", configData.get(SQLQUERY_ROW_NAME).toString(), null);
		
		for (int i = 0; i < ((List) configData.get(SQLQUERY_OUTPUT_MAPS)).size(); i++) {
			List mapData = (List) ((List) configData.get(SQLQUERY_OUTPUT_MAPS)).get(i);
			//<element>
			OMElement mappingElement = factory.createOMElement(
					mapData.get(SQLQUERY_OMAP_TYPE).toString().toLowerCase(), null);
			mappingElement.addAttribute("name", mapData.get(SQLQUERY_OMAP_OUT_FIELD).toString(), null);
			mappingElement.addAttribute("column", mapData.get(SQLQUERY_OMAP_SQL_COL).toString(), null);
			currentElement.addChild(mappingElement);
		}
		root.addChild(currentElement);
		return root;
	}
	

	/* ---------------------- isStringValidXmlTag ---------------------------------
	 * This Method checks if the give parameter is a valid xml tag or not
	 */
	public static boolean isStringValidXmlTag(String xmlTagString) 
	{
		// The whole string must match: a letter first, then letters, digits, '.', '_' or '-'.
		// "a-b.c" passes; "1a", "" and prefixed names containing ':' fail.
		Pattern p = Pattern.compile("[A-Za-z]([A-Za-z0-9._]|-)*");
        return p.matcher(xmlTagString).matches();
	}
	
	
	
	/* ---------------------- isStringValidNameSpace ---------------------------------
	 * This Method checks if the give parameter is a valid name space or not
	 */
	public static boolean isStringValidNameSpace(String nameSpaceString) 
	{
		// Matches http or https in any letter case. The host starts with a letter or digit, and
		// each path segment starts with a letter, digit or '_'. One trailing '/' is allowed. A
		// port, query string or fragment makes it fail.
		Pattern p = Pattern.compile("[hH][tT][tT][pP]([sS])?://[A-Za-z0-9]([A-Za-z0-9._]|-)*(/[A-Za-z0-9_]([A-Za-z0-9._]|-)*)*(/)?");
	    return p.matcher(nameSpaceString).matches();
	}
	
	
	/* ---------------------- isQueryUsedinOperations ---------------------------------
	 * This Method checks whether the current query is used in any operation 
	 */
	public boolean isQueryUsedinOperations(String queryId) {
		// Check if mapping exists in any operations defined 
		PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		List operationToUIMapping = dsContext.getOperationData();
		if (operationToUIMapping == null) {
			return false;
		}
		List opIds = WSO2DataserviceWizardStepThree.getOperationIdList(operationToUIMapping);
		for (int ix = 0; ix < opIds.size(); ix++) {
			List opData = WSO2DataserviceWizardStepThree.getOperationData(operationToUIMapping, opIds.get(ix).toString());
			// index 1 holds the query used by the operation
			if (opData.get(1).toString().equals(queryId)) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/* ---------------------- removeOperationFromOperationList ---------------------------------
	 * This Method removes the operations that use the given query 
	 */
	public void removeOperationFromOperationList(String queryId) 
	{
		// Check if mapping exists in any operations defined 
		PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		List operationToUIMapping = dsContext.getOperationData();
		if (operationToUIMapping == null) {
			return;
		}
		List opIds = WSO2DataserviceWizardStepThree.getOperationIdList(operationToUIMapping);
		// Loops over a snapshot of operation IDs and looks each one up by ID, so removing
		// operations during the loop does not shift or skip the remaining entries.
		for (int ix = 0; ix < opIds.size(); ix++) {
			List opData = WSO2DataserviceWizardStepThree.getOperationData(operationToUIMapping, opIds.get(ix).toString());
			if (opData.get(1).toString().equals(queryId)) {
				WSO2DataserviceWizardStepThree.removeOperationData(operationToUIMapping, opIds.get(ix).toString());
			}
		}
		// Both steps' XML is regenerated after removal, and the context's final configuration is
		// stored.
		configChanged();
		WSO2DataserviceWizardStepThree.getLastInstance().configChanged();
		refreshConfig(dsContext.getDSConfig()); 
	}

	/* *********************************************************************
	 *  UI UPDATE METHODS 
	 */
	@Override
	public void updatePageWithContext() {
		// Adopts the context's list, so later edits on this page go to that list.
		this.queryToUIMapping = this.dsContext.getQueryData();
		updateTable(queryToUIMapping);
		refreshConfig(dsContext.getDSConfig());
	}
	
	/* --------------------- getLastInstance -------------------------------------------
	 * get the last instance of step two.
	 */
	public static WSO2DataserviceWizardStepTwo getLastInstance() {
		return lastInstance;
	}

}
