package com.weldero.oscript.compiler;

import com.weldero.oclipse.OclipseCoreException;

/**
 * A CoreException representing a failure to parse an OScript file.
 *
 */
public class OScriptParseException extends OclipseCoreException {
    
    private static final long serialVersionUID = 8623561822113330196L;

    /**
     * Carries only a message. parseObjectFile catches this type and returns null instead of
     * failing.
     */
    public OScriptParseException(String string) {
        super(string);
    }

}
