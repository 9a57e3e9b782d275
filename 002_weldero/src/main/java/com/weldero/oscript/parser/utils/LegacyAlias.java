/*
 * Loads a legacy alias file of lines shaped like "#1A = Some.Name" into a case-insensitive map
 * from name to object id. It also tracks the lowest id above every listed one, never below 257, so
 * that new ids do not collide with aliased ones.
 */
package com.weldero.oscript.parser.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyAlias {
	private Map<String, Integer> idMap = new HashMap<String, Integer>();
	private int firstFree = 257;
	
	public LegacyAlias(File aliasfile) {
		Pattern pattern = Pattern.compile( "#([0-9a-fA-F]+)\\s*=\\s*(.*)" );
		try (Scanner scanner = new Scanner(aliasfile)) {
			while ( scanner.hasNextLine() ) {
				String line = scanner.nextLine();
				if ( line.trim().isEmpty() ) {
					continue;
				}
				Matcher matcher = pattern.matcher( line );
				if ( !matcher.matches() ) {
					System.err.println( "Invalid legacy.alias line: " + line );
					continue;
				}
				int objId = Integer.parseInt( matcher.group( 1 ), 16 );
				String name = matcher.group( 2 );
				// For example, ids 0x100 and 0x12C leave firstFree at 301, since 0x100 + 1 = 257
				// and 0x12C + 1 = 301.
				firstFree = Math.max( firstFree, objId + 1 );
				idMap.put( name.toUpperCase(), objId );
			}
		} catch (FileNotFoundException e) {
		}
	}
	
	public int getId( String name ) {
		Integer objid = idMap.get( name.toUpperCase() );
		// Unknown names yield 0, which OLLTools treats as having no alias.
		if ( objid == null ) {
			return 0;
		}
		return objid;
	}

	public int getFirstFreeId() {
		return firstFree;
	}
}
