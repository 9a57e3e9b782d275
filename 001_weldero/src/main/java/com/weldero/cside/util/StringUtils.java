package com.weldero.cside.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Provides utility methods for operations on String objects.
 * 
 */
public final class StringUtils 
{


	/**
	 * Returns a string that is suitable for display on screen. Each line is wrapped at a width of 50 characters.
	 * 
	 * @param string
	 * @return
	 */
	public static String getDisplayString(String string)
	{
		// wrap and present the new resource string
		StringBuilder sb = new StringBuilder(string.length());
		// Each line becomes a token without its newline. A newline is re-added after every token,
		// so "a\nb" becomes "a\nb\n".
		UsefulStringTokenizer st = new UsefulStringTokenizer(string, "\n");
		for (String nextLine : st) //$NON-NLS-1$
		{
			if (!nextLine.equals("\n")) //$NON-NLS-1$
			{
				sb.append(wrapString(nextLine, 50));
			}
			sb.append("\n"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Wraps a string.
	 * 
	 * @param input
	 * @param lineWidth
	 * @return
	 */
	public static String wrapString(String input, int lineWidth)
	{
		// Strings that already fit are returned unchanged.
		final int len = input.length();
		if (len <= lineWidth)
		{
			return input;
		}

		// count the leading whitespace
		int i;
		for (i = 0; i < len && Character.isWhitespace(input.charAt(i)); i++)
		{
		}

		String prefix = (i == 0) ? "" : input.substring(0, i); //$NON-NLS-1$

		BreakIterator boundary = BreakIterator.getLineInstance();
		boundary.setText(input);

		StringBuilder line = new StringBuilder(lineWidth * 2);
		StringBuilder linesb = new StringBuilder(len);

		int start = boundary.first();
		for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next())
		{
			String chunk = input.substring(start, end);
			line.append(chunk);

			// When a chunk would overflow the line, the break goes before the chunk and the chunk
			// starts the new line. A single chunk longer than lineWidth is never split.
			if (line.length() > lineWidth)
			{
				line = new StringBuilder(chunk);
				linesb.append("\n").append(prefix).append(prefix); //$NON-NLS-1$
			}
			linesb.append(chunk);
		}
		return linesb.toString();
	}

	/**
	 * Joins entries in a collection into a string, separating the entries by a given string.
	 * 
	 * @param list
	 *            - collection of entries
	 * @param delimiter
	 *            - delimiter string
	 * @return String - joined entries
	 */
	public static String join(Collection<String> list, String delimiter)
	{
		StringBuilder buffer = new StringBuilder();
		// The delimiter goes only between entries. An empty collection gives "".
		for (Iterator<String> i = list.iterator(); i.hasNext();)
		{
			String entry = i.next();
			buffer.append(entry);
			if (i.hasNext())
			{
				buffer.append(delimiter);
			}
		}
		return buffer.toString();

	}

	/**
	 * Joins entries in a collection into a string, separating the entries by a given character.
	 * 
	 * @param list
	 *            - collection of entries
	 * @param delimeter
	 *            - delimiter character
	 * @return String - joined entries
	 */
	public static String join(Collection<String> list, char delimeter)
	{
		String delimString = "" + delimeter; //$NON-NLS-1$
		return join(list, delimString);
	}

	/**
	 * Joins all the values in a string collection into a single String.
	 * 
	 * @param list
	 *            - collection of entries
	 * @return String - joined entries
	 */
	public static String join(Collection<String> list)
	{
		return StringUtils.join(list, ""); //$NON-NLS-1$
	}

	/**
	 * Removes all whitespace and newline characters from a string
	 * 
	 * @param name
	 * @return String
	 */
	public static String stripWhiteSpace(String name)
	{
		String strippedName = null;
		// Splitting on single whitespace characters leaves empty pieces between adjacent ones, and
		// those add nothing. For example "a b\tc" becomes "abc".
		String[] splitName = name.split("\\s"); //$NON-NLS-1$
		StringBuffer strippedNameBuffer = new StringBuffer();
		for (int i = 0; i < splitName.length; i++)
		{
			strippedNameBuffer.append(splitName[i]);
		}
		strippedName = strippedNameBuffer.toString();

		return strippedName;
	}

	/**
	 * Capitalizes the first letter of the specified string.
	 * 
	 * @param value
	 * @return
	 */
	public static String capitalizeFirstLetter(String value)
	{
		String retval = null;
		// Null or empty input returns null, not "".
		if (null != value && value.length() > 0)
		{
			retval = value.substring(0, 1).toUpperCase() + value.substring(1);
		}
		return retval;
	}

	/**
	 * Given a line and column in the input text this method will return the index of that character. Keep in mind that
	 * the first line of a file is line 1 and the first char of a line is char 1. The characters within a string start
	 * with an offset of 0.
	 * 
	 * @param inputText
	 *            - this contains the input text.
	 * @param lineToFind
	 *            - >=1 the line number.
	 * @param characterToFind
	 *            - >=1 the character number.
	 * @return the offset of the character at that position, or 0 if the position is not within the input text.
	 */
	public static int getCharacterOffset(String inputText, int lineToFind, int characterToFind) throws IOException
	{
		// keep track of the line and column number as well as character
		// position.
		Reader inputReader = new StringReader(inputText);
		int position = 0;
		int line = 1;
		int character = 1;
		int offset = 0;
		char c;
		int value = 0;

		// read the text one char at a time.
		while ((value = inputReader.read()) != -1)
		{
			c = (char) value;
			// if we found the character break.
			if (line >= lineToFind && character >= characterToFind)
			{
				offset = position;
				break;
			}

			// increase the line and character count. Note that a lone \r
			// is not treated as a line break.
			if (c == '\n')
			{
				line++;
				character = 1;
			}
			else
			{
				character++;
			}
			position++;
		}
		return offset;
	}

	/**
	 * Joins the lines of each paragraph with single spaces, dropping the spaces and tabs that start the continuation
	 * lines. Paragraphs are separated by blank lines, and each paragraph is followed by two newlines in the result.
	 * 
	 * @param inputText
	 *            - the input text.
	 * @return the new text.
	 */
	
	public static String unwrap(String inputText)
	{
		StringBuilder sbldr = new StringBuilder();
		// Blank lines that hold only spaces or tabs also separate paragraphs. For example "a\n
		// b\n\nc" becomes "a b\n\nc\n\n".
		String[] paragraphs = inputText.split("\\n[ \\t]*\\n[ \\t]*");
		for (String paragraph : paragraphs)
		{
			sbldr.append(StringUtils.join(Arrays.asList(paragraph.split("\\n[ \\t]*")), " "));
			sbldr.append("\n\n");
		}
		return sbldr.toString();
	}
}
