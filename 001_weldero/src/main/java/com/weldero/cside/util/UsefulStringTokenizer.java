package com.weldero.cside.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a string at single delimiter characters. Adjacent delimiters and a trailing delimiter yield empty tokens.
 * The delimiters can be changed with nextToken(String). The tokenizer can also be used as an Iterator or in a
 * for-each loop; remove() is not supported.
 * 
 */
public class UsefulStringTokenizer implements Iterator<String>, Iterable<String>
{

	/**
	 * Equal to fMaxPosition means one empty token is still due. One past it means the tokenizer is
	 * exhausted.
	 */
	private int fCurrentPosition = 0;
	private int fMaxPosition;
	private String fString;
	private String fDelimiters;

	public UsefulStringTokenizer(String s, String delimiters)
	{
		fString = s;
		fMaxPosition = fString.length();
		fDelimiters = delimiters;
	}

	public boolean hasMoreTokens()
	{
		// Uses <= so the token after the last delimiter is returned even when empty. "" yields one
		// "" token, and "a," yields "a" and "".
		if (fCurrentPosition <= fMaxPosition)
			return true;
		else
			return false;
	}

	/**
	 * The new delimiters stay in effect for all later tokens.
	 */
	public String nextToken(String newDelimeter)
	{
		fDelimiters = newDelimeter;
		return nextToken();
	}

	public int countTokens()
	{
		// The remaining tokens are the remaining delimiters plus one, counted without consuming.
		// For example "a,,b" with "," gives 3.
		int count = 1;
		int currentPosition = fCurrentPosition;
		while (currentPosition < fMaxPosition)
		{
			if (fDelimiters.indexOf(fString.charAt(currentPosition)) >= 0)
			{
				count++;
			}
			currentPosition++;
		}
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
		return hasMoreTokens();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Iterator#next()
	 */
	public String next()
	{
		return nextToken();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Iterable#iterator()
	 */
	public Iterator<String> iterator()
	{
		// Returns itself, so it can be iterated only once. A second for-each finds nothing left.
		return this;
	}

	private String nextToken()
	{
		if (fCurrentPosition > fMaxPosition)
		{
			throw new NoSuchElementException();
		}

		String token;

		if (fCurrentPosition == fMaxPosition)
		{
			fCurrentPosition++;
			token = "";
		}
		else
		{

			int startPosition = fCurrentPosition;
			while ((fCurrentPosition < fMaxPosition) && (fDelimiters.indexOf(fString.charAt(fCurrentPosition)) < 0))
			{
				fCurrentPosition++;
			}
			// The post-increment skips the delimiter. A token ending at the string's end moves
			// past fMaxPosition and ends iteration.
			token = fString.substring(startPosition, fCurrentPosition++);
		}

		return token;
	}

}
