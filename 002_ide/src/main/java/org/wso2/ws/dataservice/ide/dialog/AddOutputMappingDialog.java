/*
 * Edits one output mapping: a mapping type, an output field name and a source column, held in the
 * four-slot list mappingData at slot indexes defined by WSO2DataserviceWizardStepTwo. Widget
 * listeners copy the field values into that list on every change. The column label follows the
 * data source type, and for an RDBMS source with non-blank SQL the column combo lists the query's
 * columns. Passing existing data puts the dialog in edit mode, where the fields start from that
 * data. OK closes the dialog only after the output field and column checks pass.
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
import org.wso2.ws.dataservice.ide.data.RDBMSDataRetriever;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.FontUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepTwo;

public class AddOutputMappingDialog extends Dialog {

    private Combo mappingTypeCombo;

    private List mappingData;

    private Combo sqlColumnNameCombo;

    private Text outputFieldNameText;

    private boolean isEditMode = false;

    /**
     * The caller's existing mapping, or null when adding.
     */
    private List tmpData;


    private WSO2DataSource dataSource;

    private String sql;

    /**
     * A null data list means add mode. The SQL text is used only to list columns for an RDBMS
     * source.
     */
    public AddOutputMappingDialog(Shell parentShell, List data, WSO2DataSource dataSource, String sql) {
        super(parentShell);
        isEditMode = data != null;
        tmpData = data;
        mappingData = new ArrayList();
        resetMappingData();
        this.dataSource = dataSource;
        this.sql = sql;

    }

    /**
     * Four empty slots so the set calls in textChanged and comboChanged have indexes to replace;
     * List.set on a shorter list would throw.
     */
    private void resetMappingData() {
        mappingData.clear();
        mappingData.add("");
        mappingData.add("");
        mappingData.add("");
        mappingData.add("");
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 10;

        // heading
        Label label = new Label(container, SWT.NONE);
        label.setText("Add New Output Mapping");
        label.setFont(fontUtil.getArialBoldFont());
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        // line
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        label = new Label(container, SWT.NONE);
        label.setText("");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        // mapping
        label = new Label(container, SWT.NONE);
        label.setText("Mapping Type");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        mappingTypeCombo = new Combo(container, SWT.READ_ONLY);
        loadMappingTypeCombo();
        mappingTypeCombo.select(0);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        mappingTypeCombo.setLayoutData(gd);
        mappingTypeCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                comboChanged();
            }
        });
        // output field name
        label = new Label(container, SWT.NONE);
        label.setText("Output Field Name");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        outputFieldNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        outputFieldNameText.setLayoutData(gd);
        outputFieldNameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                textChanged();

            }
        });
        // path
        label = new Label(container, SWT.NONE);
        if (dataSource.getDataSourceType() == DataSourceType.CSV) {
            label.setText("CSV column ordinal");
        } else if (dataSource.getDataSourceType() == DataSourceType.EXCEL) {
            label.setText("Excel column name");
        } else {
            label.setText("SQL Column Name");
        }

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        // DROP_DOWN keeps the combo editable, so a column can be typed when none are listed, as
        // for CSV and Excel sources.
        sqlColumnNameCombo = new Combo(container, SWT.BORDER | SWT.DROP_DOWN);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        sqlColumnNameCombo.setLayoutData(gd);
        sqlColumnNameCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                textChanged();
            }
        });
        // select(0) ran before the type listener was attached, so the default type is recorded
        // here directly.
        comboChanged();
        loadSqlColumnNameComboData();
        if (isEditMode) {
            // Setting the texts fires textChanged into the fresh list, which is then dropped. From
            // here on, edits write straight into the caller's list.
            updateMappingData(tmpData);
            mappingData = tmpData;
        }
        return container;
    }

    private void loadSqlColumnNameComboData() {

        sqlColumnNameCombo.removeAll();
        // Columns are listed only for an RDBMS source with non-blank SQL; otherwise the combo
        // stays empty after removeAll.
        if ((dataSource.getDataSourceType() == DataSourceType.RDBMS) && (sql != null) && !(sql.trim().equalsIgnoreCase(""))) {
            RDBMSDataRetriever dataRetriever = new RDBMSDataRetriever(dataSource.getDBConnectionData());
            // Column names come from a retriever built on the source's connection data and are
            // added in the order returned.
            String[] columnList = dataRetriever.getSQLColumnList(sql);

            for (int i = 0; i < columnList.length; i++) {
                sqlColumnNameCombo.add(columnList[i]);
            }

        }
    }

    /**
     * Item order sets the default: index 0, ELEMENT, is selected when the dialog opens.
     */
    private void loadMappingTypeCombo() {
        mappingTypeCombo.add("ELEMENT");
        mappingTypeCombo.add("QUERY");
        mappingTypeCombo.add("ATTRIBUTE");
    }

    /**
     * A change to either field rewrites both slots from the current texts, trimmed, so "  id " is
     * stored as "id".
     */
    private void textChanged() {

        mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_SQL_COL, sqlColumnNameCombo.getText().trim());
        mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_OUT_FIELD, outputFieldNameText.getText().trim());
    }

    /**
     * With no selection (index -1) the stored type is left unchanged.
     */
    private void comboChanged() {

        if (mappingTypeCombo.getSelectionIndex() > -1) {
            mappingData.set(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_TYPE, mappingTypeCombo.getItem(mappingTypeCombo.getSelectionIndex()).trim());
        }

    }

    /**
     * Returns the list in place; in edit mode it is the same object the caller passed in.
     */
    public List getMappingData() {
        return mappingData;
    }

    private void updateMappingData(List data) {
        // A loaded .dbs stores the type as a lower-case tag; an unknown stored type leaves the
        // current selection unchanged.
        int i = mappingTypeCombo.indexOf(data.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_TYPE).toString().toUpperCase());
        if (i >= 0) {
            mappingTypeCombo.select(i);
        }
        sqlColumnNameCombo.setText(data.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_SQL_COL).toString());
        outputFieldNameText.setText(data.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_OUT_FIELD).toString());

    }


    /**
     * Invalid input leaves the dialog open after a message box; only valid data closes it with OK.
     */
    protected void okPressed() {
        if (isAllDataValid()) {
            super.okPressed();
        }

    }

    /**
     * Checks run in order and stop at the first failure: empty output field name, an output field
     * name that isStringValidXmlTag rejects, then an empty column name. Values typed in the dialog
     * are stored trimmed, so a name of only spaces counts as empty.
     */
    private boolean isAllDataValid() {
        String validateString = mappingData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_OUT_FIELD).toString();

        if (validateString.equals("")) {
            showMsg("Output field name cannot be empty.");
            return false;

        }
        if (!WSO2DataserviceWizardStepTwo.isStringValidXmlTag(validateString)) {
            showMsg("Output field name string '" + validateString + "' is not a valid xml tag string.");
            return false;
        }
        validateString = mappingData.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_SQL_COL).toString();
        if (validateString.equals("")) {
            showMsg("SQL column name cannot be empty.");
            return false;

        }
        return true;
    }

    /**
     * Shows a modal box with a single OK button on this dialog's shell and returns once it is
     * dismissed.
     */
    private void showMsg(String message) {

        MessageBox messageBox = new MessageBox(getShell(), SWT.OK);
        messageBox.setMessage(message);
        messageBox.open();
    }
}
