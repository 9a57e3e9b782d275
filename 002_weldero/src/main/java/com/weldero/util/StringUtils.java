package com.weldero.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Some extra utilities for working with strings
 *
 */
public final class StringUtils {

    /**
     * Each line is wrapped on its own and followed by "\n", including the empty token after a
     * trailing newline. Example: "a\n" gives "a\n\n".
     */
    public static String getDisplayString(String text, int lineWidth) {
        StringBuilder sb = new StringBuilder(text.length());

        UsefulStringTokenizer st = new UsefulStringTokenizer(text, "\n");
        for (String nextLine : st) {

            if (!nextLine.equals("\n")) {
                sb.append(StringUtils.wrapString(nextLine, lineWidth));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Wraps at a default width of 50.
     */
    public static String getDisplayString(String text) {
        return getDisplayString(text, 50);
    }

    /**
     * Text no longer than lineWidth comes back unchanged. Otherwise it breaks at line-break
     * opportunities, and a word longer than lineWidth stays whole on its own line.
     */
    public static String wrapString(String text, int lineWidth) {
        int textLen = text.length();
        if (textLen <= lineWidth) {
            return text;
        }

        int i = 0;
        while (i < textLen && Character.isWhitespace(text.charAt(i))) {
            i++;
        }

        // Leading whitespace of the text; each continuation line gets it twice, as a hanging
        // indent.
        String whiteSpacePrefix = i == 0 ? "" : text.substring(0, i);

        // for readable breaks, we use a word-boundary iterator
        BreakIterator boundary = BreakIterator.getLineInstance();
        boundary.setText(text);

        // We keep a trial line and the real line. We compare the length of the trial line to
        // see if we should add a line break, but we effect the line break in the real line.
        StringBuilder trial = new StringBuilder(lineWidth * 2);
        StringBuilder real = new StringBuilder(textLen);

        int start = boundary.first();
        int end = boundary.next();
        while (end != BreakIterator.DONE) {

            String word = text.substring(start, end);
            trial.append(word);
            int trialWidth = trial.length();
            // The word that overflowed starts the next trial line, so its width counts toward that
            // line.
            if (trialWidth > lineWidth) {
                trial = new StringBuilder(word);
                real.append("\n").append(whiteSpacePrefix)
                        .append(whiteSpacePrefix);
            }
            real.append(word);

            start = end;
            end = boundary.next();
        }
        return real.toString();
    }

    /**
     * The delimiter goes only between elements; an empty collection gives "".
     */
    public static String join(Collection<String> list, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        for (Iterator<String> i = list.iterator(); i.hasNext();) {
            buffer.append(i.next());
            if (i.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }

    public static String join(Collection<String> list, char delimeter) {
        String delimString = "" + delimeter;
        return StringUtils.join(list, delimString);
    }

    public static String join( Collection<String> list ) {
        return join( list, "" );
    }

    /**
     * Removes whitespace from a string.
     *
     * @param name
     *            The string to strip whitespace from.
     * @return The stripped string.
     */
    public static String stripWhiteSpace(String name) {

        // Remove the whitespace and return the string
        String[] splitName = name.split("\\s");
        // Adjacent whitespace characters produce empty pieces, which append as nothing.
        StringBuffer strippedName = new StringBuffer();

        for (int i = 0; i < splitName.length; i++) {
            strippedName.append(splitName[i]);
        }
        return strippedName.toString();
    }

    /**
     * <p>
     * This method capitalizes the first character of the string passed in.
     * </p>
     * <p>
     * NOTE: This method may not operation valid braking characters for single
     * characters other than the first one.
     * </p>
     *
     * @param value The string to operate on
     * @return The string with the first character capitalized
     */
    public static String capitalizeFirstLetter(String value) {
        // Both null and empty input return null, not "".
        String retval = null;
        if (value != null && value.length() > 0)
            retval = value.substring(0, 1).toUpperCase() + value.substring(1);
        return retval;
    }

    /**
     * This function is used to get the offset in the input text using row and col number.
     * It is useful to get the cursor location from editor.
     * Algorithm: read every char. and keep track of row and col number.Keep incrementing the
     * current position everytime you read a new char. from input stream.
     *
     * @param inputText the given input string.
     * @param row the row number.
     * @param col the col number.
     * @return the character offset in string.
     * @throws IOException
     */
    public static int getCharacterOffset(String inputText, final int row, final int col) throws IOException {

        final Reader inputReader = new StringReader(inputText);
        int currentByte = 0; //current byte read.
        int currentPosition = 0; //current position of char in input.
        int lineNumber = 1; //current row, Initialize with first lineNumber
        int column = 1; // current col, Initialize with first col.
        int offset = 0; //the final offset of char.
        char currentChar = 0; //current character read.
        // Rows and columns are 1-based. Characters are consumed until both the row and the column
        // are reached. Example: "ab\ncd" with row 2 and col 2 gives 4. If the text ends first, 0
        // is returned.
        while ((currentByte = inputReader.read()) != -1) {
            currentChar = (char) currentByte;
            if (lineNumber < row || column < col) {
                if (currentChar == '\n') {
                    lineNumber++;
                    column = 1;
                } else {
                    column++;
                }
                currentPosition++;
            } else {
                offset = currentPosition;
                break;
            }
        }
        return offset;
    }

    /**
     * The given input text is made unwrapped by replacing text with two or more trailing new line characters.
     * <p>
     * <b>Note</b> : This function uses Join function for joining the string after splitting.
     * </p> 
     * @param inputText The given text multi-line text.
     * @return The string which is unwrapped.
     */
    public static String unwrap(String inputText) {

        StringBuilder sbldr = new StringBuilder();
        // A blank line, which may contain spaces or tabs, separates paragraphs. Inside a
        // paragraph, each newline and the indentation after it become one space. Every paragraph,
        // including the last, is followed by "\n\n". Example: "a\n  b\n\nc" gives "a b\n\nc\n\n".
        String[] paragraphs = inputText.split("\\n[ \\t]*\\n[ \\t]*");

        for (String s : paragraphs) {
            sbldr.append(StringUtils.join(Arrays.asList(s.split("\\n[ \\t]*")), " "));
            sbldr.append("\n\n");
        }
        return sbldr.toString();
    }
}
