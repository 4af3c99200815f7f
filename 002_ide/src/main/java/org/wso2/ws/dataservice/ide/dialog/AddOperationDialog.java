/*
 * Collects an operation's name, the query it runs and a value for each of that query's input
 * parameters, then hands the result to the step-three wizard page. The state lives in configList,
 * a three-slot list of name, query id and the shared valueMaps map. Widget listeners write into it
 * as the user types a name, picks a query or edits a row. The query combo and parameter table stay
 * disabled until a usable name is entered. In edit mode the page's stored list for the selected
 * operation becomes configList once the widgets are filled from it, and okPressed writes the list
 * back to the page under its name.
 */
package org.wso2.ws.dataservice.ide.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.util.FontUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepThree;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepTwo;

public class AddOperationDialog extends Dialog {

    private Combo queryCombo;

    private String dialogHeadingPrefix;

    private Text operationNameText;

    private Table tableInputMaps;

    private Button editButtonInputMap;

    private Label labelMessage;

    /**
     * Operation ids fetched from the page on the first non-empty name check, then held for later
     * checks.
     */
    private List tmpOIDList;

    private PersistentDSContext dsContext;

    private WSO2DataserviceWizardStepThree parentPage;

    // operation Id, query id, Map<parameter name, parameter value>
    private List configList;

    /**
     * Maps each parameter name to its entered value for the current query; the same map object
     * sits in slot 2 of configList, so edits here reach the list passed to the page.
     */
    private HashMap valueMaps;

    /**
     * True only when the heading prefix is exactly "Edit"; it makes the name read-only and lets an
     * existing id pass the checks.
     */
    private boolean isEditMode = false;

    /**
     * The heading prefix must not be null, since it is compared with "Edit".
     */
    public AddOperationDialog(Shell parentShell, String headingPrefix, WSO2DataserviceWizardStepThree page) {
        super(parentShell);
        dialogHeadingPrefix = headingPrefix;
        dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        parentPage = page;
        configList = new ArrayList();
        valueMaps = new HashMap();
        resetConfigData();
        isEditMode = headingPrefix.equals("Edit");

    }

    /**
     * Gives the list three slots (empty name, empty query id, valueMaps) so the later set(0) and
     * set(1) calls have indexes to replace; List.set on an empty list would throw.
     */
    private void resetConfigData() {
        configList.clear();
        configList.add("");
        configList.add("");
        configList.add(valueMaps);
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 10;

        // heading
        Label label = new Label(container, SWT.BOLD);
        label.setFont(fontUtil.getArialBoldFont());
        label.setText(dialogHeadingPrefix + " Operation Configuration");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // line
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        label = new Label(container, SWT.NONE);
        label.setText("Operation Name");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        operationNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        operationNameText.setLayoutData(gd);
        operationNameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                operationNameChanged();

            }
        });

        label = new Label(container, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        labelMessage = new Label(container, SWT.NONE);
        labelMessage.setForeground(new Color(getShell().getDisplay(), 255, 0, 0));
        gd = new GridData();
        gd.horizontalSpan = 2;
        labelMessage.setLayoutData(gd);
        // The spaces give the label a width when the layout is first computed, since its GridData
        // does not fill horizontally; later messages show within that width.
        labelMessage.setText("                                             ");

        label = new Label(container, SWT.NONE);
        label.setText("Query");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        queryCombo = new Combo(container, SWT.NONE);
        loadQueryCombo();
        // createListFromQueryConfig reads the combo's text, so the first query is preselected.
        queryCombo.select(0);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        queryCombo.setLayoutData(gd);
        queryCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();

            }
        });
        // operationNameChanged enables the combo once a non-empty name that is new is entered, or
        // any non-empty name in edit mode.
        queryCombo.setEnabled(false);

        label = new Label(container, SWT.BOLD);
        label.setFont(fontUtil.getArialBoldFont());
        label.setText("Operation Parameter Mappings");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // line
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        label = new Label(container, SWT.NONE);
        label.setText("Operation");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        tableInputMaps = new Table(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        tableInputMaps.setLinesVisible(true);
        tableInputMaps.setHeaderVisible(true);
        tableInputMaps.setLayoutData(gd);
        declareColumn(tableInputMaps, 100, "Name");
        declareColumn(tableInputMaps, 75, "Value");

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.heightHint = 100;
        tableInputMaps.setLayoutData(gd);
        // The edit button is enabled only while a row is selected.
        tableInputMaps.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleInputMapTableItemSelected();
            }
        });
        // Double-clicking a row opens the same value editor as the edit button.
        tableInputMaps.addMouseListener(new MouseAdapter() {

            public void mouseDoubleClick(MouseEvent e) {
                handleInputMapEditQuery();
            }

        });
        tableInputMaps.setEnabled(false);
        tableInputMaps.redraw();
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        editButtonInputMap = new Button(container, SWT.PUSH);
        editButtonInputMap.setText("Edit Selected value");
        editButtonInputMap.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleInputMapEditQuery();
            }
        });
        editButtonInputMap.setEnabled(false);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        editButtonInputMap.setLayoutData(gd);
        // Builds the rows for the preselected first query and records that query id in slot 1
        // before any user input.
        createListFromQueryConfig();
        // The name text fires operationNameChanged while it is filled, and those changes land in
        // the fresh list, which is then dropped. The read-only name keeps the id that okPressed
        // stores under equal to the stored one.
        if (isEditMode) {
            String oId = parentPage.getSelectedOperationId();
            List tmpConfigList = parentPage.getOperationData(oId);
            resetOperationData(tmpConfigList);
            configList = tmpConfigList;
            operationNameText.setEditable(false);
        }
        return container;
    }

    /**
     * Copies a stored [name, query id, map] list into the widgets. The combo selection changes
     * only when the stored id is one of its items. Each row's value is read from the stored map by
     * the row's name, so every row name must be a key there. valueMaps then becomes the stored
     * map, so later edits change it in place.
     */
    private void resetOperationData(List tmpConfigList) {
        if (tmpConfigList != null) {
            operationNameText.setText(tmpConfigList.get(0).toString());
            if (queryCombo.indexOf(tmpConfigList.get(1).toString()) > -1) {
                queryCombo.select(queryCombo.indexOf(tmpConfigList.get(1).toString()));
            }

            for (int i = 0; i < tableInputMaps.getItemCount(); i++) {
                String name = tableInputMaps.getItem(i).getText();
                String value = ((HashMap) tmpConfigList.get(2)).get(name).toString();
                tableInputMaps.getItem(i).setText(new String[]{name, value});

            }
            valueMaps = (HashMap) tmpConfigList.get(2);
        }
    }

    private void declareColumn(Table table, int width, String colName) {
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setWidth(width);
        column.setText(colName);
    }

    /**
     * A selection index of -1 means no row is selected, which disables the button.
     */
    private void handleInputMapTableItemSelected() {
        editButtonInputMap.setEnabled(tableInputMaps.getSelectionIndex() != -1);
    }

    /**
     * Does nothing when no row is selected. On OK the typed value replaces the map entry under the
     * row's name and both cells of the row are rewritten; cancelling the input box leaves
     * everything as it was.
     */
    private void handleInputMapEditQuery() {
        if (tableInputMaps.getSelectionIndex() >= 0) {
            // get name
            String name = tableInputMaps.getItem(tableInputMaps.getSelectionIndex()).getText();
            // open input box with name and relavent value
            InputBox input = new InputBox(getShell());
            input.setMessage("Enter a value for the parameter '" + name + "'.");
            input.setValue((String) valueMaps.get(name));
            if (input.open() == OK) {
                String result = input.getTypedValue();

                valueMaps.put(name, result);
                // update ui
                tableInputMaps.getItem(tableInputMaps.getSelectionIndex()).setText(new String[]{name, result});
            }
        }
    }

    /**
     * Runs on every change to the name field. In add mode, typing an id the page already has shows
     * "Operation ID already exists." and disables the combo and table. Clearing the field disables
     * them but shows no message. In edit mode the existing id is the operation's own, so the
     * controls stay enabled and the message is cleared.
     */
    private void operationNameChanged() {

        configList.set(0, operationNameText.getText());

        // check whether operation id already exists.
        if (isOperationIDAlreadyPresent(configList.get(0).toString())) {
            queryCombo.setEnabled(isEditMode);
            tableInputMaps.setEnabled(isEditMode);
            if (isEditMode) {
                labelMessage.setText("");
            } else {
                labelMessage.setText("Operation ID already exists.");
            }
        } else {
            labelMessage.setText("");
            queryCombo.setEnabled(!configList.get(0).toString().equals(""));
            tableInputMaps.setEnabled(!configList.get(0).toString().equals(""));

        }

    }

    /**
     * Adds the query ids in list order. An empty list leaves the combo without items, so select(0)
     * selects nothing and the recorded query id is the empty text.
     */
    private void loadQueryCombo() {
        List queryIds = WSO2DataserviceWizardStepTwo.getQueryIdList(dsContext.getQueryData());
        for (int i = 0; i < queryIds.size(); i++) {
            queryCombo.add((String) queryIds.get(i));

        }
    }

    protected void cancelPressed() {
        super.cancelPressed();
    }

    /**
     * When adding, an empty or existing name keeps the dialog open. Otherwise the dialog closes
     * first. The list is then stored under its operation name, with the map shared with this
     * dialog.
     */
    protected void okPressed() {
        // Slot 0 holds the latest name text, written by operationNameChanged.
        String name = configList.get(0).toString();
        if (!isEditMode && (name.equals("") || isOperationIDAlreadyPresent(name))) {
            labelMessage.setText(name.equals("") ? "Operation name is required." : "Operation ID already exists.");
            return;
        }
        super.okPressed();
        // Passes configList itself, keyed by its name; in edit mode this is the page's own list
        // and the name is the unchanged original id.
        parentPage.setOperationData(configList.get(0).toString(), configList);
        // Notifies the page after the operation is stored.
        parentPage.configChanged();
    }

    /**
     * Records the query id shown in the combo at index 1 and rebuilds the rows; with no query, or
     * a typed id that names none, there are no rows. Changing the query drops every value entered
     * for the previous one.
     */
    private void createListFromQueryConfig() {

        configList.set(1, queryCombo.getText());
        fillTable(configList.get(1).toString());

    }

    /**
     * An empty id always counts as absent, so an empty name never shows the duplicate message.
     * Later checks compare against the same list object fetched on the first call.
     */
    private boolean isOperationIDAlreadyPresent(String operationId) {
        if (operationId.equals("")) {
            return false;
        }
        if (tmpOIDList == null) {
            tmpOIDList = parentPage.getOperationIdList();
        }
        return tmpOIDList.indexOf(operationId) >= 0;

    }

    /**
     * Clears the table and valueMaps, then adds one row per input mapping the page returns for
     * this query, with the mapping's name in the first column and an empty value in the map. A
     * query with parameters a and b ends with two rows and the map {a="", b=""}, with the value
     * column blank.
     */
    private void fillTable(String queryId) {

        List mappings = parentPage.getQueryDataInputMappingList(queryId, dsContext.getQueryData());
        tableInputMaps.removeAll();
        valueMaps.clear();
        for (int i = 0; i < mappings.size(); i++) {
            List mapping = (List) mappings.get(i);
            TableItem item = new TableItem(tableInputMaps, SWT.NONE);
            item.setText(mapping.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME).toString());
            valueMaps.put(mapping.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME).toString(), "");
        }
        tableInputMaps.redraw();

    }

    /**
     * Returns the list in place; in edit mode it is the page's stored list.
     */
    public List getOperationList() {
        return configList;
    }

}
