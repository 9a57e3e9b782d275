package com.weldero.cside.util.iniFile;

/**
 * This error should be thrown when the Ini file does not have the requested
 * section.
 */
public class IniFileNoSectionException extends IniFileException {
    private static final long serialVersionUID = 134732098212785326L;

    /**
     * Default message. findSection throws this form, so callers see no section name.
     */
    public IniFileNoSectionException() {
        super("Ini file section not found");
    }

    public IniFileNoSectionException(String message) {
        super(message);
    }
}
