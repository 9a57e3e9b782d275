/*
 * Whether a feature is new, overridden or inherited, each with a fixed integer code.
 */
package com.weldero.oclipse.model.oscript;

public enum FeatureType {
    New(0), Overridden(1), Inherited(2);

    private int fValue;

    private FeatureType(int value) {
        fValue = value;
    }

    public int getValue() {
        return fValue;
    }

    /**
     * Scans every constant for the code, and unknown codes fall back to New: 2 gives Inherited, 9
     * gives New.
     */
    public static FeatureType valueOf(int value) {
        FeatureType retval = FeatureType.New;
        for (FeatureType type : values()) {
            if (type.fValue == value) {
                retval = type;
            }
        }
        return retval;
    }

}
