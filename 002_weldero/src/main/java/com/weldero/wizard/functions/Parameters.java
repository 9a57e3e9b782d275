/*
 * Defines the script functions that describe wizard parameters. Each typed function (boolean,
 * integer, string, package, drop-down, objref) builds a Parameter from values its FParameter
 * superclass has prepared. The parameters function gathers such objects from its arguments into
 * one SParameters value, so it receives the typed results as arguments. register() constructs each
 * of the seven functions.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SParameters;
import com.weldero.wizard.SString;
import com.weldero.wizard.parameters.PBoolean;
import com.weldero.wizard.parameters.PDropdown;
import com.weldero.wizard.parameters.PInteger;
import com.weldero.wizard.parameters.PObjRef;
import com.weldero.wizard.parameters.PPackage;
import com.weldero.wizard.parameters.PString;
import com.weldero.wizard.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;

public class Parameters extends SFunction {
    public Parameters() {
        super("parameters");
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
        // Arguments that are not Parameter objects are skipped silently, and the kept ones stay in
        // order; with no Parameter arguments the result wraps an empty list.
        List<Parameter> parameters = new ArrayList<>();

        for (SExpr param : args) {
            if (param instanceof Parameter) {
                parameters.add((Parameter)param);
            }
        }

        return new SParameters(parameters);
    }

    public static class FBoolean extends FParameter {
        public FBoolean() {
            super("boolean");
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // super.call must run first: paramname, description and properties are inherited
            // fields, read only after it has handled this call's arguments. The other typed
            // functions follow the same order.
            super.call(env, args);
            return new PBoolean(paramname, description, properties);
        }
    }

    public static class FInteger extends FParameter {
        public FInteger() {
            super("integer");
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            super.call(env, args);
            return new PInteger(paramname, description, properties);
        }
    }

    public static class FString extends FParameter {
        public FString() {
            super("string");
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            super.call(env, args);
            return new PString(paramname, description, properties);
        }
    }

    public static class FPackage extends FParameter {
        public FPackage() {
            super("package");
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            super.call(env, args);
            return new PPackage(paramname, description, properties);
        }
    }

    public static class FDropdown extends FParameter {
        public FDropdown() {
            super("drop-down");
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // Options come from the third argument onward, leaving the first two positions to
            // FParameter, and non-string options are dropped; subList(2, ...) needs at least two
            // arguments.
            super.call(env, args);

            List<SString> options = new ArrayList<>();
            for (SExpr arg : args.subList(2, args.size())) {
                if (arg instanceof SString) {
                    options.add((SString) arg);
                }
            }

            return new PDropdown(paramname, description, options, properties);
        }
    }

    public static class FObjRef extends FParameter {
        public FObjRef() {
            super("objref");
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            super.call(env, args);
            return new PObjRef(paramname, description, properties);
        }
    }

    /**
     * Constructs each function once and keeps no references.
     */
    public static void register() {
        new Parameters();
        new FBoolean();
        new FDropdown();
        new FInteger();
        new FPackage();
        new FString();
        new FObjRef();
    }
}
