/*
 * Declares one visit method for each OScriptParser rule context, each returning a value of type T,
 * so an implementation can compute a node's result from the results of its children. Unlike a
 * listener driven by a walker, a visitor decides for itself which children to visit and in what
 * order, usually by calling visit on a child. A subtree is visited only if some method asks for
 * it. Terminals, error nodes and visitChildren come from the inherited ParseTreeVisitor.
 */
package com.weldero.oscript.parser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * T is the result type of every method; an implementation that needs no result can use Void and
 * return null.
 */
public interface OScriptVisitor<T> extends ParseTreeVisitor<T> {

	T visitAnyId(OScriptParser.AnyIdContext ctx);

	T visitGenericId(OScriptParser.GenericIdContext ctx);

	T visitType(OScriptParser.TypeContext ctx);

	/**
	 * Calling visit on a tree makes that tree accept this visitor, which routes the call to the
	 * method for the node's context type, such as visitFile.
	 */
	T visitFile(OScriptParser.FileContext ctx);

	T visitObjName(OScriptParser.ObjNameContext ctx);

	T visitPackageName(OScriptParser.PackageNameContext ctx);

	T visitPackageDecl(OScriptParser.PackageDeclContext ctx);

	T visitObjectDecl(OScriptParser.ObjectDeclContext ctx);

	T visitObjBody(OScriptParser.ObjBodyContext ctx);

	T visitVisibilityMod(OScriptParser.VisibilityModContext ctx);

	T visitFeature(OScriptParser.FeatureContext ctx);

	T visitScriptFeature(OScriptParser.ScriptFeatureContext ctx);

	T visitRegularFeature(OScriptParser.RegularFeatureContext ctx);

	T visitFunctionDef(OScriptParser.FunctionDefContext ctx);

	T visitFormalparamlist(OScriptParser.FormalparamlistContext ctx);

	T visitFormalparam(OScriptParser.FormalparamContext ctx);

	T visitStmtList(OScriptParser.StmtListContext ctx);

	T visitScriptBody(OScriptParser.ScriptBodyContext ctx);

	/**
	 * The value returned here is the only thing the caller learns about the statement, so any
	 * information from the statement's children must be folded into it.
	 */
	T visitStmt(OScriptParser.StmtContext ctx);

	T visitExprStmt(OScriptParser.ExprStmtContext ctx);

	T visitVarDecl(OScriptParser.VarDeclContext ctx);

	T visitVarDeclEntry(OScriptParser.VarDeclEntryContext ctx);

	T visitLabel(OScriptParser.LabelContext ctx);

	T visitIfStmt(OScriptParser.IfStmtContext ctx);

	T visitSwitchStmt(OScriptParser.SwitchStmtContext ctx);

	T visitCaseList(OScriptParser.CaseListContext ctx);

	T visitCaseBlock(OScriptParser.CaseBlockContext ctx);

	T visitWhileStmt(OScriptParser.WhileStmtContext ctx);

	T visitRepeatStmt(OScriptParser.RepeatStmtContext ctx);

	T visitCForLoop(OScriptParser.CForLoopContext ctx);

	T visitForEach(OScriptParser.ForEachContext ctx);

	T visitStructuredForLoop(OScriptParser.StructuredForLoopContext ctx);

	T visitReturnStmt(OScriptParser.ReturnStmtContext ctx);

	T visitGotoStmt(OScriptParser.GotoStmtContext ctx);

	T visitBreakStmt(OScriptParser.BreakStmtContext ctx);

	T visitContinueStmt(OScriptParser.ContinueStmtContext ctx);

	T visitConstExpr(OScriptParser.ConstExprContext ctx);

	T visitScriptName(OScriptParser.ScriptNameContext ctx);

	T visitId(OScriptParser.IdContext ctx);

	/**
	 * Sub-expressions are reached only if this method calls visit on them; returning without doing
	 * so skips that whole subtree.
	 */
	T visitExpr(OScriptParser.ExprContext ctx);

	T visitStrLiteral(OScriptParser.StrLiteralContext ctx);

	T visitIntegerLiteral(OScriptParser.IntegerLiteralContext ctx);

	T visitDateLiteral(OScriptParser.DateLiteralContext ctx);

	T visitRealLiteral(OScriptParser.RealLiteralContext ctx);

	T visitNoneLiteral(OScriptParser.NoneLiteralContext ctx);

	/**
	 * If an implementation delegates to visitChildren on AbstractParseTreeVisitor, the default
	 * aggregation returns the last child's result, e.g. the result of the single child when there
	 * is only one.
	 */
	T visitLiteral(OScriptParser.LiteralContext ctx);

	T visitAssocLiteral(OScriptParser.AssocLiteralContext ctx);

	T visitKvpairs(OScriptParser.KvpairsContext ctx);

	T visitKvpair(OScriptParser.KvpairContext ctx);

	T visitListLiteral(OScriptParser.ListLiteralContext ctx);

	T visitListEntries(OScriptParser.ListEntriesContext ctx);

	T visitListEntry(OScriptParser.ListEntryContext ctx);

	T visitArgList(OScriptParser.ArgListContext ctx);

	/**
	 * Like every method here, this returns a result to whoever called visit on the XlateContext,
	 * not to any walker.
	 */
	T visitXlate(OScriptParser.XlateContext ctx);
}
