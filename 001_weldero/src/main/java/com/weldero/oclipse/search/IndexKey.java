package com.weldero.oclipse.search;

import com.weldero.oclipse.model.oscript.IOScriptServer;

/**
 * A key of the search index: a lower-cased name and the server it was found on.
 */
public class IndexKey {

	private String key;
	private IOScriptServer server;

	public IndexKey(String aKey, IOScriptServer aServer) {
		key = aKey;
		server = aServer;
	}

	public String getKey() {
		return key;
	}

	public IOScriptServer getServer() {
		return server;
	}
}
