package com.weldero.cside.util.iniFile;

import com.weldero.oclipse.OclipseCoreException;

/**
 * A generic error thrown when an ini file fails. These errors arise when
 * there are errors in the management, storage, and retrieval of configuration
 * data.
 *
 */
public class IniFileException extends OclipseCoreException {
    private static final long serialVersionUID = 9003411647733164590L;

    /**
     * Base type for the ini errors. Catching it also catches the missing-section and missing-key
     * cases.
     */
    public IniFileException(String message) {
        super(message);
    }

    public IniFileException(Throwable iox) {
        super(iox);
    }
}
