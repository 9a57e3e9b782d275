package com.weldero.oclipse.search;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oscript.ObjectID;

import java.util.HashSet;
import java.util.Set;

/**
 * An entry in the index associates an object name (key), with the 
 * project and corresponding object ID of the object itself.
 * 
 *
 */
public class IndexEntry {
	
	private IOScriptServer server;
	private String key;
	/**
	 * One name on one server can stand for several objects. The set holds each ID once, as judged
	 * by ObjectID's equals and hashCode.
	 */
	private Set<ObjectID> objectIDs = new HashSet<ObjectID>();
	
	public IndexEntry(IOScriptServer aServer, String aKey) {
		key = aKey;
		server = aServer;
	}
	
	public String getObjectName() {
		return key;
	}
	
	/**
	 * The project name is the server's name.
	 */
	public String getProjectName() {
		return server.getName();
	}
	
	public IOScriptServer getServer() {
		return server;
	}
	
	/**
	 * This returns the live set, so callers that change it change the entry.
	 */
	public Set<ObjectID> getObjectIDs() {
		return objectIDs;
	}
	
	public void addObjectID(ObjectID aObjectID) {
		objectIDs.add(aObjectID);
	}
	
	public void removeObjectID(ObjectID aObjectID) {
		objectIDs.remove(aObjectID);
	}
	
}
