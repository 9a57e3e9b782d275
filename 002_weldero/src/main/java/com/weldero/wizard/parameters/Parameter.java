/*
 * Abstract base for wizard prompts that stores a name, a description and up to three optional
 * expressions taken from a property map: "default", "check-valid" and "hide". Subclasses evaluate
 * the default expression into a typed value. isValid and hide evaluate the other two expressions
 * against the environment they are given. A missing property stays null, and the parameter is then
 * treated as valid and shown.
 */
package com.weldero.wizard.parameters;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SList;
import com.weldero.wizard.SString;
import com.weldero.wizard.TooFewArgumentsException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all parameters, i.e. expressions that result in some prompting for user input during wizard execution.
 *
 */
public abstract class Parameter extends SExpr
{
    
    protected String name;
    
    protected String description;
    
    protected SExpr defaultValue;
    
    protected SExpr checkValid;

    protected SExpr hide;
    
    protected Parameter(String name, String description, Map<String, SExpr> properties)
    {
        this.name = name;
        this.description = description;
        // A key absent from the map gives null, which each evaluating method reads as "not
        // specified".
        this.defaultValue = properties.get("default");
        this.checkValid = properties.get("check-valid");
        this.hide = properties.get("hide");
    }
    
    /**
     * Throws TooFewArgumentsException naming func when the list has fewer than 3 elements;
     * otherwise returns a new, empty map.
     */
    public static Map<String, SExpr> parse(SList param, SFunction func) throws EvalException
    {
        Map<String, SExpr> properties = new HashMap<String, SExpr>();
        
        if (param.size() < 3) {
            throw new TooFewArgumentsException(func, 3);
        }
        
        return properties;
    }
    
    @Override
    public String render()
    {
        return "(Parameter: " + this.name + ")";
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public boolean isValid(SExprEnvironment env) throws EvalException, InvalidValue {
        boolean returnVal = true;
        if (checkValid != null)
        {
            // A boolean result decides validity, a string result is thrown as an InvalidValue
            // carrying that text, and any other result counts as valid.
            SExpr result = checkValid.evaluate(env);
            if (result instanceof SBoolean)
                returnVal =  ((SBoolean) result).getValue();
            else if (result instanceof SString)
                throw new InvalidValue(((SString)result).getValue());
        }
        
        return returnVal;
    }
    
    public boolean hide(SExprEnvironment env) throws EvalException {
        boolean returnVal = false;
        if (hide != null)
        {
            // Only a boolean true result hides the parameter; any other result keeps it shown.
            SExpr result = hide.evaluate(env);
            if (result instanceof SBoolean)
                returnVal =  ((SBoolean) result).getValue();
        }
        return returnVal;
    }
}
