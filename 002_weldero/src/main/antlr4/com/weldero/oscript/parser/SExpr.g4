/*
 * S-expressions of the wizard templates: ( ... ) lists, 'x quoting, symbols such as + != add-feature
 * empty? @id, integers, reals and double-quoted strings with \" inside. ';' starts a comment.
 */
grammar SExpr;

expr : '(' atomOrExpr* ')' ;

atom : ID | INTEGER | REAL | STR ;

atomOrExpr : atom | expr | quoteExpr ;

quoteExpr : '\'' atomOrExpr ;

INTEGER : '-'? [0-9]+ ;
REAL : '-'? [0-9]+ '.' [0-9]* ([eE] [+-]? [0-9]+)? ;
STR : '"' ('\\"' | ~'"')* '"' ;
ID : ~[ \t\r\n()'";]+ ;
COMMENT : ';' ~[\r\n]* -> skip ;
WS : [ \t\r\n]+ -> skip ;
