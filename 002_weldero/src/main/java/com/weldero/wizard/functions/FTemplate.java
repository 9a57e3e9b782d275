/*
 * Implements the lazy template function, which builds an STemplate from its unevaluated arguments.
 * Each list argument headed by an atom is sorted into one of three kinds. An @-prefixed list
 * becomes a property with its evaluated second element, a list headed by parameters is evaluated
 * and stored as the parameter set, and any other list is kept unevaluated as an action. Non-list
 * arguments and lists not headed by an atom are ignored.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SAtom;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SList;
import com.weldero.wizard.SParameters;
import com.weldero.wizard.STemplate;

import java.util.List;

public class FTemplate extends SFunction {

    public FTemplate() {
        super("template");
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args) 
            throws EvalException {
        STemplate template = new STemplate();
        for (SExpr element: args) {
            if (element instanceof SList) {
                SList elList = (SList)element;
                if (elList.size() > 0 && elList.get(0) instanceof SAtom) {
                    SAtom atom = (SAtom)elList.get(0);
                    if (atom.getName().startsWith("@")) {
                        if (elList.size() < 2) {
                            throw new EvalException("Property " + atom.getName() + " has no value");
                        }
                        // The property name is passed with its "@" prefix as written, and only the
                        // value is evaluated.
                        template.addProperty(atom.getName(), elList.get(1).evaluate(env));
                    } else if (atom.getName().equals("parameters")) {
                        // The parameters list must evaluate to an SParameters, or the cast throws
                        // ClassCastException.
                        template.setParameters((SParameters)elList.evaluate(env));
                    } else {
                        template.addAction(element);
                    }
                }
            }
        }
        return template;
    }
    
    /**
     * Lazy evaluation lets actions reach addAction as unevaluated expressions.
     */
    @Override
    public boolean isLazy() {
        return true;
    }

}
