/*
 * Turns an ANTLR parse tree of the s-expression grammar into SExpr objects by visiting it
 * bottom-up. Atoms become SAtom, SInteger, SReal or SString, and a parenthesised expression
 * becomes an SList of its visited children in source order. A quoted element is wrapped in
 * SQuoted. SParser builds the tree and passes it to this visitor.
 */
package com.weldero.wizard;

import com.weldero.oscript.parser.SExprBaseVisitor;
import com.weldero.oscript.parser.SExprParser;

import java.util.ArrayList;
import java.util.List;

public class SExprBuilder extends SExprBaseVisitor<SExpr> {
    @Override
    public SExpr visitAtom(SExprParser.AtomContext ctx ) {
        if ( ctx.ID() != null ) {
            return new SAtom( ctx.ID().getText() );
        } else if ( ctx.INTEGER() != null ) {
            return new SInteger( ctx.INTEGER().getText() );
        } else if ( ctx.REAL() != null ) {
            return new SReal( ctx.REAL().getText() );
        } else if ( ctx.STR() != null ) {
            String text = ctx.STR().getText();
            // Drops the surrounding quote characters and turns each backslash-quote pair into a
            // bare quote. Other backslash sequences are kept as written.
            return new SString( text.substring( 1, text.length() - 1 ).replace( "\\\"", "\"" ) );
        } else {
            // An atom context that matches none of the four token kinds yields null, which SList
            // reports as an unknown symbol when it is at the head.
            return null;
        }
    }

    @Override
    public SExpr visitQuoteExpr(SExprParser.QuoteExprContext ctx ) {
        return new SQuoted( ctx.atomOrExpr().accept( this ) );
    }

    @Override
    public SExpr visitExpr(SExprParser.ExprContext ctx) {
        List<SExpr> contents = new ArrayList<SExpr>( ctx.atomOrExpr().size() );
        for ( SExprParser.AtomOrExprContext subctx : ctx.atomOrExpr() ) {
            contents.add( subctx.accept( this ) );
        }
        return new SList( contents );
    }

    @Override
    public SExpr visitAtomOrExpr(SExprParser.AtomOrExprContext ctx ) {
        if ( ctx.atom() != null ) {
            return ctx.atom().accept( this );
        } else if ( ctx.expr() != null ) {
            return ctx.expr().accept( this );
        } else if ( ctx.quoteExpr() != null ) {
            return ctx.quoteExpr().accept( this );
        }
        return super.visitAtomOrExpr( ctx );
    }
}
