/*
 * Walks an ANTLR parse tree of OScript source and turns it into AST nodes, starting either from a
 * whole file (an object declaration with its features) or from a bare script body. The visitor
 * methods return nothing; instead they pass results through shared fields. lastExpr holds the
 * expression just built, topNode the node just built, lastFunction the function just built, and
 * currentBlock the statement list that statement visitors append to. Nested bodies swap
 * currentBlock and restore it afterwards, and inScript tells function visits whether to look for a
 * visibility modifier. Any context that carries a parser exception aborts the build with
 * InvalidParseException.
 */
package com.weldero.oscript.parser;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.DateLiteral;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.IndexElement;
import com.weldero.oscript.parser.AST.Expr.IndexRange;
import com.weldero.oscript.parser.AST.Expr.IntegerLiteral;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.None;
import com.weldero.oscript.parser.AST.Expr.ObjectName;
import com.weldero.oscript.parser.AST.Expr.RealLiteral;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Expr.XLate;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.Break;
import com.weldero.oscript.parser.AST.stmt.CForLoop;
import com.weldero.oscript.parser.AST.stmt.Continue;
import com.weldero.oscript.parser.AST.stmt.Expr;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.Goto;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Label;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.AST.stmt.While;
import com.weldero.oscript.parser.OScriptParser.*;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class ASTBuilder extends OScriptBaseVisitor<Void>{
    
    /**
     * Holds the node built by the most recent visit; after visitFile or visitScriptBody it is the
     * finished root, which callers read through getTopNode.
     */
    private ASTBase topNode = null;
    public ASTBase getTopNode(){return topNode;}
    /**
     * True while a script's functions are being visited, so visitFunctionDef skips the modifier
     * lookup and gives those functions an empty modifier.
     */
    private boolean inScript;
    /**
     * Target list for statement visitors. It must point at a live body before any statement is
     * visited, because each statement visitor appends to it without a null check.
     */
    private List<StmtBase> currentBlock;
    /**
     * Output of every expression visitor. A caller must read it right after its accept call,
     * because the next visit overwrites it.
     */
    private ExprBase lastExpr;
    /**
     * Lets the script visitors collect the Function that visitFunctionDef built, since visits
     * return nothing.
     */
    private Function lastFunction;
    
    /**
     * May be null; it is only used to report date literals that fail to parse.
     */
    private ILogger logger;
    
    public ASTBuilder(ILogger logger){ this.logger = logger; }
   
    @Override
    public Void visitFile(FileContext ctx) {
        if(ctx.exception != null) throw new InvalidParseException();
        
        // An empty package name stands for a file without a package declaration.
        String packageName = "";
        if(ctx.packageDecl() != null)
            packageName = ctx.packageDecl().packageName().getText();
        
        ObjectDefn obj;
        
        ObjectDeclContext objectdecl = ctx.objectDecl();
        // A file whose object declaration is absent or failed to parse is rejected outright, so
        // the result is always an ObjectDefn.
        if(objectdecl != null && objectdecl.exception == null){
            Id objectName = new Id(objectdecl.objectname, objectdecl.objectname.getText());
            String parentName = null;
            // parentName stays null when the object declares no parent.
            if ( objectdecl.parentname != null ) parentName = objectdecl.parentname.getText();
            obj = new ObjectDefn(ctx, packageName, objectName, parentName,
                    objectdecl.visibilityMod() != null ? objectdecl.visibilityMod().getText() : "" );
            obj.setPackageLocation(new Location(ctx.packageDecl()));
            // Each feature visit leaves its node in topNode, which is read and cast to Feature
            // straight away, before the next feature overwrites it.
            for(FeatureContext featCtx : objectdecl.objBody().feature()){
                featCtx.accept(this);
                obj.addFeature((Feature)topNode);
            }
            // Replaces the last feature with the object, so getTopNode returns the whole
            // definition.
            topNode = obj;
        }else{
            throw new InvalidParseException();
        }
        
        return null;
    }
    
    /**
     * The visibility modifier belongs to the enclosing FeatureContext, not to the feature rule
     * itself. So it is read from the parent, and the result is null when the parent is some other
     * rule or carries no modifier.
     */
    private VisibilityModContext getModifier(ParserRuleContext ctx){
        if(ctx.exception != null) throw new InvalidParseException();
        VisibilityModContext modifier = null;
        if(ctx.getParent() instanceof FeatureContext){
            FeatureContext featureDecl = (FeatureContext)ctx.getParent();
            if(featureDecl.visibilityMod() != null){
                modifier = featureDecl.visibilityMod();
            }
        }
        return modifier;
    }

    @Override
    public Void visitRegularFeature(RegularFeatureContext ctx) {
        if(ctx.exception != null) throw new InvalidParseException();
        
        VisibilityModContext modifier = getModifier(ctx);
        Id name = new Id(ctx.anyId(), ctx.anyId().getText());
        Id featureType = ctx.type() != null ? new Id(ctx.type(), ctx.type().getText()) : null;
        ExprBase defaultValue = null;
        // The constant expression's visit leaves its value in lastExpr; without a constExpr the
        // default stays null.
        if(ctx.constExpr() != null){ ctx.constExpr().accept(this); defaultValue = lastExpr; }
        // An absent modifier becomes the empty string, and its location is recorded only when one
        // exists.
        FeatureDefinition featureDefn = new FeatureDefinition(ctx, modifier != null ? modifier.getText() : "", featureType, name, defaultValue);
        if(modifier != null) featureDefn.setModifierLocation(new Location(modifier));
        topNode = featureDefn;
        return null;
    }

    @Override
    public Void visitFunctionDef(FunctionDefContext ctx) {        
        if ( ctx.exception != null ) throw new InvalidParseException();
        VisibilityModContext modifier = null;
        // Functions inside a script never carry a modifier of their own, so the parent lookup is
        // skipped.
        if ( !inScript ) modifier = getModifier(ctx);
        Id name = new Id(ctx.id(), ctx.id().getText());
        Function func = new Function(ctx, modifier != null ? modifier.getText() : "", name, ctx.type() != null ? new Id( ctx.type(), ctx.type().getText() ) : null);
        if ( modifier != null ) func.setModifierLocation( new Location( modifier ) );
        if ( ctx.formalparamlist() != null ) {
            for ( FormalparamContext param : ctx.formalparamlist().formalparam() ) {
                Id argName = new Id( param.id(), param.id().getText() );
                Id typeName = null;
                if ( param.type() != null ) typeName = new Id( param.type(), param.type().getText() );
                // Clearing lastExpr first makes a parameter without a default get null, instead of
                // the default left over from the previous parameter.
                lastExpr = null;
                if ( param.constExpr() != null ) param.constExpr().accept(this);
                func.addArgument( new Function.ArgDecl( param, typeName, argName, lastExpr ) );
            }
        }
        // Statement visits append straight into the function body. currentBlock is not restored
        // here, so callers that need the previous block set it themselves.
        currentBlock = func.getBody();
        if ( ctx.stmtList() != null ) {
            for ( StmtContext stmt : ctx.stmtList().stmt() ) {
                stmt.accept(this);
            }
        }
        // Stored both as lastFunction, for the script visitors, and as topNode, for feature
        // collection in visitFile.
        lastFunction = func;
        topNode = func;
        return null;
    }

    @Override
    public Void visitScriptFeature(ScriptFeatureContext ctx) {
        if(ctx.exception != null) throw new InvalidParseException();
        VisibilityModContext modifier = getModifier(ctx);
        Id name = new Id(ctx.scriptName(), ctx.scriptName().getText());
        
        // Set before any function is visited so that visitFunctionDef skips the modifier lookup.
        inScript = true;
        Script script = new Script(ctx, modifier != null ? modifier.getText() : "", name);
        if ( modifier != null ) script.setModifierLocation( new Location( modifier ) );
        List<StmtContext> freeStatements = ctx.scriptBody().stmtList().stmt();
        // statements outside any function are collected into a synthetic _Main function
        if ( !freeStatements.isEmpty() ) {
            Function func = new Function(ctx.scriptBody().stmtList(), null, new Id(ctx.scriptBody().stmtList().stmt(0), "_Main"), new Id( ctx.scriptName(), "void") );
            currentBlock = func.getBody();
            for ( StmtContext stmtCtx : freeStatements ) {
                stmtCtx.accept(this);
            }
            // Cleared so that no later statement can silently append to _Main's body.
            currentBlock = null;
            script.addFunction(func);
        }
        // Declared functions follow in source order, each taken from lastFunction right after its
        // visit.
        for ( FunctionDefContext funcCtx : ctx.scriptBody().functionDef() ) {
            funcCtx.accept(this);
            script.addFunction(lastFunction);
        }
        
        // Reset so that functions visited after this script, such as object features, look up
        // their modifiers again.
        inScript = false;
        topNode = script;
        return null;
    }

    @Override
    public Void visitVarDecl(VarDeclContext ctx) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        String typeName = ctx.type().getText();
        
        VarDecl decl = new VarDecl( ctx, typeName );

        // Each entry becomes one name/default pair in declaration order. An entry without an
        // initializer gets a null default.
        for ( VarDeclEntryContext entry : ctx.varDeclEntry() ) {
            Id name = new Id( entry.id(), entry.id().getText() );
            ExprBase defaultValue = null;
            if ( entry.expr() != null ) {
                // The whole entry is visited, not just its expression, and the default is whatever
                // lastExpr holds afterwards. This relies on the initializer being the last
                // expression child visited, since the name's own visit also writes lastExpr.
                entry.accept(this);
                defaultValue = lastExpr;
            } 
            decl.addDecl( new VarDecl.DeclPair( name, defaultValue ) );
        }
        // The declaration is appended once, holding all of its names.
        currentBlock.add(decl);
        topNode = decl;
        return null;
    }

    @Override
    public Void visitExprStmt(ExprStmtContext ctx) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        ctx.expr().accept(this);
        // A null here means visitExpr matched none of its alternatives.
        if ( lastExpr == null ) throw new InvalidParseException();
        // The statement reuses the inner expression's context, so both report the same source
        // span.
        Expr expr = new Expr(lastExpr.getContext(), lastExpr);
        currentBlock.add(expr);
        topNode = expr;
        return null;
    }
    
    @Override
    public Void visitId(IdContext ctx) {
        
        if(ctx.exception != null) throw new InvalidParseException();
        // Only the first child's text is used as the identifier name.
        lastExpr = new Id(ctx, ctx.getChild(0).getText());
        topNode = lastExpr;
        return null;
    }

    @Override
    public Void visitExpr( ExprContext ctx ) {
        // The alternatives are tested in this order and the first match wins, so a context with
        // several labelled children set is handled by the earliest branch.
        if(ctx.exception != null) throw new InvalidParseException();
        if ( ctx.literal() != null ) { ctx.literal().accept(this);  } 
        else if ( ctx.genericId() != null ) { ctx.genericId().accept(this); } 
        else if ( ctx.parenexpr != null ) { ctx.parenexpr.accept(this); if ( lastExpr == null ) throw new InvalidParseException(); lastExpr.setParenthesized(true);} 
        else if ( ctx.opName != null ) { visitUnaryOp( ctx ); }
        else if ( ctx.lexpr != null && ctx.rexpr != null ) {
            ctx.lexpr.accept(this);
            ExprBase lexpr = lastExpr;
            ctx.rexpr.accept(this);
            ExprBase rexpr = lastExpr;
            lastExpr = new BinaryOp(ctx, lexpr, ctx.getChild(1).getText(), rexpr);
        } 
        else if ( ctx.cond != null && ctx.truebranch != null && ctx.falsebranch != null ) {
            ctx.cond.accept(this);
            ExprBase cond = lastExpr;
            ctx.truebranch.accept(this);
            ExprBase trueBranch = lastExpr;
            ctx.falsebranch.accept(this);
            ExprBase falseBranch = lastExpr;
            lastExpr = new Conditional( ctx, cond, trueBranch, falseBranch );
        } 
        else if ( ctx.receiver != null ) {
            ctx.receiver.accept(this);
            ExprBase receiver = lastExpr;
            Call callExpr = new Call( ctx, receiver );
            if (ctx.argList() != null && ctx.argList().expr() != null ) {
                for ( ExprContext arg : ctx.argList().expr() ) {
                    arg.accept(this);
                    callExpr.addArgument(lastExpr);
                }
            }
            lastExpr = callExpr;
        } 
        else if( ctx.indexbase != null ) {
            ctx.indexbase.accept(this);
            ExprBase indexBase = lastExpr;
            // A single index gives an IndexElement. Otherwise it is a range whose missing start or
            // end stays null, so "x[:3]" has a null start and "x[2:]" a null end.
            if (ctx.index != null){
                ctx.index.accept(this);
                lastExpr = new IndexElement(ctx, indexBase, lastExpr);
            } else {
                ExprBase rangeStart = null ;
                if ( ctx.rangestart != null ) { ctx.rangestart.accept(this); rangeStart = lastExpr; }
                ExprBase rangeEnd = null;
                if ( ctx.rangeend != null ) { ctx.rangeend.accept(this); rangeEnd = lastExpr; }
                lastExpr = new IndexRange( ctx, indexBase, rangeStart, rangeEnd );
            }
        } 
        else if ( ctx.assignee != null && ctx.assignment != null ) {
            ctx.assignee.accept(this);
            ExprBase assignee = lastExpr;
            ctx.assignment.accept(this);
            ExprBase assignment = lastExpr;
            // A compound assignment passes its operator text; a plain assignment passes null.
            lastExpr = new Assignment( ctx, assignee, assignment, ctx.opassign != null ? ctx.opassign.getText() : null );
        } 
        else lastExpr = null;
        topNode = lastExpr;
        return null;
    }

    @Override
    public Void visitRealLiteral(RealLiteralContext ctx) {
        if(ctx.exception != null) throw new InvalidParseException();
        // Double.parseDouble throws NumberFormatException for text it cannot read.
        lastExpr = new RealLiteral( ctx, Double.parseDouble( ctx.REAL().getText() ) );
        topNode = lastExpr;
        return null;
    }

    @Override
    public Void visitNoneLiteral(NoneLiteralContext ctx) {
        if(ctx.exception != null) throw new InvalidParseException();
        lastExpr = new None(ctx);
        topNode = lastExpr;
        return null;
    }

    @Override
    public Void visitAssocLiteral( AssocLiteralContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        AssocLiteral assocLiteral = new AssocLiteral(ctx);
        // Each key is built before its value, and pairs are added in source order.
        for ( KvpairContext kvpair : ctx.kvpairs().kvpair() ) {
            kvpair.key.accept(this);
            ExprBase key = lastExpr;
            kvpair.value.accept(this);
            ExprBase value = lastExpr;
            assocLiteral.addPair(key, value);
        }
        lastExpr = assocLiteral;
        topNode = lastExpr;
        return null;
    }

    @Override
    public Void visitIntegerLiteral(IntegerLiteralContext ctx) {
        if (ctx.exception != null) throw new InvalidParseException();
        String integerText = ctx.INTEGER().getText();
        int radix = 10;
        // The prefix check ignores case and strips two characters, then parses the rest in the
        // chosen radix. For example, "0x1F" becomes "1F" in radix 16, giving 31; "0c17" gives 15
        // and "0b101" gives 5; text without a prefix is decimal.
        if ( integerText.toLowerCase().startsWith( "0x" ) ) {
            integerText = integerText.substring(2);
            radix = 16;
        } else if ( integerText.toLowerCase().startsWith( "0c" ) ) {
            integerText = integerText.substring(2);
            radix = 8;
        } else if ( integerText.toLowerCase().startsWith( "0b" ) ) {
            integerText = integerText.substring(2);
            radix = 2;
        }
        
        // Long.parseLong throws NumberFormatException when the digits exceed the long range or do
        // not fit the radix.
        lastExpr = new IntegerLiteral(ctx, Long.parseLong( integerText, radix ));
        topNode = lastExpr;
        
        return null;
    }

    @Override
    public Void visitObjName( ObjNameContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        lastExpr = new ObjectName( ctx, ctx.getText() );
        topNode = lastExpr;
        return null;
    }
    
    @Override
    public Void visitListLiteral( ListLiteralContext ctx ) {
        
        if ( ctx.exception != null ) throw new InvalidParseException();
        ListLiteral listLiteral = new ListLiteral(ctx);
        // Entries without an expression are skipped rather than stored as null. The second
        // argument records whether the entry carries the expand marker.
        for ( ListEntryContext entry : ctx.listEntries().listEntry() ) {
            if ( entry.expr() != null ) {
                entry.expr().accept(this);
                listLiteral.addEntry( lastExpr, entry.expand != null );
            }
        }
        lastExpr = listLiteral;
        topNode = lastExpr;
        return null;
        
    }

    @Override
    public Void visitXlate( XlateContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // The node keeps the raw text of the group and name tokens.
        lastExpr = new XLate( ctx, ctx.group.getText(), ctx.name.getText() );
        topNode = lastExpr;
        return null;        
    }

    @Override
    public Void visitDateLiteral( DateLiteralContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // A date that fails to parse is reported through the logger, when one was given. As the
        // whole default of a feature or parameter it leaves no expression (null); anywhere else
        // it aborts the build.
        try {
        lastExpr = new DateLiteral( ctx, ctx.DATE().getText() );
        } catch (ParseException ex){
            lastExpr = null;
            if(logger != null){
                logger.error(new Location(ctx), "Could not parse date literal \"" + ctx.DATE().getText() + "\"");
            }
            // The test looks exactly three levels above the literal, so a date nested deeper
            // inside a constant expression sees a different ancestor there and aborts the build.
            ParserRuleContext home = ctx.getParent().getParent().getParent();
            if ( !(home instanceof ConstExprContext) || home.getParent() instanceof CaseBlockContext ) throw new InvalidParseException();
        }
        topNode = lastExpr;
        return null;        
    }

    @Override
    public Void visitStrLiteral( StrLiteralContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // The token text is stored as is; no unescaping is done here.
        lastExpr = new StringLiteral( ctx, ctx.STR().getText() );
        topNode = lastExpr;
        return null;
    }

    
    /**
     * Called directly from visitExpr for the opName alternative rather than through accept. The
     * operand is built first and then wrapped with the operator text.
     */
    public Void visitUnaryOp(ExprContext ctx){
        if ( ctx.exception != null ) throw new InvalidParseException();
        ctx.rexpr.accept(this);
        lastExpr = new UnaryOp( ctx, ctx.opName.getText(), lastExpr );
        topNode = lastExpr;
        return null;
    }

    @Override
    public Void visitIfStmt( IfStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        int i = 0;
        // The enclosing block is saved because each clause's statements are collected into a fresh
        // list through currentBlock.
        List<StmtBase> oldCurrentBlock = currentBlock;
        If ifStmt = new If(ctx);
        // Statement list i pairs with condition i, and a list beyond the last condition is the
        // else branch. For if/elseif/else there are three lists and two conditions, so i = 0 and 1
        // become if clauses and i = 2 the else.
        for ( StmtListContext clause : ctx.stmtList() ) {
            List<StmtBase> body = new ArrayList<>();
            currentBlock = body;
            // The body is built before its condition, so lastExpr is cleared first and a missing
            // condition yields null rather than a stale value.
            clause.accept(this);
            if ( i < ctx.expr().size()) {
                lastExpr = null;
                ctx.expr().get(i).accept(this);
                ifStmt.addIfClause(lastExpr, body);
            } else {
                ifStmt.addElseClause(body);
            }
            ++i;
        }
        // The If is appended only after the outer block is restored, so it lands beside its
        // siblings and not inside its own last clause.
        currentBlock = oldCurrentBlock;
        currentBlock.add( ifStmt );
        topNode = ifStmt;
        return null;
    }

    @Override
    public Void visitSwitchStmt( SwitchStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // The subject is built before any case, so its value is taken from lastExpr before the
        // case visits overwrite it.
        ctx.expr().accept(this);
        Switch swtch = new Switch( ctx, lastExpr );
        List<StmtBase> oldCurrentBlock = currentBlock;
        for ( CaseBlockContext caseblock : ctx.caseList().caseBlock() ) {
            Switch.CaseBlock block = new Switch.CaseBlock();
            // Every case value of a block is built and added in order, then the block's statements
            // are collected into the block's own body.
            for ( ConstExprContext constexpr : caseblock.constExpr() ) {
                constexpr.accept( this );
                block.addCase( lastExpr );
            }
            currentBlock = block.getBody();
            caseblock.stmtList().accept(this);
            swtch.addCaseBlock(block);
        }
        // The outer block is restored before the Switch is appended to it.
        currentBlock = oldCurrentBlock;
        currentBlock.add(swtch);
        topNode = swtch;
        return null;
    }
    

    @Override
    public Void visitWhileStmt( WhileStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // The loop condition is built first, then the body is collected into the loop's own list
        // while currentBlock is swapped out.
        ctx.expr().accept(this);
        While loop = new While(ctx, lastExpr);
        List<StmtBase> oldCurrentBlock = currentBlock;
        currentBlock = loop.getBody();
        for ( StmtContext stmt : ctx.stmtList().stmt() ) {
            stmt.accept(this);
        }
        currentBlock = oldCurrentBlock;
        currentBlock.add(loop);
        topNode = loop;
        return null;
    }

    @Override
    public Void visitRepeatStmt( RepeatStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // Same order as while: the expression first, then the body in the loop's list, then the
        // restored outer block receives the loop.
        ctx.expr().accept(this);
        Repeat loop = new Repeat(ctx, lastExpr);
        List<StmtBase> oldCurrentBlock = currentBlock;
        currentBlock = loop.getBody();
        for ( StmtContext stmt : ctx.stmtList().stmt() ) {
            stmt.accept(this);
        }
        currentBlock = oldCurrentBlock;
        currentBlock.add(loop);
        topNode = loop;
        return null;
    }
    

    @Override
    public Void visitStructuredForLoop( StructuredForLoopContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // Start and end are required and built in that order. The increment is optional and stays
        // null when omitted.
        Id loopVariable = new Id( ctx.id(), ctx.id().getText() );
        ctx.loopstart.accept(this);
        ExprBase loopStart = lastExpr;
        ctx.loopend.accept(this);
        ExprBase loopEnd = lastExpr;
        ExprBase increment = null;
        if ( ctx.increment != null ) {
            ctx.increment.accept(this);
            increment = lastExpr;
        }
        // The last argument records only whether the TO token is present in the loop header.
        StructuredFor loop = new StructuredFor( ctx, loopVariable, loopStart, loopEnd, increment, ctx.TO() != null );
        List<StmtBase> oldCurrentBlock = currentBlock;
        currentBlock = loop.getBody();
        for ( StmtContext stmt : ctx.stmtList().stmt() ) {
            stmt.accept(this);
        }
        currentBlock = oldCurrentBlock;
        currentBlock.add( loop );
        topNode = loop;
        return null;
    }

    @Override
    public Void visitCForLoop( CForLoopContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // Each of the three header parts is optional and stays null when left out, so "for ( ; ;
        // )" produces a loop with no init, condition or increment.
        ExprBase initExpr = null;
        if ( ctx.initExpr != null ) {
            ctx.initExpr.accept( this );
            initExpr = lastExpr;
        }
        ExprBase condExpr = null;
        if ( ctx.condExpr != null ) {
            ctx.condExpr.accept( this );
            condExpr = lastExpr;
        }
        ExprBase incrExpr = null;
        if ( ctx.incrExpr != null ) {
            ctx.incrExpr.accept( this );
            incrExpr = lastExpr;
        }
        CForLoop loop = new CForLoop( ctx, initExpr, condExpr, incrExpr );
        List<StmtBase> oldCurrentBlock = currentBlock;
        currentBlock = loop.getBody();
        for ( StmtContext stmt : ctx.stmtList().stmt() ) {
            stmt.accept(this);
        }
        currentBlock = oldCurrentBlock;
        currentBlock.add( loop );
        topNode = loop;
        return null;
    }

    @Override
    public Void visitForEach( ForEachContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        Id loopVariable = new Id( ctx.id(), ctx.id().getText() );
        // The collection expression is built before the body, so its value is read from lastExpr
        // before statement visits can change it.
        ctx.loopOver.accept(this);
        ExprBase loopOver = lastExpr;
        ForEach loop = new ForEach( ctx, loopVariable, loopOver  );
        List<StmtBase> oldCurrentBlock = currentBlock;
        currentBlock = loop.getBody();
        for ( StmtContext stmt : ctx.stmtList().stmt() ) {
            stmt.accept(this);
        }
        currentBlock = oldCurrentBlock;
        currentBlock.add( loop );
        topNode = loop;
        return null;        
    }

    @Override
    public Void visitReturnStmt( ReturnStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // A bare return keeps a null expression.
        ExprBase returnExpr = null;
        if ( ctx.expr() != null ) {
            ctx.expr().accept(this);
            returnExpr = lastExpr;
        }
        Return rtrn = new Return(ctx, returnExpr);
        currentBlock.add( rtrn );
        topNode = rtrn;
        return null;
    }

    @Override
    public Void visitGotoStmt( GotoStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // The target is stored as the label's text; nothing here checks that such a label exists.
        String label = ctx.ID().getText();
        Goto gotoexpr = new Goto( ctx, label );
        currentBlock.add( gotoexpr );
        topNode = gotoexpr;
        return null;
    }

    @Override
    public Void visitBreakStmt( BreakStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // The optional condition stays null for an unconditional break.
        ExprBase condition = null;
        if ( ctx.expr() != null ) {
            ctx.expr().accept(this);
            condition = lastExpr;
        }
        Break brk = new Break( ctx, condition );
        currentBlock.add( brk );
        topNode = brk;
        return null;
    }

    @Override
    public Void visitContinueStmt( ContinueStmtContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // As with break, an unconditional continue keeps a null condition.
        ExprBase condition = null;
        if ( ctx.expr() != null ) {
            ctx.expr().accept(this);
            condition = lastExpr;
        }
        Continue cont = new Continue( ctx, condition );
        currentBlock.add( cont );
        topNode = cont;
        return null;
    }

    @Override
    public Void visitLabel( LabelContext ctx ) {
        if ( ctx.exception != null ) throw new InvalidParseException();
        // Every colon in the text is removed, so "start:" is stored as "start".
        Label label = new Label( ctx, ctx.getText().replaceAll(":", "")  );
        currentBlock.add( label );
        topNode = label;
        return null;
    }
    
    /**
     * Handles a script body that is parsed on its own, without a surrounding feature, so the
     * Script gets an empty modifier and the name "_Main".
     */
    @Override
    public Void visitScriptBody(ScriptBodyContext ctx) {
        if(ctx.exception != null) throw new InvalidParseException();
        
        inScript = true;
        
        // The script name is anchored to the first free statement, or else to the first function's
        // name, or else to the whole body when both are empty.
        ParserRuleContext firstTok = !ctx.stmtList().stmt().isEmpty() 
                ? ctx.stmtList().stmt(0) 
                : !ctx.functionDef().isEmpty() ? ctx.functionDef(0).id() : ctx;
        Script script = new Script(ctx, "", new Id(firstTok, "_Main"));
        List<StmtContext> freeStatements = ctx.stmtList().stmt();
        if ( !freeStatements.isEmpty() ) {
            // As in visitScriptFeature, free statements become a leading _Main function, here with
            // its "void" type anchored at the body context.
            Function func = new Function(ctx.stmtList(), null, new Id(ctx.stmtList().stmt(0), "_Main"), new Id( ctx, "void") );
            currentBlock = func.getBody();
            for ( StmtContext stmtCtx : freeStatements ) {
                stmtCtx.accept(this);
            }
            currentBlock = null;
            script.addFunction(func);
        }
        // Declared functions are visited with inScript set and collected through lastFunction in
        // source order.
        for ( FunctionDefContext funcCtx : ctx.functionDef() ) {
            funcCtx.accept(this);
            script.addFunction(lastFunction);
        }
        inScript = false;
        topNode = script;
        return null;
        
    }
    
    
    
}
