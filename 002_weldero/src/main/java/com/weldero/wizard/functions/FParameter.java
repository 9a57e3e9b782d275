/*
 * Base for functions that declare parameters. call checks that the first argument is an atom
 * naming the parameter and the second a string description. It then collects @-prefixed property
 * lists from all arguments into properties. Subclasses read paramname, description and properties
 * after call, which itself returns null. Each call overwrites all three fields.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SAtom;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SList;
import com.weldero.wizard.SString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FParameter extends SFunction {

    /**
     * At least a name and a description are required.
     */
    @Override
    protected int getMinArgs() {
        return 2;
    }

    protected String paramname = null;

    protected String description = null;

    protected Map<String, SExpr> properties = null;

    public FParameter(String name) {
        super(name);
    }
    
    protected Map<String, SExpr> parse(List<SExpr> args) throws EvalException {
        Map<String, SExpr> properties = new HashMap<String, SExpr>();
        for (SExpr param: args) {
            if (param instanceof SList) {
                SList slist = (SList)param;
                if (slist.size() > 1 && slist.get(0) instanceof SAtom) {
                    SAtom nameAtom = (SAtom)slist.get(0);
                    SExpr value = slist.get(1);
                    // Only @-prefixed entries are properties.
                    if (nameAtom.getName().startsWith("@")) {
                        properties.put(nameAtom.getName().substring(1), value);
                    }
                }
            }
        }
        return properties;
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        if (args.get(0) instanceof SAtom == false) {
            throw new InvalidArgException(this, 1, "SAtom", args.get(0).getClass().getSimpleName());
        }
        if (args.get(1) instanceof SString == false) {
            throw new InvalidArgException(this, 2, "SString", args.get(1).getClass().getSimpleName());
        }
        
        paramname = ((SAtom)args.get(0)).getName();
        description = ((SString)args.get(1)).getValue();
        properties = parse(args);
        return null;
    }
    
}
