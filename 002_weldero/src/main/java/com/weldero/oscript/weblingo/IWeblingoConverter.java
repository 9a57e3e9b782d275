package com.weldero.oscript.weblingo;

import java.io.File;
import java.io.IOException;

/**
 * 
 * This is the main entry point to use the WebLingo preprocessor, which takes an input backtick file
 * and converts it into OScript.
 * <p>
 * Example:
 * </p>
 * <code>
 * IWeblingoConverter preprocessor =
 *      new WeblingoConverter.Builder()
 *                       .setErrorReporter(...)
 *                       .build();
 * String convertedOscript = preprocessor.convert(new File("myfile.w"));
 * </code>
 */

public interface IWeblingoConverter
{

    /**
     * This interface is used to handle errors while converting the Weblingo file
     */

    public interface IErrorReporter
    {
        /**
         * severity is WeblingoConverter.WARNING or ERROR, line counts source lines from 1, and
         * offset is a column within the trimmed line (0 for directives).
         */
        public void log(int severity, int line, int offset, String message);
    }

    /**
     * Convert the given Weblingo file
     * 
     * @param weblingoFile
     *            the file to read
     * @return the converted data
     */
    public String convert(File weblingoFile) throws IOException;

}
