/*
 * Implements the dialog that adds or edits one data service query in the wizard's second step. It
 * keeps the query's settings in a positional list (configList) that mirrors the widgets. Every
 * text field's modify listener calls createListFromQueryConfig, which copies the widgets into that
 * list, updates the mapping buttons and re-runs validation. The form has one panel per datasource
 * type (RDBMS, JNDI, Excel, CSV) in a StackLayout. Choosing a datasource shows the matching panel,
 * rebinds the widget fields to that panel's controls and refills them from the list. On OK the
 * list is passed back to the wizard page under the query id.
 */
package org.wso2.ws.dataservice.ide.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.DBContentProposalProvider;
import org.wso2.ws.dataservice.ide.util.FontUtil;
import org.wso2.ws.dataservice.ide.util.StyledTextContentAdaptor;
import org.wso2.ws.dataservice.ide.util.StyledTextSQLFormatter;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepThree;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepTwo;

/**
 * Modal JFace dialog whose single result is configList. The caller reads it through getQueryList,
 * or it is pushed to the parent page in configChanged. The input and output mapping tables are
 * edited through nested AddInputParamDialog and AddOutputMappingDialog instances.
 */
public class AddQueryDialog extends Dialog {

    /**
     * Like the other widget fields up to deleteButtonOutputMap, this is reassigned by
     * updateControlObjects to the control registered for the current datasource type. It is null
     * when that type has no such control; for example, CSV and Excel panels have no input mapping
     * button.
     */
    private Button inputMappingButton;

    private Button outMappingButton;
    /**
     * Heading prefix given by the caller; updateControlObjects puts it in front of the
     * type-specific heading text.
     */
    private String dialogHeadingPrefix;

    private Text queryIDText;

    /**
     * Red label beside the query id row; createListFromQueryConfig writes the duplicate-id notice
     * into it.
     */
    private Label labelMessage;
    private Combo dataSourceIdCombo;
    private StyledText sqlStatementText;
    private Text groupByElementText;
    private Text rowNameText;
    private Text rowNamespaceText;
    // excel specific text fields
    private Text workbookNameText;
    private Text startReadFromText;
    private Text rowsToReadText;

    private Table tableInputMaps;
    private Button editButtonInputMap;
    private Button deleteButtonInputMap;

    /**
     * Read-only combo holding TRUE and FALSE; the chosen value is stored lower-cased in the
     * headers slot of configList.
     */
    private Combo excelHeaderCombo;

    private Label lblHeading;

    private Table tableOutputMaps;
    private Button editButtonOutputMap;
    private Button deleteButtonOutputMap;

    /**
     * Wizard page that owns all queries; it supplies the selected id, existing query data and the
     * id list, and receives the result in configChanged.
     */
    private WSO2DataserviceWizardStepTwo parentPage;

    /**
     * Positional settings of the query being edited, indexed by the SQLQUERY_ constants of the
     * wizard step page; resetConfigData gives it thirteen slots.
     */
    private List configList;
    /**
     * Input mappings, one List per row; the same list object sits in configList, so appending here
     * also changes configList.
     */
    private List inputMapList;
    private List outputMapList;

    /**
     * Query ids of the parent page, fetched once on first use by isQueryIDAlreadyPresent and then
     * reused for the life of the dialog.
     */
    private List tmpQIDList;

    /**
     * Two-level registry: datasource type (boxed int) maps to a HashMap of control name to
     * Control. Several panels create controls under the same field names, so this is how each
     * type's own controls are found again.
     */
    private Map controlList;

    /**
     * SQL content-assist adapter, created once for the RDBMS SQL text box and reused afterwards
     * with a new proposal provider.
     */
    private ContentProposalAdapter adapter;

    /**
     * One panel per datasource type, all children of typeContainer; only the StackLayout's
     * topControl is shown.
     */
    private Composite dbComposite, excelComposite, csvComposite, jndiComposite;
    private Composite typeContainer;
    private StackLayout stackLayout;

    /**
     * Currently selected datasource; most methods branch on its type, so it must be non-null
     * before any widget listener or layout method runs.
     */
    private WSO2DataSource dataSource;

    /**
     * True when the dialog edits an existing query; this allows the query's own id to already
     * exist and locks the id field.
     */
    private boolean isEditMode = false;

    /**
     * Builds the empty settings list and, in edit mode, resolves the datasource of the selected
     * query before any widgets exist. createDialogArea and setDialogHeight depend on that
     * datasource type.
     */
    public AddQueryDialog(Shell parentShell, String headingPrefix, WSO2DataserviceWizardStepTwo page) {

        super(parentShell);

        configList = new ArrayList();
        inputMapList = new ArrayList();
        outputMapList = new ArrayList();

        // Must run after the three lists are created, because slots 5 and 6 hold inputMapList and
        // outputMapList themselves.
        resetConfigData();

        dialogHeadingPrefix = headingPrefix;
        parentPage = page;
        // Edit mode is chosen only by the exact prefix "Edit"; any other prefix opens the dialog
        // for a new query.
        isEditMode = headingPrefix.equals("Edit");
        if (isEditMode) {
            String qId = parentPage.getSelectedQueryId();
            // get the configuration details
            List tmpConfigList = parentPage.getQueryData(qId);
            // Looks up the datasource by the id stored in the query's datasource slot, using the
            // plugin's persistent context.
            dataSource = WSO2DataservicePlugin
                    .getDefault()
                    .getPersistentDSContext()
                    .getDataSource(
                            tmpConfigList
                                    .get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID)
                                    .toString());
        }
    }

    /**
     * Put the significant controls to a list
     * 
     * @param controlName
     *            name of the control to be added.
     * @param control
     *            the control to be added.
     * @param type
     *            the datasource type
     */
    private void putControl(String controlName, Control control, int type) {
        // Creates the registry on first use, so the first putControl call during panel creation
        // allocates it.
        if (controlList == null) {
            controlList = new HashMap();
        }

        // Each datasource type gets its own inner map the first time one of its controls is
        // registered.
        if (!controlList.containsKey(type)) {
            controlList.put(type, new HashMap());
        }

        HashMap typeSpecificControlList = (HashMap) controlList
                .get(type);

        // A second registration under the same name and type replaces the first.
        typeSpecificControlList.put(controlName, control);

    }

    /**
     * Returns the control registered under controlName for the current datasource type, or null
     * when the registry, the type entry or the name is missing. For a CSV datasource,
     * "sqlStatementText" gives null because only createCommonControls ran for CSV.
     */
    private Control getControl(String controlName) {
        if (controlList == null)
            return null;

        // Reads dataSource without a null check, so callers must have a datasource selected first.
        int dataSourceType = dataSource.getDataSourceType();

        if (!controlList.containsKey(dataSourceType)) {
            return null;
        }

        HashMap typeSpecificControlList = (HashMap) controlList
                .get(dataSourceType);
        if (!typeSpecificControlList.containsKey(controlName)) {
            return null;
        }

        return (Control) typeSpecificControlList.get(controlName);
    }

    /**
     * Clears configList and refills it with thirteen slots. Empty strings are used for text
     * settings and the two mapping lists for slots 5 and 6, so later set calls at these indexes
     * never go out of range.
     */
    private void resetConfigData() {
        configList.clear();

        configList.add(""); // 0 - query id
        configList.add("");// 1 - sql statement
        configList.add("");// 2 - row namespace
        configList.add("");// 3 - group by element
        configList.add("");// 4 - row name
        // These two slots hold references, not copies: mappings added through setMappingData
        // appear in configList without setting the slot again.
        configList.add(inputMapList);// 5
        configList.add(outputMapList);// 6
        configList.add("");// 7 - data source id
        configList.add("");// 8 - workbook name
        configList.add("");// 9 - start row
        configList.add("");// 10 - rows to read
        configList.add("");// 11 - excel headers available

        // Thirteenth slot, left empty with no label in this code.
        configList.add("");

    }

    /**
     * Chooses the second half of the dialog heading from the datasource type.
     */
    private String getHeadingStringPart() {

        if (dataSource.getDataSourceType() == DataSourceType.CSV) {
            return "Data extraction parameters for CSV";
        }

        if (dataSource.getDataSourceType() == DataSourceType.EXCEL) {
            return "Data extraction parameters for Excel";
        }

        // Reached for RDBMS, JNDI and any other type that is not CSV or Excel.
        return "SQL Query /Stored procedure Configuration";

    }

    /**
     * Lays out the fixed header rows (heading, datasource combo, query id, message label) and then
     * builds all four type panels up front. In edit mode it fills them from the parent's stored
     * query; in add mode it selects the first datasource. Creating every panel at once lets
     * updateControlObjects switch types only by changing the StackLayout's top control.
     */
    protected Control createDialogArea(Composite parent) {

        Composite container = (Composite) super.createDialogArea(parent);
        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());

        getShell().setText("Query Configuration");

        // Three columns throughout: a label takes one cell and its input takes the other two.
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 10;

        // header
        lblHeading = new Label(container, SWT.BOLD);
        lblHeading.setFont(fontUtil.getArialBoldFont());
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        lblHeading.setLayoutData(gd);

        Label label;

        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // datasource selection combo
        label = new Label(container, SWT.NONE);
        label.setText("Select the datasource");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        // Combo to select datasource
        dataSourceIdCombo = new Combo(container, SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        dataSourceIdCombo.setLayoutData(gd);
        // Items are added before the modify listener is attached, so filling the combo does not
        // run dataSourceIdChanged.
        loadDataSourcesCombo();
        // Changing the datasource shows the matching panel, refills its widgets and re-validates;
        // see dataSourceIdChanged.
        dataSourceIdCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                dataSourceIdChanged();

            }

        });

        // query id detail
        label = new Label(container, SWT.NONE);
        label.setText("Query ID *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        /*
         * text box to enter query id
         */
        queryIDText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        queryIDText.setLayoutData(gd);
        // Every edit of the id re-syncs configList, which also updates the duplicate-id message
        // and the mapping buttons.
        queryIDText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {

                createListFromQueryConfig();

            }

        });

        label = new Label(container, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);
        // An empty label spanning two columns pushes this message label into the third column,
        // under the end of the id field.
        labelMessage = new Label(container, SWT.NONE);
        labelMessage.setForeground(new Color(getShell().getDisplay(), 255, 0, 0));
        gd = new GridData();
        gd.horizontalSpan = 1;
        labelMessage.setLayoutData(gd);
        // The run of spaces gives the label its starting preferred width, so later messages
        // written into it have room.
        labelMessage.setText("                           ");

        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // set up type specific controls
        typeContainer = new Composite(container, SWT.NONE);
        stackLayout = new StackLayout();
        typeContainer.setLayout(stackLayout);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        typeContainer.setLayoutData(gd);
        typeContainer.setSize(getShell().getSize().x, 500);

        // set up datasource specific panels on the stackLayout
        layout = new GridLayout();
        layout.numColumns = 3;
        layout.verticalSpacing = 10;

        dbComposite = new Composite(typeContainer, SWT.NONE);
        excelComposite = new Composite(typeContainer, SWT.NONE);
        csvComposite = new Composite(typeContainer, SWT.NONE);
        jndiComposite = new Composite(typeContainer, SWT.NONE);

        dbComposite.setLayout(layout);
        excelComposite.setLayout(layout);
        csvComposite.setLayout(layout);
        jndiComposite.setLayout(layout);
        // creates the controls specific to RDBMS and JNDI
        createCommonControlsForDB(dbComposite, DataSourceType.RDBMS);
        createCommonControlsForDB(jndiComposite, DataSourceType.JNDI);
        // creates the controls especific to Excel
        createCommonControlsForExcel(excelComposite, DataSourceType.EXCEL);
        // create the common controls
        createCommonControls(dbComposite, DataSourceType.RDBMS);
        createCommonControls(excelComposite, DataSourceType.EXCEL);
        createCommonControls(csvComposite, DataSourceType.CSV);
        createCommonControls(jndiComposite, DataSourceType.JNDI);
        // Loads the stored query into the widgets, then swaps configList for the list returned by
        // getQueryData, so later edits go into that list object.
        if (isEditMode) {
            String qId = parentPage.getSelectedQueryId();
            // get the configuration details
            List tmpConfigList = parentPage.getQueryData(qId);
            resetQueryData(tmpConfigList);

            configList = tmpConfigList;

            // The id is the key the query is stored under, so in edit mode it cannot be changed.
            queryIDText.setEditable(false);
        } else {
            // In add mode dataSource is assigned only through dataSourceIdChanged, the combo's
            // modify handler.
            dataSourceIdCombo.select(0);
        }

        // Reads dataSource, so one of the branches above must have left it set.
        setDialogHeight();

        return container;
    }

    /**
     * Stores the chosen datasource id, looks up its WSO2DataSource and reshapes the form for that
     * type. Validation runs without popups, so invalid fields are marked in place.
     */
    protected void dataSourceIdChanged() {

        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID, dataSourceIdCombo.getText()
                .trim());
        // The lookup goes through PersistentDSContext.getInstance(), while the constructor and
        // setupDataSource go through the plugin's getPersistentDSContext().
        dataSource = PersistentDSContext.getInstance().getDataSource(
                dataSourceIdCombo.getText().trim());
        // Must come before setupDataSource, which attaches content assist to sqlStatementText; the
        // rebinding here points that field at the right panel's text box.
        updateControlObjects();
        // Set the content assistance for Sql Statement text
        setupDataSource();
        isAllDataValid(false);
    }

    /**
     * Resizes the shell per datasource type and keeps its current width: RDBMS and JNDI get
     * 900-50=850, CSV 900-380=520, Excel 900-250=650. Any other type leaves the size unchanged.
     */
    private void setDialogHeight() {
        // this is to set dialog's hight for each data source type
        int height = 900;
        int width = getShell().getSize().x;
        if (dataSource.getDataSourceType() == DataSourceType.RDBMS) {
            getShell().setSize(width, height - 50);
        }
        if (dataSource.getDataSourceType() == DataSourceType.JNDI) {
            getShell().setSize(width, height - 50);
        }
        if (dataSource.getDataSourceType() == DataSourceType.CSV) {
            getShell().setSize(width, height - 380);
        }
        if (dataSource.getDataSourceType() == DataSourceType.EXCEL) {
            getShell().setSize(width, height - 250);
        }
    }

    /**
     * Switches the visible panel to the current datasource type and retitles the heading. It
     * rebinds every widget field through getControl and refills the widgets from configList.
     * Fields for controls the type lacks become null, which is why other methods null-check
     * inputMappingButton, tableInputMaps and excelHeaderCombo.
     */
    private void updateControlObjects() {
        if (dataSource.getDataSourceType() == DataSourceType.RDBMS) {
            stackLayout.topControl = dbComposite;
        }
        if (dataSource.getDataSourceType() == DataSourceType.JNDI) {
            stackLayout.topControl = jndiComposite;
        }
        if (dataSource.getDataSourceType() == DataSourceType.CSV) {
            stackLayout.topControl = csvComposite;
        }
        if (dataSource.getDataSourceType() == DataSourceType.EXCEL) {
            stackLayout.topControl = excelComposite;
        }
        // Example: prefix "Edit" with an Excel datasource gives "Edit Data extraction parameters
        // for Excel".
        lblHeading.setText(dialogHeadingPrefix + " "
                + getHeadingStringPart());

        // Each lookup uses the name passed to putControl when the panel was built; a misspelled
        // name here gives null silently.
        sqlStatementText = (StyledText) getControl("sqlStatementText");
        tableInputMaps = (Table) getControl("tableInputMaps");
        inputMappingButton = (Button) getControl("inputMappingButton");
        editButtonInputMap = (Button) getControl("editButtonInputMap");
        deleteButtonInputMap = (Button) getControl("deleteButtonInputMap");

        groupByElementText = (Text) getControl("groupByElementText");
        rowNameText = (Text) getControl("rowNameText");
        rowNamespaceText = (Text) getControl("rowNamespaceText");

        tableOutputMaps = (Table) getControl("tableOutputMaps");
        outMappingButton = (Button) getControl("outMappingButton");
        editButtonOutputMap = (Button) getControl("editButtonOutputMap");
        deleteButtonOutputMap = (Button) getControl("deleteButtonOutputMap");

        excelHeaderCombo = (Combo) getControl("excelHeaderCombo");
        rowsToReadText = (Text) getControl("rowsToReadText");
        startReadFromText = (Text) getControl("startReadFromText");
        workbookNameText = (Text) getControl("workbookNameText");

        // Only RDBMS and JNDI panels have a SQL text box, so the other types skip the styling.
        if (dataSource.getDataSourceType() == DataSourceType.RDBMS || dataSource.getDataSourceType() == DataSourceType.JNDI) {
            setQueryTextStyles();
        }
        // Re-lays out the container so the new topControl is sized and shown.
        typeContainer.layout();
        // resetQueryData clears configList before copying from its argument. Passing configList
        // itself would empty it, so a snapshot is passed instead.
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(configList);
        resetQueryData(arrayList);
        // Panels differ in height, so the shell is resized after each switch.
        setDialogHeight();
    }

    /**
     * Adds each datasource id known to the persistent context, in the order that context returns
     * them.
     */
    private void loadDataSourcesCombo() {
        PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault()
                .getPersistentDSContext();
        String[] dataSourceIdList = dsContext.getDataSourceIdList();
        for (String id : dataSourceIdList) {
            dataSourceIdCombo.add(id);
        }
    }

    /**
     * Adds the Excel-only rows (workbook name, start row, rows to read, headers) to the Excel
     * panel and registers each under the given type. Each text field feeds
     * createListFromQueryConfig on every edit.
     */
    private void createCommonControlsForExcel(Composite container,
            int type) {
        GridData gd;
        Label label;

        // WORK BOOK NAME
        label = new Label(container, SWT.NONE);
        label.setText("Workbook name *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        workbookNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        workbookNameText.setLayoutData(gd);
        // Keeps the workbook-name slot of configList in step with the field.
        workbookNameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();

            }
        });
        // Registered names must match the names read back in updateControlObjects.
        putControl("workbookNameText", workbookNameText, type);
        // START READING FROM
        label = new Label(container, SWT.NONE);
        label.setText("Start reading from *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        startReadFromText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        startReadFromText.setLayoutData(gd);
        startReadFromText.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();
                
            }
        });

        putControl("startReadFromText", startReadFromText, type);
        // ROWS TO READ
        label = new Label(container, SWT.NONE);
        label.setText("Rows to read *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        rowsToReadText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        rowsToReadText.setLayoutData(gd);
       rowsToReadText.addModifyListener(new ModifyListener() {
                    
                    public void modifyText(ModifyEvent e) {
                        createListFromQueryConfig();
                        
                    }
                });
        putControl("rowsToReadText", rowsToReadText, type);
        // HEADERS
        label = new Label(container, SWT.NONE);
        label.setText("Headers available *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);
        excelHeaderCombo = new Combo(container, SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        excelHeaderCombo.setLayoutData(gd);
        // The header choice is not handled by createListFromQueryConfig; only this listener writes
        // the headers slot.
        excelHeaderCombo.addModifyListener(new ModifyListener() {
            
            public void modifyText(ModifyEvent e) {
                excelHeaderChanged();
                
            }
        });
        putControl("excelHeaderCombo", excelHeaderCombo, type);
        // Filling then selecting index 0 makes TRUE the starting choice for a new query.
        loadExcelHeaderCombo();
        excelHeaderCombo.select(0);
        
    }

    /**
     * Adds the SQL section and the input-mapping table with its New, Edit and Delete buttons to a
     * panel. It is called once for RDBMS and once for JNDI, so each of those panels has its own
     * SQL box and table, told apart in controlList by type.
     */
    private void createCommonControlsForDB(Composite container,
            int type) {
        GridData gd = null;
        Label label;

        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());

        // sql statement label
        label = new Label(container, SWT.NONE);
        label.setFont(fontUtil.getArialBoldFont());
        label.setText("SQL");
        gd = new GridData();
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // separator
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // Sql statement input box
        label = new Label(container, SWT.NONE);
        label.setText("SQL Statement *");
        gd = new GridData();
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        /*
         * text area to enter the sql statement
         */
        sqlStatementText = new StyledText(container, SWT.BORDER | SWT.MULTI
                | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 3;
        gd.verticalSpan = 10;
        sqlStatementText.setLayoutData(gd);
        sqlStatementText.setFont(fontUtil.getCourierFont());
        // Each keystroke re-syncs configList and re-applies word, string and parenthesis styling
        // to the whole statement.
        sqlStatementText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();
                setQueryTextStyles();
            }

        });

        // reformat parentheses on focus, key press and mouse click
        sqlStatementText.addFocusListener(new FocusListener() {

            // Parenthesis formatting is refreshed on focus, key press and mouse down, so the
            // highlight follows the caret as well as edits.
            public void focusGained(FocusEvent e) {
                StyledTextSQLFormatter.setParenthesisFormatting(
                        sqlStatementText, getShell());
            }

            public void focusLost(FocusEvent e) {
            }
        });

        // Runs on key press, before the key has changed the text; the modify listener handles the
        // text after the change.
        sqlStatementText.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {

                StyledTextSQLFormatter.setParenthesisFormatting(
                        sqlStatementText, getShell());

            }

            public void keyReleased(KeyEvent e) {

            }

        });

        // A click moves the caret, so parenthesis formatting is refreshed then too.
        sqlStatementText.addMouseListener(new MouseAdapter() {

            public void mouseDown(MouseEvent e) {
                StyledTextSQLFormatter.setParenthesisFormatting(
                        sqlStatementText, getShell());

            }

        });
        // Registered under the panel's type, so the RDBMS and JNDI SQL boxes are stored
        // separately.
        putControl("sqlStatementText", sqlStatementText, type);

        /*
         * this table will display input parameters
         */
        tableInputMaps = new Table(container, SWT.SINGLE | SWT.FULL_SELECTION
                | SWT.H_SCROLL | SWT.V_SCROLL);
        // Single selection with full-row highlight; Edit and Delete act on the one selected row.
        tableInputMaps.setLinesVisible(true);
        tableInputMaps.setHeaderVisible(true);
        tableInputMaps.setLayoutData(gd);

        declareColumn(tableInputMaps, 100,
                "Name");
        declareColumn(tableInputMaps, 75,
                "SQL Type");

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.heightHint = 100;
        tableInputMaps.setLayoutData(gd);
        tableInputMaps.setVisible(false);

        tableInputMaps.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleInputMapTableItemSelected();
            }
        });

        tableInputMaps.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                handleInputMapEditQuery();
            }
        });

        tableInputMaps.redraw();

        tableInputMaps.setVisible(true);

        // Gives the table an 80-pixel height hint; the table stays visible even with no rows.
        setTableVisibleStatus(tableInputMaps, false);
        putControl("tableInputMaps", tableInputMaps, type);
        // add input mapping button
        inputMappingButton = new Button(container, SWT.PUSH);
        // Opens AddInputParamDialog for a new mapping; enabled or disabled by
        // createListFromQueryConfig according to the query id.
        inputMappingButton.setText("New");

        inputMappingButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleNewInputMapping();

            }

        });

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        inputMappingButton.setLayoutData(gd);

        // edit input mapping button
        editButtonInputMap = new Button(container, SWT.PUSH);
        editButtonInputMap.setText("Edit");
        editButtonInputMap.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleInputMapEditQuery();
            }

        });
        // Edit and Delete stay disabled until handleInputMapTableItemSelected sees a selected row.
        editButtonInputMap.setEnabled(false);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        editButtonInputMap.setLayoutData(gd);

        // delete input mapping button
        deleteButtonInputMap = new Button(container, SWT.PUSH);
        deleteButtonInputMap.setText("Delete");

        deleteButtonInputMap.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleInputMapDeleteQuery();
            }

        });

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        deleteButtonInputMap.setLayoutData(gd);

        deleteButtonInputMap.setEnabled(false);

        // The buttons are registered together after all three are created; getControl only needs
        // them present before updateControlObjects runs.
        putControl("inputMappingButton", inputMappingButton, type);
        putControl("editButtonInputMap", editButtonInputMap, type);
        putControl("deleteButtonInputMap", deleteButtonInputMap, type);

        // break line
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

    }

    /**
     * Adds the output section, which every type shares: group-by element, row name, row namespace,
     * the output mapping table and its buttons. Each text field re-syncs configList on edit.
     */
    private void createCommonControls(Composite container, int type) {
        GridData gd = null;
        Label label;

        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());

        // output mapping lable
        label = new Label(container, SWT.BOLD);
        label.setFont(fontUtil.getArialBoldFont());

        label.setText(" Result ( Output Mapping ) ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // separator
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);

        // group by input box
        label = new Label(container, SWT.NONE);
        label.setText("Group By Element *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        /*
         * Text box to enter group by element
         */
        groupByElementText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        groupByElementText.setLayoutData(gd);
        // The group-by value also controls whether the output New button is enabled; see
        // createListFromQueryConfig.
        groupByElementText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();

            }
        });
        putControl("groupByElementText", groupByElementText, type);

        // row name
        label = new Label(container, SWT.NONE);
        label.setText("Row Name *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        /*
         * Text box to enter row name
         */
        rowNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        rowNameText.setLayoutData(gd);
        rowNameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();
            }
        });
        putControl("rowNameText", rowNameText, type);

        // Row Namespace
        label = new Label(container, SWT.NONE);
        label.setText("Row Namespace");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        /*
         * Text box to enter row namespace
         */
        rowNamespaceText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        rowNamespaceText.setLayoutData(gd);

        // The namespace is optional; isAllDataValid checks it only when it is not empty.
        rowNamespaceText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromQueryConfig();
            }
        });
        putControl("rowNamespaceText", rowNamespaceText, type);

        /*
         * this table will display output mappings
         */
        tableOutputMaps = new Table(container, SWT.SINGLE | SWT.FULL_SELECTION
                | SWT.H_SCROLL | SWT.V_SCROLL);
        // One row per output mapping, with the three columns declared below.
        tableOutputMaps.setLinesVisible(true);
        tableOutputMaps.setHeaderVisible(true);
        tableOutputMaps.setLayoutData(gd);

        // Column order must match the order of the strings updateTable puts into each output row.
        declareColumn(tableOutputMaps,
                100,
                "Mapping type");
        declareColumn(tableOutputMaps,
                100,
                "Output Field Name");
        declareColumn(tableOutputMaps,
                100,
                "Result column");

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.heightHint = 100;
        tableOutputMaps.setLayoutData(gd);
        tableOutputMaps.setVisible(false);

        tableOutputMaps.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {

                handleOutputMapTableItemSelected();
            }
        });

        tableOutputMaps.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                handleOutputMapEditQuery();
            }
        });

        tableOutputMaps.redraw();
        tableOutputMaps.setVisible(true);
        // Same 80-pixel height hint as the input table.
        setTableVisibleStatus(tableOutputMaps, false);
        putControl("tableOutputMaps", tableOutputMaps, type);
        // add output mapping button
        outMappingButton = new Button(container, SWT.PUSH);
        outMappingButton.setText("New");

        // Opens AddOutputMappingDialog for a new output mapping; enabled only when an id is set
        // and the group-by element is not empty.
        outMappingButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {

                handleNewOutputMapping();

            }

        });

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        outMappingButton.setLayoutData(gd);

        // edit output mapping button
        editButtonOutputMap = new Button(container, SWT.PUSH);
        editButtonOutputMap.setText("Edit");
        editButtonOutputMap.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleOutputMapEditQuery();
            }

        });
        // Enabled only once a row is selected; see handleOutputMapTableItemSelected.
        editButtonOutputMap.setEnabled(false);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        editButtonOutputMap.setLayoutData(gd);

        // delete output mapping button
        deleteButtonOutputMap = new Button(container, SWT.PUSH);
        deleteButtonOutputMap.setText("Delete");

        deleteButtonOutputMap.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {

                handleOutputMapDeleteQuery();

            }

        });

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        deleteButtonOutputMap.setLayoutData(gd);
        deleteButtonOutputMap.setEnabled(false);

        // Registered for every type, so outMappingButton is never null after updateControlObjects;
        // createListFromQueryConfig uses it without a check.
        putControl("outMappingButton", outMappingButton, type);
        putControl("editButtonOutputMap", editButtonOutputMap, type);
        putControl("deleteButtonOutputMap", deleteButtonOutputMap, type);

        // Empty one-column label that fills out the row before the closing separator.
        label = new Label(container, SWT.NONE);
        label.setText("");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
    }

    /**
     * Copies tmpConfigList into configList and pushes its values into the current type's widgets.
     * It selects the matching datasource, sets the text fields and rebinds the mapping lists. A
     * null argument leaves everything unchanged.
     */
    private void resetQueryData(List tmpConfigList) {
        if (tmpConfigList != null) {
            // The copy is shallow: the mapping lists in configList are the same objects as in
            // tmpConfigList.
            configList.clear();
            configList.addAll(tmpConfigList);

            // Set the data source id
            String sourceId = tmpConfigList
                    .get(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID).toString();
            // An id that is not in the combo, such as a datasource removed since the query was
            // saved, falls back to the first entry.
            int i = dataSourceIdCombo.indexOf(sourceId);
            if (i == -1) {
                // If no data source was found, select the first
                i = 0;
            }
            // Re-selects only when the index differs. This method is also reached from the combo's
            // own modify handler through updateControlObjects, so the guard avoids re-selecting
            // the entry already shown.
            if (dataSourceIdCombo.getSelectionIndex() != i) {
                dataSourceIdCombo.select(i);
            }

            // Each setText below fires a modify listener that calls createListFromQueryConfig,
            // which rewrites configList slots 0-4 (and 8-10 for Excel) from widgets that are not
            // filled yet. That is why every value here is read from tmpConfigList and never from
            // configList.
            if (tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID) != null)
                queryIDText.setText((String) tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID));
            // if datasource is rdbms query is the sql query
            if ((dataSource.getDataSourceType() == DataSourceType.RDBMS)
                    || (dataSource.getDataSourceType() == DataSourceType.JNDI)) {
                // Only RDBMS and JNDI panels have a SQL box, so the stored statement is loaded
                // only for them.
                if (tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY) != null)
                    sqlStatementText.setText((String) tmpConfigList
                            .get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY));
            } else if (dataSource.getDataSourceType() == DataSourceType.EXCEL) {
                // Each Excel field is set only when its stored value is non-null; missing entries
                // keep the field's current text.
                if (tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_WORKBOOK_NAME) != null) {
                    workbookNameText.setText(tmpConfigList.get(
                            WSO2DataserviceWizardStepTwo.SQLQUERY_WORKBOOK_NAME)
                            .toString());
                }
                if (tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_START_READ) != null)
                    startReadFromText.setText(tmpConfigList.get(
                            WSO2DataserviceWizardStepTwo.SQLQUERY_START_READ).toString());
                if (tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_ROWS_TO_READ) != null)
                    rowsToReadText.setText(tmpConfigList.get(
                            WSO2DataserviceWizardStepTwo.SQLQUERY_ROWS_TO_READ).toString());
                // The stored value is lower case (from excelHeaderChanged), while the combo's
                // items are TRUE and FALSE; the upper-cased set at the end of this method is the
                // one that matches an item.
                if (tmpConfigList.get(
                        WSO2DataserviceWizardStepTwo.SQLQUERY_HEADERS) != null)
                    excelHeaderCombo.setText(tmpConfigList.get(
                            WSO2DataserviceWizardStepTwo.SQLQUERY_HEADERS)
                            .toString());
            }

            // These three fields exist on every panel, so they are filled for every type.
            if (tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_NAME_SPACE) != null)
                rowNamespaceText.setText((String) tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_NAME_SPACE));
            if (tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT) != null)
                groupByElementText.setText((String) tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT));
            if (tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_ROW_NAME) != null)
                rowNameText.setText((String) tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_ROW_NAME));

            // Rebinds the working lists to the ones held in the loaded configuration, so later
            // adds and deletes change those lists.
            inputMapList = (List) tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_INPUT_MAPS);
            outputMapList = (List) tmpConfigList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OUTPUT_MAPS);

            // Checked because CSV and Excel panels have no input table, and getControl left the
            // field null.
            if (tableInputMaps != null)
                updateTable(tableInputMaps, inputMapList);
            if (tableOutputMaps != null)
                updateTable(tableOutputMaps, outputMapList);

            // Runs for any type whose panel registered a header combo. Upper-casing turns "true"
            // into "TRUE" so it matches the read-only combo's items.
            if (excelHeaderCombo != null)
                excelHeaderCombo.setText(tmpConfigList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_HEADERS)
                        .toString().toUpperCase());
        }
    }

    /**
     * Opens the output mapping dialog with no existing row. It passes the datasource and the
     * current SQL slot, and appends the result when the user presses OK. For Excel and CSV the SQL
     * slot is whatever configList holds, often the empty string.
     */
    private void handleNewOutputMapping() {
        AddOutputMappingDialog addOutputMappingDialog = new AddOutputMappingDialog(
                getShell(), null, dataSource, configList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY).toString());
        addOutputMappingDialog.create();
        // The size is set after create(), when the shell exists, and before open() shows it.
        addOutputMappingDialog.getShell().setSize(500, 350);
        addOutputMappingDialog.open();

        // Index -1 is out of range, so setMappingData always appends here.
        if (addOutputMappingDialog.getReturnCode() == OK) {
            setMappingData(outputMapList, -1, addOutputMappingDialog.getMappingData());
            updateTable(tableOutputMaps, outputMapList);
        }
    }

    /**
     * Looks the datasource up again by id and, for RDBMS, attaches SQL content assist to
     * sqlStatementText. Proposals come from DBContentProposalProvider built on the connection data
     * and pop up on Ctrl+Space or after typing a dot. The datasource id is then written into
     * configList.
     */
    private void setupDataSource() {
        PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault()
                .getPersistentDSContext();
        // When the id is unknown to the plugin's context, nothing below runs and the datasource
        // slot is left as it was.
        WSO2DataSource wso2DataSource = dsContext.getDataSource(dataSource
                .getDataSourceId());
        if (wso2DataSource != null) {

            // JNDI datasources share the SQL panel layout but get no content assist.
            if (wso2DataSource.getDataSourceType() == DataSourceType.RDBMS) {

                DBConnection dbConnectionData = wso2DataSource
                        .getDBConnectionData();

                // The adapter stays bound to the SQL box it was created on; later RDBMS selections
                // only swap in a provider for the new connection.
                if (adapter == null) {
                    // doesnt create a new proposal adapter if it has already
                    // done one
                    adapter = new ContentProposalAdapter(sqlStatementText,
                            new StyledTextContentAdaptor(),
                            new DBContentProposalProvider(dbConnectionData),
                            KeyStroke.getInstance(SWT.CTRL, ' '), ".".toCharArray());
                } else {
                    // Replacing the provider makes proposals follow a newly selected RDBMS
                    // datasource without adding a second adapter to the text box.
                    adapter.setContentProposalProvider(new DBContentProposalProvider(
                            dbConnectionData));
                }

            }
            // The slot holds the datasource's own id as stored in the context, not the combo text.
            configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_DATASOURCE_ID, dataSource.getDataSourceId());
        }
    }

    /**
     * Empties the combo first, so calling this again does not duplicate the two items.
     */
    private void loadExcelHeaderCombo() {
        excelHeaderCombo.removeAll();
        excelHeaderCombo.add("TRUE");
        excelHeaderCombo.add("FALSE");
    }

    /**
     * Opens the input parameter dialog for a new row and, on OK, appends its data to inputMapList
     * and rebuilds the input table.
     */
    private void handleNewInputMapping() {
        AddInputParamDialog addInputParamDialog = new AddInputParamDialog(
                getShell(), null);
        addInputParamDialog.create();
        addInputParamDialog.getShell().setSize(500, 350);
        addInputParamDialog.open();

        if (addInputParamDialog.getReturnCode() == OK) {
            // Index -1 means append; the new row goes to the end of the table.
            setMappingData(inputMapList, -1, addInputParamDialog.getMappingData());
            updateTable(tableInputMaps, inputMapList);

        }
    }

    /**
     * Adds nothing to the default cancel; configList changes are not sent to the parent page.
     */
    protected void cancelPressed() {

        super.cancelPressed();
    }

    /**
     * Validates with message boxes, stopping at the first error. Only a fully valid form closes
     * the dialog and sends configList to the parent page.
     */
    protected void okPressed() {
        if (isAllDataValid(true)) {
            // Closing first is fine because configChanged reads only configList and parentPage,
            // not any widget.
            super.okPressed();
            configChanged();
        }
    }

    /**
     * Modal box with a single OK button; blocks until dismissed.
     */
    private void showMsg(String msg) {
        MessageBox messageBox = new MessageBox(getShell(), SWT.OK);
        messageBox.setMessage(msg);
        messageBox.open();
    }

    /**
     * Stores configList on the parent page under its query id, then tells the page its
     * configuration changed. Any exception is printed and swallowed, so the dialog still counts as
     * closed with OK.
     */
    private void configChanged() {
        try {

            // The whole list object is handed over, including the shared input and output mapping
            // lists.
            parentPage.setQueryData(configList.get(
                            WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString(), configList);

            parentPage.configChanged();

        } catch (Exception e) {
            // The stack trace is only printed; the caller gets no sign that storing failed.
            e.printStackTrace();
        }
    }

    /**
     * Applies three formatter passes to the SQL box in turn: keyword words, string literals, then
     * parentheses.
     */
    private void setQueryTextStyles() {

        StyledTextSQLFormatter.setWordFormatting(sqlStatementText, getShell());
        StyledTextSQLFormatter.setStringTypeFormatting(sqlStatementText,
                getShell());

        StyledTextSQLFormatter.setParenthesisFormatting(sqlStatementText,
                getShell());

    }

    /**
     * Copies the current widgets into configList, with each value trimmed, and then sets the
     * mapping buttons and the id message. Which buttons are enabled depends on whether the id is
     * empty, new, or already used. It then re-marks invalid fields without popups. Every text
     * field's modify listener calls it, so configList always tracks the form.
     */
    private void createListFromQueryConfig() {
        // The id field exists on every panel, so it is read for every type.
        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID, queryIDText.getText()
                .trim());

        // Only the fields of the current type's panel are read; slots of other types keep whatever
        // they held.
        if ((dataSource.getDataSourceType() == DataSourceType.RDBMS) 
                || (dataSource.getDataSourceType() == DataSourceType.JNDI)) {
            configList.set(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY,
                    sqlStatementText.getText().trim());
        } else if (dataSource
                .getDataSourceType() == DataSourceType.EXCEL) {
            configList.set(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_WORKBOOK_NAME,
                    workbookNameText.getText().trim());
            configList.set(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_START_READ, startReadFromText
                            .getText().trim());
            configList.set(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_ROWS_TO_READ,
                    rowsToReadText.getText().trim());

        }

        // These three fields exist on every panel, so they are always read.
        configList.set(
                WSO2DataserviceWizardStepTwo.SQLQUERY_NAME_SPACE, rowNamespaceText.getText()
                        .trim());
        configList.set(
                WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT, groupByElementText.getText()
                        .trim());
        configList.set(
                WSO2DataserviceWizardStepTwo.SQLQUERY_ROW_NAME, rowNameText.getText().trim());

        // remember the query list in configList remains the same as inputMapList

        if (isQueryIDAlreadyPresent(
                configList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString())) {
            // Null for CSV and Excel, whose panels have no input mapping section.
            if (inputMappingButton != null) {
                // An id that is already present is the query's own id in edit mode (mapping
                // allowed) and a clash in add mode (mapping blocked).
                inputMappingButton.setEnabled(isEditMode);
            }
            // Example: adding a query with an id the page already has shows "Query ID already
            // exists." and disables both New buttons.
            if (isEditMode)
                labelMessage.setText("");
            else
                labelMessage.setText("Query ID already exists.");

            // enable output mapping when group by element is not empty
            outMappingButton
                    .setEnabled(isEditMode
                            && !configList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT)
                                    .toString().equals(""));
        } else {
            // Reached for an empty id or one not yet used by the page.
            labelMessage.setText("");
            // With no id both New buttons are off. With a new id such as "q1", input New is on and
            // output New is on only if a group-by element is entered.
            if (configList.get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString()
                    .equals("")) {
                // no query id. disable both buttons
                if (inputMappingButton != null) {
                    inputMappingButton.setEnabled(false);
                }
                outMappingButton.setEnabled(false);
            } else {
                // new query id. enable input mapping button
                if (inputMappingButton != null) {
                    inputMappingButton.setEnabled(true);
                }
                // enable output mapping when group by element is not empty
                outMappingButton.setEnabled(!configList
                        .get(WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT).toString().equals(""));
            }
        }

        // false means fields are only coloured and given tooltips; no message box appears while
        // typing.
        isAllDataValid(false);
    }

    /**
     * Stores the header choice lower-cased, e.g. TRUE becomes "true"; resetQueryData upper-cases
     * it again when reloading.
     */
    private void excelHeaderChanged() {

        configList.set(WSO2DataserviceWizardStepTwo.SQLQUERY_HEADERS, excelHeaderCombo
                .getText().toLowerCase());
    }

    /**
     * Reports whether queryId is among the parent page's query ids; the empty string is never
     * reported as present.
     */
    private boolean isQueryIDAlreadyPresent(String queryId) {
        if (queryId.equals(""))
            return false;

        // The list is fetched once and cached, so ids the page adds while this dialog is open are
        // not seen.
        if (tmpQIDList == null) {
            tmpQIDList = parentPage.getQueryIdList();
        }
        return tmpQIDList.indexOf(queryId) >= 0;
    }

    /**
     * Returns configList itself, so changes the caller makes go into the dialog's working list.
     */
    public List getQueryList() {

        return configList;

    }

    /**
     * Marks a control invalid with a pale red background and puts the reason in its tooltip.
     */
    private void setControlErrorState(Control control, String msg) {
        control.setBackground(new Color(getShell().getDisplay(), 244, 229, 229));
        control.setToolTipText(msg);
    }

    /**
     * Restores a white background and clears the tooltip set by setControlErrorState.
     */
    private void setControlClearState(Control control) {
        control.setBackground(new Color(getShell().getDisplay(), 255, 255, 255));
        control.setToolTipText("");
    }

    /**
     * Checks the id, the type-specific required fields, group-by element, row name and namespace
     * in that order. With isShowErrorAsMsg true it shows the first failure in a message box and
     * returns false at once. Otherwise it marks every failing field and returns true only if no
     * check failed. CSV has no type-specific checks.
     */
    private boolean isAllDataValid(Boolean isShowErrorAsMsg) {
        String msg = null;
        // check for query id
        String validateString = configList.get(
                WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString().trim();
        // The id is trimmed before the check, so an id of only spaces counts as missing.
        if (validateString.equals("")) {
            msg = "Query id is required.";
            if (isShowErrorAsMsg) {
                showMsg(msg);
                return false;
            }
            // In silent mode the field is marked and checking goes on, so later fields get marked
            // too.
            setControlErrorState(queryIDText, msg);
        } else if (!isEditMode && parentPage.getQueryData(validateString) != null) {
            // Only in add mode: an edited query's own id always exists on the parent page and must
            // not count as a clash.
            msg = "Query Id '" + validateString + "' already present.";
            if (isShowErrorAsMsg) {
                showMsg(msg);
                return false;
            }
            setControlErrorState(queryIDText, msg);
        } else {
            setControlClearState(queryIDText);
        }

        // RDBMS and JNDI need a non-blank SQL statement.
        if ((dataSource.getDataSourceType() == DataSourceType.RDBMS) || 
                (dataSource.getDataSourceType() == DataSourceType.JNDI)) {
            validateString = configList
                    .get(WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY).toString();
            if (validateString.trim().equals("")) {
                msg = "Sql statement is required.";
                if (isShowErrorAsMsg) {
                    showMsg(msg);
                    return false;
                }

                setControlErrorState(sqlStatementText, msg);
            } else {
                setControlClearState(sqlStatementText);
            }
        } else if (dataSource
                .getDataSourceType() == DataSourceType.EXCEL) {
            // Excel needs workbook name, start row and rows to read to be non-blank; their
            // contents are not parsed as numbers here.
            validateString = configList.get(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_WORKBOOK_NAME).toString();
            if (validateString.trim().equals("")) {
                msg = "Workbook name is required.";
                if (isShowErrorAsMsg) {
                    showMsg(msg);
                    return false;
                }
                setControlErrorState(workbookNameText, msg);
            } else {
                setControlClearState(workbookNameText);
            }
            
            validateString = configList.get(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_START_READ).toString();
            if (validateString.trim().equals("")) {
                msg = "Start reading row number is required.";
                if (isShowErrorAsMsg) {
                    showMsg(msg);
                    return false;
                }
                setControlErrorState(startReadFromText, msg);
            } else {
                setControlClearState(startReadFromText);
            }
            
            validateString = configList.get(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_ROWS_TO_READ).toString();
            if (validateString.trim().equals("")) {
                msg = "Rows to read is required.";
                if (isShowErrorAsMsg) {
                    showMsg(msg);
                    return false;
                }
                setControlErrorState(rowsToReadText, msg);
            } else {
                setControlClearState(rowsToReadText);
            }
        }

        // check for group by element
        validateString = configList.get(
                WSO2DataserviceWizardStepTwo.SQLQUERY_ELEMENT).toString();
        // Group-by element is required and must also pass the parent page's XML tag check.
        if (validateString.trim().equals("")) {
            msg = "Group by element is required.";
            if (isShowErrorAsMsg) {
                showMsg(msg);
                return false;
            }
            setControlErrorState(groupByElementText, msg);
        } else if (!WSO2DataserviceWizardStepTwo
                .isStringValidXmlTag(validateString)) {
            // Example text: "Group by element string 'my row' is not a valid xml tag string." when
            // the page's check rejects the value.
            msg = "Group by element string '" + validateString + "' is not a valid xml tag string.";
            if (isShowErrorAsMsg) {
                showMsg(msg);
                return false;
            }

            setControlErrorState(groupByElementText, msg);
        } else {
            setControlClearState(groupByElementText);
        }

        // check for row name
        validateString = configList.get(
                WSO2DataserviceWizardStepTwo.SQLQUERY_ROW_NAME).toString();
        if (validateString.trim().equals("")) {
            msg = "Row name is required.";
            if (isShowErrorAsMsg) {
                showMsg(msg);
                return false;
            }
            setControlErrorState(rowNameText, msg);
        } else if (!WSO2DataserviceWizardStepTwo
                .isStringValidXmlTag(validateString)) {
            msg = "Row name string '" + validateString + "' is not a valid xml tag string.";
            if (isShowErrorAsMsg) {
                showMsg(msg);
                return false;
            }
            setControlErrorState(rowNameText, msg);
        } else {
            setControlClearState(rowNameText);
        }

        // check for row namespace
        validateString = configList
                .get(WSO2DataserviceWizardStepTwo.SQLQUERY_NAME_SPACE).toString();
        // An empty namespace is allowed and clears any earlier mark; a non-empty one must pass the
        // page's namespace check.
        if (!validateString.trim().equals("")) {
            if (!WSO2DataserviceWizardStepTwo
                    .isStringValidNameSpace(validateString)) {
                msg = "Row namespace string '" + validateString + "' is not a valid namespace string.";
                if (isShowErrorAsMsg) {
                    showMsg(msg);
                    return false;
                }

                setControlErrorState(rowNamespaceText, msg);
            } else {
                setControlClearState(rowNamespaceText);
            }
        } else {
            setControlClearState(rowNamespaceText);
        }

        // msg is set by every failed check and never reset, so any failure anywhere makes this
        // false.
        return msg == null;
    }

    /**
     * Appends one column with a fixed pixel width and header text.
     */
    private void declareColumn(Table table, int width, String colName) {
        TableColumn column;
        column = new TableColumn(table, SWT.NONE);
        column.setWidth(width);
        column.setText(colName);
    }

    /**
     * Edit and Delete are enabled exactly when a row is selected; also called after a delete so
     * they follow the new selection.
     */
    private void handleInputMapTableItemSelected() {

        editButtonInputMap
                .setEnabled(tableInputMaps.getSelectionIndex() != -1);
        deleteButtonInputMap
                .setEnabled(tableInputMaps.getSelectionIndex() != -1);
    }

    /**
     * Same rule as the input table, for the output mapping buttons.
     */
    private void handleOutputMapTableItemSelected() {

        editButtonOutputMap
                .setEnabled(tableOutputMaps.getSelectionIndex() != -1);
        deleteButtonOutputMap
                .setEnabled(tableOutputMaps.getSelectionIndex() != -1);

    }

    /**
     * Rebuilds the table rows from fillItems, where each item is a List read by the SQLQUERY_IMAP_
     * or SQLQUERY_OMAP_ constants, and restores the previous selection. Which layout a row gets is
     * decided by comparing tbl with tableInputMaps.
     */
    private void updateTable(Table tbl, List fillItems) {

        if (fillItems != null) {
            int queryCount = fillItems.size();
            // Read before removeAll, which clears the selection.
            int indexSelected = tbl.getSelectionIndex();

            // Rows are recreated from scratch on every call, so the table always mirrors the list
            // order.
            tbl.removeAll();
            TableItem[] items;

            if (queryCount > 0) {
                items = new TableItem[queryCount];
                for (int i = 0; i < queryCount; i++) {
                    items[i] = new TableItem(tbl, SWT.NONE);
                    List iMapItem = (List) fillItems.get(i);
                    // Identity comparison: only the current input table gets the two-column name
                    // and SQL-type layout; any other table gets three output columns.
                    if (tbl == tableInputMaps) {
                        items[i].setText(new String[] {
                                iMapItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME).toString(),
                                iMapItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_SQL_TYPE).toString() });

                    } else {
                        items[i].setText(new String[] {
                                iMapItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_TYPE).toString(),
                                iMapItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_OUT_FIELD).toString(),
                                iMapItem.get(WSO2DataserviceWizardStepTwo.SQLQUERY_OMAP_SQL_COL).toString() });
                    }
                }

                // Clamps the old selection to the new row count. Example: three rows with index 2
                // selected, one deleted, gives queryCount 2, so index 2 becomes 1 and the last row
                // stays selected.
                if (indexSelected > queryCount - 1)
                    indexSelected = queryCount - 1;

                tbl.setSelection(indexSelected);
            }

            tbl.redraw();
        }

        // Runs after the null check, so fillItems is dereferenced here even when the block above
        // was skipped.
        setTableVisibleStatus(tbl, fillItems.size() > 0);
    }

    /**
     * Opens the input parameter dialog on the selected row's List; nothing happens without a
     * selection. Double-clicking a row calls this too.
     */
    private void handleInputMapEditQuery() {
        if (tableInputMaps.getSelectionIndex() >= 0) {
            AddInputParamDialog addInputParamDialog = new AddInputParamDialog(
                    getShell(), (List) inputMapList.get(tableInputMaps
                            .getSelectionIndex()));
            addInputParamDialog.create();
            addInputParamDialog.getShell().setSize(500, 350);
            addInputParamDialog.open();
            // No setMappingData call follows, so the rebuilt table shows whatever the row's List
            // holds after the dialog closes.
            if (addInputParamDialog.getReturnCode() == OK) {
                updateTable(tableInputMaps, inputMapList);
            }
        }
    }

    /**
     * Edits the selected output row in AddOutputMappingDialog, passing the datasource and current
     * SQL slot as when adding; on OK only the table is rebuilt.
     */
    private void handleOutputMapEditQuery() {
        if (tableOutputMaps.getSelectionIndex() >= 0) {
            AddOutputMappingDialog addOutputMappingDialog = new AddOutputMappingDialog(
                    getShell(), (List) outputMapList.get(tableOutputMaps
                            .getSelectionIndex()), dataSource, configList.get(
                            WSO2DataserviceWizardStepTwo.SQLQUERY_QUERY).toString());
            addOutputMappingDialog.create();
            addOutputMappingDialog.getShell().setSize(500, 350);
            addOutputMappingDialog.open();
            if (addOutputMappingDialog.getReturnCode() == OK) {
                updateTable(tableOutputMaps, outputMapList);
            }
        }
    }

    /**
     * Deletes the selected input mapping after a Yes/No confirmation. The warning is stronger when
     * an operation on the next page uses the mapping. On Yes, the mapping is removed from those
     * operations and then from inputMapList.
     */
    private void handleInputMapDeleteQuery() {
        if (tableInputMaps.getSelectionIndex() >= 0) {
            MessageBox messageBox = new MessageBox(getShell(), SWT.YES | SWT.NO);
            
            String queryId = configList.get(
                    WSO2DataserviceWizardStepTwo.SQLQUERY_QUERYID).toString();
            // The mapping name is read before anything is removed, while the selected index still
            // points at the row.
            String mappingName = ((List)inputMapList.get(tableInputMaps.getSelectionIndex())).get(WSO2DataserviceWizardStepTwo.SQLQUERY_IMAP_NAME).toString();
            // Checks operations tied to this query id only; a mapping of the same name under
            // another query does not count.
            boolean isMappingUsedElsewhere = isInputMappingUsedinOperations(queryId, mappingName);
            
            if (isMappingUsedElsewhere){
                messageBox.setMessage("The selected input mapping is used in a query operation defined in the next page. Are you sure you want to remove the input mapping?");
            } else {
                messageBox.setMessage("Are you sure you want to remove the selected input mapping?");
            }
            if (messageBox.open() == SWT.YES) {

                // Remove the mapping details from operationToUIMapping
                if (isMappingUsedElsewhere) {
                    // Operation references are cleared before the row is removed; the same query
                    // id and name are used for both steps.
                    removeMappingDetailsFromOperationId(queryId, mappingName);
                }
                // Removes by the table's selected index, which matches the list index because
                // updateTable builds rows in list order.
                removeQueryData(inputMapList, tableInputMaps
                        .getSelectionIndex());
                updateTable(tableInputMaps, inputMapList);
                // Re-evaluates Edit and Delete, since the selection may now be empty or on another
                // row.
                handleInputMapTableItemSelected();
            }
        }
    }

    /**
     * Deletes the selected output mapping after confirmation; operations on the next page are not
     * checked, unlike input mappings.
     */
    private void handleOutputMapDeleteQuery() {
        if (tableOutputMaps.getSelectionIndex() >= 0) {
            MessageBox messageBox = new MessageBox(getShell(), SWT.YES | SWT.NO);
            messageBox
                    .setMessage("Are you sure you want to remove the selected output mapping?");
            if (messageBox.open() == SWT.YES) {
                removeQueryData(outputMapList, tableOutputMaps
                        .getSelectionIndex());
                updateTable(tableOutputMaps, outputMapList);
                handleOutputMapTableItemSelected();
            }
        }
    }

    /**
     * Assigns true to visible first, so every call shows the table and sets an 80-pixel height
     * hint; the table's layout data must already be a GridData.
     */
    private void setTableVisibleStatus(Table tbl, boolean visible) {
        visible =true;
        tbl.setVisible(visible);
        if (visible) {
            ((GridData) tbl.getLayoutData()).heightHint = 80;
        } else {
            ((GridData) tbl.getLayoutData()).heightHint = 0;
        }
    }

    /**
     * Replaces the row at index when index lies in 0..size-1, otherwise appends, and returns the
     * index used. Example: size 2, index 1 replaces row 1 and returns 1; index -1 or 5 appends and
     * returns 2.
     */
    public int setMappingData(List mapList, int index, List data) {
        if (index >= 0 && index <= mapList.size() - 1) {
            mapList.set(index, data);
        } else {
            mapList.add(data);
            index = mapList.size() - 1;
        }
        return index;
    }

    /**
     * Removes the row at index; an out-of-range index, including -1 for no selection, leaves the
     * list unchanged.
     */
    public void removeQueryData(List mapList, int index) {
        if (index >= 0 && index < mapList.size()) {
            mapList.remove(index);
        }
    }
    
 /**
  * Walks all operations known to the persistent context and reports whether any one bound to
  * queryId has mappingName in its mapping table. It returns on the first match, and returns false
  * when there is no operation data.
  */
 public boolean isInputMappingUsedinOperations(String queryId, String mappingName) {
        
        PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        
        // Operation data belongs to the plugin-wide context, not to this dialog or its parent
        // page.
        List operationToUIMapping = dsContext.getOperationData();
        if(operationToUIMapping == null)
            return false;
        
        // The static helpers of the third wizard step decode the operation list: first the ids,
        // then each operation's data list.
        List opIds = WSO2DataserviceWizardStepThree.getOperationIdList(operationToUIMapping);
        
        for (int i = 0; i < opIds.size(); i++){
            List opData = WSO2DataserviceWizardStepThree.getOperationData(operationToUIMapping, opIds.get(i).toString());
            // Position 1 of an operation's data is compared with the query id as a string.
            if (opData.get(1).toString().equals(queryId)) {
                // Position 2 is cast to a HashMap keyed by input mapping name.
                HashMap mappings = (HashMap)opData.get(2);
                if (mappings.containsKey(mappingName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Removes the mapping from the uimapping of the specified query
     * @param queryId id of the querys
     * @param mappingName mapping name
     */
    public void removeMappingDetailsFromOperationId(String queryId, String mappingName){
        
        // Same walk as isInputMappingUsedinOperations, but it does not stop at the first match:
        // the key is removed from every operation bound to queryId.
        PersistentDSContext dsContext = WSO2DataservicePlugin.getDefault().getPersistentDSContext();
        
        List operationToUIMapping = dsContext.getOperationData();
        if(operationToUIMapping == null)
            return;
        
        List opIds = WSO2DataserviceWizardStepThree.getOperationIdList(operationToUIMapping);
        
        // Each operation's data is fetched again by id, so removals go into the maps returned by
        // getOperationData.
        for (int i = 0; i < opIds.size(); i++){
            List opData = WSO2DataserviceWizardStepThree.getOperationData(operationToUIMapping, opIds.get(i).toString());
            if (opData.get(1).toString().equals(queryId)) {
                HashMap mappings = (HashMap)opData.get(2);
                // The containsKey check means operations without this mapping are left untouched.
                if (mappings.containsKey(mappingName)) {
                    mappings.remove(mappingName);
                }
            }
        }
        
        return;
    }
}
