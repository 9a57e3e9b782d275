package com.weldero.oscript.parser.utils;

import com.weldero.oscript.kosvalue.Addable;
import com.weldero.oscript.kosvalue.InvalidOperation;
import com.weldero.oscript.kosvalue.KOSAssoc;
import com.weldero.oscript.kosvalue.KOSBoolean;
import com.weldero.oscript.kosvalue.KOSDate;
import com.weldero.oscript.kosvalue.KOSInteger;
import com.weldero.oscript.kosvalue.KOSList;
import com.weldero.oscript.kosvalue.KOSObjRef;
import com.weldero.oscript.kosvalue.KOSReal;
import com.weldero.oscript.kosvalue.KOSString;
import com.weldero.oscript.kosvalue.KOSValue;
import com.weldero.oscript.kosvalue.KOSXLate;
import com.weldero.oscript.kosvalue.Subtractable;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.BooleanLiteral;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.DateLiteral;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.None;
import com.weldero.oscript.parser.AST.Expr.ObjectID;
import com.weldero.oscript.parser.AST.Expr.ObjectName;
import com.weldero.oscript.parser.AST.Expr.RealLiteral;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Expr.XLate;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.tools.BuiltinCache;
import com.weldero.oscript.tools.HardcodedBuiltinCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Folds literal expressions into KOSValues keyed by node. A node with no foldable value has no
 * entry, so get() returns null.
 */
public class Evaluator extends ASTVisitor
{
    private Map<ASTBase, KOSValue> valueMap = new HashMap<ASTBase, KOSValue>();

    /**
     * Static, so every Evaluator shares one builtin cache.
     */
    private static final BuiltinCache cache = new HardcodedBuiltinCache();

    public KOSValue get(ASTBase key)
    {
        return valueMap.get(key);
    }

    /**
     * Not descending into scripts and functions means their bodies are never evaluated.
     */
    @Override
    public void visit(Script node)
    {
        // scripts are not evaluated
        return;
    }

    @Override
    public void visit(Function node)
    {
        // functions are not evaluated
    }

    @Override
    public void visit(AssocLiteral node)
    {
        KOSAssoc assoc = new KOSAssoc();
        for (AssocLiteral.Entry entry : node.getEntries())
        {
            entry.getKey().accept(this);
            entry.getVal().accept(this);

            KOSValue key = valueMap.get(entry.getKey());
            KOSValue value = valueMap.get(entry.getVal());

            if (key == null || value == null)
            {
                // A single entry with no value makes the whole assoc unknown. A null value stored
                // here reads the same as a missing one.
                assoc = null;
                break;
            }

            assoc.put(key, value);
        }

        valueMap.put(node, assoc);
    }

    @Override
    public void visit(BinaryOp node)
    {
        node.getLeft().accept(this);
        node.getRight().accept(this);

        KOSValue left = valueMap.get(node.getLeft());
        KOSValue right = valueMap.get(node.getRight());

        try
        {
            // Only "+" and "-" are folded, and only when the left value is Addable or
            // Subtractable. Any other operator leaves the node without a value.
            if (node.getOp().equals("+"))
            {
                if (left instanceof Addable)
                {
                    valueMap.put(node, ((Addable)left).add(right));

                }
            }
            else if (node.getOp().equals("-"))
            {
                if (left instanceof Subtractable)
                {
                    valueMap.put(node, ((Subtractable)left).subtract(right));
                }
            }
        }
        catch (InvalidOperation operation)
        {

        }
    }

    @Override
    public void visit(BooleanLiteral node)
    {
        valueMap.put(node, new KOSBoolean(node.value()));
    }

    @Override
    public void visit(Conditional node)
    {
        node.getCondition().accept(this);

        KOSValue cond = valueMap.get(node.getCondition());

        if (cond != null)
        {
            // Only the branch that is taken is evaluated, so the other branch never gets a value.
            if (cond.truthy())
            {
                node.getTrueBranch().accept(this);

                KOSValue result = valueMap.get(node.getTrueBranch());
                if (result != null)
                {
                    valueMap.put(node, result);
                }
            }
            else
            {
                node.getFalseBranch().accept(this);

                KOSValue result = valueMap.get(node.getFalseBranch());
                if (result != null)
                {
                    valueMap.put(node, result);
                }

            }
        }
    }

    @Override
    public void visit(DateLiteral node)
    {
        valueMap.put(node, new KOSDate(node.getDate()));
    }

    @Override
    public void visit(Id node)
    {
        // Only names the builtin cache knows get a value.
        KOSValue value = cache.getValue(node.getName());
        if (value != null)
            valueMap.put(node, value);
    }

    @Override
    public void visit(IntegerLiteral node)
    {
        valueMap.put(node, new KOSInteger(node.getValue()));
    }

    @Override
    public void visit(ListLiteral node)
    {
        KOSList list = new KOSList();
        for (ListLiteral.ListEntry entry : node.getListEntries())
        {
            entry.getValue().accept(this);
            KOSValue evaluated = valueMap.get(entry.getValue());
            // Entries with no value are dropped, so the folded list can be shorter than the
            // literal. Example: {1, x, 3} with x unknown gives 2 items.
            if (evaluated != null)
                list.append(evaluated);
        }
        valueMap.put(node, list);
    }

    @Override
    public void visit(RealLiteral node)
    {
        valueMap.put(node, new KOSReal(node.getValue()));
    }

    @Override
    public void visit(StringLiteral node)
    {
        valueMap.put(node, new KOSString(node.getValue()));
    }

    @Override
    public void visit(UnaryOp node)
    {
        node.getValue().accept(this);

        KOSValue value = valueMap.get(node.getValue());
        // Only unary minus on integers and reals is folded. Any other operator or operand leaves
        // no value.
        if (value != null && node.getOpName().equals("-"))
        {
            if (value instanceof KOSInteger)
            {
                valueMap.put(node, ((KOSInteger)value).negate());
            }
            else if (value instanceof KOSReal)
            {
                valueMap.put(node, ((KOSReal)value).negate());
            }
        }
    }

    @Override
    public void visit(XLate node)
    {
        valueMap.put(node, new KOSXLate(node.getGroup(), node.getName()));
    }

    @Override
    public void visit(ObjectID node)
    {
        // No value is recorded for ObjectID.
        super.visit(node);
    }

    @Override
    public void visit(ObjectName node)
    {
        valueMap.put(node, new KOSObjRef(node.getName()));
    }

    @Override
    public void visit(None node)
    {
        // None is represented as an object reference named "None".
        valueMap.put(node, new KOSObjRef("None"));
    }
}
