package com.weldero.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The replacement string tokenizer.
 * <p>
 * Unlike StringTokenizer, it can also be used as an Iterator and Iterable.
 * </p>
 *
 */
public class UsefulStringTokenizer implements Iterator<String>, Iterable<String> {

    private String fString;

    private int fMaxPosition;

    /**
     * This runs to fMaxPosition + 1. The step past the end marks that the final token, possibly
     * empty, has been returned. Example: "a,,b," with "," gives "a", "", "b", "".
     */
    private int fCurrentPosition = 0;

    private String fDelimiters;

    public UsefulStringTokenizer(String string, String delimiters) {
        fString = string;
        fMaxPosition = fString.length();
        fDelimiters = delimiters;
    }

    public boolean hasMoreTokens() {
        // An empty string still yields one empty token.
        return fCurrentPosition <= fMaxPosition;
    }

    /**
     * Set the delimiters for this string
     * 
     * @param delimiters the new delimiter characters
     * @return next token
     */
    public String nextToken(String delimiters) {
        fDelimiters = delimiters;
        return nextToken();
    }

    /**
     * Get the number of tokens
     *
     * @return the number of remaining tokens
     */
    public int countTokens() {
        // Starts at 1 while tokens remain, because n remaining delimiters always give n + 1 tokens.
        int count = hasMoreTokens() ? 1 : 0;
        int currentPosition = fCurrentPosition;
        while (currentPosition < fMaxPosition) {
            if (fDelimiters.indexOf(fString.charAt(currentPosition)) >= 0) {
                count += 1;
            }
            currentPosition += 1;
        }
        return count;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        return hasMoreTokens();
    }

    public String next() {
        return nextToken();
    }

    /**
     * The tokenizer is its own iterator, so it can be iterated only once; a second for-each sees
     * no tokens.
     */
    public Iterator<String> iterator() {
        return this;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    // //////////////////////////////////////////////////////////////////////////////////////////////

    private String nextToken() {
        if (fCurrentPosition > fMaxPosition) {
            throw new NoSuchElementException();
        }
        String token;
        if (fCurrentPosition == fMaxPosition) {
            fCurrentPosition += 1;
            token = "";
        } else {
            int startPosition = fCurrentPosition;
            while (fCurrentPosition < fMaxPosition
                    && fDelimiters.indexOf(fString.charAt(fCurrentPosition)) < 0) {
                fCurrentPosition += 1;
            }
            // The post-increment steps over the delimiter that ended the token.
            token = fString.substring(startPosition, fCurrentPosition++);
        }
        return token;
    }

}
