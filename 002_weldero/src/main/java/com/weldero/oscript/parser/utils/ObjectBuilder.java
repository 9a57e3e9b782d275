package com.weldero.oscript.parser.utils;

import com.weldero.oscript.kosvalue.KOSDate;
import com.weldero.oscript.kosvalue.KOSString;
import com.weldero.oscript.kosvalue.KOSValue;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.tools.types.KOSTypeObjRefInstance;
import com.weldero.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * This builds the bindings for an object defin (in the current scope) into an object being added to OScriptDB, based on
 * the contents of the AST for the objectdefin.
 */
public class ObjectBuilder extends ASTVisitor {

	Evaluator evaluator = new Evaluator();
	private int ospaceid;
	private int objectid;
	private PreparedStatement insertFeature;
	private PreparedStatement insertScript;
	private PreparedStatement docSetter;
	private Connection conn;
	private boolean failed;
	private String source;
	private String path;
	private KOSTypeObjRefInstance model;
	private CommonTokenStream tokStream;
	
	/**
	 * Constructor sets up state for the ObjectBuilder
	 * @param tokstream The token stream
	 * @param conn The data space connection
	 * @param ospaceid The ID of the data space
	 * @param source The source of the object
	 * @param path The path to the source
	 * @param objId The ID of the object we are about to record
	 * @param model The 'model' object
	 * @throws SQLException
	 */
	public ObjectBuilder(CommonTokenStream tokstream, Connection conn, int ospaceid, String source, String path, int objId, KOSTypeObjRefInstance model) throws SQLException {
		tokStream = tokstream;
		this.ospaceid = ospaceid;
		this.path = path;
		objectid = objId;
		this.model = model;
		
		// Prepared once and reused for every feature: parameters 1 and 2 stay fixed, and 3 to 7
		// are rebound before each insert.
		insertFeature = conn.prepareStatement("INSERT INTO features (ospaceid, objectid, name, value, type, defospace, defobject) " + "VALUES (?, ?, ?, ?, ?, ?, ?)");
		insertFeature.setInt(1, ospaceid);
		insertFeature.setInt(2, objectid);
		// With no model, the feature is defined by this object itself. setOverrideStatus rebinds
		// parameters 6 and 7 before every insert anyway.
		if( model == null )
		{
			insertFeature.setInt(6,  ospaceid);
			insertFeature.setInt(7, objectid);
		}
		insertScript = conn.prepareStatement("INSERT INTO scripts ( source, prototype ) VALUES (?, ?)");
		docSetter = conn.prepareStatement("INSERT INTO featureinfo (ospaceid, objectid, name, documentation, signature) " + "VALUES (?, ?, ?, ?, ?)");
		docSetter.setInt(1, ospaceid);
		this.conn = conn;
		this.source = source;
	}
	
	/**
	 * Gets the signature for a function
	 * @param node The function ast node to find the signature for
	 * @return The signature for a function
	 */
	private String getSignature(Function node)
	{
		// Builds "Return(Arg,...)" with optional arguments in brackets and untyped parts as
		// Dynamic. For example, "Integer(String,[Dynamic])".
		StringBuilder sb = new StringBuilder();
		Id type = node.getType();
		if( type != null )
			sb.append(type.getName());
		else
			sb.append("Dynamic");
		sb.append("(");
		boolean first = true;
		for (Function.ArgDecl arg : node.getArguments()) {
			if( ! first )
				sb.append(",");
			first = false;
			
			boolean optional = arg.getDefaultValue() != null;
			if( optional )
				sb.append("[");
			
			Id argType = arg.getType();
			if( argType != null )
				sb.append(argType.getName());
			else
				sb.append("Dynamic");
			
			if( optional )
				sb.append("]");
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Escapes a string for use in a database statement
	 * @param s The string to escape
	 * @return The escaped string
	 */
	private String escape(String s)
	{
		return (new KOSString(s).toString());
	}
	

	@Override
	public void visit(FeatureDefinition node) {
		// Only a default that evaluates to a non-null value is recorded. Otherwise a message is
		// printed and no row is written.
		if( node.getDefaultValue() != null )
		{
			// We need to evaluate the expression to get the default value
			ExprBase expr = node.getDefaultValue();
			expr.accept(evaluator);
			
			KOSValue value = evaluator.get(expr);
			if( value != null )
			{
				try {
					String featureName = escape(node.getName().getName());
					insertFeature.setString(3, featureName);
					insertFeature.setString(4, value.toString());
					insertFeature.setString(5, escape(value.getTypeName()));
					setOverrideStatus(node.getName().getName());
					insertFeature.executeUpdate();
					docSetter.setString(3, featureName);
					docSetter.setString(4, getComment(node));
					docSetter.setString(5, escape(value.getTypeName()));
					docSetter.executeUpdate();

				} catch (SQLException e) {
					failed = true;
					e.printStackTrace();
				}
			}
			else
			{
				System.err.println("Couldn't get value for " + node.getName() + ": " + expr.getContext().getText());
			}
		}
		else
		{
			String featureName = escape(node.getName().getName());
			try {
				insertFeature.setString(3, featureName);
				// With no default, the value column is NULL and the declared type names the
				// feature.
				insertFeature.setNull(4,  java.sql.Types.VARCHAR );
				insertFeature.setString(5, escape(node.getType().getName()));
				setOverrideStatus(node.getName().getName());
				insertFeature.executeUpdate();
				docSetter.setString(3, featureName);
				docSetter.setString(4, getComment(node));
				docSetter.setString(5, escape(node.getType().getName()));
				docSetter.executeUpdate();

			} catch (SQLException e) {
				failed = true;
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public void visit(Script node) {
		OScriptParser.ScriptFeatureContext parentCtx = (OScriptParser.ScriptFeatureContext)node.getContext();
		// Stop indexes are inclusive, so +1 is the character after the script name and +2 skips
		// one more. For example, if the name ends at 10, the code starts at 12.
		int start = parentCtx.scriptName().getStop().getStopIndex() + 2;
		// The start of ENDSCRIPT is excluded by substring, so the keyword is not part of the
		// stored code.
		int stop = parentCtx.ENDSCRIPT().getSymbol().getStartIndex();
		
		String code = source.substring(start, stop);
		
		try {
			String signature;
			// A script with no function is stored with the signature "Dynamic()".
			if( ! node.getFunctions().isEmpty() )
				signature = getSignature(node.getFunctions().get(0));
			else
				signature = "Dynamic()";

			insertScript.setString(1, escapeCode(code, path));
			insertScript.setString(2, "'" + signature + "'");
			insertScript.executeUpdate();

			ResultSet generatedKeys = insertScript.getGeneratedKeys();
			// Stays 0 if the driver returns no generated key, and the feature then points at
			// script 0.
			int scriptId = 0;
			if (null != generatedKeys && generatedKeys.next())
			{
				scriptId = generatedKeys.getInt(1);
			}

			String featureName = escape(node.getName().getName());

			insertFeature.setString(3, featureName);
			insertFeature.setInt(4, scriptId);
			insertFeature.setString(5, escape("Script"));
			// Must run before executeUpdate, since it binds parameters 6 and 7.
			setOverrideStatus(node.getName().getName());
			insertFeature.executeUpdate();

			docSetter.setString(3, featureName);
			docSetter.setString(4, escape(getComment(node)));
			if( ! node.getFunctions().isEmpty() )
				docSetter.setString(5, escape(getSignature(node.getFunctions().get(0))));
			else
				docSetter.setString(5, escape("Dynamic()"));
			docSetter.executeUpdate();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Gets the source code for a function
	 * @param source The source of the object
	 * @param ctx the context for the function
	 * @return The full source lines spanned by the function
	 */
	private String getFunctionSource(String source, ParserRuleContext ctx)
	{
		int start = ctx.getStart().getStartIndex();
		int stop = ctx.getStop().getStopIndex() + 1;

		// Widen to whole lines: back up to just after the previous newline, or to 0, so
		// indentation is kept.
		while( start > 0 && source.charAt(start - 1) != '\n' )
		{
			start--;
		}
		
		// Move forward to the next newline, so the substring below includes it.
		while( stop < source.length() - 1 && source.charAt(stop) != '\n' )
		{
			stop++;
		}
		
		return source.substring(start, stop + 1);
	}
	
	@Override
	public void visit(Function node) {
		// Look for comments in the tokens above
		getComment( node );
		
		String code = getFunctionSource(source, node.getContext());

		try {
			String signature = getSignature(node);

			insertScript.setString(1, escapeCode(code, path));
			insertScript.setString(2, escape(signature));
			insertScript.executeUpdate();

			ResultSet generatedKeys = insertScript.getGeneratedKeys();
			int scriptId = 0;
			if (null != generatedKeys && generatedKeys.next()) {
				scriptId = generatedKeys.getInt(1);
			}

			String featureName = escape(node.getName().getName());

			insertFeature.setString(3, featureName);
			insertFeature.setInt(4, scriptId);
			insertFeature.setString(5, escape("Script"));
			setOverrideStatus(node.getName().getName());
			insertFeature.executeUpdate();
			docSetter.setString(3,  featureName);
			docSetter.setString(4, escape(getComment(node)));
			docSetter.setString(5,  escape(signature));
			docSetter.executeUpdate();

		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Backslashes are doubled first, so the backslashes added for '>' and newlines are not doubled
	 * again. For example, a>b\c plus a newline becomes a\>b\\c\n.
	 */
	private String escapeCode(String code, String path) {
		return "<LL:Script><<" + path + ">" + 
				code.replaceAll("\\\\", "\\\\\\\\").replaceAll(">", "\\\\>").replaceAll("\\\n", "\\\\n") +
				"></LL:Script>";
	}
	
	/**
	 * Consecutive // lines are joined, each without "//" and ending in a newline. A slash-star
	 * comment replaces all earlier text. After one has been seen, each // line replaces the text
	 * instead of appending. Returns "" when there are no comments.
	 */
	public String getComment( ASTBase node )
	{
		String comment = "";
		boolean sawSlashstar = false;
		List<Token> precedingComments = CommentTools.getPrecedingComments(tokStream, 
				CommentTools.getFunctionStartTokIdx(node.getContext()), false);
		for( Token commentTok : precedingComments )
		{
			if( commentTok.getText().startsWith("//"))
			{
				if( sawSlashstar )
				{
					comment = "";
				}
				comment += commentTok.getText().substring(2) + "\n";
			}
			else
			{
				// This must be a slash-star token
				sawSlashstar = true;
				comment = CommentTools.getContents(commentTok.getText());
			}
		}
		return comment;
	}
	// Finds or creates the object record, then records each of its features
	@Override
	public void visit(ObjectDefn node) {
		try {
			// Names are matched case-insensitively. An existing object keeps its id and loses its
			// old features, so re-recording replaces them instead of duplicating them.
			// The first "::" segment is dropped, so "A::B::C" is stored as "B::C". A name
			// without "::" gives "".
			List<String> bits = Arrays.asList(node.getFullyQualifiedName().split("::"));
			String objectName = deHashQuote(StringUtils.join(bits.subList(1, bits.size()), "::"));
			PreparedStatement findOldObject = conn.prepareStatement("SELECT id FROM objects WHERE ospaceid = ? AND name = ? COLLATE NOCASE");
			findOldObject.setInt(1, ospaceid);
			findOldObject.setString(2, escape(objectName));
			ResultSet rows = findOldObject.executeQuery();
			if( rows.next() )
			{
				// Found the old object, set objectId and remove all of the features for that object
				objectid = rows.getInt(1);
				PreparedStatement deleteOldFeatures = conn.prepareStatement("DELETE FROM features WHERE ospaceid = ? AND objectid = ?");
				deleteOldFeatures.setInt(1, ospaceid);
				deleteOldFeatures.setInt(2, objectid);
				deleteOldFeatures.executeUpdate();
				deleteOldFeatures.close();
				insertFeature.setInt(2, objectid);
				docSetter.setInt(2, objectid);
			}
			// Otherwise, we make a new object with the given objectid
			else
			{
				PreparedStatement addObject = conn.prepareStatement("INSERT INTO objects (ospaceid, id, name, parent) " + "VALUES (?, ?, ?, ?)");
				addObject.setInt(1, ospaceid);
				addObject.setInt(2, objectid);
				addObject.setString(3, escape(objectName));
				if (node.getParentObject() != null) {
					// The parent is stored as #'name', or #0 when there is none.
					addObject.setString(4, "#'" + deHashQuote(node.getParentObject()) + "'");
				} else {
					addObject.setString(4, "#0");
				}
				addObject.executeUpdate();

				// The generated key is only checked for presence. Rows use the supplied objectid,
				// not the key.
				if (!failed) {
					ResultSet generatedKeys = addObject.getGeneratedKeys();
					if (null != generatedKeys && generatedKeys.next()) {
						insertFeature.setInt(2, objectid);
						docSetter.setInt(2, objectid);
					} else {
						failed = true;
					}
				}
				addObject.close();
			}
			findOldObject.close();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		// Features are visited only once the object row exists. super.visit dispatches to the
		// visit methods above.
		if (!failed) {
			super.visit(node);
			// Add OSCreateDate and OSModDate
			Date now = new Date();
			try {
				insertFeature.setString(3, "'OSCreateDate'");
				insertFeature.setString(4, (new KOSDate(now)).toString());
				insertFeature.setString(5, "'Date'");
				setOverrideStatus("OSCreateDate");
				insertFeature.executeUpdate();
				// The second insert reuses the value and type bound for OSCreateDate, so both
				// dates are the same instant.
				insertFeature.setString(3, "'OSModDate'");
				setOverrideStatus("OSModDate");
				insertFeature.executeUpdate();
			}
			catch(SQLException e)
			{
				failed = true;
				e.printStackTrace();
			}
		}
	}

	/**
	 * A feature the model's parent already has is marked with -1/-1. Any other feature is marked
	 * as defined by this object.
	 */
	public void setOverrideStatus(String featureName) throws SQLException {
		if( model != null && model.getParent() != null && model.getParent().hasFeature(featureName))
		{
			insertFeature.setInt(6, -1);
			insertFeature.setInt(7, -1);
		}
		else
		{
			insertFeature.setInt(6, ospaceid);
			insertFeature.setInt(7, objectid);
		}
	}

	/**
	 * Strips a #'...'# wrapping, so "#'Foo'#" becomes "Foo". This applies only when the name ends
	 * in '#. Other names are returned unchanged.
	 */
	public static String deHashQuote(String name) {
		if( name.endsWith("'#") )
		{
			name = name.replaceFirst("#'", "");
			return name.substring(0, name.length() - 2);
		}
		return name;
	}

	public boolean isFailed() {
		return failed;
	}
}
