/*
 * Prompts for a username and password, with a checkbox to save them, and exposes the entered
 * values through getters after the dialog closes. Callers set the message and any preset
 * credentials before opening, and createDialogArea fills the fields. Every edit of either field
 * copies both texts into the userName and password strings, so the getters keep working once the
 * widgets are disposed. The checkbox state is copied into saveCredentials on each selection.
 */
package org.wso2.ws.dataservice.ide.dialog;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.util.FontUtil;

public class PasswordBox extends Dialog {

    private Text nameText;

    private Text passwordText;
    
    private Button savePasswordButton;

    /**
     * userName and password default to empty strings. They serve both as the preset values shown
     * in the fields and as the results read by the getters.
     */
    private String userName = "";
    
    private String password = "";
    
    /**
     * Shown in the bold top label. Unlike the credentials it has no default, so setMessage should
     * be called before the dialog is opened.
     */
    private String msg;
    
    private Label lblMessage;
    
    /**
     * Stays false unless the checkbox is selected; the checkbox starts unchecked, matching this
     * value.
     */
    private boolean saveCredentials = false;

    public PasswordBox(Shell parentShell) {
        super(parentShell);
    }
    
    public void setMessage(String message) {
        msg = message;
    }
    
    public void setUserName(String value) {
        userName = value;
    }

    public void setPassword(String value) {
        password = value;
    }
    
    protected Control createDialogArea(final Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());

        GridLayout layout = new GridLayout();
        container.setLayout(layout);

        // Three columns: the message spans all three, and each caption takes one column and its
        // field two. The checkbox row starts with an empty caption so the box lines up under the
        // fields.
        layout.numColumns = 3;
        layout.verticalSpacing = 10;

        lblMessage = new Label(container, SWT.NONE);
        lblMessage.setFont(fontUtil.getArialBoldFont());
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        lblMessage.setLayoutData(gd);
        lblMessage.setText(msg);
       
        Label lbl = new Label(container, SWT.NONE);
        lblMessage.setFont(fontUtil.getArialBoldFont());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        lbl.setLayoutData(gd);
        lbl.setText("Username");
        
        nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        nameText.setLayoutData(gd);
        nameText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                textChanged();
            }

        });

        lbl = new Label(container, SWT.NONE);
        lblMessage.setFont(fontUtil.getArialBoldFont());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        lbl.setLayoutData(gd);
        lbl.setText("Password");
        
        passwordText = new Text(container, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        passwordText.setLayoutData(gd);
        passwordText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                textChanged();
            }
        });
        passwordText.setEchoChar('*');
        
        lbl = new Label(container, SWT.NONE);
        lblMessage.setFont(fontUtil.getArialBoldFont());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        lbl.setLayoutData(gd);
        
        savePasswordButton = new Button(container, SWT.CHECK);
        savePasswordButton.setText("Save credentials");
        savePasswordButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                handleSaveCredentialsCheckSelect();
            }
        });
        
        // Setting the name fires textChanged, which copies the still-empty password field, so the
        // preset password is kept aside first.
        String presetPassword = password;
        nameText.setText(userName);
        passwordText.setText(presetPassword);

        return container;

    }
    

    protected void  handleSaveCredentialsCheckSelect() {
        // Read on every selection event, so it reflects the last toggle, whether on or off.
        saveCredentials = savePasswordButton.getSelection();
    }
    

    private void textChanged() {
        // Both values are copied when either field is edited, so a change to one field also
        // refreshes the other from its current text.
        userName = nameText.getText();
        password = passwordText.getText();
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    protected void okPressed() {
       if(isAllDataValid()) {
            super.okPressed();
       }
    }
  
    private boolean isAllDataValid() {
       return true;
   }
    
    
    public boolean isSaveCredentials() {
        return saveCredentials;
    }


}
