package com.weldero.cside.util.iniFile;

/**
 * This error should be thrown when the Ini file does not contain a requested
 * key.
 */
public class IniFileNoKeyException extends IniFileException {
    private static final long serialVersionUID = -4560269857688497017L;

    /**
     * Default message, used where no key name is passed, as in deletePref.
     */
    public IniFileNoKeyException() {
        super("Ini file key not found");
    }

    public IniFileNoKeyException(String message) {
        super(message);
    }
}
