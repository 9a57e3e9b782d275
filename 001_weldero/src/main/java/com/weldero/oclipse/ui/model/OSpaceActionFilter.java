/*
 * Answers action enablement tests on ospaces. 'readonly' matches the read-only flag and 'isCore'
 * matches whether the ospace's module is a core module, each compared with the value parsed as a
 * boolean.
 */
package com.weldero.oclipse.ui.model;

import com.weldero.oclipse.model.oscript.IOSpace;

import org.eclipse.ui.IActionFilter;

public class OSpaceActionFilter implements IActionFilter {

    public OSpaceActionFilter() {
        super();
    }

    public boolean testAttribute(Object target, String name, String value) {
        boolean enable = false;

        if (target instanceof IOSpace) {
            IOSpace ospace = (IOSpace) target;
            
            if (name.equals("readonly")){
                enable = Boolean.valueOf(value).booleanValue() == ospace.isReadOnly();
            }
            
            if (name.equals("isCore")){
                enable = Boolean.valueOf(value).booleanValue() == ospace.getModule().isCoreModule();
            }
                
        }        

        // Any other name, or a target that is not an ospace, returns false.
        return enable;
    }

}
