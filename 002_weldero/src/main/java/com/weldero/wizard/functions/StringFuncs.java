/*
 * Provides the string helpers ends-with, starts-with, to-lower, to-upper and to-string. The
 * function classes are private, so register() is the only place they are created.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SString;

import java.util.List;

public class StringFuncs {
    private static class EndsWith extends SFunction {
        public EndsWith() {
            super("ends-with");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // The comparison is case-insensitive because both sides are lowercased first:
            // ("Foo.OS", ".os") is true. Both arguments are cast to SString without an instanceof
            // check, so callers must pass strings.
            checkArgCount(args);
            return SBoolean.get(((SString) args.get(0)).getValue().toLowerCase()
                    .endsWith(((SString) args.get(1)).getValue().toLowerCase()));
        }
    }

    private static class StartsWith extends SFunction {
        public StartsWith() {
            super("starts-with");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // Same case-insensitive rule as ends-with; an empty second string matches any first
            // string.
            checkArgCount(args);
            return SBoolean.get(((SString) args.get(0)).getValue().toLowerCase()
                    .startsWith(((SString) args.get(1)).getValue().toLowerCase()));
        }
    }

    private static class ToLower extends SFunction {
        public ToLower() {
            super("to-lower");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // Unlike the predicates, which answer false, these conversions treat a non-string
            // argument as an error at position 1.
            if (args.get(0) instanceof SString) {
                return new SString(((SString) args.get(0)).getValue().toLowerCase());
            }

            throw new InvalidArgException(this, 1, "SString", args.get(0));
        }
    }

    private static class ToUpper extends SFunction {
        public ToUpper() {
            super("to-upper");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            if (args.get(0) instanceof SString) {
                return new SString(((SString) args.get(0)).getValue().toUpperCase());
            }

            throw new InvalidArgException(this, 1, "SString", args.get(0));
        }
    }

    private static class ToString extends SFunction {
        public ToString() {
            super("to-string");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // A string argument is returned as the same object; any other value becomes a new
            // SString holding its render() text.
            if (args.get(0) instanceof SString) return args.get(0);
            return new SString(args.get(0).render());
        }
    }

    /**
     * Constructs each string function once and keeps no references.
     */
    public static void register() {
        new EndsWith();
        new StartsWith();
        new ToLower();
        new ToUpper();
        new ToString();
    }
}
