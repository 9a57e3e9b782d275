package com.weldero.oscript.parser.utils;

/**
 * Receives text changes to apply to a source.
 */
public interface ChangeMaker
{
    /**
     * Replace the text between the given character indices with the given text.
     *
     * @param begin - the character index to begin the replacement
     * @param end - the character index after that of the end of the
     * replacement.
     * @param text - the new text to insert.
     */
    public void makeChange(int begin, int end, String text);

    /**
     * In makeChange, an end equal to begin is a pure insert and empty text is a deletion.
     */
    public String getContents();
}
