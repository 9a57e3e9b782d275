/*
 * Implements the boolean and control-flow functions: or, and, if, unless, case, not and do. All
 * except not are lazy, so they receive their arguments unevaluated. They call evaluate on an
 * argument only when their rule needs it, which is how they short-circuit or pick a branch. Nil
 * and non-boolean values are handled differently by each function.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SAtom;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SList;
import com.weldero.wizard.SNil;

import java.util.List;

/**
 * Logic functions
 */
public class Logic {

    /**
     * or.
     */
    public static class Or extends SFunction {
        public Or() {
            super("or");
        }

        @Override
        public SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // Evaluates left to right and returns the first SBoolean true; any other value does
            // not stop the loop, so (or 5 nil) evaluates both and returns nil, the last value.
            // With no arguments last stays null and false is returned.
            SExpr last = null;
            for (SExpr el: args) {
                last = el.evaluate(env);
                if (last instanceof SBoolean && ((SBoolean)last).getValue()) {
                    return last;
                }
            }
            if (last == null) {
                last = SBoolean.getFalse();
            }
            return last;
        }

        public boolean isLazy() { return true; }
    }

    /**
     * and.
     */
    public static class And extends SFunction {
        public And() {
            super("and");
        }

        @Override
        public SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // Returns the first result that is not SBoolean true and leaves the rest unevaluated:
            // (and true 5 x) returns 5 and never evaluates x. If every result is true, or there
            // are no arguments, true is returned.
            for (SExpr el: args) {
                SExpr result = el.evaluate(env);
                if (!(result instanceof SBoolean) || !((SBoolean)result).getValue()) {
                    return result;
                }
            }
            return SBoolean.getTrue();
        }

        public boolean isLazy() { return true; }
    }

    protected static class If extends SFunction {
        protected If() {
            super("if");
            minArgs = 2;
            maxArgs = 3;
            lazy = true;
        }

        @Override
        public SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // True runs the second argument. False or nil runs the third if one is given and
            // otherwise returns nil. Any other condition value throws for argument position 1.
            SExpr val = args.get(0).evaluate(env);
            if (val instanceof SBoolean) {
                if (((SBoolean)val).isTrue()) { return args.get(1).evaluate(env); }
                else if (args.size() > 2) { return args.get(2).evaluate(env); }
            }
            else if (val instanceof SNil) {
                if (args.size() > 2) { return args.get(2).evaluate(env); }
            }
            else {
                throw new InvalidArgException(this, 1, "SBoolean", val.getClass().getSimpleName());
            }
            return SNil.get();
        }
    }

    protected static class Case extends SFunction {
        protected Case() {
            super("case");
            lazy = true;
            minArgs = 2;
        }

        @Override
        public SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // The key is evaluated once. Clauses that are not lists of at least two elements are
            // skipped, and only a clause's first two elements are used. An otherwise clause only
            // records its body, so a later matching clause still wins and a later otherwise
            // replaces an earlier one. The default is evaluated only when nothing matched, and is
            // nil when none was given.
            SExpr val = args.get(0).evaluate(env);
            SExpr defaultCase = SNil.get();
            for (SExpr arg: args.subList(1, args.size())) {
                if (arg instanceof SList && ((SList)arg).size() > 1) {
                    SList case_ = (SList)arg;
                    if (case_.get(0) instanceof SAtom && ((SAtom)case_.get(0)).getName().equals("otherwise")) {
                        defaultCase = case_.get(1);
                    }
                    else {
                        SExpr match = case_.get(0).evaluate(env);
                        if (val.equals(match)) {
                            return case_.get(1).evaluate(env);
                        }
                    }
                }
            }
            return defaultCase.evaluate(env);
        }
    }

    public static class Unless extends SFunction {
        public Unless() {
            super("unless");
            maxArgs = 2;
            minArgs = 2;
            lazy = true;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // Only an SBoolean false runs the body; any other condition, nil included, returns
            // true without evaluating it.
            SExpr cond = args.get(0).evaluate(env);
            if (cond instanceof SBoolean && !((SBoolean)cond).getValue()) {
                return args.get(1).evaluate(env);
            }
            return SBoolean.getTrue();
        }
    }

    public static class Not extends SFunction {
        public Not() {
            super("not");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // Not is not lazy and reads the argument without calling evaluate, so it works on an
            // already evaluated value. Nil maps to true and any other non-boolean value maps to
            // false.
            SExpr cond = args.get(0);
            if (cond instanceof SBoolean) {
                return SBoolean.get(!((SBoolean)cond).getValue());
            } else if (cond instanceof SNil) {
                return SBoolean.getTrue();
            } else {
                return SBoolean.getFalse();
            }
        }
    }

    public static class Do extends SFunction {
        public Do() {
            super("do");
            lazy = true;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            // Evaluates every argument in order and returns the last result, or nil when there are
            // none.
            SExpr last = SNil.get();
            for (SExpr arg : args) {
                last = arg.evaluate(env);
            }
            return last;
        }
    }

    /**
     * Register functions.
     */
    public static void register() {
        // Only constructs one instance of each function; none is stored here.
        new Or();
        new And();
        new If();
        new Unless();
        new Case();
        new Not();
        new Do();
    }
}
