/*
 * Builds a modal dialog that collects one query input parameter: its name, SQL type, in/out type
 * and ordinal. Each widget's modify listener copies its trimmed value into mappingData, a
 * four-entry list indexed by the WSO2DataserviceWizardStepTwo SQLQUERY_IMAP constants. Passing a
 * non-null list to the constructor opens the dialog in edit mode: the widgets are filled from that
 * list, the name becomes read-only, and later edits are written into that same list. OK closes the
 * dialog only after isAllDataValid accepts the name and ordinal; callers then read the result
 * through getMappingData.
 */
package org.wso2.ws.dataservice.ide.dialog;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.util.FontUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepTwo;

public class AddInputParamDialog extends Dialog {
	
    private Combo sqlTypeCombo;
    private Combo inOutTypeCombo;

    /**
     * Holds the values the dialog returns. It starts as a new four-entry list, and in edit mode
     * createDialogArea replaces it with the caller's list.
     */
    private List mappingData;
	private Text nameText;
	private Text ordinalText;
    
	private boolean isEditMode = false;
	
	private List tmpData;

    /**
     * A null data argument means a new parameter, and any non-null list means editing that list.
     * The list must have entries at all four SQLQUERY_IMAP indexes, because updateMappingData
     * reads each one.
     */
    public AddInputParamDialog(Shell parentShell, List data) {
        super(parentShell);
        this.isEditMode = (data != null);
        this.tmpData = data;
		mappingData = new ArrayList();
		resetMappingData();
    }

    private void resetMappingData() {
    			
		// Exactly four slots are kept, so the set calls in textChanged and comboChanged never go
		// out of range.
		mappingData.clear();
		mappingData.add("");	// 0 param name
		mappingData.add("");	// 1 SQL type
		mappingData.add("");	// 2 in/out type
		mappingData.add("");	// 3 ordinal
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());
        
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 10;

        Label label = new Label(container, SWT.NONE);
        label.setText("Add New Input Param");
        label.setFont(fontUtil.getArialBoldFont());
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        
		label = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		
		label = new Label(container, SWT.NONE);
		label.setText("");
		gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		
		
        label = new Label(container, SWT.NONE);
        label.setText("Name *");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        nameText.setLayoutData(gd);
        nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    textChanged();
			}
		});
        
        label = new Label(container, SWT.NONE);
        label.setText("SQL Type *");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        sqlTypeCombo = new Combo(container, SWT.READ_ONLY);
        loadSQLTypeCombo();
        // The first entry is selected before the listener exists, so this default reaches
        // mappingData only through the comboChanged call after the form is built.
        sqlTypeCombo.select(0);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        sqlTypeCombo.setLayoutData(gd);
        sqlTypeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    comboChanged();
			}
		});
 
        
        label = new Label(container, SWT.NONE);
        label.setText("In/Out Type **");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        inOutTypeCombo = new Combo(container, SWT.READ_ONLY);
        loadInOutTypeCombo();
        inOutTypeCombo.select(0);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        inOutTypeCombo.setLayoutData(gd);
        inOutTypeCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    comboChanged();
			}
		});  
        
        label = new Label(container, SWT.NONE);
        label.setText("Ordinal **");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        ordinalText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        ordinalText.setLayoutData(gd);
        ordinalText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
			    textChanged();
			}
		});

        label = new Label(container, SWT.NONE);
        label.setText("** Required only for stored procedures");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        
        // Records the preselected combo items, for example STRING and IN. Without this call, a new
        // parameter whose combos were never touched would keep empty strings in those two slots.
        comboChanged();
        
    	if (this.isEditMode) {
    		
			// Runs while mappingData is still the dialog's own list, so the caller's values only
			// fill the widgets here.
			updateMappingData(tmpData);
    		nameText.setEditable(false);
    		
    		// From here on every textChanged and comboChanged call writes into the caller's list,
    		// so getMappingData returns that same object.
    		mappingData = this.tmpData;
    	}

        
        return container;
    }

    private void updateMappingData(List tmpData) {
    	
		// When the stored type is not one of the loaded items, indexOf returns -1 and the
		// preselected first entry stays in place.
		int i = this.sqlTypeCombo.indexOf(tmpData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_SQL_TYPE).toString());
		if (i >= 0) {
			this.sqlTypeCombo.select(i);
		}
		
		i = this.inOutTypeCombo.indexOf(tmpData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_INOUT_TYPE).toString());
		if (i >= 0) {
			this.inOutTypeCombo.select(i);
		}
		
		this.nameText.setText(tmpData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME).toString());
		this.ordinalText.setText(tmpData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_ORDINAL).toString());
	}

	/**
	 * Either text field triggers this, and it rewrites both the name and ordinal slots from the
	 * current trimmed contents.
	 */
	private void textChanged() {
		mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME, this.nameText.getText().trim());
		mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_ORDINAL, this.ordinalText.getText().trim());
    }

    private void loadSQLTypeCombo() {
        sqlTypeCombo.add("STRING");
        sqlTypeCombo.add("INTEGER");
        sqlTypeCombo.add("DOUBLE");
        sqlTypeCombo.add("DATE");
        sqlTypeCombo.add("TIME");
        sqlTypeCombo.add("TIMESTAMP");
       
    }
    
    private void loadInOutTypeCombo() {
        inOutTypeCombo.add("IN");
        inOutTypeCombo.add("OUT");
        inOutTypeCombo.add("IN/OUT");       
    }

    @SuppressWarnings("unchecked")
	private void comboChanged() {
        // Both combos are read-only with an item preselected, but the -1 check still prevents
        // getItem from being called with an invalid index.
        if (sqlTypeCombo.getSelectionIndex() > -1) {
        	mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_SQL_TYPE, sqlTypeCombo.getItem(sqlTypeCombo.getSelectionIndex()).trim());
        }        
        
        if (inOutTypeCombo.getSelectionIndex() > -1) {
        	mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_INOUT_TYPE, inOutTypeCombo.getItem(inOutTypeCombo.getSelectionIndex()).trim());
        }
        
    }
    
	public List getMappingData() {    	
		return mappingData;
	}
	    
    @SuppressWarnings("unchecked")
	@Override
	protected void okPressed() {
    	
    	// When validation fails, a message box has already been shown and the dialog stays open,
    	// so the user can correct the input.
    	if (isAllDataValid()) {
    		super.okPressed();
    	}
	}

	private boolean isAllDataValid() {
		
		String validateString;
		validateString = mappingData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME).toString();
		// Names typed here were trimmed by textChanged, so an entry of only spaces fails as empty.
		if (validateString.equals("")) {
			showMsg("Name cannot be empty");
			return false;
		} else if (!WSO2DataserviceWizardStepTwo.isStringValidXmlTag(validateString)) {
			showMsg("Name string '" + validateString + "' is not a valid xml tag string.");
			return false;
		}
		
		validateString = mappingData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_ORDINAL).toString();
		// An empty ordinal is accepted, because the form marks it as needed only for stored
		// procedures.
		if (!validateString.equals("")) {
			
			try {
				
				// The parsed value is discarded, since only the format is checked. For example,
				// "3" passes, while "1.5", "abc" and "99999999999" (larger than int) throw and are
				// rejected.
				Integer.parseInt(validateString);
				
			} catch (Exception ex) {

				showMsg("Ordinal needs to be a numerical value");
				return false;
			}
		}

		return true;
	}

	/**
	 * Opens a message box over this dialog with a single OK button, and open returns only after
	 * the user dismisses it.
	 */
	private void showMsg(String msg) {
		
		MessageBox messageBox = new MessageBox(this.getShell(), SWT.OK);
		messageBox.setMessage(msg);
		messageBox.open(); 
		
	}
}
