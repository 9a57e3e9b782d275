/*
 * Resolves object type models by name, first from an in-memory map and otherwise by reading SQLite
 * OLL files over JDBC. The constructor only records which OLL holds each ospace. getModel checks
 * the map, keyed by upper-cased name; on a miss, getFromOll finds the ospace and object rows,
 * resolves the parent through getModel, stores the new model through addModel and then fills in
 * its features. Models that callers add with addModel are found first, so they take precedence
 * over OLL contents.
 */
package com.weldero.oscript.tools;

import com.weldero.oscript.kosvalue.KOSString;
import com.weldero.oscript.tools.types.KOSTypeObjRefInstance;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConcreteTypeLibrary implements TypeLibrary {

	/**
	 * Keys are upper-cased ospace names, so lookups ignore case; each value is the first OLL file,
	 * in list order, whose ospaces table lists that name.
	 */
	public Map<String, File> ospaceToOll = new HashMap<String, File>();
	public Map<String, KOSTypeObjRefInstance> map;
	
	/**
	 * Drops the first and last characters and turns each backslash-quote pair into a plain quote,
	 * so 'it\'s' becomes it's.
	 */
	private String unescape(String orig) {
		return orig.substring(1, orig.length()-1).replaceAll("\\\\'", "'");
	}
	
    public ConcreteTypeLibrary( List<File> olls ) {
		map = new HashMap<String, KOSTypeObjRefInstance>();
		for (File oll : olls) {
			// A file that can't be opened or queried prints its stack trace and is skipped, and
			// the remaining OLLs are still indexed.
			try (Connection conn = DriverManager.getConnection("jdbc:sqlite:"+oll.toString())) {
				ResultSet ospaces = conn.prepareStatement("SELECT name FROM ospaces").executeQuery();
				while (ospaces.next()) {
					String ospaceName = unescape(ospaces.getString(1)).toUpperCase();
					if (ospaceToOll.containsKey(ospaceName))
						continue;				// If I have multiple ospaces with the same name, just pick the first one.
					ospaceToOll.put(ospaceName, oll);
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public KOSTypeObjRefInstance getModel(String objectName) {

		KOSTypeObjRefInstance result = map.get(objectName.toUpperCase());
		if (result != null)
			return result;
		
		return getFromOll(objectName);
	}
    
	private KOSTypeObjRefInstance getFromOll(String objectName) {
		String ospaceName = objectName.split("::")[0];	// Won't work for objects nested in other objects.
		// For "Pkg::Obj" this gives the ospace "Pkg" and the remainder "Obj".
		String objectNameRemainder = objectName.substring(objectName.indexOf("::") + 2);

		File oll = ospaceToOll.get(ospaceName.toUpperCase());
		if (oll == null) {
			System.err.println("Unknown OLL " + ospaceName);
			return null;
		}
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:"+oll.toString())) {
			PreparedStatement getospaces = conn.prepareStatement("SELECT id FROM ospaces WHERE name = ?");
			getospaces.setString(1, new KOSString(ospaceName.toLowerCase()).toString());
			ResultSet ospaces = getospaces.executeQuery();

			// Zero stands for "not found", both here and for the object id below.
			int ospaceId=0;
			if (ospaces.next()) {
				ospaceId = ospaces.getInt(1);
			}

			if (ospaceId == 0) {
				System.err.println("Why can't I find the OSpace in this OLL anymore?");
				System.err.println("I tried to look up " + new KOSString(ospaceName.toLowerCase()).toString() + " in " + oll.toString());
				return null;
			}

			KOSTypeObjRefInstance obj = new KOSTypeObjRefInstance(objectName);

			// The NOCASE comparison matches the remainder ignoring case. Only the first matching row is
			// used.
			PreparedStatement getObject = conn.prepareStatement("SELECT id,parent FROM objects WHERE name = ? COLLATE NOCASE AND ospaceid = ?"); 
			getObject.setString(1, new KOSString(objectNameRemainder).toString());
			getObject.setInt(2, ospaceId);
			ResultSet objects = getObject.executeQuery();

			int objectId = 0;
			String parentName = null;
			if (objects.next()) {
				objectId = objects.getInt(1);
				parentName = objects.getString(2);
			}

			if (objectId == 0) {
				System.err.println("There's no object with the name " + new KOSString(objectNameRemainder).toString());
				return null;
			}

			// A parent value that is null, empty or "#0" leaves the model without a parent;
			// otherwise its first character is dropped before unescape strips the outer quotes.
			if (parentName != null && !parentName.isEmpty() && !parentName.equals("#0")) {
				parentName = unescape(parentName.substring(1));
				KOSTypeObjRefInstance parent = getModel(parentName);
				if (parent != null)
					obj.setParent(parent);
			}
			
			// The model is stored before its features are read; the map holds this same object, so
			// the attributes added below are visible to later getModel calls.
			addModel(objectName, obj);

			PreparedStatement getFeatures = conn.prepareStatement("SELECT name, type FROM features WHERE objectid = ?");
			getFeatures.setInt(1, objectId);

			ResultSet features = getFeatures.executeQuery();
			while (features.next()) {
				String featName = unescape(features.getString(1));
				String typeName = unescape(features.getString(2));
				obj.addAttribute(featName, typeName);
			}
			return obj;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void addModel(String objName, KOSTypeObjRefInstance objModel) {
		map.put(objName.toUpperCase(), objModel);
	}
}
