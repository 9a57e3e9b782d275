/*
 * Implements the arithmetic, bitwise, equality and numeric comparison functions. None of them is
 * marked lazy, and their call methods never evaluate arguments, so they work on the values as
 * received. Arithmetic first requires every argument to have exactly the same runtime class as the
 * first, then folds the list in a branch for that type. Comparisons instead widen SInteger and
 * SReal to double, so mixed types can be compared. Comparison's call does that conversion and
 * leaves the test itself to op, which each subclass overrides.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SInteger;
import com.weldero.wizard.SReal;
import com.weldero.wizard.SString;

import java.util.List;

/**
 * Math functions.
 */
public class MathFuncs {
    /*
     * + function.
     */
    protected static class Plus extends SFunction {
        protected Plus() {
            super("+");
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // The check uses class identity, not instanceof, so a subclass counts as a different
            // type. The position reported is the list index, so a mismatch in the second argument,
            // as in (+ 1 2.0), reports 1.
            Class<? extends SExpr> argTypes = args.get(0).getClass();
            for (int i = 1; i < args.size(); ++i) {
                if (argTypes != args.get(i).getClass()) {
                    throw new InvalidArgException(this, i, argTypes.getSimpleName(),
                                                  args.get(i).getClass().getSimpleName());
                }
            }

            // Arguments should be all the same type
            if (args.get(0) instanceof SInteger) {
                // An int sum wraps on overflow, as Java arithmetic does; (+ 1 2 3) gives 6.
                int total = 0;
                for (SExpr arg: args) {
                    total += ((SInteger)arg).getValue();
                }
                return new SInteger(total);
            } else
            if (args.get(0) instanceof SReal) {
                // The float literal widens to double 0.0, so the whole sum is done in double.
                double total = 0.0f;
                for (SExpr arg: args) {
                    total += ((SReal)arg).getValue();
                }
                return new SReal(total);
            } else
            if (args.get(0) instanceof SString) {
                // Strings are joined in argument order: (+ "a" "b") gives "ab".
                String total = "";
                for (SExpr arg: args) {
                    total += ((SString)arg).getValue();
                }
                return new SString(total);
            }
            // Any other argument class, once all arguments match, yields integer 0 instead of an
            // error.
            return new SInteger(0);
        }
    }
        
    /*
     * * function.
     */
    protected static class Times extends SFunction {
        protected Times() {
            super("*");
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            Class<? extends SExpr> argTypes = args.get(0).getClass();
            for (int i = 1; i < args.size(); ++i) {
                if (argTypes != args.get(i).getClass()) {
                    throw new InvalidArgException(this, i, argTypes.getSimpleName(),
                                                  args.get(i).getClass().getSimpleName());
                }
            }

            // Arguments should be all the same type
            if (args.get(0) instanceof SInteger) {
                // The product starts from 1, and int products wrap on overflow, so (* 65536 65536)
                // gives 0.
                int total = 1;
                for (SExpr arg: args) {
                    total *= ((SInteger)arg).getValue();
                }
                return new SInteger(total);
            } else
            if (args.get(0) instanceof SReal) {
                double total = 1.0f;
                for (SExpr arg: args) {
                    total *= ((SReal)arg).getValue();
                }
                return new SReal(total);
            }
            // Only SInteger and SReal have a branch here, so strings and any other class give
            // integer 0.
            return new SInteger(0);
        }
    }

    /*
     * - function.
     */
    protected static class Minus extends SFunction {
        protected Minus() {
            super("-");
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            Class<? extends SExpr> argTypes = args.get(0).getClass();
            for (int i = 1; i < args.size(); ++i) {
                if (argTypes != args.get(i).getClass()) {
                    throw new InvalidArgException(this, i, argTypes.getSimpleName(),
                                                  args.get(i).getClass().getSimpleName());
                }
            }

            // Arguments should be all the same type
            if (args.get(0) instanceof SInteger) {
                // The first argument is the starting value and the rest are subtracted in order:
                // (- 10 3 2) gives 5. A single argument is returned unchanged, so (- 5) is 5, not
                // -5.
                int total = ((SInteger)args.get(0)).getValue();
                for (SExpr arg: args.subList(1, args.size())) {
                    total -= ((SInteger)arg).getValue();
                }
                return new SInteger(total);
            } else
            if (args.get(0) instanceof SReal) {
                double total = ((SReal)args.get(0)).getValue();
                for (SExpr arg: args.subList(1, args.size())) {
                    total -= ((SReal)arg).getValue();
                }
                return new SReal(total);
            }
            return new SInteger(0);
        }
    }

    /*
     * / function.
     */
    protected static class Divide extends SFunction {
        protected Divide() {
            super("/");
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            Class<? extends SExpr> argTypes = args.get(0).getClass();
            for (int i = 1; i < args.size(); ++i) {
                if (argTypes != args.get(i).getClass()) {
                    throw new InvalidArgException(this, i, argTypes.getSimpleName(),
                                                  args.get(i).getClass().getSimpleName());
                }
            }

            // Arguments should be all the same type
            if (args.get(0) instanceof SInteger) {
                // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3. A
                // zero SInteger divisor is reported as an invalid argument.
                int total = ((SInteger)args.get(0)).getValue();
                // i counts divisors from 1, which matches their list index, and is the position
                // reported for a zero divisor.
                int i = 0;
                for (SExpr arg: args.subList(1, args.size())) {
                    ++i;
                    int divisor = ((SInteger)arg).getValue();
                    if (divisor == 0) {
                        throw new InvalidArgException(this, i, "non-zero SInteger", arg);
                    }
                    // Each step truncates, so (/ 100 7 2) goes to 14 and then to 7.
                    // Integer.MIN_VALUE divided by -1 wraps back to Integer.MIN_VALUE.
                    total /= divisor;
                }
                return new SInteger(total);
            } else
            if (args.get(0) instanceof SReal) {
                // Real division has no zero check. Under IEEE 754, dividing by 0.0 gives an
                // infinity, or NaN for 0.0 / 0.0. A single argument is returned as is.
                double total = ((SReal)args.get(0)).getValue();
                for (SExpr arg: args.subList(1, args.size())) {
                    total /= ((SReal)arg).getValue();
                }
                return new SReal(total);
            }
            return new SInteger(0);
        }
    }

    /*
     * | operator.
     */
    protected static class BitOr extends SFunction {
        protected BitOr() {
            super("|");
            minArgs = 1;
        }
        
        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // Every argument must be an SInteger before any are combined. The position counted
            // here is one-based, so a bad first argument reports 1.
            int i = 0;
            for (SExpr arg: args) {
                ++i;
                if (!(arg instanceof SInteger)) {
                    throw new InvalidArgException(this, i, "SInteger", arg);
                }
            }
            // (| 1 2 4) gives 7; a single argument is returned unchanged.
            int total = ((SInteger)args.get(0)).getValue();
            for (SExpr arg: args.subList(1, args.size())) {
                total |= ((SInteger)arg).getValue();
            }
            return new SInteger(total);
        }
    }

    /*
     * & operator.
     */
    protected static class BitAnd extends SFunction {
        protected BitAnd() {
            super("&");
            minArgs = 1;
        }
        
        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            int i = 0;
            for (SExpr arg: args) {
                ++i;
                if (!(arg instanceof SInteger)) {
                    throw new InvalidArgException(this, i, "SInteger", arg);
                }
            }
            // (& 6 3) gives 2, keeping only the bits set in every argument.
            int total = ((SInteger)args.get(0)).getValue();
            for (SExpr arg: args.subList(1, args.size())) {
                total &= ((SInteger)arg).getValue();
            }
            return new SInteger(total);
        }
    }

    /*
     * = function.
     */
    protected static class Equals extends SFunction {
        protected Equals() {
            super("=");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            // There is no type check: the result is whatever first.equals(second) reports, so
            // values of different classes can still be compared.
            SExpr first = args.get(0);
            SExpr second = args.get(1);
            return SBoolean.get(first.equals(second));
        }
    }

    /*
     * != function.
     */
    protected static class NotEquals extends SFunction {
        protected NotEquals() {
            super("!=");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            SExpr first = args.get(0);
            SExpr second = args.get(1);
            // Always the negation of what = returns for the same two values.
            return SBoolean.get(!first.equals(second));
        }
    }

    /*
     * Number comparison functions
     */
    private static abstract class Comparison extends SFunction {
        protected Comparison(String name) {
            super(name);
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);
            SExpr firstArg = args.get(0);
            SExpr secondArg = args.get(1);
            // Both operands widen to double, so mixed types compare: (< 1 2.5) is true. Every int
            // fits exactly in a double, so integer comparisons lose no precision.
            double first;
            if (firstArg instanceof SInteger) {
                first = ((SInteger)firstArg).getValue();
            }
            else if (firstArg instanceof SReal) {
                first = ((SReal)firstArg).getValue();
            }
            else {
                // A first operand that is not a number makes every comparison false instead of
                // throwing, so (> "a" 1) and (<= "a" "a") are both false.
                return SBoolean.getFalse();  // Hard-coded false result
            }
            double second;
            if (secondArg instanceof SInteger) {
                second = ((SInteger)secondArg).getValue();
            }
            else if (secondArg instanceof SReal) {
                second = ((SReal)secondArg).getValue();
            }
            else {
                // A non-numeric second operand gives false in the same way, even when the first
                // operand was a number.
                return SBoolean.getFalse(); // Hard-coded false result
            }
            return SBoolean.get(op(first,second));
        }

        /**
         * Receives both operands already widened to double and returns the bare test, which call
         * wraps as an SBoolean.
         */
        protected abstract boolean op(double first,double second);
    }

    protected static class GreaterThan extends Comparison {
        protected GreaterThan() {
            super(">");
        }
        protected boolean op(double first,double second) {
            return first > second;
	}
    }

    protected static class LessThan extends Comparison {
        protected LessThan() {
            super("<");
        }
        protected boolean op(double first,double second) {
            return first < second;
	}
    }
    
    protected static class GreaterThanEq extends Comparison {
        protected GreaterThanEq() {
            super(">=");
        }
        protected boolean op(double first,double second) {
            // IEEE 754 comparisons with NaN are false, so (>= x x) is false when x is NaN.
            return first >= second;
	}
    }

    protected static class LessThanEq extends Comparison {
        protected LessThanEq() {
            super("<=");
        }
        protected boolean op(double first,double second) {
            return first <= second;
	}
    }

    /**
     * Register.
     */
    public static void register() {
        // Constructs one instance of each function and keeps none of them here.
        new Plus();
        new Minus();
        new Times();
        new Divide();
        new Equals();
        new NotEquals();
        
        new GreaterThan();
        new LessThan();
        new GreaterThanEq();
        new LessThanEq();

        new BitAnd();
        new BitOr();
    }

}
