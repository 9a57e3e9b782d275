/*
 * Checked exception whose message is the string a validity check returned.
 */
package com.weldero.wizard.parameters;

public class InvalidValue extends Exception {

    private static final long serialVersionUID = 828891993870059492L;

    public InvalidValue(String message) {
        super(message);
    }

}
