package com.weldero.oscript.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SExprParser}.
 */
public interface SExprListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SExprParser#expr}.
	 * @param ctx the parse tree
	 */
	void enterExpr(SExprParser.ExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SExprParser#expr}.
	 * @param ctx the parse tree
	 */
	void exitExpr(SExprParser.ExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SExprParser#atom}.
	 * @param ctx the parse tree
	 */
	void enterAtom(SExprParser.AtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link SExprParser#atom}.
	 * @param ctx the parse tree
	 */
	void exitAtom(SExprParser.AtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link SExprParser#atomOrExpr}.
	 * @param ctx the parse tree
	 */
	void enterAtomOrExpr(SExprParser.AtomOrExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SExprParser#atomOrExpr}.
	 * @param ctx the parse tree
	 */
	void exitAtomOrExpr(SExprParser.AtomOrExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SExprParser#quoteExpr}.
	 * @param ctx the parse tree
	 */
	void enterQuoteExpr(SExprParser.QuoteExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SExprParser#quoteExpr}.
	 * @param ctx the parse tree
	 */
	void exitQuoteExpr(SExprParser.QuoteExprContext ctx);
}
