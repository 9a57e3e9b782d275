package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.VMBasedParser;
import com.weldero.oscript.compiler.ast.FeatureNode;
import com.weldero.oscript.compiler.ast.OScriptParseTree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class OScriptSourceFileDebugUtil
{
	/**
	 * Keyed by file and guarded by the class lock through the synchronized methods. An entry stays
	 * until clearParseTreeForFile removes it, so edits to a file are not seen until then.
	 */
	private static Map<IFile, OScriptParseTree> parseTreeCache = new HashMap<IFile, OScriptParseTree>();

	public static class FeatureInfo
	{
	    public int lineNumber;
	    public String featureName;

	    FeatureInfo(int lineNumber, String featureName)
	    {
	        this.lineNumber = lineNumber;
	        this.featureName = featureName;
	    }
	}

	public static synchronized void clearParseTreeForFile(IFile file)
	{
		parseTreeCache.remove(file);
	}

	/**
	 * A cache hit skips reading and parsing. A null parse result is stored but looks like a miss,
	 * so the file is parsed again next time.
	 */
	public static synchronized OScriptParseTree getParseTree(IFile file) throws CoreException, IOException
	{
		OScriptParseTree parseTree = parseTreeCache.get(file);
		if (parseTree != null)
		{
			return parseTree;
		}
		IProject project = file.getProject();
		IOScriptVM vm = VMRegistry.getInstance().getVM(project);
		VMBasedParser parser = new VMBasedParser(vm);
		String charSet = file.getCharset();
		String contents = getStringFromInputStream(file.getContents(), charSet);
		parseTree = parser.parse(contents);
		parseTreeCache.put(file, parseTree);
		return parseTree;
	}

	/**
	 * Returns the 1-based number of the first line with code outside comments. Example: "// a",
	 * "", "x" gives 3. If every line is blank or comment, returns the line count plus one.
	 */
	public static int getFirstNonCommentLineNumberForScriptFeature(String content)
	{
		boolean isMultiLineComment = false;
		int line = 1;
		Scanner scanner = null;
		try
		{
			scanner = new Scanner(content);
			while (scanner.hasNextLine())
			{
				String lineSrc = scanner.nextLine().trim();

				// if current line is part of an open multi-line comment...
				if (isMultiLineComment)
				{
					if (isMultiLineEnd(lineSrc))
					{
						// if the multi-line end is on this line, trim out the end and discard
						// everything up to the end of the comment.
						int commentEndIndex = lineSrc.indexOf("*/");
						lineSrc = lineSrc.substring(commentEndIndex + 2);
						isMultiLineComment = false;
					}
					else
					{
						// otherwise just continue processing
						line++;
						continue;
					}
				}

				if (isMultiLineStart(lineSrc))
				{
					isMultiLineComment = true;
				}
				else if (lineSrc.startsWith("//"))
				{
				}
				// single line comment with multi-line start and end comment markers
				// on the same line...
				else if (lineSrc.startsWith("/*") && lineSrc.endsWith("*/") && lineSrc.length() > 3)
				{

				}
				else if (lineSrc.length() > 0)
				{
					return line;
				}

				line++;
			}
		}
		catch (Exception e)
		{
			// On failure, the line reached so far is returned instead of an error value.
			HLogger.getLogger().error(e);
		}
		finally
		{
			if (scanner != null)
			{
				scanner.close();
			}
		}

		return line;
	}

	public static int getLineNumberInOSFile(IFile file, IScriptFeature feature, int lineNumberInScriptFeature)
	{
		int lineNumber = -1;
		try
		{
			Object[] info = getFeatureInformationFromOSFile(file, feature);
			// Relies on the {Integer row, lower-case type} layout built by
			// getFeatureInformationFromOSFile.
			int featureLineNumberInOSFile = (Integer) info[0];
			String featureType = (String) info[1];

			// -1 means the feature was not found. Then -1 is returned, as it is on read or parse
			// errors.
			if (featureLineNumberInOSFile != -1)
			{
				int firstNonCommentLineNumber = 0;
				String source = feature.getValue();

				// leading comment lines are only skipped for features that are not of type "script"
				if (!featureType.equals("script"))
				{
					firstNonCommentLineNumber = OScriptSourceFileDebugUtil
							.getFirstNonCommentLineNumberForScriptFeature(source);
				}
				// map the line within the feature onto the line in the OS file, based on the
				// row where the feature starts (featureLineNumberInOSFile).
				lineNumber = lineNumberInScriptFeature - firstNonCommentLineNumber + featureLineNumberInOSFile;
			}
		}
		catch (IOException e)
		{
			OclipsePlugin.logError(String.format("Could not determine the line number in the source file (%s)",
					file.getName()), e);
		}
		catch (CoreException e)
		{
			OclipsePlugin.logError(String.format("Could not determine the line number in the source file (%s)",
					file.getName()), e);
		}
		return lineNumber;
	}

	/**
	 * This returns the line number and the type of the feature (JavaScript, HTML, etc) associated
	 * with the given feature name. The feature name is specified in the object of the OS file
	 * @param file
	 * @param feature
	 * @return Returns an array of 2 elements, the first being the line number and the second being
	 *         the feature type. If the feature name was not found, the line number is -1 and the
	 *         type is empty
	 * @throws CoreException
	 * @throws IOException
	 */
	public static Object[] getFeatureInformationFromOSFile(IFile file, IFeature feature) throws CoreException, IOException
	{
		int lineNumber = -1;
		String featureType = "";
		OScriptParseTree parseTree = getParseTree(file);
		if (parseTree != null)
		{
			for (Iterator iterator = parseTree.getObject().getFeatures().iterator(); iterator.hasNext();)
			{
				FeatureNode featureNode = (FeatureNode) iterator.next();

				// Names match case-insensitively, and the first match wins.
				if (feature.getName().equalsIgnoreCase(featureNode.getName()))
				{
					// Lower-cased so the caller's exact comparison with "script" works.
					featureType = featureNode.getType().toLowerCase();
					// the row where the feature starts in the OS file
					lineNumber = featureNode.getLocation().getStart().getRow();

					break;
				}
			}
		}
		return new Object[] { lineNumber, featureType };
	}

	private static boolean isMultiLineStart(String lineSrc)
	{
		if (lineSrc.startsWith("/*"))
		{
			lineSrc = lineSrc.substring(2);
			// if there is a multi-line close tag remove that comment
			if (lineSrc.contains("*/"))
			{
				int lastIndex = lineSrc.indexOf("*/");
				lineSrc = lineSrc.substring(lastIndex + 2).trim();
				return isMultiLineStart(lineSrc);
			}
			// otherwise return true
			else
			{
				return true;
			}
		}

		return false;
	}

	public static boolean isMultiLineEnd(String lineSrc)
	{
		if (lineSrc.contains("*/"))
		{
			return true;
		}
		return false;
	}

	/*
	 * Reads the stream into a string using the file's encoding.
	 */
	private static String getStringFromInputStream(InputStream in, String charSet) throws IOException
	{

		BufferedReader br = new BufferedReader(new InputStreamReader(in, charSet));

		String line;
		StringBuilder sb = new StringBuilder();
		// readLine drops the line terminators. Appending '\n' keeps the line count and turns CRLF
		// into LF.
		while ((line = br.readLine()) != null)
		{
			sb.append(line);
			sb.append('\n');
		}
		in.close();

		return sb.toString();

	}

}
