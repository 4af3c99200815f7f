/*
 * Edits the JNDI settings of one data source (context class, provider URL, resource name,
 * username, password) and on OK writes them to the data source and into the data service
 * configuration text. A cloned connection object is kept in step with the five text fields by
 * createListFromJNDIConfig, which also rebuilds configList. okPressed checks the three required
 * values, closes the dialog and passes the clone to the data source. configChanged then swaps this
 * source's config element in the context's configuration before refreshing the wizard page.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.WSO2DataservicePlugin;
import org.wso2.ws.dataservice.ide.context.PersistentDSContext;
import org.wso2.ws.dataservice.ide.data.JNDIConnection;
import org.wso2.ws.dataservice.ide.data.WSO2DataSource;
import org.wso2.ws.dataservice.ide.util.DataServiceXMLUtil;
import org.wso2.ws.dataservice.ide.wizard.WSO2DataserviceWizardStepOne;

public class JNDIConfigurationDialog extends Dialog {
    
    private Text jndiClassText;
    private Text providerURLText;
    private Text resourceNameText;
    private Text userNameText;
    private Text passwordText;
    
    /**
     * Shared plugin context; configChanged reads its current configuration text.
     */
    private PersistentDSContext dsContext = WSO2DataservicePlugin
    .getDefault().getPersistentDSContext();
    
    private WSO2DataserviceWizardStepOne parentPage;
    
    /**
     * Five {property name, raw text} rows in a fixed order, recreated on every edit of any field.
     */
    private List configList;
    
    private String dataSourceId;
    
    private JNDIConnection jndiConnectionData;
    
    private WSO2DataSource defaultDataSource;
    
    public JNDIConfigurationDialog(Shell parentShell,
            WSO2DataserviceWizardStepOne page, WSO2DataSource dataSource) {
        super(parentShell);
        parentPage = page;
        defaultDataSource = dataSource;
        // All edits land on this clone. The data source is only updated through setData in
        // okPressed, leaving it unchanged on Cancel.
        jndiConnectionData = (JNDIConnection) dataSource.getJNDIConnectionData().clone();
        dataSourceId = dataSource.getDataSourceId();
    }

    protected Control createDialogArea (Composite parent) {
        
        Composite container = (Composite) super.createDialogArea (parent);
        getShell ().setText ("JNDI Configuration");
        GridLayout layout = new GridLayout ();
        container.setLayout (layout);
        
        // Three columns: the heading and the separator span all three, and each field label takes
        // one column and its text field two.
        layout.numColumns = 3;
        layout.verticalSpacing = 10;
        
        Label label = new Label (container, SWT.NONE);
        label.setText ("JNDI Data Source Configuration");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        
        label = new Label (container, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        label.setLayoutData(gd);
        
        label = new Label (container, SWT.NONE);
        label.setText ("JNDI Context Class *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData (gd);
        
        jndiClassText = new Text (container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        jndiClassText.setLayoutData(gd);
        // Each field is filled before its listener is added, so filling the form fires no modify
        // events.
        jndiClassText.setText(jndiConnectionData.getContextClass());
        jndiClassText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromJNDIConfig();
            }
        });
        
        label = new Label (container, SWT.NONE);
        label.setText ("Provider URL *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData (gd);
        
        providerURLText = new Text (container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        providerURLText.setLayoutData(gd);
        providerURLText.setText(jndiConnectionData.getProviderUrl());
        providerURLText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromJNDIConfig();
            }
        });
        
        label = new Label (container, SWT.NONE);
        label.setText ("Resource Name *");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData (gd);
        
        resourceNameText = new Text (container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        resourceNameText.setLayoutData(gd);
        resourceNameText.setText(jndiConnectionData.getResourceName());
        resourceNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromJNDIConfig();
            }
        });

        label = new Label (container, SWT.NONE);
        label.setText ("Username");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData (gd);
        
        userNameText = new Text (container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        userNameText.setLayoutData(gd);
        userNameText.setText(jndiConnectionData.getUsername());
        userNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromJNDIConfig();
            }
        });        

        label = new Label (container, SWT.NONE);
        label.setText ("Password");
        gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData (gd);
        
        passwordText = new Text (container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        passwordText.setLayoutData(gd);
        passwordText.setText(jndiConnectionData.getPassword());
        passwordText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                createListFromJNDIConfig();
            }
        });        

        // Needed because the initial setText calls fired no listener. Without it, configList would
        // stay null until the user typed.
        createListFromJNDIConfig();
        
        return container;
    }
     
    protected void cancelPressed() {

        super.cancelPressed();
    }

    protected void okPressed() {
        // When validation fails nothing is closed or written, so the user can correct the form.
        if (isAllDataValid()) {
            // super.okPressed closes the dialog. The later steps read only the clone and
            // configList, which were captured while the widgets were alive.
            super.okPressed();
            defaultDataSource.setData(jndiConnectionData);
            configChanged();   
        }

    }
    
    private void configChanged() {
        try {
            OMElement root = DataServiceXMLUtil.getOMDocFromString(dsContext.getDSConfig());
            OMElement element = DataServiceXMLUtil.createConfigElement(configList, dataSourceId);
            // Only direct children of the root are scanned, and only those named config are
            // compared.
            Iterator children = root.getChildElements();
            while (children.hasNext()) {
                OMElement node = (OMElement)children.next();
                if(node.getLocalName().equals("config")) {
                    String id = node.getAttributeValue(new QName("id"));
                    // "[Default]" selects the config element that has no id attribute. Other ids
                    // compare case-insensitively, so "jndi1" matches id="JNDI1". The loop stops at
                    // the first match, and the new element is appended after the remaining
                    // children whether or not one was removed.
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
            // Any parse or serialization failure is only printed. The page keeps its old config
            // text while the dialog is already closed.
            e.printStackTrace();
        }
    }

    private void createListFromJNDIConfig() {
        configList = new ArrayList();
        // configList keeps the raw field text while the connection object below gets trimmed
        // values, so " a " goes to the config as " a " but is stored as "a".
        configList.add(new String[] { "jndi_context_class", jndiClassText.getText()});
        configList.add(new String[] { "jndi_provider_url", providerURLText.getText()});
        configList.add(new String[] { "jndi_resource_name", resourceNameText.getText()});
        configList.add(new String[] { "jndi_username", userNameText.getText()});
        configList.add(new String[] { "jndi_password", passwordText.getText()});
        
        // All five fields are copied on any single edit, so after each edit the clone matches
        // every field at once.
        jndiConnectionData.setContextClass(jndiClassText.getText().trim());
        jndiConnectionData.setProviderUrl(providerURLText.getText().trim());
        jndiConnectionData.setResourceName(resourceNameText.getText().trim());
        jndiConnectionData.setUsername(userNameText.getText().trim());
        jndiConnectionData.setPassword(passwordText.getText().trim());
    }
    
    private boolean isAllDataValid() {
        // Checks run in the order context class, provider URL, resource name, and the first empty
        // one shows its message and keeps the dialog open. Username and password may be empty.
        // Values are already trimmed, so input of only blanks fails.
        String validateString = jndiConnectionData.getContextClass();
        if (validateString.equals("")) {
            showMsg("Context class is required.");
            return false;
        } 
        validateString = jndiConnectionData.getProviderUrl();
        if (validateString.equals("")) {
            showMsg("Provider url is required.");
            return false;
        }
        validateString = jndiConnectionData.getResourceName();
        if (validateString.equals("")) {
            showMsg("Resource name is required.");
            return false;
        }
        return true;
    }

    private void showMsg(String msg) {
        // OK-only message box parented to this dialog's shell, used for the validation messages.
        MessageBox messageBox = new MessageBox(getShell(), SWT.OK);
        messageBox.setMessage(msg);
        messageBox.open();
    }
}
