/*
 * Infers a static type for each expression node of a parsed script by walking the tree as a
 * visitor and storing each result in a node-to-type map, which getType exposes afterwards. Child
 * expressions are visited first, and the parent then reads their types back from the map. Each
 * expression visit therefore puts an entry for its own node. Declared variables, function
 * arguments and script functions are recorded in frames of a VarDefStack, which Id and Assignment
 * consult. Problems are reported to the CompileLogger, and the offending node is usually typed
 * Dynamic. A builtin cache shared by all instances is loaded once from a bundled JSON resource,
 * with a hardcoded fallback.
 */
package com.weldero.oscript.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.BooleanLiteral;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.DateLiteral;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.Index;
import com.weldero.oscript.parser.AST.Expr.IndexElement;
import com.weldero.oscript.parser.AST.Expr.IndexRange;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.None;
import com.weldero.oscript.parser.AST.Expr.ObjectID;
import com.weldero.oscript.parser.AST.Expr.ObjectName;
import com.weldero.oscript.parser.AST.Expr.RealLiteral;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Expr.XLate;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.Break;
import com.weldero.oscript.parser.AST.stmt.Continue;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.tools.errors.InvalidAssignment;
import com.weldero.oscript.tools.errors.InvalidOperandsError;
import com.weldero.oscript.tools.errors.IterableExpected;
import com.weldero.oscript.tools.errors.TooFewArguments;
import com.weldero.oscript.tools.errors.TooManyArguments;
import com.weldero.oscript.tools.errors.TypeMismatchError;
import com.weldero.oscript.tools.errors.UnknownFeatureError;
import com.weldero.oscript.tools.errors.UnknownType;
import com.weldero.oscript.tools.errors.UnknownVariable;
import com.weldero.oscript.tools.types.Callable;
import com.weldero.oscript.tools.types.Dottable;
import com.weldero.oscript.tools.types.KOSType;
import com.weldero.oscript.tools.types.KOSTypeClass;
import com.weldero.oscript.tools.types.KOSTypeFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeChecker extends ASTVisitor {
	/**
	 * Holds the inferred type of each visited expression node; parents read their children's
	 * entries immediately after visiting them.
	 */
	private Map<ASTBase, KOSType> typeMap;
	private CompileLogger logger;
	/**
	 * Scope frames of name definitions, pushed and popped by Script, Function and visitBody in
	 * matching pairs.
	 */
	private VarDefStack stack;
	/**
	 * Type used for "this" and for leading-dot unary operators; when the constructor is given null
	 * it becomes the "Object" type.
	 */
	private KOSType thisObj;

	/**
	 * Static, so the first TypeChecker constructed loads it and every later instance reuses it.
	 */
	private static BuiltinCache cache;
	/**
	 * True only while visit(Call) visits a receiver that is a dot operation; the dot visit passes
	 * it to getFeatureType, so a feature's type can differ when it is being called.
	 */
	private boolean inCall;

	public TypeChecker(CompileLogger logger, KOSType thisObj) {
		typeMap = new HashMap<>();
		stack = new VarDefStack();

		this.logger = logger;
		if (thisObj != null)
			this.thisObj = thisObj;
		else
			this.thisObj = TypeFactory.getType("Object");

		synchronized (this) {
			if (cache == null) {
				try {
					// JsonProcessingException is a subclass of IOException, so its catch must stay
					// before the IOException catch; both failures fall back to
					// HardcodedBuiltinCache.
					cache = new JSONBuiltinCache(getClass().getResourceAsStream("/com/weldero/res/builtins.json"));
				} catch (JsonProcessingException e) {
					cache = new HardcodedBuiltinCache();
					e.printStackTrace();
				} catch (IOException e) {
					cache = new HardcodedBuiltinCache();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void visit(BooleanLiteral node) {
		typeMap.put(node, TypeFactory.Boolean());
	}

	@Override
	public void visit(DateLiteral node) {
		typeMap.put(node, TypeFactory.Date());
	}

	@Override
	public void visit(IntegerLiteral node) {
		typeMap.put(node, TypeFactory.Integer());
	}

	/**
	 * Element expressions are not visited here, so they get no entry in the map; the node is typed
	 * only as List.
	 */
	@Override
	public void visit(ListLiteral node) {
		typeMap.put(node, TypeFactory.List());
	}

	@Override
	public void visit(ObjectID node) {
		// ObjectID, ObjectName and None all type as ObjectRef.
		typeMap.put(node, TypeFactory.ObjectRef());
	}

	@Override
	public void visit(ObjectName node) {
		typeMap.put(node, TypeFactory.ObjectRef());
	}

	@Override
	public void visit(RealLiteral node) {
		typeMap.put(node, TypeFactory.Real());
	}

	@Override
	public void visit(StringLiteral node) {
		typeMap.put(node, TypeFactory.String());
	}

	@Override
	public void visit(XLate node) {
		typeMap.put(node, TypeFactory.XLate());
	}

	@Override
	public void visit(Conditional node) {
		// All three parts are visited, but the condition's type is not checked; the result is the
		// sum of both branch types, e.g. Integer and String give SumType(Integer, String).
		node.getCondition().accept(this);
		node.getTrueBranch().accept(this);
		node.getFalseBranch().accept(this);

		KOSType trueType = typeMap.get(node.getTrueBranch());
		KOSType falseType = typeMap.get(node.getFalseBranch());

		typeMap.put(node, TypeFactory.SumType(trueType, falseType));
	}

	@Override
	public void visit(Break node) {
		ExprBase condition = node.getCondition();
		// A null condition skips checking; otherwise it must cast to Boolean, and a mismatch is
		// reported on the Break node itself.
		if (condition != null) {
			condition.accept(this);
			KOSType condType = typeMap.get(condition);
			if (!condType.castsTo(TypeFactory.Boolean())) {
				logger.log(new TypeMismatchError(node, TypeFactory.Boolean(), condType));
			}
		}
	}

	@Override
	public void visit(Continue node) {
		// Same rule as Break: an optional condition that must cast to Boolean.
		ExprBase condition = node.getCondition();
		if (condition != null) {
			condition.accept(this);
			KOSType condType = typeMap.get(condition);
			if (!condType.castsTo(TypeFactory.Boolean())) {
				logger.log(new TypeMismatchError(node, TypeFactory.Boolean(), condType));
			}
		}
	}

	@Override
	public void visit(BinaryOp node) {
		ExprBase left = node.getLeft(), right = node.getRight();

		String op = node.getOp();

		// The flag is cleared before visiting the operands so that dots nested inside them are not
		// treated as called; only this node's own dot handling gets the saved value.
		boolean wasInCall = inCall;
		inCall = false;

		left.accept(this);
		right.accept(this);

		KOSType leftType = typeMap.get(left);
		KOSType rightType = typeMap.get(right);
		
		// Prints diagnostics when an operand was left without a type in the map.
		if (leftType == null) {
			System.err.println("Left is null");
			System.err.println(left.getLocation().toString());
			System.err.println(left.getClass().getName());
			System.err.println(left.getContext().getText());
		}
		
		if (rightType == null) {
			System.err.println("Right is null");
			System.err.println(right.getClass().getName());
			System.err.println(right.getContext().getText());
		}
		
		if (op.equals("=")) {
			// Plain "=" takes the right operand's type with no check against the left.
			typeMap.put(node, typeMap.get(right));
		} else if (op.equals("+") || op.equals("+=") || op.equals("-") || op.equals("-=")) {
			if (op.equals("+") || op.equals("+=")) {
				// Branch order matters: String, then Date plus Integer, then List, then Integer.
				// For example Date + Integer yields Date, while String + String yields their meet.
				if (leftType.castsTo(TypeFactory.String()) && rightType.castsTo(TypeFactory.String())) {
					typeMap.put(node, leftType.meet(rightType));
				} else if (leftType.castsTo(TypeFactory.Date(), true) && (rightType.castsTo(TypeFactory.Integer(), true) || rightType == TypeFactory.Dynamic())) {
					typeMap.put(node, leftType);
				} else if (leftType.castsTo(TypeFactory.List()) && rightType.castsTo(TypeFactory.List())) {
					typeMap.put(node, leftType.meet(rightType));
				} else if (leftType.castsTo(TypeFactory.Integer()) && rightType.castsTo(TypeFactory.Integer())) {
					// a Dynamic operand takes the type of the other operand
					if (rightType == TypeFactory.Dynamic())
						typeMap.put(node, leftType);
					else if (leftType == TypeFactory.Dynamic())
						typeMap.put(node, rightType);
					else
						typeMap.put(node,  leftType.join(rightType));
				} else {
					// Operand pairs that fit no case are reported and typed Dynamic.
					logger.log(new InvalidOperandsError(node, op, leftType, rightType));
					typeMap.put(node, TypeFactory.Dynamic());
				}
			} else {
				if (leftType.castsTo(TypeFactory.String()) && rightType.castsTo(TypeFactory.String())) {
					typeMap.put(node, leftType.meet(rightType));
				} else if (leftType.castsTo(TypeFactory.Date(), true) && (rightType.castsTo(TypeFactory.Integer(), true) || rightType == TypeFactory.Dynamic())) {
					typeMap.put(node, leftType);
				} else if ((leftType.castsTo(TypeFactory.Date(), true) || leftType == TypeFactory.Dynamic()) && rightType.castsTo(TypeFactory.Date(), true)) {
					typeMap.put(node, TypeFactory.Integer());
				} else if (leftType == TypeFactory.Dynamic() && rightType == TypeFactory.Integer()) {
					// a Dynamic left side may be a Date or an Integer
					typeMap.put(node, TypeFactory.SumType(TypeFactory.Date(), TypeFactory.Integer()));
				} else if (leftType.castsTo(TypeFactory.Integer()) && rightType.castsTo(TypeFactory.Integer())) {
					if (leftType == TypeFactory.Dynamic())
						typeMap.put(node, rightType);
					else if (rightType == TypeFactory.Dynamic())
						typeMap.put(node, leftType);
					else
						typeMap.put(node, leftType.join(rightType));
				} else {
					logger.log(new InvalidOperandsError(node, op, leftType, rightType));
					typeMap.put(node, TypeFactory.Dynamic());
				}
			}
		} else if (op.equals("*") || op.equals("/") || op.equals("*=") || op.equals("/=")) {
			// Both operands must cast to Integer; a Dynamic side takes the other side's type, e.g.
			// Dynamic * Real-compatible Integer gives that right type.
			if (leftType.castsTo(TypeFactory.Integer()) && rightType.castsTo(TypeFactory.Integer())) {
				if (leftType == TypeFactory.Dynamic())
					typeMap.put(node, rightType);
				else if (rightType == TypeFactory.Dynamic())
					typeMap.put(node, leftType);
				else
					typeMap.put(node, leftType.join(rightType));
			} else {
				logger.log(new InvalidOperandsError(node, op, leftType, rightType));
				typeMap.put(node, TypeFactory.Dynamic());
			}
		} else if (op.equals("%") || op.equals("%=") || op.equals("^") || op.equals("&") || op.equals("|") || op.equals("<<") 
				|| op.equals(">>") || op.equals("^=") || op.equals("&=") || op.equals("|=") || op.equals("<<=") || op.equals(">>=")) {
			// Identity comparisons rather than castsTo, so only Dynamic, Integer or Long pass. Any
			// Long makes the result Long, e.g. Integer & Long gives Long, and Dynamic % Dynamic
			// gives Integer.
			if ((leftType == TypeFactory.Dynamic() || leftType == TypeFactory.Integer() || leftType == TypeFactory.Long()) &&
					(rightType == TypeFactory.Dynamic() || rightType == TypeFactory.Integer() || rightType == TypeFactory.Long())) {
				if (leftType == TypeFactory.Long() || rightType == TypeFactory.Long())
					typeMap.put(node, TypeFactory.Long());
				else 
					typeMap.put(node, TypeFactory.Integer());
			} else {
				logger.log(new InvalidOperandsError(node, op, leftType, rightType));
				typeMap.put(node, TypeFactory.Dynamic());
			}
		} else if (op.equals("==") || op.equals("!=") || op.equals("<>") || op.equalsIgnoreCase("eq") || op.equalsIgnoreCase("ne")) {
			// The types are compatible if either casts to the other, and the result is always
			// Boolean.
			if (!leftType.castsTo(rightType) && !rightType.castsTo(leftType)) {
				// neither type coerces to the other; error types are already reported elsewhere
				if (leftType != TypeFactory.Error() && rightType != TypeFactory.Error())
					logger.log(new InvalidOperandsError(node, op, leftType, rightType));
			}
			typeMap.put(node, TypeFactory.Boolean());
		} else if (op.equals(">") || op.equals("<") || op.equals("<=") || op.equals(">=")) {
			// Ordering needs two numeric types, two Date-castable types or two String-castable
			// types.
			if ((leftType.isNumeric() && rightType.isNumeric()) || 
					(leftType.castsTo(TypeFactory.Date()) && rightType.castsTo(TypeFactory.Date())) ||
					(leftType.castsTo(TypeFactory.String()) && rightType.castsTo(TypeFactory.String()))) {
				typeMap.put(node, TypeFactory.Boolean());
			} else {
				logger.log(new InvalidOperandsError(node, op, leftType, rightType));
				typeMap.put(node, TypeFactory.Boolean());	//Lets assume it's a boolean - this is what user would expect.
			}
		} else if (op.equals("&&") || op.equals("||") || op.equals("^^") || op.equalsIgnoreCase("or") ||
				op.equalsIgnoreCase("and") || op.equalsIgnoreCase("xor")) {
			// Logical operators take the sum of both operand types rather than Boolean, and the
			// operands are not checked.
			typeMap.put(node, TypeFactory.SumType(typeMap.get(left), typeMap.get(right)));
		} else if (op.equalsIgnoreCase("in")) {
			// Only the right side is checked and must cast to List; the result is Integer.
			if (!rightType.castsTo(TypeFactory.List()))
				logger.log(new InvalidOperandsError(node, op, leftType, rightType));
			
			typeMap.put(node, TypeFactory.Integer());
		} else if (op.equals(".")) {
			// The saved call flag goes to handleDot because the field was cleared above.
			handleDot(node, leftType, rightType, wasInCall);
		} else {
			// For an unknown operator nothing is put in the map; with assertions disabled, the
			// check below only prints.
			System.err.println("Unknown op: " + op);
			assert false;
		}
		// Every operator branch is expected to store a type for the node.
		if (typeMap.get(node) == null) {
			System.out.println("Unhandled op?");
			System.out.println(op);
		}
		assert typeMap.get(node) != null;
	}

	public void handleDot(BinaryOp node, KOSType leftType, KOSType rightType, boolean inCall) {
		final boolean wasInCall = inCall;
		inCall = false;

		// Non-object left sides are rejected as operands of "." and typed Dynamic.
		if (!leftType.isObject()) {
			logger.log(new InvalidOperandsError(node, ".", leftType, rightType));
			typeMap.put(node, TypeFactory.Dynamic());
		} else {
			// Special types of object (Dynamic are accepted)
			Dottable lhs = (Dottable) leftType;

			// DOT_ANY objects accept any right side and always yield dotReturns.
			if (lhs.dotType() == Dottable.DotType.DOT_ANY) {
				typeMap.put(node, lhs.dotReturns());
			} else if (lhs.dotType() == Dottable.DotType.DOT_STRING) {
				// Must have a string here
				if (!rightType.castsTo(TypeFactory.String())) {
					// The mismatch is reported on the right operand, but the result is still
					// dotReturns.
					logger.log(new TypeMismatchError(node.getRight(), TypeFactory.String(), rightType));
				}
				typeMap.put(node, lhs.dotReturns());
			} else if (node.getRight() instanceof StringLiteral) {
				// Feature looked up by its literal name
				StringLiteral rhs = (StringLiteral) node.getRight();
				// The literal's value is the feature name, e.g. obj."name" looks up feature name
				// on the left type.
				String name = rhs.getValue();

				if (!lhs.hasFeature(name)) {
					logger.log(new UnknownFeatureError(node, name));
					typeMap.put(node, TypeFactory.Dynamic());
				} else {
					typeMap.put(node, lhs.getFeatureType(name, wasInCall));
				}
			} else {
				// A non-literal right side on an ordinary object cannot be resolved by name, so
				// the generic dotReturns type is used.
				typeMap.put(node, lhs.dotReturns());
			}
		}
	}

	@Override
	public void visit(Assignment node) {
		// The right side is visited first, and its type becomes the assignment's type whatever the
		// target is.
		node.getRValue().accept(this);

		KOSType assigningType = typeMap.get(node.getRValue());
		typeMap.put(node, assigningType);
		boolean assigned = false;

		if (node.getLValue() instanceof Id) {
			Id id = (Id) node.getLValue();
			VarDefStack.Definition def = stack.getDefinition(id.getName());

			// TODO: figure out if the identifier is the target of a dot operation

			if (def == null) {
				// An undeclared target gets a Dynamic definition through implicitDef and is
				// reported with the flag set to true.
				def = stack.implicitDef(id.getName(), id, TypeFactory.Dynamic());
				logger.log(new UnknownVariable(id.getName(), node, true));
			} else if (!assigningType.castsTo(def.getType())) {
				logger.log(new TypeMismatchError(node, def.getType(), assigningType));
			}
			
			assigned = true;
			// The target is visited after the checks so that it also gets a type in the map.
			node.getLValue().accept(this);
		} else if (node.getLValue() instanceof BinaryOp) {
			BinaryOp binop = (BinaryOp) node.getLValue();
			// Among binary operators, only a dot expression is an assignable target.
			if (binop.getOp().equals(".")) {
				node.getLValue().accept(this);
				assigned = true;
			}
		} else if (node.getLValue() instanceof UnaryOp) {
			UnaryOp unop = (UnaryOp) node.getLValue();
			// Among unary targets, a leading dot or any operator starting with "$" is assignable.
			if (unop.getOpName().equals(".")) {
				node.getLValue().accept(this);
				assigned = true;
			} else if (unop.getOpName().startsWith("$")) {
				node.getLValue().accept(this);
				assigned = true;
			}
		} else if (node.getLValue() instanceof Index) {
			node.getLValue().accept(this);
			assigned = true;
		}

		// Unassignable targets are reported but still visited so that their subexpressions are
		// typed.
		if (!assigned) {
			logger.log(new InvalidAssignment(node));
			node.getLValue().accept(this);
		}
	}

	@Override
	public void visit(AssocLiteral node) {
		// Keys and values are visited for their own checks, but their types do not affect the
		// result.
		for (AssocLiteral.Entry entry : node.getEntries()) {
			entry.getKey().accept(this);
			entry.getVal().accept(this);
		}
		typeMap.put(node, TypeFactory.Assoc());
	}

	@Override
	public void visit(Call node) {
		ExprBase receiver = node.getReceiver();

		// Allow dot operations and object type functions to be called... Oddly.
		if ((receiver instanceof BinaryOp && ((BinaryOp) receiver).getOp().equals(".")) ||
				(receiver instanceof UnaryOp && ((UnaryOp) receiver).getOpName().equals("."))) {

			// The flag is set only for dot-shaped receivers and is reset right after the receiver
			// visit, so argument expressions never see it.
			inCall = true;
		}
		
		receiver.accept(this);

		inCall = false;

		KOSType callType = typeMap.get(receiver);

		// For a callable type, min counts non-optional formals and max counts all formals. For
		// formals (a, optional b): three arguments to a non-variadic callee log
		// TooManyArguments(2, 3), and zero arguments log TooFewArguments(1, 0).
		if (callType.isCallable()) {
			Callable call = (Callable) callType;
			int argCount = 0;
			int maxArgCount = 0;
			int minArgCount = 0;
			for (Callable.Argument formalarg : call.getArguments()) {
				if (!formalarg.optional)
					minArgCount++;
				maxArgCount++;
			}

			for (ExprBase arg : node.getArguments()) {
				argCount++;
				arg.accept(this);
				// Arguments beyond the formal count are still visited but have no expected type to
				// check against.
				if (argCount <= maxArgCount) {
					KOSType expectedType = call.getArguments().get(argCount - 1).type;
					KOSType argType = typeMap.get(arg);
					// An argument that received no type is printed and skipped instead of checked.
					if (argType == null) {
						System.out.println(arg);
						System.out.println(arg.getLocation());
						System.out.println(arg.getContext().getText());
						continue;
					}
					if (!argType.castsTo(expectedType)) {
						logger.log(new TypeMismatchError(arg, expectedType, argType));
					}
				}
			}

			if (argCount < minArgCount) {
				logger.log(new TooFewArguments(node, minArgCount, argCount));
			} else if (argCount > maxArgCount && !call.isVariadic()) {
				logger.log(new TooManyArguments(node, maxArgCount, argCount));
			}

			// The call's type is the callee's declared return type, whether or not the arguments
			// matched.
			typeMap.put(node, call.getReturnType());
		} else {
			// Calls on non-callable types are not reported; the result is
			// treated as Dynamic.
			typeMap.put(node, TypeFactory.Dynamic());
		}
	}

	@Override
	public void visit(Id node) {
		String name = node.getName();
		// Lookup order: scope definitions, then features of "core (class)", then a class type
		// named name plus " (class)", then an unknown-variable report with Dynamic.
		VarDefStack.Definition def = stack.getDefinition(name);
		if (def != null) {
			typeMap.put(node, def.getType());
		} else {
			// Casts to KOSTypeClass to reach the core class's feature table.
			KOSTypeClass core = (KOSTypeClass) TypeFactory.getType("core (class)");
			if (core.hasFeature(name)) {
				typeMap.put(node, core.getFeatureType(name));
			} else if (TypeFactory.haveType(name + " (class)")) {
				KOSType pkg = TypeFactory.getType(name + " (class)");
				typeMap.put(node, pkg);
			} else {
				logger.log(new UnknownVariable(name, node, false));
				typeMap.put(node, TypeFactory.Dynamic());
			}
		}
	}

	@Override
	public void visit(None node) {
		typeMap.put(node, TypeFactory.ObjectRef());
	}

	@Override
	public void visit(UnaryOp node) {
		String op = node.getOpName();
		ASTBase operand = node.getValue();
		// The operand is always visited first so that its type is available below.
		operand.accept(this);

		KOSType valueType = typeMap.get(operand);
		if (valueType == null) {
			System.out.println(operand.getClass().getName());
			System.out.println(op);
			assert valueType != null;
		}

		// Unary minus keeps the operand's type unchecked.
		if (op.equals("-")) {
			typeMap.put(node, valueType);
		} else if (op.equals(".")) {
			// A leading dot refers to a feature of thisObj. Here inCall is the field value, which
			// visit(Call) sets for "." receivers.
			if (operand instanceof StringLiteral) {
				Dottable dotThis = (Dottable) thisObj;
				String featureName = ((StringLiteral) operand).getValue();
				if (dotThis.hasFeature(featureName)) {
					typeMap.put(node, ((Dottable) thisObj).getFeatureType(featureName, inCall));
				} else {
					logger.log(new UnknownFeatureError(node, featureName));
					typeMap.put(node, TypeFactory.Dynamic());
				}
			} else {
				typeMap.put(node, ((Dottable) thisObj).dotReturns());
			}
		} else if (op.equals("$") || op.equals("$$")) {
			// "$" and "$$" lookups are typed Dynamic.
			typeMap.put(node, TypeFactory.Dynamic());
		} else if (op.equals("!") || op.equalsIgnoreCase("not")) {
			// The remaining operators fix their result type without checking the operand: "!" and
			// "not" give Boolean, and "~" gives Integer.
			typeMap.put(node, TypeFactory.Boolean());
		} else if (op.equals("~")) {
			typeMap.put(node, TypeFactory.Integer());
		} else {
			System.out.println("Unhandled op");
			System.out.println(op);
			assert false;
		}
	}

	@Override
	public void visit(IndexElement node) {
		node.getIndexBase().accept(this);
		node.getIndex().accept(this);

		KOSType indexType = typeMap.get(node.getIndex());

		// The index must cast to Integer, and the mismatch is reported on the index expression.
		if (!indexType.castsTo(TypeFactory.Integer()))
			logger.log(new TypeMismatchError(node.getIndex(), TypeFactory.Integer(), indexType));

		KOSType indexedType = typeMap.get(node.getIndexBase());

		// The base must be indexable; the expected type in the report is the "Sequenceable" type.
		if (!indexedType.indexable()) {
			logger.log(new TypeMismatchError(node.getIndexBase(), TypeFactory.getType("Sequenceable"), indexedType));
		}

		// Element types are not tracked, so an indexed element is always Dynamic.
		typeMap.put(node, TypeFactory.Dynamic());
	}

	@Override
	public void visit(IndexRange node) {
		node.getIndexBase().accept(this);

		// Both range bounds are optional, and each present bound must cast to Integer; mismatches
		// are reported on the range node.
		if (node.getRangeStart() != null) {
			node.getRangeStart().accept(this);

			KOSType startType = typeMap.get(node.getRangeStart());

			if (!startType.castsTo(TypeFactory.Integer()))
				logger.log(new TypeMismatchError(node, TypeFactory.Integer(), startType));
		}

		if (node.getRangeEnd() != null) {
			node.getRangeEnd().accept(this);

			KOSType endType = typeMap.get(node.getRangeEnd());

			if (!endType.castsTo(TypeFactory.Integer()))
				logger.log(new TypeMismatchError(node, TypeFactory.Integer(), endType));
		}

		KOSType baseType = typeMap.get(node.getIndexBase());
		// Slicing a List or String keeps the base type; any other base gives Dynamic.
		if (baseType.castsTo(TypeFactory.List()) || baseType.castsTo(TypeFactory.String()))
			typeMap.put(node, baseType);
		else
			typeMap.put(node, TypeFactory.Dynamic());
	}

	/**
	 * Returns null for nodes that were never typed, such as statements.
	 */
	public KOSType getType(ASTBase node) {
		return typeMap.get(node);
	}

	@Override
	public void visit(VarDecl node) {
		KOSType type = TypeFactory.getType(node.getType());
		// An unresolvable type name is reported, and its variables are declared Dynamic.
		if (type == null) {
			logger.log(new UnknownType(node, node.getType()));
			type = TypeFactory.Dynamic();
		}
		for (VarDecl.DeclPair decl : node.getDecls()) {
			// Each name is defined before its initializer is visited, so an initializer that
			// mentions the same name resolves it to the declared type rather than reporting it
			// unknown.
			stack.addDefintion(decl.getName().getName(), node, type);
			if (decl.getValue() != null) {
				decl.getValue().accept(this);
				KOSType valueType = typeMap.get(decl.getValue());
				// Initializer mismatches are reported on the whole declaration node.
				if (!valueType.castsTo(type)) {
					logger.log(new TypeMismatchError(node, type, valueType));
				}
			}
		}
	}

	@Override
	public void visit(com.weldero.oscript.parser.AST.Function node) {
		// The outer frame holds the arguments and the implicit names; the body gets a second frame
		// above it.
		stack.pushFrame();
		for (Function.ArgDecl arg : node.getArguments()) {
			KOSType argType;
			// Arguments without a type annotation are Dynamic.
			if (arg.getType() != null)
				argType = TypeFactory.getType(arg.getType().getName());
			else
				argType = TypeFactory.Dynamic();

			stack.addDefintion(arg.getName().getName(), arg, argType);
		}

		// Built the same way as in visit(Script): an argument is optional when it has a default
		// value, and the return type is Dynamic when none is given.
		KOSTypeFunction funcType = new KOSTypeFunction(node.getName().getName());
		for (Function.ArgDecl arg : node.getArguments()) {
			funcType.addArgument(
					new Callable.Argument(arg.getType() != null ? arg.getType().getName() : "Dynamic", arg.getDefaultValue() != null));
		}
		funcType.setReturnType(TypeFactory.getType(node.getType() != null ? node.getType().getName() : "Dynamic"));

		stack.addDefintion(node.getName().getName(), node, funcType);
		// "this" takes the checker's thisObj type, while "super" is always the Object type.
		stack.addDefintion("this", node, thisObj);
		stack.addDefintion("super", node, TypeFactory.getType("Object"));
		stack.addDefintion("__file__", node, TypeFactory.String());
		stack.addDefintion("__line__", node, TypeFactory.Integer());

		// The function body gets its own frame above the argument frame.
		stack.pushFrame();
		super.visit(node);
		// The frames are popped in reverse order of pushing, inner body frame first.
		stack.popFrame();

		stack.popFrame();
	}

	@Override
	protected void visitBody(List<StmtBase> body) {
		// Each body gets its own frame, so declarations inside a loop body are dropped when it
		// ends.
		stack.pushFrame();
		super.visitBody(body);
		stack.popFrame();
	}

	private void visitAndEnsureInteger(ASTBase node) {
		node.accept(this);
		// The node is visited first so its type is in the map before the check.
		if (!typeMap.get(node).castsTo(TypeFactory.Integer()))
			logger.log(new TypeMismatchError(node, TypeFactory.Integer(), typeMap.get(node)));
	}

	@Override
	public void visit(StructuredFor node) {
		// ALL of these need to be integers, somewhat oddly.
		visitAndEnsureInteger(node.getLoopVariable());
		// The start, end and optional increment go through the same Integer check as the loop
		// variable.
		visitAndEnsureInteger(node.getLoopStart());
		visitAndEnsureInteger(node.getLoopEnd());
		if (node.getIncrement() != null)
			visitAndEnsureInteger(node.getIncrement());

		// The body is visited through visitBody, so it gets its own frame.
		visitBody(node.getBody());
	}

	@Override
	public void visit(ForEach node) {
		// The loop variable is visited as an ordinary expression, so it must already be declared;
		// it is not given a type from the iterated value.
		node.getLoopVariable().accept(this);
		node.getLoopOver().accept(this);

		// Non-iterable sources print diagnostics and are reported as IterableExpected, and the
		// body is still checked.
		if (!typeMap.get(node.getLoopOver()).isIterable()) {
			System.err.println(typeMap.get(node.getLoopOver()).getClass().getName());
			System.err.println(typeMap.get(node.getLoopOver()).isIterable());
			System.err.println(typeMap.get(node.getLoopOver()));
			logger.log(new IterableExpected(node, typeMap.get(node.getLoopOver())));
		}

		visitBody(node.getBody());
	}

	@Override
	public void visit(Script node) {
		// Declare all functions of the script before visiting their bodies.
		stack.pushFrame();
		// The first pass registers every function's signature so that a function can call one
		// defined later in the script; for example, f calling g defined below finds g's
		// KOSTypeFunction.
		for (com.weldero.oscript.parser.AST.Function function : node.getFunctions()) {
			KOSTypeFunction funcType = new KOSTypeFunction(function.getName().getName());
			for (Function.ArgDecl arg : function.getArguments()) {
				funcType.addArgument(
						new Callable.Argument(arg.getType() != null ? arg.getType().getName() : "Dynamic", arg.getDefaultValue() != null));
			}
			funcType.setReturnType(
					TypeFactory.getType(function.getType() != null ? function.getType().getName() : "Dynamic"));
			stack.addDefintion(function.getName().getName(), function, funcType);
		}
		// The script's name is declared, not read: only its functions are checked.
		for (com.weldero.oscript.parser.AST.Function function : node.getFunctions()) {
			// The second pass checks each function body with all signatures in scope; the
			// enclosing frame is popped afterwards.
			function.accept(this);
		}
		stack.popFrame();
	}

	@Override
	public void visit(FeatureDefinition node) {
		// The feature's name is declared, not read: only its default value is checked.
		if (node.getDefaultValue() != null) {
			// Only the default value is visited so its expressions get types; it is not compared
			// with any declared type.
			node.getDefaultValue().accept(this);
		}
	}
}
