package com.weldero.oscript.parser.AST.stmt;

import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Represents a variable declaration of one or more variables of a given type.
 */
public class VarDecl extends StmtBase {

    /**
     * A simple class for holding the expressions
     */
    public static class DeclPair {
        /**
         * The name is fixed once the pair is created; only the value can be replaced later.
         */
        private Id name;
        private ExprBase value;

        /**
         * Creates a new declaration pair
         */
        public DeclPair(Id name, ExprBase value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Gets the variable name
         */
        public Id getName() {
            return name;
        }

        /**
         * Gets the variable value
         */
        public ExprBase getValue() {
            return value;
        }

        /**
         * Sets the variable value
         */
        public void setValue(ExprBase value) {
            this.value = value;
        }
    }
    /**
     * One type name covers every pair in decls; a line declaring two variables holds two DeclPairs
     * that share this type.
     */
    private String type;
    private List<DeclPair> decls = new ArrayList<>();


    /**
     * Creates a new variable declaration
     * @param ctx The ANTLR parser context for this statement
     * @param typeName The name of the type for which this variable is declared
     */
    public VarDecl(ParserRuleContext ctx, String typeName) {
        super(ctx);
        this.type = typeName;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }


    /**
     * Adds a variable declaration statement
     * @param decl The DeclPair to add to the statement
     */
    public void addDecl(DeclPair decl)
    {
        // Pairs keep the order in which they were added, so getDecl(0) is the first one added.
        decls.add(decl);
    }

    /**
     * Gets the list of all variables being declared in this variable declaration line
     */
    public List<DeclPair> getDecls() {
        // Returns the live list, not a copy, so changes made through it alter this declaration.
        return decls;
    }

    /**
     * Gets a particular variable declaration by index
     * @param i The index of the variable declaration to return
     */
    public DeclPair getDecl(int i)
    {
        return decls.get(i);
    }

    /**
     * Gets the type name associated with this declaration
     * @return The type name.
     */
    public String getType()
    {
        return type;
    }
}
