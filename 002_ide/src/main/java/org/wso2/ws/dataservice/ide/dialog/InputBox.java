package org.wso2.ws.dataservice.ide.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.wso2.ws.dataservice.ide.util.FontUtil;

/**
 * Dialog asking for one value. The typed value stays readable through getTypedValue after the
 * dialog closes.
 */
public class InputBox extends Dialog {

    private Text valueText;

    /**
     * Starts as an empty string, so getTypedValue returns "" when nothing was set or typed.
     */
    private String value = "";

    private String msg = "";

    public InputBox(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Call before open: the label text is taken from msg when the dialog area is built.
     */
    public void setMessage(String message) {
        msg = message;
    }

    /**
     * The value the text field starts with; null stands for an empty field. Call before open.
     */
    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        FontUtil fontUtil = FontUtil.getInstance(container.getDisplay());

        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 1;
        layout.verticalSpacing = 10;

        Label lblMessage = new Label(container, SWT.NONE);
        lblMessage.setFont(fontUtil.getArialBoldFont());
        lblMessage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        lblMessage.setText(msg);

        valueText = new Text(container, SWT.BORDER | SWT.SINGLE);
        valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        valueText.setText(value);
        valueText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                valueChanged();
            }
        });

        return container;
    }

    /**
     * Copies the field on every edit, so getTypedValue still returns it after the dialog closes
     * and its widgets are disposed.
     */
    private void valueChanged() {
        value = valueText.getText();
    }

    public String getTypedValue() {
        return value;
    }
}
