/*
 * Renders one OScript feature's source text to the export writer, either as a function kept close
 * to how it was written or as an explicit Script ... endscript block. The body is read from the
 * feature once in the constructor, and if the feature is named Documentation its #ifdef DOC block
 * is removed first. printFeature wraps the body in a placeholder object and parses it to decide
 * the form. If exactly one function is found and its name matches the feature name, the body is
 * printed line by line, with a modifier added to the declaration when it has none. Otherwise the
 * body is indented between a script header and footer.
 */
package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.ui.preferences.LineSeperator;
import com.weldero.oscript.compiler.ANTLRBasedParser;
import com.weldero.oscript.compiler.OScriptParseException;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.InvalidParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

/**
 * Exporter for features that are OScript source code.
 * This class exports a string value that is the body of the function or script that looks like:
 * 
 * <pre>
 * (private)? function functionName(args)
 *   function statements...;
 * endfunction
 * 
 * Script scriptName
 *   script statements
 * endscript
 * </pre>
 */
public class ScriptFeatureExporter extends FeatureExporter {
	private IndentedPrintWriter indentedPrinter;
	private ANTLRBasedParser parser;
	private String scriptBody;

	protected ScriptFeatureExporter(Writer output, ANTLRBasedParser parser, IFeature feature) {
		super(output, feature, null);
		HLogger.getLogger().trace("ScriptFeatureExporter %s", feature.getName()); //$NON-NLS-1$
		this.parser = parser;
		// The indenting printer wraps the printer set up by the superclass, so every line written
		// here goes to the same output.
		indentedPrinter = new IndentedPrintWriter(this.printer);
		scriptBody = feature.getValue();
		// This must run after scriptBody is assigned. The feature's stored value is left as it
		// was, and getValueString returns the stripped copy.
		stripDocumentationScript();
	}

	private void stripDocumentationScript() {
		if (isDocumentationFeature()) {
			// With (?ms) the dot also matches line breaks, and .+ is greedy. Everything from the
			// first "#ifdef DOC" to the last "#endif" is removed, including text that lies between
			// two such blocks.
			this.scriptBody = scriptBody.replaceFirst("(?ms)#ifdef\\s+DOC\\s.+#endif", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void printFeature() {
		// A Documentation feature that held only its DOC block writes nothing at all, not even an
		// empty script wrapper.
		if (isEmptyDocumentationScript()) return;
		if (validFunction()) {
			try {
				printFunction();
			} catch (CoreException ocx) {
				throw new Error("Could not parse script.", ocx); //$NON-NLS-1$
			}
		} else {
			printExplicitScript();
		}
	}

	/**
	 * The two header lines make the body parse as a member of an object. This is why printFunction
	 * subtracts two from the parser's row numbers.
	 */
	private ObjectDefn parseWrappedFunction() throws CoreException {
		String objectHeader = "package TEST\npublic object PlaceholderObjectForScriptParser\n"; //$NON-NLS-1$
		String objectSource = String.format("%s%s\nend", objectHeader, scriptBody);
		if(parser == null) throw new OScriptParseException("Parser not found."); //$NON-NLS-1$
		ObjectDefn parseTree = parser.parse(objectSource);
		return parseTree;
	}

	private boolean validFunction() {
		ObjectDefn parseTree;
		try {
			parseTree = parseWrappedFunction();
		} catch (OScriptParseException e) {
			return false;
		} catch (CoreException ocx) {
			throw new Error("Parser failed", ocx);//$NON-NLS-1$
		} catch (NullPointerException e) {
			return false;
		} catch (InvalidParseException e) {
			return false;
		}

		if (parseTree == null) return false;
		List<Feature> features = parseTree.getFeatures();
		if (features == null || features.size() != 1) return false;
		Feature functionNode = features.get(0);
		// The body counts as a function only if the single parsed feature has the same name as the
		// exported feature, ignoring case. A body defining function Bar under feature Foo is
		// exported as a script.
		return feature.getName().equalsIgnoreCase(functionNode.getName().getName());
	}

	private void printFunction() throws CoreException {
		int linesInHeader = 2;
		
		// The body is parsed a second time here because validFunction keeps no parse tree. The
		// cast relies on validFunction having returned true for the same scriptBody.
		ObjectDefn parseTree = parseWrappedFunction();
		Function function = (Function)parseTree.getFeatures().get(0);
		int functionLine = function.getLocation().getStartRow() - linesInHeader;
		int functionColumn = function.getLocation().getStartCol();
		boolean neverExported = function.getModifier() == null || 
				function.getModifier().isEmpty();
		BufferedReader scriptBodyReader = new BufferedReader(new StringReader(getValueString()));
		String line = readLine(scriptBodyReader);
		int lineNumber = 1;
		while (line != null) {
			if (neverExported && lineNumber == functionLine) {
				// Rewrite the declaration line so the function keyword is preceded by a modifier.
				final String prefix = line.substring(0, functionColumn);
				// Skips the keyword and the one character after it. For example, with
				// functionColumn 0 and "function Foo()", prefix is "" and postfix is "Foo()", so
				// the line becomes "public function Foo()".
				final String postfix = line.substring(functionColumn + "Function".length() + 1); //$NON-NLS-1$
				line = String.format("%s%s function %s", prefix, getFunctionModifier(), postfix); //$NON-NLS-1$
			}
			indentedPrinter.println(line);
			line = readLine(scriptBodyReader);
			lineNumber++;
		}
	}

	private void printExplicitScript() {
		printScriptHeader();
		printScriptBody();
		printScriptFooter();
	}

	private void printScriptHeader() {
		String modifier = getScriptModifier();
		if (modifier == null) {
			indentedPrinter.printf("Script %s%s", getName(), //$NON-NLS-1$
					LineSeperator.INSTANCE.getPrefValue());
		} else {
			indentedPrinter.printf("%s Script %s%s", getScriptModifier(), getName(), //$NON-NLS-1$
					LineSeperator.INSTANCE.getPrefValue());
		}
		
		// The script lines are written one indent level deeper, and printScriptFooter undoes this
		// with outdent before endscript.
		indentedPrinter.println();
		indentedPrinter.indent();
	}

	@Override
	protected boolean isValidName(String name) {
		return ExportUtils.isScriptIdentifier(name);
	}

	private String getScriptModifier() {
		String modifier = null;
		if (isOverride()) modifier = "override"; //$NON-NLS-1$
		return modifier;
	}

	/**
	 * Override takes precedence. Otherwise a name with a single leading underscore such as
	 * "_helper" gets private, while "__init" or "helper" gets public.
	 */
	private String getFunctionModifier() {
		String modifier;
		if (isOverride()) {
			modifier = "override"; //$NON-NLS-1$
		} else if (feature.getName().startsWith("_") && //$NON-NLS-1$
				!feature.getName().startsWith("__")) { //$NON-NLS-1$
			modifier = "private"; //$NON-NLS-1$
		} else {
			modifier = "public"; //$NON-NLS-1$
		}
		return modifier;
	}

	private void printScriptBody() {
		BufferedReader scriptBodyReader = new BufferedReader(new StringReader(getValueString()));
		String line = readLine(scriptBodyReader);
		while (line != null) {
			indentedPrinter.println(line);
			line = readLine(scriptBodyReader);
		}
	}

	private String readLine(BufferedReader scriptBodyReader) {
		try {
			return scriptBodyReader.readLine();
		} catch (IOException iox) {
			// A StringReader is the source here, so an IOException is not expected, and it is
			// turned into an unchecked Error rather than passed up.
			throw new Error("Problem reading script contents.", iox); //$NON-NLS-1$
		}
	}

	private void printScriptFooter() {
		indentedPrinter.outdent();
		indentedPrinter.println();
		indentedPrinter.println("endscript"); //$NON-NLS-1$
	}

	@Override
	protected String getValueString() {
		return scriptBody;
	}
	
	private boolean isDocumentationFeature() {
		return "Documentation".equals(this.feature.getName()); //$NON-NLS-1$
	}

	private boolean isEmptyDocumentationScript() {
		if (isDocumentationFeature()) {
			if ("".equals(this.scriptBody.trim())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

}
