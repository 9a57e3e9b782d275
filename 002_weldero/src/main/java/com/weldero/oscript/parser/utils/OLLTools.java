/*
 * Compiles a directory of OScript source into an SQLite database. compileOSpace opens the database
 * and creates its schema, replaces any ospace row with the directory's name and version 1.0, then
 * walks the directory and parses each file ending in .os. Each parsed object gets the id its name
 * has in legacy.alias, or else the next number from a sequence that starts above all aliased ids,
 * and ObjectBuilder writes it under the new ospace id. Everything runs on one connection with
 * auto-commit off and is committed once, after the walk.
 */
package com.weldero.oscript.parser.utils;

import com.weldero.oscript.kosvalue.KOSString;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.util.FileWalker;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Utilities for dealing with OLLs
 *
 */
public class OLLTools {

	/**
	 * Hands out ids in increasing order: getNextId returns the current value and then increments
	 * it, so a sequence started at 257 gives 257, 258, 259. compileOSpace shares one instance
	 * across every file it compiles, so new ids stay distinct.
	 */
	public static class ObjIdSequence {
		private int objId;

		public ObjIdSequence( int initId ) {
			objId = initId;
		}

		public int getNextId() {
			return objId++;
		}
	}

	/**
	 * Parse continuation that turns one parsed file into database rows once parsing has produced
	 * an AST.
	 */
	private static class OLLAdder extends ParserTools.ParseFileContinuation {
		private Connection conn;
		private int ospaceid;
		private File file;
		private OLLTools.ObjIdSequence objIdSeq;
		private LegacyAlias legacyAlias;

		public OLLAdder( Connection conn, int ospaceid, File file, OLLTools.ObjIdSequence objIdSeq, LegacyAlias legacyalias ) {
			this.conn = conn;
			this.ospaceid = ospaceid;
			this.file = file;
			this.objIdSeq = objIdSeq;
			this.legacyAlias = legacyalias;
		}

		@Override
		public void run(ASTBase ast, CommonTokenStream tokStream) {
			try {
				// The parse result root is cast to ObjectDefn, so each file must hold an object
				// definition at its root.
				int objId = legacyAlias.getId( ((ObjectDefn)ast).getFullyQualifiedName() );
				if ( objId == 0 ) {
					objId = objIdSeq.getNextId();
				}
				ObjectBuilder ob = new ObjectBuilder( tokStream, conn, ospaceid, ParserTools.getSource(file), file.getCanonicalPath(), objId, null );
				ast.accept( ob );
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static class ParseFiles extends FileWalker {
		private Connection conn;
		private int ospaceid;
		private ObjIdSequence objIdSeq;
		private LegacyAlias legacyAlias;

		public ParseFiles( Connection conn, int ospaceid, ObjIdSequence objIdSeq, LegacyAlias legacyAlias ) {
			this.conn = conn;
			this.ospaceid = ospaceid;
			this.objIdSeq = objIdSeq;
			this.legacyAlias = legacyAlias;
		}

		@Override
		public boolean visit( File path ) throws IOException {
			try {
				if ( path.toString().endsWith(".os" ) ) {
					AddToOll( conn, ospaceid, path, objIdSeq, legacyAlias );
				}
				return true;
			} catch ( Exception ex ) {
				System.out.println( "Error parsing file " + path.toString() );
				ex.printStackTrace();
				return false;
			}
		}
	}

	public static ASTBase AddToOll( Connection conn, int ospaceid, File file, ObjIdSequence objIdSeq, LegacyAlias legacyAlias ) throws Exception {
		return ParserTools.parseFileThen( file, ParserTools.parseFile, new OLLAdder(conn, ospaceid, file, objIdSeq, legacyAlias) );
	}

	/**
	 * Check if the path contains any oscript source code files.
	 */
	public static boolean containsSource( File dir ) {
		// listFiles returns null when dir is not a readable directory. Only the immediate entries
		// are checked, not subdirectories.
		File[] files = dir.listFiles();
		if ( files == null ) {
			return false;
		}
		for ( File file : files ) {
			if ( file.toString().toLowerCase().endsWith( ".os" ) ) {
				return true;
			}
		}
		return false;
	}

	public static void compileOSpace( File path, File ollname ) {
		// A directory with no .os file directly inside is skipped before any database is created.
		if ( !containsSource( path ) ) {
			return;
		}
		Connection conn = createOLL( ollname );
		if ( conn == null ) {
			return;
		}
		try {
			// The directory name becomes the ospace name and the version is fixed at 1.0, so
			// recompiling the same directory replaces the earlier rows.
			int ospaceid = createOSpace( conn, path.getName(), "1.0" );
			LegacyAlias legacyAlias = new LegacyAlias( new File( path, "legacy.alias" ) );
			// Fresh ids start above every aliased id, so an aliased object and a new one never
			// share an id.
			ObjIdSequence objIdSeq = new ObjIdSequence( legacyAlias.getFirstFreeId() );
			new ParseFiles( conn, ospaceid, objIdSeq, legacyAlias ).walk( path );
			// With auto-commit off, nothing reaches the database before this commit, and an
			// SQLException or IOException thrown earlier skips it.
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens or creates the SQLite file and makes sure all tables and indexes exist; IF NOT EXISTS
	 * lets this run against an existing file. Returns null if any statement fails.
	 */
	public static Connection createOLL( File ollName ) {
		try {
			Connection conn = DriverManager.getConnection( "jdbc:sqlite:" + ollName.toString() );
			conn.setAutoCommit( false );
			PreparedStatement stmt;
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS ospaces ( id INTEGER PRIMARY KEY ASC, name TEXT, version TEXT )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS objects ( ospaceid INTEGER, id INTEGER PRIMARY KEY ASC, name TEXT, parent TEXT, FOREIGN KEY( ospaceid ) REFERENCES ospaces(id) ON DELETE CASCADE )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS features ( ospaceid INTEGER NOT NULL, objectid INTEGER NOT NULL, name TEXT NOT NULL, value TEXT, type TEXT, defospace INTEGER, defobject INTEGER, FOREIGN KEY( ospaceid ) REFERENCES ospaces(id) ON DELETE CASCADE, FOREIGN KEY( objectid ) REFERENCES objects(id) ON DELETE CASCADE )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS featureinfo ( ospaceid INTEGER NOT NULL, objectid INTEGER NOT NULL, name TEXT NOT NULL, documentation TEXT, signature TEXT, FOREIGN KEY( ospaceid ) REFERENCES ospaces(id) ON DELETE CASCADE, FOREIGN KEY( objectid ) REFERENCES objects(id) ON DELETE CASCADE )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS aliases ( ospaceid INTEGER, objectid INTEGER, alias TEXT, FOREIGN KEY( ospaceid ) REFERENCES ospaces(id) ON DELETE CASCADE, FOREIGN KEY( objectid ) REFERENCES objects(id) ON DELETE CASCADE )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS dependencies ( ospaceid INTEGER, name TEXT, version TEXT, dependencyid INTEGER, FOREIGN KEY( ospaceid ) REFERENCES ospaces(id) ON DELETE CASCADE )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE TABLE IF NOT EXISTS scripts ( scriptid INTEGER PRIMARY KEY ASC, source TEXT, prototype TEXT, code BLOB )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE INDEX IF NOT EXISTS object_ospaceid ON objects ( ospaceid )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE INDEX IF NOT EXISTS feature_ospaceid ON features ( ospaceid )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE INDEX IF NOT EXISTS feature_objectid ON features ( objectid )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE INDEX IF NOT EXISTS featureinfo_ospaceid ON featureinfo ( ospaceid )" );
			stmt.executeUpdate();
			stmt = conn.prepareStatement( "CREATE INDEX IF NOT EXISTS featureinfo_objectid ON featureinfo ( objectid )" );
			stmt.executeUpdate();
			return conn;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int createOSpace( Connection connection, String name, String version ) throws SQLException {
		name = new KOSString(name.toLowerCase()).toString();
		version = new KOSString(version).toString();

		// Child tables are cleared before the ospaces row is deleted, because their subquery finds
		// old rows through that row. objects comes last among them since features, featureinfo and
		// aliases reference it.
		for ( String table : new String[] { "features", "featureinfo", "aliases", "dependencies", "objects" } ) {
			PreparedStatement deleteOldRows = connection.prepareStatement( "DELETE FROM " + table + " WHERE ospaceid IN (SELECT id FROM ospaces WHERE name = ? AND version = ?)" );
			deleteOldRows.setString( 1, name );
			deleteOldRows.setString( 2, version );
			deleteOldRows.executeUpdate();
		}
		PreparedStatement deleteOldOSpace = connection.prepareStatement( "DELETE FROM ospaces WHERE name = ? AND version = ?" );
		deleteOldOSpace.setString( 1, name );
		deleteOldOSpace.setString( 2, version );
		deleteOldOSpace.executeUpdate();

		PreparedStatement addOSpace = connection.prepareStatement( "INSERT INTO ospaces (name, version) VALUES (?,?)");
		addOSpace.setString( 1, name );
		addOSpace.setString( 2, version );
		addOSpace.executeUpdate();

		// The new ospace id comes from the generated key; 0 is returned if the driver gives none.
		ResultSet generatedKeys = addOSpace.getGeneratedKeys();
		if ( null != generatedKeys && generatedKeys.next() ) {
			return generatedKeys.getInt( 1 );
		}
		return 0;
	}

}
