package org.wso2.ws.dataservice.ide.util;

/**
 * One word of a text and where it lies in it: the start offset is inclusive, the end offset
 * exclusive, so "b" in "a b" runs from 2 to 3.
 */
public class TextWord {

    private String word;

    private int startPosition;

    private int endPosition;

    public TextWord(String word, int startPosition, int endPosition) {
        this.word = word;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public String getWord() {
        return word;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
