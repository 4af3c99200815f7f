/*
 * Supplies auto-completion for an SQL text field. getStartPos walks back from the cursor to the
 * nearest separator to find the word being typed. getProposals uses that word as a
 * case-insensitive prefix filter over a name list from RDBMSDataRetriever, which is built from the
 * connection given to the constructor. If a dot comes just before the word, the list holds the
 * columns of the table named before the dot; otherwise it holds the table names.
 */
package org.wso2.ws.dataservice.ide.util;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.wso2.ws.dataservice.ide.data.DBConnection;
import org.wso2.ws.dataservice.ide.data.RDBMSDataRetriever;
import org.wso2.ws.dataservice.ide.data.SQLKeywords;

/**
 * Content proposal provider.
 */
public class DBContentProposalProvider implements IContentProposalProvider {

    /** RDBMS Data retriever. */
    private RDBMSDataRetriever rdbmsDataRetriever;

    /**
     * Constructor.
     */
    public DBContentProposalProvider(DBConnection dbConnectionData) {
        rdbmsDataRetriever = new RDBMSDataRetriever(dbConnectionData);
    }

    /**
     * Get starting position of a word.
     *
     * @param contents Content string.
     * @param position Position.
     *
     * @return Starting point
     */
    public static int getStartPos(String contents, int position) {
        // The result is 0 when position is 0 or less, greater than the content length, or when no
        // separator occurs before it.
        int startPos = 0;
        if (position > 0 && position <= contents.length()) {
            // Scans from the character just left of the cursor towards the start. For "a b" with
            // position 3, if isSeparator treats the space as a separator, the space at index 1 is
            // found and 2 is returned.
            for (int i = position - 1; i >= 0 ; i--) {
                if (SQLKeywords.isSeparator(contents.substring(i, i + 1))) {
                    startPos = i + 1;
                    break;
                }
            }
        }
        return startPos;
    }

    /**
     * @see org.eclipse.jface.fieldassist.IContentProposalProvider#getProposals(
     *      java.lang.String, int)
     */
    public IContentProposal[] getProposals(String contents, int position) {
        
        int startPos = getStartPos(contents, position);

        // The typed prefix, lowercased so that matching in the loop below ignores case.
        String filterStr = contents.substring(startPos, position).toLowerCase();
        String[] list;
        // Column mode applies only when isSeparator counts "." as a separator, because only then
        // does startPos land just after the dot.
        if (startPos != 0 && contents.substring(startPos - 1, startPos).equalsIgnoreCase(".")) {
            // For "emp.na" with the cursor at 6, startPos is 4. The start of the table word is
            // then searched from position 2. With no separator before it, preStartPos is 0 and
            // tableName is "emp".
            int preStartPos = getStartPos(contents, startPos - 2);
            String tableName = contents.substring(preStartPos, startPos - 1);
            list = rdbmsDataRetriever.getTableColumnList(tableName);
        } else {
            list = rdbmsDataRetriever.getTableList();
        }

        // Sized for the worst case where every name matches; the unused tail is dropped below.
        IContentProposal[] contentProposals = new IContentProposal[list.length];

        int i = 0;

        // to work for tables
        for (String string : list) {
            if (string.toLowerCase().startsWith(filterStr)) {
                contentProposals[i] = makeContentProposal(string);
                i++;
            }
        }

        // keep only the filled slots
        IContentProposal[] matches = new IContentProposal[i];
        System.arraycopy(contentProposals, 0, matches, 0, i);

        return matches;

    }

    /**
     * Each proposal inserts the name as typed in the list and puts the cursor after its last
     * character. No label or description is supplied.
     */
    private IContentProposal makeContentProposal(final String proposal) {
        return new IContentProposal() {
            public String getContent() {
                return proposal;
            }

            public String getDescription() {
                return null;
            }

            public String getLabel() {
                return null;
            }

            public int getCursorPosition() {
                return proposal.length();
            }

        };
    }
}
