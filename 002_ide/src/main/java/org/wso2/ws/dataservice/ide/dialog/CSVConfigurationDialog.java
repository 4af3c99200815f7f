/*
 * Lets the user edit a CSV data source's settings in a dialog and writes them into the
 * data-service configuration on OK. Each field's modify listener calls createListFromCSVConfig.
 * That method copies the field values into configList and csvConnectionData, then lets
 * comboChanged decide whether to reload the header line from the CSV file into the ranking table.
 * Double-clicking a table row ranks or unranks that column, which updates the last two configList
 * slots. okPressed validates, passes csvConnectionData to the data source, closes, and then
 * configChanged replaces this source's config element in the shared DS config and sends the
 * pretty-printed XML to the parent page.
 */
package org.wso2.ws.dataservice.ide.dialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.CSVConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepOne;

public class CSVConfigurationDialog extends Dialog {
	private Text csvFileLocationText;
	private Text columnSeperationText;
	private Text startingRowText;
	private Text maxToReadText;
	private Combo headerAvailableCombo;
	private PersistentDSContext dsContext;
	private WSO2DataserviceWizardStepOne parentPage;
	/**
	 * Slots are replaced by index through the csv_* fields, so resetConfigList must create all
	 * seven before any set call.
	 */
	private List configList;
	private String dataSourceId;
	private CSVConnection csvConnectionData;
	private WSO2DataSource defaultDataSource;
	
	// Column rank ordering table
	private Table table;
	private Label columnOrderLabel;
	/**
	 * Keys are the table rows that currently carry a rank; only key membership is tested, and
	 * fillTable clears it whenever rows are rebuilt because removeAll disposes the old items.
	 */
	private Map tableItems ;
	
	/**
	 * Slot indexes into configList, matching the order in which resetConfigList adds its entries.
	 */
	private int csv_datasource = 0;
	private int csv_columnseperator =1;
	private int csv_startingrow = 2;
	private int csv_maxrowcount = 3;
	private int csv_hasheader = 4;
	private int csv_columns = 5;
	private int csv_columnordinal = 6;
	
	
	public CSVConfigurationDialog(Shell parentShell, WSO2DataserviceWizardStepOne page, WSO2DataSource dataSource) {
		super(parentShell);
		dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		this.parentPage = page;
		this.defaultDataSource = dataSource;
		// All field edits and rankings go into csvConnectionData; okPressed passes it to the data
		// source with setData.
		this.csvConnectionData = (CSVConnection)defaultDataSource.getCSVConnectionData().clone();
		this.dataSourceId = dataSource.getDataSourceId();
		tableItems = new HashMap();
		
		// Initialize config list with placeholder entries
		configList = new ArrayList();
		// Must follow the csvConnectionData assignment, since it reads that object's rankings.
		resetConfigList();
	}
	
	/**
	 * Seven entries in the order of the csv_* indexes above. The first five stay empty until
	 * createListFromCSVConfig fills them; the last two start from the source's ranking, which
	 * comboChanged then works out again from the headers it loads, so OK without a new ranking
	 * keeps it.
	 */
	private void resetConfigList(){
		configList.add(new String[0]);
		configList.add(new String[0]);
		configList.add(new String[0]);
		configList.add(new String[0]);
		configList.add(new String[0]);
		csvConnectionData.computeCommaSeparatedRankedColumnHeaderList();
		configList.add(new String[]{"csv_columns", csvConnectionData.getColumns()});
		configList.add(new String[]{"csv_columnordinal", csvConnectionData.getColumnOrdinal()});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Three-column grid: each label takes one cell and its input the other two.
		Composite container = (Composite) super.createDialogArea(parent);
		getShell().setText("CSV Configuration");
		
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 10;
		
		Label label = new Label(container, SWT.NONE);
		label.setText("CSV Configuration");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		
	    label = new Label  (container, SWT.HORIZONTAL | SWT.SEPARATOR);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		
		label = new Label(container, SWT.NONE);
		label.setText("CSV File Location *");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1; 
		label.setLayoutData(gd);
		
		csvFileLocationText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		csvFileLocationText.setLayoutData(gd);
		// Initial values are set before each modify listener is attached, so filling the fields
		// does not trigger createListFromCSVConfig once per field.
		csvFileLocationText.setText(csvConnectionData.getDatasourcePath());
		csvFileLocationText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				createListFromCSVConfig();
			}
		});
		
		label = new Label  (container, SWT.NONE);
		label.setText("Column Separation");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		columnSeperationText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		columnSeperationText.setLayoutData(gd);
		columnSeperationText.setText(csvConnectionData.getColumnSeparator());
		columnSeperationText.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				createListFromCSVConfig();				
			}
		});
		
		label = new Label  (container, SWT.NONE);
		label.setText("Starting Row");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		startingRowText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		startingRowText.setLayoutData(gd);
		startingRowText.setText(csvConnectionData.getStartingRow());
		startingRowText.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				createListFromCSVConfig();
			}
		});
		
		
		label = new Label  (container, SWT.NONE);
		label.setText("Max. Rows to read");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		maxToReadText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		maxToReadText.setLayoutData(gd);
		maxToReadText.setText(csvConnectionData.getMaxRowCount());
		maxToReadText.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				createListFromCSVConfig();
			}
		});
		
		
		label = new Label(container, SWT.NONE);
		label.setText("Header Available *");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		headerAvailableCombo = new Combo(container, SWT.READ_ONLY);
		loadHeaderAvailableCombo();
		// A read-only Combo accepts setText only for an exact item match, so a stored flag other
		// than TRUE or FALSE leaves it empty, and comboChanged then treats the file as having no
		// header.
		headerAvailableCombo.setText(csvConnectionData.getHasHeader());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		headerAvailableCombo.setLayoutData(gd);
		headerAvailableCombo.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				createListFromCSVConfig();
			}
		});
		
		
		// Table of column headers which needs to be ranked based on their order
		 columnOrderLabel = new Label  (container, SWT.NONE);
		columnOrderLabel.setText("Double click to specify the column ordering :");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		columnOrderLabel.setLayoutData(gd);
				
		table = new Table(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(gd);		
		declareColumn(table, 200, "Column"); 
		declareColumn(table, 200, "order");
		
		gd = new GridData (GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		gd.heightHint = 80;
		table.setLayoutData(gd);
		table.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			  handleDoubleClickField();
			}
		});
				
		// Shows the source's current headers and ranks; with a flag of TRUE, comboChanged below
		// reloads the headers from the file and refills the table.
		fillTable();
		
		// Must run after table and columnOrderLabel exist, because comboChanged may call
		// setTableStatus. It fills configList from the fields even if the user never edits them.
		createListFromCSVConfig();
		// Forced because the call just above reaches comboChanged with the combo equal to the
		// stored flag it was set from, so that call loads nothing by itself.
		comboChanged(true);
		
		return container;
	}
	
	/**
	 * Rebuilds every row from csvConnectionData's header list, leaving the order cell empty for
	 * unranked columns; an empty header list hides the table and its label.
	 */
	private void fillTable() {
		table.removeAll();
		tableItems.clear();
		
		List columnHeaders = csvConnectionData.getColumnHeaders();
		for (Iterator iterator = columnHeaders.iterator(); iterator.hasNext();) {
		   String s = (String) iterator.next();
		   TableItem tableItem = new TableItem(table, SWT.NONE); 
		   int columnHeaderRanking = csvConnectionData.getColumnHeaderRanking(s);
		   String rank = "";
		  
		   // Only ranked columns (not -1) get an order number
		   if (columnHeaderRanking != -1) {
			  rank = Integer.toString(columnHeaderRanking);
		      tableItems.put(tableItem, columnHeaderRanking); 		      
		   }
		   
		   tableItem.setText(new String[] { s, rank});
		}
		 
		table.redraw();
		setTableStatus(table.getItemCount() > 0);
	}
	
	/**
	 * Keeps the shell's width and sets its height to 440 pixels with the table or 300 without.
	 */
	private void setTableStatus(boolean show) {
		table.setVisible(show);
		columnOrderLabel.setVisible(show);

		int tableHeight = 0;
		if (show) {
			tableHeight = 140;
		}

		getShell().setSize(getShell().getSize().x, 300 + tableHeight);
	}
	
	/**
	 * Toggles the rank of the selected row: a ranked column loses its rank and an unranked one
	 * gets the next order number. Either way the ranked list and ordinals are recomputed into the
	 * csv_columns and csv_columnordinal slots, so configChanged writes the new order.
	 */
	private void handleDoubleClickField() {
		int selectionIndex = table.getSelectionIndex();
		// A double click with no selected row gives -1 and does nothing.
		if (selectionIndex >= 0) {
			TableItem item = table.getItem(selectionIndex); 
			if(tableItems.containsKey(item)) {
				csvConnectionData.removeColumnHeaderRanking(item.getText());
				// Every ranked row reads its order back from csvConnectionData, including the
				// clicked one, which leaves the map only afterwards, so any renumbering caused by
				// the removal shows in the table.
				Iterator iterator = tableItems.keySet().iterator();
				while (iterator.hasNext()) {
					TableItem rankedItem = (TableItem) iterator.next();					
					int columnHeaderRanking = csvConnectionData.getColumnHeaderRanking(rankedItem.getText());
					
					if (columnHeaderRanking == -1) {
						rankedItem.setText(1, "");
					} else {
					   rankedItem.setText(1, Integer.toString(columnHeaderRanking));
					}
				}
				
				tableItems.remove(item);
			} else {
				int nextColumnOrderNumber = csvConnectionData.getNextColumnOrderNumber();
				tableItems.put(item, nextColumnOrderNumber);
			    item.setText(1, Integer.toString(nextColumnOrderNumber));
			    csvConnectionData.setColumnHeaderRanking(item.getText(), nextColumnOrderNumber);
			}
			
			table.redraw();
			csvConnectionData.computeCommaSeparatedRankedColumnHeaderList();
			configList.set(csv_columns, new String[]{"csv_columns", csvConnectionData.getColumns()});			
			configList.set(csv_columnordinal, new String[]{"csv_columnordinal", csvConnectionData.getColumnOrdinal()});
		}
		
		
	}
	
	private void declareColumn(Table table, int width, String colName) {
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setWidth(width);
		column.setText(colName);
	}
	
	private void loadHeaderAvailableCombo() {
		headerAvailableCombo.add("TRUE");
		headerAvailableCombo.add("FALSE");
	}

	/**
	 * Closing this way skips setData and configChanged, so neither the data source nor the DS
	 * config receives the edits.
	 */
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	/**
	 * On failure the dialog stays open; isAllDataValid has already shown the reason.
	 */
	@Override
	protected void okPressed() {		
		// Check whether all data is valid
		if (isAllDataValid()) {			
			defaultDataSource.setData(csvConnectionData);
			super.okPressed();
			// Runs after the dialog has closed; it reads only configList strings and the DS
			// context, not the disposed widgets.
			configChanged();
		}
	}	
	
	/**
	 * Parses the stored DS config, detaches the first config child for this data source, and
	 * appends a new element built from configList. It then serializes and pretty-prints the XML
	 * and hands it to the parent page; a source with no existing element is simply added.
	 */
	private void configChanged() {
		try {
			// Read the local DS context
			OMElement root = DataServiceXMLUtil.getOMDocFromString(dsContext.getDSConfig());

			// Create an OM element from the new datasource
			OMElement element = DataServiceXMLUtil.createConfigElement(configList, dataSourceId);

			// Iterate through the local DS config and find the corresponding OM element and replace it with the new
			// one
			Iterator children = root.getChildElements();
			while (children.hasNext()) {
				OMElement node = (OMElement) children.next();

				if (!node.getLocalName().equals("config")) {
					continue;
				}

				String id = node.getAttributeValue(new QName("id"));

				// && binds before ||: the id [Default] matches a config with no id attribute, and
				// any other id matches case-insensitively, e.g. mysource matches MySource.
				if (dataSourceId.equalsIgnoreCase("[Default]") && id == null || dataSourceId.equalsIgnoreCase(id)) {
					node.detach();
					// Stops at the first match, so at most one element is removed and iteration
					// does not continue past the detached node.
					break;
				}
			}
			
			// Appended at the end of the root, so a replaced config moves after the others.
			root.addChild(element);
			OutputStream xmlOutputStream = new ByteArrayOutputStream();
			root.serialize(xmlOutputStream);
			
			// Update parent page with the modified config
			xmlOutputStream = DataServiceXMLUtil.prettyPrintDSConfig(xmlOutputStream.toString());
			parentPage.refreshConfig(xmlOutputStream.toString());

		} catch (Exception e) {
			// On any failure the parent page is not refreshed, although setData has already given
			// the data source the new connection.
			e.printStackTrace();
		}
	}
	
	// Update config list and CSV connection data from the dialog fields
	private void createListFromCSVConfig() {
				
		// configList gets the text as typed, while csvConnectionData below gets it trimmed, and
		// the trimmed form is what isAllDataValid checks.
		configList.set(csv_datasource, new String[]{"csv_datasource", csvFileLocationText.getText()});
		configList.set(csv_columnseperator, new String[]{"csv_columnseperator", columnSeperationText.getText()});
		configList.set(csv_startingrow, new String[]{"csv_startingrow", startingRowText.getText()});
		configList.set(csv_maxrowcount, new String[]{"csv_maxrowcount", maxToReadText.getText()});
		configList.set(csv_hasheader, new String[]{"csv_hasheader", headerAvailableCombo.getText()});
		
		csvConnectionData.setDatasourcePath(csvFileLocationText.getText().trim());
		csvConnectionData.setColumnSeparator(columnSeperationText.getText().trim());
		csvConnectionData.setStartingRow(startingRowText.getText().trim());
		csvConnectionData.setMaxRowCount(maxToReadText.getText().trim());
	
		// Reloads headers only when the header choice differs from the stored one; editing only
		// the path or separator leaves the loaded headers unchanged.
		comboChanged(false);
	}
	
	/**
	 * On a forced call or a changed combo, stores the new flag and clears the headers, reloads
	 * them from the file when the flag is TRUE, and refreshes the column and ordinal slots.
	 */
	private void comboChanged(boolean forceLoad) {
		// below if conditions true means, either method explicitly invoked in initialization or
		// user has selected a combo at run-time		
		if (forceLoad || !headerAvailableCombo.getText().trim().equalsIgnoreCase(csvConnectionData.getHasHeader())) {
			
		    // Stored before the checks below, so the modify event raised by a fallback to FALSE
		    // sees a change.
		    csvConnectionData.setHasHeader(headerAvailableCombo.getText().trim());
		    csvConnectionData.removeAllColumnHeaders();
		
		    if (csvConnectionData.getHasHeader().equalsIgnoreCase("TRUE")) {
			   // The header line is the one before the starting row, so without a number there is
			   // none to read, and the choice falls back to FALSE as for an unreadable file.
			   if (!isNumeric(csvConnectionData.getStartingRow())) {
				   showMsg("Starting row must be a number.");
				   // setText fires the combo's modify listener, which runs createListFromCSVConfig
				   // and comboChanged(false). The combo now reads FALSE against the stored TRUE,
				   // so that nested call hides the table and updates the slots before this return.
				   headerAvailableCombo.setText("FALSE");
				   return;
			   }
			   // Now initialize the column header table contents
			   int headingRow = Integer.parseInt(csvConnectionData.getStartingRow()) - 1;
			   List csvHeaders = loadCSVHeaders(csvConnectionData.getDatasourcePath(), headingRow);
			   
			   if (csvHeaders == null) {
				   showMsg("The specified csv file either invalid or inaccesesible.");
				   headerAvailableCombo.setText("FALSE");
				   return;
			   }
			   
			   for (Iterator iterator = csvHeaders.iterator(); iterator.hasNext();) {
			      String s = (String) iterator.next();
			      csvConnectionData.addColumnHeader(s);	   
			   }
			   fillTable();    
			} else {
			   // Any flag other than TRUE, empty included, hides the table.
			   setTableStatus(false);				
			}
			// The ranked columns and their ordinals follow the headers now loaded, or none.
			csvConnectionData.computeCommaSeparatedRankedColumnHeaderList();
			configList.set(csv_columns, new String[]{"csv_columns", csvConnectionData.getColumns()});
			configList.set(csv_columnordinal, new String[]{"csv_columnordinal", csvConnectionData.getColumnOrdinal()});
		}
	}
	
	/**
	 * Returns the fields of the 1-based line headerLine, or an empty list when the file is shorter
	 * or headerLine is 0 or less. Returns null when the file cannot be opened or read.
	 */
	private List loadCSVHeaders(String path, int headerLine) 
	{
		ArrayList list = new ArrayList();
		
    	String separator = csvConnectionData.getColumnSeparator();
    	URL url = DataServiceXMLUtil.getUrlFromLocation(path);
    	// try-with-resources closes the stream whether reading succeeds or fails.
    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
    		
    		// Separators inside quoted fields are masked so they don't split the field, and the
    		// quotes are dropped
    		Pattern pat = Pattern.compile(Pattern.quote(separator) + "\"(.+?)\"");
    		String line = null;
    		int curLineNumber = 0;
    		// Reads to the end of the file even after the header line is taken.
    		while ((line = reader.readLine()) !=null) {
    			curLineNumber ++;
    			if (curLineNumber == headerLine) {    				
    				Matcher matcher = pat.matcher(line);
    				StringBuffer sb = new StringBuffer();
    				while (matcher.find()) {
    					// E.g. with separator , and line id,"last, first",age, the match ,"last,
    					// first" becomes ,last&comm first. Splitting gives id, last&comm first and
    					// age, and the loop below restores last, first; quoteReplacement keeps $
    					// and backslashes literal.
    					matcher.appendReplacement(sb, Matcher.quoteReplacement(separator + matcher.group(1).replace(separator, "&comm")));
    				}
    				matcher.appendTail(sb);
    				
    				// String.split drops trailing empty fields, so a line ending in separators yields
    				// fewer headers.
    				String[] fields = sb.toString().split(Pattern.quote(separator));
    				for (int i = 0;i<fields.length; i++) 
    				   list.add(fields[i].replace("&comm", separator));
    			}
    		}
    	} 
    	catch (FileNotFoundException ex) {
    		ex.printStackTrace(); 
    		return null;
    	}
    	catch (IOException ex) {
    		return null;
    	}    	
    	
    	return list;
	}
	
	// Checks all the data present in the dialog are valid
	private boolean isAllDataValid() {
		
		// Validate CSV path
		String validateString = csvConnectionData.getDatasourcePath();
		// Checks the trimmed connection values in order and stops at the first failure, showing
		// its message; the column ranking is checked last.
		if (validateString.equals("")) {
			showMsg("CSV path is required.");
	        return false;
		}
		
		// Validate column separator to check it's not empty
		validateString = csvConnectionData.getColumnSeparator();
		if (validateString.equals("")) {
			showMsg("Column separator is required.");
			return false;
		}
		
		// Validate starting row, should be integer
		validateString = csvConnectionData.getStartingRow();
		if (!isNumeric(validateString)) {
			showMsg("Starting row must be a number.");
			return false;
		}
		
		// Validate row count, should be integer
		validateString = csvConnectionData.getMaxRowCount(); 		
		if (!isNumeric(validateString)) {
			showMsg("Row count must be a number.");
			return false;
		}
		
		// Is column headers specified correctly? 
		if (! csvConnectionData.isColumnHeadersSpecifiedCorrectly()) {
			showMsg("Column headers needs to be given a proper ordering.");
			return false;
		}
		
		return true;
	}
	
	private boolean isNumeric(String s) 
	{
		try {
			// parseInt accepts an optional sign, so -1 and +3 pass, while empty text, 1.5 and
			// values beyond the int range fail.
			Integer.parseInt(s);
		    return true;
		} catch (Exception e) {
			return false;
		}		
	}
	
	private void showMsg(String msg) {
		// The box is modal, so open blocks until the user dismisses it.
		MessageBox messageBox = new MessageBox( getShell(), SWT.OK);
		messageBox.setMessage(msg);
		messageBox.open();
	}	
}
