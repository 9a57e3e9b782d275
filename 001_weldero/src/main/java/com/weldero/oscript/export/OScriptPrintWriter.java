/*
 * PrintWriter whose line ends use either the preferred separator or one the caller supplies.
 */
package com.weldero.oscript.export;

import com.weldero.oclipse.ui.preferences.LineSeperator;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Modifers for OS Editor
 * Modify new line to use the preferences
 */

public class OScriptPrintWriter extends PrintWriter {
    private String lineSeperator = null;

    public OScriptPrintWriter(Writer out) {
        super(out);
        lineSeperator = LineSeperator.INSTANCE.getPrefValue();
    }

    public OScriptPrintWriter(Writer out,String lineSeperator) {
        super(out);
        this.lineSeperator = lineSeperator;
    }

    /**
     * PrintWriter's println(x) overloads call println(), so they end lines with this separator
     * too.
     */
    @Override
    public void println() {
        write(lineSeperator);
    }
}
