/*
 * Declares one enter and one exit callback for each OScriptParser rule context, for use with an
 * ANTLR ParseTreeWalker. The walker goes depth-first: it calls the enter method for a node, then
 * walks that node's children, then calls the matching exit method. So the exits of all children
 * come before their parent's exit, and an implementation that keeps state can push in an enter
 * method and pop in the matching exit. Implementers must also supply visitTerminal,
 * visitErrorNode, enterEveryRule and exitEveryRule, which come from ParseTreeListener.
 */
package com.weldero.oscript.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Every method returns void, so a listener can only report results through its own fields, while
 * OScriptVisitor covers the same contexts with typed return values.
 */
public interface OScriptListener extends ParseTreeListener {

	/**
	 * Each enter/exit pair brackets one node: for a node whose children are only tokens, the
	 * walker calls enterAnyId, then visitTerminal once per token, then exitAnyId.
	 */
	void enterAnyId(OScriptParser.AnyIdContext ctx);

	void exitAnyId(OScriptParser.AnyIdContext ctx);

	void enterGenericId(OScriptParser.GenericIdContext ctx);

	void exitGenericId(OScriptParser.GenericIdContext ctx);

	void enterType(OScriptParser.TypeContext ctx);

	void exitType(OScriptParser.TypeContext ctx);

	/**
	 * Because the walk is depth-first, if walking starts at a FileContext node, enterFile is the
	 * first rule callback of that walk and exitFile is the last.
	 */
	void enterFile(OScriptParser.FileContext ctx);

	void exitFile(OScriptParser.FileContext ctx);

	void enterObjName(OScriptParser.ObjNameContext ctx);

	void exitObjName(OScriptParser.ObjNameContext ctx);

	void enterPackageName(OScriptParser.PackageNameContext ctx);

	void exitPackageName(OScriptParser.PackageNameContext ctx);

	void enterPackageDecl(OScriptParser.PackageDeclContext ctx);

	void exitPackageDecl(OScriptParser.PackageDeclContext ctx);

	/**
	 * Any callbacks for nodes nested inside an object declaration fall between enterObjectDecl and
	 * exitObjectDecl, so state set up here is in place while they run.
	 */
	void enterObjectDecl(OScriptParser.ObjectDeclContext ctx);

	void exitObjectDecl(OScriptParser.ObjectDeclContext ctx);

	void enterObjBody(OScriptParser.ObjBodyContext ctx);

	void exitObjBody(OScriptParser.ObjBodyContext ctx);

	void enterVisibilityMod(OScriptParser.VisibilityModContext ctx);

	void exitVisibilityMod(OScriptParser.VisibilityModContext ctx);

	void enterFeature(OScriptParser.FeatureContext ctx);

	void exitFeature(OScriptParser.FeatureContext ctx);

	void enterScriptFeature(OScriptParser.ScriptFeatureContext ctx);

	void exitScriptFeature(OScriptParser.ScriptFeatureContext ctx);

	void enterRegularFeature(OScriptParser.RegularFeatureContext ctx);

	void exitRegularFeature(OScriptParser.RegularFeatureContext ctx);

	void enterFunctionDef(OScriptParser.FunctionDefContext ctx);

	void exitFunctionDef(OScriptParser.FunctionDefContext ctx);

	void enterFormalparamlist(OScriptParser.FormalparamlistContext ctx);

	void exitFormalparamlist(OScriptParser.FormalparamlistContext ctx);

	void enterFormalparam(OScriptParser.FormalparamContext ctx);

	void exitFormalparam(OScriptParser.FormalparamContext ctx);

	/**
	 * A context with syntax errors is still entered and exited; the error tokens inside it reach
	 * the listener through visitErrorNode instead of a rule callback.
	 */
	void enterStmtList(OScriptParser.StmtListContext ctx);

	void exitStmtList(OScriptParser.StmtListContext ctx);

	void enterScriptBody(OScriptParser.ScriptBodyContext ctx);

	void exitScriptBody(OScriptParser.ScriptBodyContext ctx);

	/**
	 * A listener that builds one result per statement can finish it in exitStmt, because every
	 * node below the statement has already been entered and exited by then.
	 */
	void enterStmt(OScriptParser.StmtContext ctx);

	void exitStmt(OScriptParser.StmtContext ctx);

	void enterExprStmt(OScriptParser.ExprStmtContext ctx);

	void exitExprStmt(OScriptParser.ExprStmtContext ctx);

	void enterVarDecl(OScriptParser.VarDeclContext ctx);

	void exitVarDecl(OScriptParser.VarDeclContext ctx);

	void enterVarDeclEntry(OScriptParser.VarDeclEntryContext ctx);

	void exitVarDeclEntry(OScriptParser.VarDeclEntryContext ctx);

	void enterLabel(OScriptParser.LabelContext ctx);

	void exitLabel(OScriptParser.LabelContext ctx);

	/**
	 * If statements are nested, an inner enterIfStmt/exitIfStmt pair opens and closes inside the
	 * outer pair, so a counter raised here and lowered in exitIfStmt gives the current depth.
	 */
	void enterIfStmt(OScriptParser.IfStmtContext ctx);

	void exitIfStmt(OScriptParser.IfStmtContext ctx);

	void enterSwitchStmt(OScriptParser.SwitchStmtContext ctx);

	void exitSwitchStmt(OScriptParser.SwitchStmtContext ctx);

	void enterCaseList(OScriptParser.CaseListContext ctx);

	void exitCaseList(OScriptParser.CaseListContext ctx);

	void enterCaseBlock(OScriptParser.CaseBlockContext ctx);

	void exitCaseBlock(OScriptParser.CaseBlockContext ctx);

	void enterWhileStmt(OScriptParser.WhileStmtContext ctx);

	void exitWhileStmt(OScriptParser.WhileStmtContext ctx);

	void enterRepeatStmt(OScriptParser.RepeatStmtContext ctx);

	void exitRepeatStmt(OScriptParser.RepeatStmtContext ctx);

	void enterCForLoop(OScriptParser.CForLoopContext ctx);

	void exitCForLoop(OScriptParser.CForLoopContext ctx);

	void enterForEach(OScriptParser.ForEachContext ctx);

	void exitForEach(OScriptParser.ForEachContext ctx);

	void enterStructuredForLoop(OScriptParser.StructuredForLoopContext ctx);

	void exitStructuredForLoop(OScriptParser.StructuredForLoopContext ctx);

	void enterReturnStmt(OScriptParser.ReturnStmtContext ctx);

	void exitReturnStmt(OScriptParser.ReturnStmtContext ctx);

	void enterGotoStmt(OScriptParser.GotoStmtContext ctx);

	void exitGotoStmt(OScriptParser.GotoStmtContext ctx);

	void enterBreakStmt(OScriptParser.BreakStmtContext ctx);

	void exitBreakStmt(OScriptParser.BreakStmtContext ctx);

	void enterContinueStmt(OScriptParser.ContinueStmtContext ctx);

	void exitContinueStmt(OScriptParser.ContinueStmtContext ctx);

	void enterConstExpr(OScriptParser.ConstExprContext ctx);

	void exitConstExpr(OScriptParser.ConstExprContext ctx);

	void enterScriptName(OScriptParser.ScriptNameContext ctx);

	void exitScriptName(OScriptParser.ScriptNameContext ctx);

	void enterId(OScriptParser.IdContext ctx);

	void exitId(OScriptParser.IdContext ctx);

	/**
	 * When ExprContext nodes are nested, for example an expression that holds another expression,
	 * the inner enterExpr/exitExpr pair runs entirely inside the outer one.
	 */
	void enterExpr(OScriptParser.ExprContext ctx);

	void exitExpr(OScriptParser.ExprContext ctx);

	void enterStrLiteral(OScriptParser.StrLiteralContext ctx);

	void exitStrLiteral(OScriptParser.StrLiteralContext ctx);

	void enterIntegerLiteral(OScriptParser.IntegerLiteralContext ctx);

	void exitIntegerLiteral(OScriptParser.IntegerLiteralContext ctx);

	void enterDateLiteral(OScriptParser.DateLiteralContext ctx);

	void exitDateLiteral(OScriptParser.DateLiteralContext ctx);

	void enterRealLiteral(OScriptParser.RealLiteralContext ctx);

	void exitRealLiteral(OScriptParser.RealLiteralContext ctx);

	void enterNoneLiteral(OScriptParser.NoneLiteralContext ctx);

	void exitNoneLiteral(OScriptParser.NoneLiteralContext ctx);

	/**
	 * The callbacks for literal rules follow the same bracketing as every other rule; which of
	 * them fire, and in what order, depends only on the shape of the parse tree being walked.
	 */
	void enterLiteral(OScriptParser.LiteralContext ctx);

	void exitLiteral(OScriptParser.LiteralContext ctx);

	void enterAssocLiteral(OScriptParser.AssocLiteralContext ctx);

	void exitAssocLiteral(OScriptParser.AssocLiteralContext ctx);

	void enterKvpairs(OScriptParser.KvpairsContext ctx);

	void exitKvpairs(OScriptParser.KvpairsContext ctx);

	void enterKvpair(OScriptParser.KvpairContext ctx);

	void exitKvpair(OScriptParser.KvpairContext ctx);

	void enterListLiteral(OScriptParser.ListLiteralContext ctx);

	void exitListLiteral(OScriptParser.ListLiteralContext ctx);

	void enterListEntries(OScriptParser.ListEntriesContext ctx);

	void exitListEntries(OScriptParser.ListEntriesContext ctx);

	void enterListEntry(OScriptParser.ListEntryContext ctx);

	void exitListEntry(OScriptParser.ListEntryContext ctx);

	void enterArgList(OScriptParser.ArgListContext ctx);

	void exitArgList(OScriptParser.ArgListContext ctx);

	void enterXlate(OScriptParser.XlateContext ctx);

	/**
	 * exitXlate is the last callback for an XlateContext node; the walker then moves on to the
	 * next sibling or back up to the parent's exit.
	 */
	void exitXlate(OScriptParser.XlateContext ctx);
}
