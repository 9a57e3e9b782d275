package com.weldero.oscript.export;

import java.io.Writer;

/**
 * Class for outputting OScript code.  Certain modifications needed to the standard
 * PrintWriter are implemented in the Printer object.
 */

public abstract class OScriptExporterBase {

    /**
     * All output goes through this writer, so println uses the preferred line separator.
     */
    protected OScriptPrintWriter printer;

    public OScriptExporterBase(Writer output) {
        printer = new OScriptPrintWriter(output);
    }
}
