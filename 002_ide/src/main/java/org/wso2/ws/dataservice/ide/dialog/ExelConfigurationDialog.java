/*
 * Lets the user pick an Excel file path for one data source and, on OK, writes it back to that
 * data source and into the data service configuration text. The constructor works on a clone of
 * the source's Excel connection data. Each edit of the path field, and one explicit call after the
 * widgets are built, rebuilds configList and sets the clone's trimmed path. okPressed validates
 * that trimmed path, closes the dialog and hands the clone to the data source. It then replaces
 * the matching config element in the context's stored configuration and passes the pretty-printed
 * result to the wizard page.
 */
package org.wso2.ws.dataservice.ide.dialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.ExcelConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepOne;

public class ExelConfigurationDialog extends Dialog {

    private Text exelFilePath;

    private Button browseButton;

    private PersistentDSContext dsContext = WSO2DataservicePlugin
            .getDefault().getPersistentDSContext();

    private WSO2DataserviceWizardStepOne parentPage;

    /**
     * Rows of {property name, raw field text} fed to createConfigElement. A new list is built on
     * every path edit, so it follows the current field text.
     */
    private List configList;

    private String dataSourceId;

    private ExcelConnection excelConnectionData;

    private WSO2DataSource defaultDataSource;

    public ExelConfigurationDialog(Shell parentShell,
            WSO2DataserviceWizardStepOne page, WSO2DataSource dataSource) {
        super(parentShell);
        parentPage = page;
        defaultDataSource = dataSource;
        // Edits go to the object returned by clone(). The data source only receives it through
        // setData in okPressed, so Cancel hands nothing back.
        excelConnectionData = (ExcelConnection) dataSource.getExcelConnectionData().clone();
        dataSourceId = dataSource.getDataSourceId();
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        getShell().setText("Excel Configuration");
        GridLayout layout = new GridLayout();
        container.setLayout(layout);

        // Eight columns: the label takes one, the path field six and the Browse button one.
        layout.numColumns = 8;
        layout.verticalSpacing = 10;

        Label label = new Label(container, SWT.NONE);
        label.setText("Configuration \nExcel File Location :");
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        exelFilePath = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 6;
        exelFilePath.setLayoutData(gd);
        exelFilePath.setText(excelConnectionData.getExcelFilePath());
        exelFilePath.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromExcelConfig();
            }
        });

        browseButton = new Button(container, SWT.BORDER);
        browseButton.setText("Browse");
        gd = new GridData();
        gd.horizontalSpan = 1;
        browseButton.setLayoutData(gd);
        browseButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                 handleBrowse(parent.getShell());
            }
        });

        // The path was set before its listener existed, so no modify event fired. This call is
        // what fills configList and the clone's path when the user changes nothing.
        createListFromExcelConfig();

        return container;
    }

    private void handleBrowse(Shell parent) {
        FileDialog fileDialog = new FileDialog(parent);
        fileDialog.setText("Open");
        String[] filterExt = {
            "*.xls",
            "*.xlsx" };
        fileDialog.setFilterExtensions(filterExt);
        String selected = fileDialog.open();
        // null when the file dialog was cancelled
        if (selected != null) {
            exelFilePath.setText(selected);
        }
    }

    protected void cancelPressed() {
        super.cancelPressed();
    }

    protected void okPressed() {
        if (isAllDataValid()) {
            // super.okPressed closes the dialog. The steps after it use only configList and the
            // clone, not the disposed widgets.
            super.okPressed();
            defaultDataSource.setData(excelConnectionData);
            configChanged();   
        }

    }

    private void configChanged() {
        try {
            OMElement root = DataServiceXMLUtil.getOMDocFromString(dsContext.getDSConfig());
            OMElement element = DataServiceXMLUtil.createConfigElement(configList, dataSourceId);
            Iterator children = root.getChildElements();
            while (children.hasNext()) {
                OMElement node = (OMElement)children.next();
                if(node.getLocalName().equals("config")) {
                    String id = node.getAttributeValue(new QName("id"));
                    // A data source id of "[Default]" matches a config element with no id
                    // attribute. Any other id matches case-insensitively, e.g. "ds1" replaces
                    // id="DS1". Only the first match is detached, and the new element is appended
                    // at the end whether or not one was found.
                    if((dataSourceId.equalsIgnoreCase("[Default]") && id == null)
                            || dataSourceId.equalsIgnoreCase(id)) {
                        node.detach();
                        break;
                    }
                }
            }
            root.addChild(element);
            OutputStream xmlOutputStream = new ByteArrayOutputStream();
            root.serialize(xmlOutputStream);
            OutputStream stream = DataServiceXMLUtil.prettyPrintDSConfig(xmlOutputStream.toString());
            parentPage.refreshConfig(stream.toString());
        } catch (Exception e) {
            // On any failure the page is not refreshed, and the dialog has already closed.
            e.printStackTrace();
        }
    }

    private void createListFromExcelConfig() {
        configList = new ArrayList();
        configList.add(new String[] { "excel_datasource", exelFilePath.getText()});
        // The text is trimmed here but stored untrimmed in configList, so the two can differ by
        // surrounding spaces.
        excelConnectionData.setExcelFilePath(exelFilePath.getText().trim());
    }

    private boolean isAllDataValid() {
        String validateString = excelConnectionData.getExcelFilePath();
        // Tested against the trimmed path, so a field holding only spaces is rejected too.
        if (validateString.equals("")) {
            showMsg("Excel path is required.");
            return false;
        }
        return true;
    }

    private void showMsg(String msg) {
        MessageBox messageBox = new MessageBox(getShell(), SWT.OK);
        messageBox.setMessage(msg);
        messageBox.open();
    }
}
