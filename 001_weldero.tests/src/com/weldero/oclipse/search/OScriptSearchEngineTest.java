/*
 * Tests the search engine singleton: entries added under one name on two servers stay apart, a
 * CHILD_REMOVED event clears an object's full-name entry, and building a new source file adds its
 * object. Entries are added in mixed case and found by lower-case names, as with Twin and twin.
 * Each test uses its own names and project names, since the engine keeps its entries from one test
 * to the next.
 */
package com.weldero.oclipse.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.ui.navigator.actions.ForceBuildOSpaceTest;
import com.weldero.oclipse.ui.wizard.project.SampleServer;
import com.weldero.oscript.ObjectID;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/**
 * The search index behind Open OSpace Object keeps the servers apart, follows deletions and takes the
 * objects that a build adds.
 */
public class OScriptSearchEngineTest {

	/**
	 * One shared instance, so entries added here are still present in later tests.
	 */
	private OScriptSearchEngine engine = OScriptSearchEngine.getInstance();

	@Test
	public void sameNameOnTwoServersGivesTwoEntries() throws Exception {
		OScriptServer first = server("searchFirst");
		OScriptServer second = server("searchSecond");
		engine.addIndexEntry(first, "Twin", new ObjectID(1));
		engine.addIndexEntry(second, "Twin", new ObjectID(2));

		// List equality also checks order: one entry per server, in the order they were added.
		assertEquals(List.of(first, second), engine.findOSpaceObjects("twin").stream().map(IndexEntry::getServer).toList());
	}

	@Test
	public void deletedObjectWithIdStyleNameLeavesTheFullNameIndex() throws Exception {
		OScriptServer server = server("searchDelete");
		ObjectID id = new ObjectID(3);
		IOSpace ospace = Fakes.of(IOSpace.class, "getPackage",
				Fakes.of(IOScriptPackage.class, "getFullPackageName", PackageName.getPackageName("Space")));
		IOSpaceObject object = Fakes.of(IOSpaceObject.class, "getName", "Nameless", "getID", id,
				"getOScriptServer", server, "getFullyQualifiedName", new ObjectIDStyleName(ospace, id));
		engine.addIndexEntry(server, "Nameless", id);
		// Without a VM addIndexEntry cannot look the object up, so its full-name entry is added here
		// under the key addIndexEntry gives an ID-style name.
		fullNameIndex().put(new IndexKey("nameless", server), engine.findOSpaceObjects("nameless").iterator().next());

		engine.oscriptElementChanged(new OScriptElementChangeEvent(null, object, OScriptElementChangeEvent.CHILD_REMOVED));

		// The parent lookup under the same lower-case key must find nothing once the object was
		// removed.
		assertTrue(engine.findOspaceObjectsForParent("nameless").isEmpty());
	}

	@Test
	public void objectsThatABuildAddsAreFound() throws Exception {
		SampleServer sample = new SampleServer("searchbuild");
		try {
			sample.start();
			// The new file declares object Gauge in package SAMPLE::Util with one Integer feature,
			// and the build below must index it.
			sample.source.getFile("srcmodules/sample/SAMPLE/Util/Gauge.os").create(new ByteArrayInputStream(
					"package SAMPLE::Util\n\npublic object Gauge inherits SAMPLE::Util\n\n\tpublic Integer fLevel = 1\n\nend\n".getBytes()), true, null);
			ForceBuildOSpaceTest.buildOSpace(sample);

			// Only entries of this sample's server are counted, and exactly one must be found.
			assertEquals(1, engine.findOSpaceObjects("gauge").stream().filter(entry -> entry.getServer().getEclipseProject().equals(sample.server)).count());
		} finally {
			sample.close();
		}
	}

	private OScriptServer server(String projectName) throws Exception {
		// A project that does not exist is closed, so the server is built without its folders.
		return new OScriptServer(OScriptModelManager.getOScriptModel(), ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
	}

	@SuppressWarnings("unchecked")
	private Map<IndexKey, IndexEntry> fullNameIndex() throws Exception {
		// Reads the private ospaceObjectsFullName map through reflection; the cast to the key and
		// entry types is not checked at run time.
		Field field = OScriptSearchEngine.class.getDeclaredField("ospaceObjectsFullName");
		field.setAccessible(true);
		return (Map<IndexKey, IndexEntry>) field.get(engine);
	}
}
