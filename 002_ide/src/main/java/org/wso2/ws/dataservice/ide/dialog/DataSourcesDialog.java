/*
 * Offers the ids of the existing data sources from the persistent DS context in a read-only combo
 * and exposes the choice through getDataSourceId. Given an id, the dialog preselects that entry,
 * or the first entry when the id is not in the list.
 */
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
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;

public class DataSourcesDialog extends Dialog {
	private Combo dataSourceIdCombo;
	private boolean isEdit = false; 
	/**
	 * Holds the constructor's id in edit mode and the combo text after each change; otherwise it
	 * stays null.
	 */
	private String sourceId;
	
	public DataSourcesDialog(Shell parentShell, String datasourceId) {
		super(parentShell);
		this.isEdit = datasourceId != null;
		if (this.isEdit)
		   this.sourceId = datasourceId;
	}
		
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 1;
		
		Label label = new Label(container, SWT.NONE);
		label.setText("Select the datasource");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		dataSourceIdCombo = new Combo(container, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		dataSourceIdCombo.setLayoutData(gd);
		// Items are added before the listener is attached, so loading them does not change
		// sourceId.
		loadDataSourceCombo();
		dataSourceIdCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dataSourceIdComboChanged();
			}
		});
		
		if (isEdit) {
			int i = dataSourceIdCombo.indexOf(sourceId);
			// An id not in the list falls back to the first entry.
			if (i==-1) 
				i=0;
			
			dataSourceIdCombo.select(i);
		} else {
			// With no data sources the combo is empty, and select(0) selects nothing.
			dataSourceIdCombo.select(0);
		}
		return container;
	}
	
	private void loadDataSourceCombo() {
		PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
	    String[] dataSourceIdList = dsContext.getDataSourceIdList();
	    for (String id:dataSourceIdList)
	    	dataSourceIdCombo.add(id);
	}
		
	public String getDataSourceId() {
		return this.sourceId;
	}
	
	public void dataSourceIdComboChanged() {
		this.sourceId = dataSourceIdCombo.getText();
	}
	
}
