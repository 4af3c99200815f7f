package org.wso2.ws.dataservice.ide.util;

import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Lets a ContentProposalAdapter work on a StyledText. Proposals are whole names, so inserting
 * one replaces the word typed before the caret.
 */
public class StyledTextContentAdaptor implements IControlContentAdapter {

    public String getControlContents(Control control) {
        return ((StyledText) control).getText();
    }

    public void setControlContents(Control control, String contents, int cursorPosition) {
        StyledText styledText = (StyledText) control;
        styledText.setText(contents);
        styledText.setCaretOffset(cursorPosition);
    }

    /**
     * For example, with the caret after "select * from cu", inserting "customers" gives "select *
     * from customers", and the caret goes cursorPosition characters into the inserted text.
     */
    public void insertControlContents(Control control, String contents, int cursorPosition) {
        StyledText styledText = (StyledText) control;
        int caret = styledText.getCaretOffset();
        int start = DBContentProposalProvider.getStartPos(styledText.getText(), caret);
        styledText.replaceTextRange(start, caret - start, contents);
        styledText.setCaretOffset(start + cursorPosition);
    }

    public int getCursorPosition(Control control) {
        return ((StyledText) control).getCaretOffset();
    }

    public Rectangle getInsertionBounds(Control control) {
        StyledText styledText = (StyledText) control;
        Point caretLocation = styledText.getLocationAtOffset(styledText.getCaretOffset());
        return new Rectangle(caretLocation.x, caretLocation.y, 1, styledText.getLineHeight());
    }

    public void setCursorPosition(Control control, int index) {
        ((StyledText) control).setCaretOffset(index);
    }
}
