/*
 * Compiles a directory of .os source files into a new SQLite OLL from the command line. main loads
 * builtin types into TypeFactory, parses the arguments, finds existing OLLs under the -I search
 * paths so referenced objects can be resolved, and calls compileOSpace. compileOSpace parses every
 * source file in parallel, builds an object model for each one, links the models to their parents,
 * and then type-checks and writes each object into the OLL before a single commit.
 */
package com.weldero.oscript.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.utils.LegacyAlias;
import com.weldero.oscript.parser.utils.OLLTools;
import com.weldero.oscript.parser.utils.ObjectBuilder;
import com.weldero.oscript.parser.utils.ObjectDefnBuilder;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.oscript.tools.types.KOSTypeObjRefInstance;
import com.weldero.util.FileWalker;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.CommonTokenStream;

public class OLLBuilder {

	public static class Args {
		private boolean valid;
		private String error;
		
		private List<File> searchPaths = new ArrayList<File>();
		/**
		 * Set by the last non-option argument.
		 */
		File buildPath;

		/**
		 * -I splits the next argument on the platform path separator and keeps only paths that
		 * exist, and --help only prints a line; any other argument becomes the build path. valid
		 * turns true only once a build path is an existing directory.
		 */
		public Args(String[] rawargs) {			
			valid = false;
			for (int idx=0; idx<rawargs.length; ++idx) {
				if (rawargs[idx].equals("-I")) {
					++idx;
					if (idx == rawargs.length) {
						error = "Expected include paths after -I";
						return;
					}
					for (String path : Arrays.asList(rawargs[idx].split(File.pathSeparator))) {
						File f = new File(path);
						if (f.exists())
							searchPaths.add(f);
						else
							System.err.println("Warning: OLL search path " + path + " does not exist.");
					}
				}
				else if (rawargs[idx].equals("--help")) {
					System.out.println("Help!");
				}
				else {
					buildPath = new File( rawargs[idx] );
					if (!buildPath.exists()) {
						error = "Path " + rawargs[idx] + " does not exist.";
						return;
					}
					if (!buildPath.isDirectory()) {
						error = "Path to OLL is not a directory.";
						return;
					}
					valid = true;
				}
			}
		}
		
		public String getError() {
			return error;
		}
		
		public boolean valid() {
			return valid;
		}

		public List<File> getSearchPaths() {
			return searchPaths;
		}
	}

	private static class FindOLLs extends FileWalker {
		private List<File> olls;
		
		public FindOLLs() {
			olls = new ArrayList<File>();
		}

		@Override
		public boolean visit(File file) throws IOException {
			// Reads up to 16 characters and collects the file only when exactly 16 were read and
			// they equal the SQLite 3 file header; it returns true for every file it reads.
			FileReader fr = new FileReader(file);
			char[] cbuf = new char[16];
			int nChars = fr.read(cbuf, 0, 16);
			
			if (nChars == 16 && String.valueOf(cbuf).equals("SQLite format 3\0")) {
				olls.add(file);
			}
			
			fr.close();
			return true;
		}
		
		public List<File> getOlls() {
			return olls;
		}
	}
	
	public static void main(String[] args) throws JsonProcessingException, IOException {
		// Runs first so builtin types are in TypeFactory before any object is type-checked.
		new JSONBuiltinCache(OLLBuilder.class.getResourceAsStream("/com/weldero/res/builtins.json"));
		
		Args parsedArgs = new Args(args);
		
		if (!parsedArgs.valid()) {
			System.err.println(parsedArgs.getError());
			System.exit(1);
		}
		
		List<File> olls = new ArrayList<File>();
			
		System.out.println("Finding OLLs");
		// Each search path gets its own walker; a failed walk prints its stack trace, and OLLs
		// from the other paths are still used.
		for (File searchPath : parsedArgs.getSearchPaths()) {
			FindOLLs ollFinder = new FindOLLs();
			try {
				ollFinder.walk(searchPath);
				olls.addAll(ollFinder.getOlls());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		TypeLibrary typeLibrary = new ConcreteTypeLibrary(olls);
		
		try {
			compileOSpace(parsedArgs.buildPath, ollNameFromPath(parsedArgs.buildPath), typeLibrary);			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private static void compileOSpace(File buildPath, String ollName, TypeLibrary typeLibrary) throws SQLException {
		// The new OLL goes to /tmp as <ollName>.oll; if creation gives no connection, the build
		// stops without a message.
		Connection conn = OLLTools.createOLL(new File("/tmp", ollName+".oll"));
		if (conn==null)
			return;
		try {
		
		System.out.println("OLL Created");

		int ospaceId = OLLTools.createOSpace(conn, ollName, "1.0");

		LegacyAlias legacyAlias = new LegacyAlias(new File(buildPath, "legacy.alias"));
		// Objects with no id in legacy.alias take ids from this sequence, starting at the alias
		// file's first free id.
		OLLTools.ObjIdSequence objIdSeq = new OLLTools.ObjIdSequence(legacyAlias.getFirstFreeId());

		long start = System.currentTimeMillis();
		ParseFiles fileParser = new ParseFiles();
		try {
			// join waits for the parallel parse to finish before the results are read below.
			fileParser.walkParallel(buildPath);
			fileParser.join();
		} catch (IOException e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();

		System.out.println("Duration: " + (end - start));			

		System.out.println("OS files parsed");

		Collection<ParseData> parseResults = fileParser.getParseResults().values();

		// Construct obj models
		for (ParseData parseData : parseResults) {
			// All models are added before the parentage pass, so it can find parents defined in
			// any file of this build; getModel falls back to the OLLs for parents outside it.
			KOSTypeObjRefInstance objModel = new KOSTypeObjRefInstance(parseData.objName);
			ObjectDefnBuilder builder = new ObjectDefnBuilder(objModel);
			parseData.ast.accept(builder);
			typeLibrary.addModel(parseData.objName, objModel);
		}
		System.out.println("Built object models");

		// Set parentage on the obj models

		for (ParseData parseData : parseResults) {
			if (parseData.ast.getParentObject() != null) {
				KOSTypeObjRefInstance myObj = typeLibrary.getModel(parseData.objName);
				// A parent found neither in this build nor in any OLL leaves the object without a
				// parent.
				KOSTypeObjRefInstance parentObj = typeLibrary.getModel(ObjectBuilder.deHashQuote(parseData.ast.getParentObject()).toUpperCase());
				if (parentObj == null) continue;
				myObj.setParent(parentObj);
			}
		}
		System.out.println("Set parentage");

		for (ParseData parseData : parseResults) {

			int objId = legacyAlias.getId(parseData.objName);
			if (objId == 0)				// i.e. object is not in the legacy alias
				objId = objIdSeq.getNextId();

			// Type-check errors go only to the per-file logger and don't stop the object from
			// being written; an SQL or IO failure skips the rest of that object, and the loop
			// moves on to the next one.
			try {
				CompileLogger logger = new CompileLogger();
				logger.setFilename(parseData.file.toString());
				TypeChecker checker = new TypeChecker( logger, typeLibrary.getModel(parseData.objName) );
				parseData.ast.accept(checker);
				ObjectBuilder builder = new ObjectBuilder(parseData.tokStream, conn, ospaceId, ParserTools.getSource(parseData.file), parseData.file.getCanonicalPath(), objId, typeLibrary.getModel(parseData.objName));
				parseData.ast.accept(builder);
			}
			catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Done");
		// Everything is committed once, after all objects; the finally closes the connection
		// whether or not a step threw.
		conn.commit();				
		} finally {
			conn.close();
		}
	}
	
	private static String ollNameFromPath(File buildPath) {
		// For a build path ending in MyOSpace the name is myospace, which gives /tmp/myospace.oll.
		return buildPath.getName().toLowerCase();
	}

	/**
	 * Holds one parsed object: its AST, the token stream ObjectBuilder needs, its source file and
	 * its fully qualified name.
	 */
	private static class ParseData {
		public ObjectDefn ast;
		public CommonTokenStream tokStream;
		public File file;
		public String objName;

		public ParseData(ObjectDefn ast, CommonTokenStream tokStream, File currentFile) {
			this.ast = ast;
			this.tokStream = tokStream;
			this.file = currentFile;
			objName = ast.getFullyQualifiedName();
		}
	}

	private static class StoreParseResults extends ParserTools.ParseFileContinuation {
		private Map<String, ParseData> parseResults;

		public StoreParseResults( Map<String, ParseData> results ) { parseResults = results; }

		@Override
		public void run(ASTBase ast, CommonTokenStream tokStream) {
			String objName = ((ObjectDefn)ast).getFullyQualifiedName().toUpperCase();
			// The file isn't known here; ParseFiles.visit fills it in after parsing returns. Keys
			// are upper-cased names, so a later file with the same name replaces the earlier
			// entry.
			parseResults.put(objName, new ParseData((ObjectDefn)ast, tokStream, null));
		}
	}

	static class ParseFiles  extends FileWalker {
		private Map<String, ParseData> parseResults;
		private StoreParseResults resultStorer;

		public ParseFiles() {
			// The files are parsed on the walker's pool threads, which all store their results here.
			parseResults = new ConcurrentHashMap<String, ParseData>();
			resultStorer = new StoreParseResults(parseResults);
		}

		/**
		 * Only files ending in .os are parsed, and other files return true; any parse failure
		 * prints the path and stack trace and returns false.
		 */
		@Override
		public boolean visit(File path) throws IOException {
			try {
				if (path.toString().endsWith(".os")) {
					ASTBase ast = ParserTools.parseFileThen(path, ParserTools.parseFile, resultStorer);
					// Finds the entry that StoreParseResults just stored under the same
					// upper-cased name and records the path in it.
					parseResults.get(((ObjectDefn)ast).getFullyQualifiedName().toUpperCase()).file = path;
				}
				return true;
			} catch (Exception e) {
				System.out.println("Error parsing file " + path.toString());
				e.printStackTrace();
				return false;
			}
		}

		public Map<String, ParseData> getParseResults() {
			return parseResults;
		}
	}
}
