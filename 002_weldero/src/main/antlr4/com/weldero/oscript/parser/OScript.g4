/*
 * OScript: object files (package, object, features), script bodies, functions and expressions.
 * GrammarTest pins the token type numbers, so the order of the lexer rules below is fixed: rule n
 * gets type n (see the numbers in the comments). Keywords are case-insensitive. Channels: 0 code,
 * 1 whitespace, 2 comments; 3 to 6 are left to the Preprocessor and the Reformatter.
 * A newline ends a statement (EOL, 52) unless it lies inside brackets or follows a token that
 * cannot end one (an operator, a comma, the ':' of a '?'); then it is whitespace (51).
 */
grammar OScript;

options { caseInsensitive = true; }

@lexer::members {
	/** Bracket depth when the token is made: an opener counts itself, a closer does not. */
	public int nesting;
	/** The last code token cannot end a statement; an open '?' awaits its ':'. */
	private boolean cont;
	private int questions;

	/** Types 10 to 40 are the binary operators, '?', ':' and the assignments. */
	@Override
	public Token emit() {
		switch (_type) {
		case LPAREN: case LBRACKET: case LBRACE: case ASSOC_OPEN: nesting++; break;
		case RPAREN: case RBRACKET: case RBRACE: nesting--; break;
		}
		if (_channel == DEFAULT_TOKEN_CHANNEL) {
			if (_type == EOL) {
				cont = false;
				questions = 0;
			} else if (_type == COLON && questions > 0) {
				questions--;
				cont = true;
			} else {
				if (_type == QUESTION) questions++;
				cont = _type == COMMA || _type >= MUL && _type <= SHR_ASSIGN && _type != COLON;
			}
		}
		return super.emit();
	}
}

anyId : ID | NONE | IF | ELSEIF | ELSE | WHILE | REPEAT | UNTIL | FOR | TO | DOWNTO | BY | IN | SWITCH | CASE
	| DEFAULT | RETURN | BREAK | BREAKIF | CONTINUE | CONTINUEIF | GOTO | PACKAGE | INHERITS ;

// A plain name is an id; objName only when qualified (a::b) or an object ID (&0000ff).
genericId : id | {_input.LA(2) == COLONCOLON || _input.LA(1) == OBJID}? objName ;

type : ID | OBJECT ;

file : EOL* (packageDecl EOL+)? objectDecl EOL* EOF ;

objName : (ID | OBJID) (COLONCOLON (ID | OBJID))* ;

packageName : ID (COLONCOLON ID)* ;

packageDecl : PACKAGE packageName ;

objectDecl : visibilityMod? OBJECT objectname=objName (INHERITS parentname=objName)? EOL+ objBody END ;

objBody : (feature (EOL+ feature)* EOL*)? ;

visibilityMod : PUBLIC | PRIVATE | OVERRIDE ;

feature : visibilityMod? (functionDef | scriptFeature | regularFeature) ;

scriptFeature : SCRIPT scriptName EOL scriptBody ENDSCRIPT ;

regularFeature : type? anyId (ASSIGN constExpr)? ;

functionDef : FUNCTION type? id (LPAREN formalparamlist? RPAREN)? EOL stmtList END ;

formalparamlist : formalparam (COMMA formalparam)* (COMMA ELLIPSIS)? | ELLIPSIS ;

formalparam : type? id (ASSIGN constExpr)? ;

stmtList : EOL* (stmt (EOL+ stmt)* EOL*)? ;

scriptBody : stmtList (functionDef EOL*)* ;

stmt : exprStmt | varDecl | label | ifStmt | switchStmt | whileStmt | repeatStmt | cForLoop | forEach
	| structuredForLoop | returnStmt | gotoStmt | breakStmt | continueStmt ;

exprStmt : expr ;

varDecl : type varDeclEntry (COMMA varDeclEntry)* ;

varDeclEntry : id (ASSIGN expr)? ;

label : ID COLON ;

ifStmt : IF expr EOL stmtList (ELSEIF expr EOL stmtList)* (ELSE stmtList)? END ;

switchStmt : SWITCH expr EOL caseList END ;

caseList : (caseBlock | EOL)* ;

caseBlock : (CASE constExpr (COMMA constExpr)* | DEFAULT) EOL stmtList END ;

whileStmt : WHILE expr EOL stmtList END ;

repeatStmt : REPEAT stmtList UNTIL expr ;

cForLoop : FOR LPAREN initExpr=expr? EOL condExpr=expr? EOL incrExpr=expr? RPAREN EOL stmtList END ;

forEach : FOR id IN loopOver=expr EOL stmtList END ;

structuredForLoop : FOR id ASSIGN loopstart=expr (TO | DOWNTO) loopend=expr (BY increment=expr)? EOL stmtList END ;

returnStmt : RETURN expr? ;

gotoStmt : GOTO ID ;

breakStmt : BREAK | BREAKIF expr ;

continueStmt : CONTINUE | CONTINUEIF expr ;

constExpr : expr ;

scriptName : anyId (MINUS anyId)* ;

id : ID ;

// Earlier alternatives bind tighter: $x.y is ($x).y, a.b(c) is (a.b)(c), -a.b is -(a.b).
expr
	: opName=(DOLLAR | DOLLAR2 | DOT) rexpr=expr
	| lexpr=expr DOT rexpr=expr
	| receiver=expr LPAREN argList? RPAREN
	| indexbase=expr LBRACKET (index=expr | rangestart=expr? COLON rangeend=expr?) RBRACKET
	| opName=(MINUS | NOT | TILDE) rexpr=expr
	| lexpr=expr (MUL | DIV | MOD) rexpr=expr
	| lexpr=expr (PLUS | MINUS) rexpr=expr
	| lexpr=expr (SHL | SHR) rexpr=expr
	| lexpr=expr (LT | GT | LE | GE | IN) rexpr=expr
	| lexpr=expr (EQ | NE) rexpr=expr
	| lexpr=expr BITAND rexpr=expr
	| lexpr=expr BITXOR rexpr=expr
	| lexpr=expr BITOR rexpr=expr
	| lexpr=expr AND rexpr=expr
	| lexpr=expr OR rexpr=expr
	| <assoc=right> cond=expr QUESTION truebranch=expr COLON falsebranch=expr
	| <assoc=right> assignee=expr (ASSIGN | opassign=(PLUS_ASSIGN | MINUS_ASSIGN | MUL_ASSIGN | DIV_ASSIGN
		| MOD_ASSIGN | AND_ASSIGN | OR_ASSIGN | XOR_ASSIGN | SHL_ASSIGN | SHR_ASSIGN)) assignment=expr
	| literal
	| genericId
	| LPAREN parenexpr=expr RPAREN
	;

strLiteral : STR ;

integerLiteral : INTEGER ;

dateLiteral : DATE ;

realLiteral : REAL ;

noneLiteral : NONE ;

literal : strLiteral | integerLiteral | dateLiteral | realLiteral | noneLiteral | assocLiteral | listLiteral | xlate ;

assocLiteral : ASSOC_OPEN kvpairs RBRACE ;

kvpairs : (kvpair (COMMA kvpair)*)? ;

kvpair : key=expr COLON value=expr ;

listLiteral : LBRACE listEntries RBRACE ;

listEntries : listEntry (COMMA listEntry)* ;

listEntry : expand=AT? expr? ;

argList : expr (COMMA expr)* ;

xlate : LBRACKET group=ID DOT name=ID RBRACKET ;

fragment NEWLINE : '\r'? '\n' | '\r' ;

LINE_COMMENT : '//' ~[\r\n]* -> channel(2) ;                                     // 1
BLOCK_COMMENT : '/*' .*? '*/' -> channel(2) ;                                    // 2
COMMA : ',' ;                                                                    // 3
END : 'end' ;                                                                    // 4
DOLLAR : '$' ;                                                                   // 5..9 unary
DOLLAR2 : '$$' ;
DOT : '.' ;
NOT : '!' | 'not' ;
TILDE : '~' ;
MUL : '*' ;                                                                      // 10..27 binary
DIV : '/' ;
MOD : '%' ;
PLUS : '+' ;
MINUS : '-' ;
SHL : '<<' ;
SHR : '>>' ;
BITAND : '&' ;
BITXOR : '^' ;
BITOR : '|' ;
AND : '&&' | 'and' ;
OR : '||' | 'or' ;
LT : '<' | 'lt' ;
GT : '>' | 'gt' ;
LE : '<=' | 'le' ;
GE : '>=' | 'ge' ;
EQ : '==' | 'eq' ;
NE : '!=' | '<>' | 'ne' ;
QUESTION : '?' ;                                                                 // 28
COLON : ':' ;                                                                    // 29
ASSIGN : '=' ;                                                                   // 30..40 assignment
PLUS_ASSIGN : '+=' ;
MINUS_ASSIGN : '-=' ;
MUL_ASSIGN : '*=' ;
DIV_ASSIGN : '/=' ;
MOD_ASSIGN : '%=' ;
AND_ASSIGN : '&=' ;
OR_ASSIGN : '|=' ;
XOR_ASSIGN : '^=' ;
SHL_ASSIGN : '<<=' ;
SHR_ASSIGN : '>>=' ;
AT : '@' ;                                                                       // 41
COLONCOLON : '::' ;                                                              // 42
ELLIPSIS : '...' ;                                                               // 43
OBJID : '&' [0-9a-f] [0-9a-f] [0-9a-f] [0-9a-f] [0-9a-f] [0-9a-f]+ ;             // 44 &0000ff
INTEGER : '0x' [0-9a-f]+ | '0c' [0-7]+ | '0b' [01]+ | [0-9]+ ;                   // 45
STR : '\'' (~['\r\n] | '\'\'')* '\'' | '"' (~["\r\n] | '""')* '"' | '`' (~[`] | '``')* '`' ; // 46
DATE : [0-9]+ '-' [0-9]+ '-' [0-9]+ 't' [0-9]+ ':' [0-9]+ ':' [0-9]+ ;          // 47
REAL : [0-9]+ '.' [0-9]+ ('e' [+-]? [0-9]+)? | [0-9]+ 'e' [+-]? [0-9]+ ;         // 48
LINE_CONT : '\\' [ \t]* NEWLINE -> channel(HIDDEN) ;                             // 49
LINE_CONT_COMMENT : '\\' [ \t]* ('//' ~[\r\n]* | '/*' .*? '*/') [ \t]* NEWLINE -> channel(2) ; // 50
NL_CONT : NEWLINE {if (nesting > 0 || cont) setChannel(HIDDEN); else setType(EOL);} ; // 51
EOL : ';' ;                                                                      // 52, and newlines
WS : [ \t\f\uFEFF] -> channel(HIDDEN) ;                                          // 53, one character each
PACKAGE : 'package' ;                                                            // 54
OBJECT : 'object' ;
INHERITS : 'inherits' ;
PUBLIC : 'public' ;
PRIVATE : 'private' ;
OVERRIDE : 'override' ;
SCRIPT : 'script' ;                                                              // 60
FUNCTION : 'function' ;
ENDSCRIPT : 'endscript' ;
IF : 'if' ;
ELSEIF : 'elseif' ;
ELSE : 'else' ;
WHILE : 'while' ;
REPEAT : 'repeat' ;
FOR : 'for' ;
SWITCH : 'switch' ;
CASE : 'case' ;                                                                  // 70
UNTIL : 'until' ;
DEFAULT : 'default' ;
TO : 'to' ;
DOWNTO : 'downto' ;
BY : 'by' ;
RETURN : 'return' ;
BREAK : 'break' ;
BREAKIF : 'breakif' ;
CONTINUE : 'continue' ;
CONTINUEIF : 'continueif' ;                                                      // 80
IN : 'in' ;
GOTO : 'goto' ;
ASSOC_OPEN : 'assoc{' ;                                                          // 83
LPAREN : '(' ;
RPAREN : ')' ;
LBRACE : '{' ;
RBRACE : '}' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
DEFINE : '#define' ;                                                             // 90
UNUSED : '#' {false}? ;                                                          // 91, no caller uses it
IFDEF : '#ifdef' ;
IFNDEF : '#ifndef' ;
PP_ELSE : '#else' ;
PP_ENDIF : '#endif' ;
NONE : 'none' ;                                                                  // 96
ID : [a-z_] [a-z0-9_]* | '#\'' ~[\r\n]*? '\'#' ;                                 // 97
