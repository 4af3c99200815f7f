package org.wso2.ws.dataservice.ide.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;

/**
 * Asks for a data source id and type. When an existing source is passed, its type is fixed and the
 * id may be kept or changed to one not in use.
 */
public class DataSourceType extends Dialog {
	private Combo dataSourceTypeCombo;
	private Text dataSourceIdText;
	private String originalId;
	
	// the existing data source under edit, null when creating a new one
	private WSO2DataSource wso2DataSource;
	private boolean isEdit = false; 
	private String sourceId;
	private int dataSourceType;
	
	/**
	 * The values are indexes into dataSourceNames and positions in the type combo, so the three
	 * must stay in the same order.
	 */
	public static int RDBMS = 0;
	public static int EXCEL = 1;
	public static int CSV = 2;
	public static int JNDI = 3;
	
	public static String[] dataSourceNames = {"RDBMS", "MS EXCEL (97-2000)", "CSV", "JNDI Data  Source"};
	
	public DataSourceType(Shell parentShell, WSO2DataSource wso2DataSource) {
		
		// means this type is initiated in its entirety from an existing data source
		// so we need to keep the original id of the data source thats currently is 
		// under edit
		super(parentShell);
		this.isEdit = wso2DataSource!=null;
		this.wso2DataSource = wso2DataSource;
		if (this.isEdit) 
			this.originalId = wso2DataSource.getDataSourceId();
	}
		
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 1;
		
		// Data source Id
		Label label = new Label(container, SWT.NONE);
		label.setText("Data source id");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		dataSourceIdText = new Text(container, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		dataSourceIdText.setLayoutData(gd);
		// The listener is attached before the id text is set below, so sourceId holds the initial
		// id even if the user never types.
		dataSourceIdText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dataSourceIdTextChanged();
			}
		});
		
		// DataSource Combo section
		label = new Label(container, SWT.NONE);
		label.setText("Select the datasource type");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		if (isEdit)
			label.setEnabled(false);
		
		dataSourceTypeCombo = new Combo(container, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		dataSourceTypeCombo.setLayoutData(gd);
		dataSourceTypeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dataSourceTypeComboChanged();
			}
		});
		
		// load the combo with data source type values and 
		// select the data source for editing if this is an edit operation
		// otherwise set default selected values
		loadDataSourceCombo();
		if (isEdit) {
			dataSourceIdText.setText(originalId);
			// The stored type is used directly as a combo index, which relies on the combo order
			// matching the type constants.
			dataSourceTypeCombo.select(wso2DataSource.getDataSourceType());
			dataSourceTypeCombo.setEnabled(false);
		} else {
			dataSourceIdText.setText(getUniqueDataSourceId());
			dataSourceTypeCombo.select(0);
		}
		
		dataSourceIdText.setSelection(0, dataSourceIdText.getText().length());
		dataSourceIdText.setFocus();
		return container;
	}
	
	private void loadDataSourceCombo() {
		dataSourceTypeCombo.add(getDataSourceTypeName(RDBMS));
		dataSourceTypeCombo.add(getDataSourceTypeName(EXCEL));		
		dataSourceTypeCombo.add(getDataSourceTypeName(CSV));
		dataSourceTypeCombo.add(getDataSourceTypeName(JNDI));
	}
	
	/**
	 * Returns null for any type outside 0..3.
	 */
	public static String getDataSourceTypeName(int dataSourceType) {
		// validate
		if (dataSourceNames.length <= dataSourceType || dataSourceType <= -1) 
		   return null;
		
		return dataSourceNames[dataSourceType];
	}
	
	public int getDataSourceType() {
		return this.dataSourceType;
	}
	
	public String getDataSourceId() {
		return this.sourceId;
	}
	
	public void dataSourceIdTextChanged() {
		this.sourceId = dataSourceIdText.getText();
	}
	
	public void dataSourceTypeComboChanged() {
		this.dataSourceType = dataSourceTypeCombo.getSelectionIndex();
	}
	
	/**
	 * Without any existing source, the first one is named "[Default]" and its id field is locked.
	 * Otherwise the lowest free MyDataSource<n> is used; for example, with MyDataSource1 taken the
	 * result is MyDataSource2. This must be called after dataSourceIdText is created.
	 */
	public String getUniqueDataSourceId() {
	    PersistentDSContext dSContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
	    String[] list = dSContext.getDataSourceIdList();
	    
	    if(list.length == 0){
	      dataSourceIdText.setEnabled(false);
	      return "[Default]";
	    }
	    
	    String id = "MyDataSource";
	    int i = 1;
	    while(dSContext.isDataSourceIdPresent((id + i)))
	    	i++;

	    return id + i;
	  }
	
	/**
	 * Empty ids are rejected. An edit may keep its original id (compared case-insensitively) or
	 * move to any id not already present.
	 */
	private boolean isAllDataValid() {
		// avoid saving with data source Id empty
		if (dataSourceIdText.getText().equalsIgnoreCase(""))
			return false;
		
		PersistentDSContext dSContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
		// when editing, keeping the original id passes;
		// otherwise the id is valid only if it is not already present
		if (isEdit) {
			return dataSourceIdText.getText().equalsIgnoreCase(originalId) || 
							      !dSContext.isDataSourceIdPresent(dataSourceIdText.getText());
		} else 
			return !dSContext.isDataSourceIdPresent(dataSourceIdText.getText());
	}
	
	@Override
	protected void okPressed() {
		// Check whether all data is valid
		if (isAllDataValid()) {
			super.okPressed();
		}
	}	
}
