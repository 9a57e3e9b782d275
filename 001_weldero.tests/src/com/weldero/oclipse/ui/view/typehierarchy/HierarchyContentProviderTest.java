/*
 * Checks that HierarchyContentProvider shows the top prototype as the only root, the focus object
 * under it and the focus's child objects under the focus. ObjectHierarchy is refreshed for a faked
 * focus whose inherited parent is top, before the provider is built on it.
 */
package com.weldero.oclipse.ui.view.typehierarchy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * The Object Hierarchy tree shows the prototype chain down to the focus object, then its
 * subobjects.
 */
public class HierarchyContentProviderTest {

	@Test
	public void treeRunsFromTheTopPrototypeThroughTheFocusToItsSubobjects() {
		// An empty orphans map, so the server adds no extra objects to the hierarchy.
		IOScriptServer server = Fakes.of(IOScriptServer.class, "getOrphans", new HashMap<Object, Object>());
		IOSpaceObject top = Fakes.of(IOSpaceObject.class);
		IOSpaceObject child = Fakes.of(IOSpaceObject.class, "getOScriptServer", server);
		IOSpaceObject focus = Fakes.of(IOSpaceObject.class, "getInheritedParent", top, "getChildObjects", List.of(child),
				"getOScriptServer", server);
		ObjectHierarchy hierarchy = new ObjectHierarchy();
		// The hierarchy is computed before the provider is made, so every query below reads the
		// refreshed state.
		hierarchy.doHierarchyRefresh(focus, new NullProgressMonitor());
		HierarchyContentProvider provider = new HierarchyContentProvider(hierarchy);

		assertArrayEquals(new Object[] { top }, provider.getElements(hierarchy));
		assertArrayEquals(new Object[] { focus }, provider.getChildren(top));
		assertArrayEquals(new Object[] { child }, provider.getChildren(focus));
		// getParent of the focus must be the prototype, matching the tree from the top down.
		assertEquals(top, provider.getParent(focus));
	}
}
