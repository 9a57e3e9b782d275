package com.weldero.oclipse.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oscript.ObjectID;

import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/**
 * Renaming an object in the Module Explorer moves it to its new name in the search index, so
 * Open OSpace Object finds it there and deleting it finds its entry.
 */
public class OScriptSearchEngineRenameTest {

	@Test
	public void renamedObjectIsIndexedUnderItsNewName() throws Exception {
		OScriptSearchEngine engine = OScriptSearchEngine.getInstance();
		OScriptServer server = new OScriptServer(OScriptModelManager.getOScriptModel(),
				ResourcesPlugin.getWorkspace().getRoot().getProject("searchRename"));
		ObjectID id = new ObjectID(4);
		engine.addIndexEntry(server, "RenHelper", id);
		IOSpaceObject renamed = Fakes.of(IOSpaceObject.class, "getName", "RenAssistant", "getID", id, "getOScriptServer", server);

		// RenameHandler's event after OSpaceObject.setName.
		engine.oscriptElementChanged(new OScriptElementChangeEvent(null, renamed, OScriptElementChangeEvent.ELEMENT_CHANGED));

		assertEquals(List.of(id), engine.findOSpaceObjects("renassistant").stream().flatMap(e -> e.getObjectIDs().stream()).toList());
		assertEquals(List.of(), engine.findOSpaceObjects("renhelper").stream().flatMap(e -> e.getObjectIDs().stream()).toList());
	}
}
