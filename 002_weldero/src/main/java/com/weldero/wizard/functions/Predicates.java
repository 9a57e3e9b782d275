/*
 * Supplies three one-argument test functions that return SBoolean: nil?, empty? and non-empty?.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SNil;
import com.weldero.wizard.SString;

import java.util.List;

public class Predicates {
    /**
     * nil? tests only for the SNil type, so an empty string is not nil.
     */
    public static class IsNil extends SFunction {
        public IsNil() {
            super("nil?");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            return SBoolean.get(args.get(0) instanceof SNil);
        }
    }

    /**
     * empty? is true only for an SString with no characters; nil, numbers and other values give
     * false.
     */
    public static class IsEmpty extends SFunction {
        public IsEmpty() {
            super("empty?");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            return SBoolean.get(args.get(0) instanceof SString &&
                                ((SString) args.get(0)).getValue().isEmpty());
        }
    }

    /**
     * non-empty? is not the negation of empty?: a non-string argument such as nil makes both
     * return false.
     */
    public static class IsNonEmpty extends SFunction {
        public IsNonEmpty() {
            super("non-empty?");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            return SBoolean.get(args.get(0) instanceof SString &&
                               !((SString) args.get(0)).getValue().isEmpty());
        }
    }

    /**
     * Constructs each predicate once and keeps no references.
     */
    public static void register() {
        new IsNil();
        new IsEmpty();
        new IsNonEmpty();
    }
}
