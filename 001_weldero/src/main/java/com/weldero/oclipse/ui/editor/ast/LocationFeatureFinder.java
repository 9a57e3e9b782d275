/*
 * Finds the script or function whose source lines enclose a given line, and that line's offset
 * within it. The Script and Function visits test a node only while no feature is recorded, and
 * that test does not go on into the node's children; once a feature is recorded, further visits
 * just descend. getCorrectedFeatureLine then adjusts the offset for functions that belong to an
 * OSpace object, using the leading comment lines of the object's stored feature source.
 */
package com.weldero.oclipse.ui.editor.ast;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.ASTVisitor;

import java.util.Scanner;

import org.eclipse.core.resources.IFile;

public class LocationFeatureFinder extends ASTVisitor
{
	private final int lineNo;
	private Feature feature;
	private int featureLine;

	public LocationFeatureFinder(int lineNo) {
		this.lineNo = lineNo;
		feature = null;
		featureLine = -1;
	}

	public Feature getFeature() {
		return feature;
	}

	public int getFeatureLine() {
		return featureLine;
	}

	/**
	 * Returns featureLine unchanged unless the file maps to an OSpace object and the feature is a
	 * Function. In that case it looks up the object's feature by the function's name and adds the
	 * first code line of its stored source, or logs a warning and returns -1 if there is no such
	 * feature. For example, offset 3 with two leading comment lines gives 3 + 3 = 6.
	 */
	public int getCorrectedFeatureLine(IFile file) {
		
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		IOScriptElement element = model.getRelatedElement(file);
		if (element instanceof IOSpaceObject && feature instanceof Function) {
			IOSpaceObject obj = (IOSpaceObject)element;
			IFeature ospaceFeature = obj.getFeature(feature.getName().getName());
			if (ospaceFeature != null) {
				String source = ospaceFeature.getValue();
				int shift = getFirstNonCommentLineNumberForScriptFeature(source);
				return featureLine + shift;
			} else {
				OclipsePlugin.logWarning(String.format("No OScript element for feature '%s' found - project rebuild may be required.", feature.getName().getName()));
				return -1;
			}
		} 
		
		return featureLine;
	}
	
	@Override
	public void visit(Script node) {
		if(feature == null) {
			checkLine(node);
		}
		else
			super.visit(node);
	}	

	@Override
	public void visit(Function node) {
		if(feature == null) {
			checkLine(node);
		}
		else
			super.visit(node);
	}	

	/**
	 * The start and stop lines are inclusive, so the lines holding the node's first and last
	 * tokens count as inside it.
	 */
	private void checkLine(Feature node) {
		int startLine = node.getContext().getStart().getLine();
		int stopLine = node.getContext().getStop().getLine();
		if (startLine <= lineNo && lineNo <= stopLine) {
			feature = node;
			featureLine = lineNo - startLine;
		} else {
			feature = null;
		}
	}

	private int getFirstNonCommentLineNumberForScriptFeature(String content)
	{
		int line = 1;
		try (Scanner scanner = new Scanner(content)) {
		    boolean isMultiLineComment = false;
			while (scanner.hasNextLine()) {
				String lineSrc = scanner.nextLine().trim();
				if (isMultiLineComment) {
					if (!isMultiLineEnd(lineSrc)) {
						line++;
						continue;
					} else {
						isMultiLineComment = false;
						// Only the text after the first closing marker is checked below, so code
						// or a new comment on the same line is still seen.
						int commentEndIndex = lineSrc.indexOf("*/");
						lineSrc = lineSrc.substring(commentEndIndex + 2);
					}
				}

				if (isMultiLineStart(lineSrc)) {
					isMultiLineComment = true;
				}
				else if (lineSrc.startsWith("//")) {
					line++;
					continue;
				}
				else if (lineSrc.startsWith("/*") && lineSrc.endsWith("*/") && lineSrc.length() > 3) {
					line++;
					continue;
				}
				else if (lineSrc.length() > 0) 
					break;
				line++;
			}
		}

		return line;
	}

	private boolean isMultiLineStart(String line) {
		if (line.startsWith("/*")) {
			line = line.substring(2);
			if (line.contains("*/")) {
				int lastIndex = line.indexOf("*/");
				line = line.substring(lastIndex + 2).trim();
				return isMultiLineStart(line);
			} else
				return true;
		}
		return false;
	}

	private boolean isMultiLineEnd(String line) {
		if (line.contains("*/")) {
			return true;
		}
		return false;
	}
}
