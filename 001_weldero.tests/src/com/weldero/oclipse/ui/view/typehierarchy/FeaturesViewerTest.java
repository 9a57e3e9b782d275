package com.weldero.oclipse.ui.view.typehierarchy;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.impl.OScriptModuleFragment;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oscript.OSpaceObjectDTO;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The features pane of the Object Hierarchy takes the label updates of other model elements, as the
 * workbench decorators send them, while it shows an object.
 */
public class FeaturesViewerTest {

	@Test
	public void labelUpdateOfAnotherElementWhileAnObjectIsShown() {
		Shell shell = new Shell();
		try {
			FeaturesViewer viewer = new FeaturesViewer(shell, new ObjectHierarchy(), null);
			viewer.setInput(new OSpaceObject(null, new OSpaceObjectDTO("Obj", 1, 0, false, false, false)) {
				@Override
				public List<IFeature> getFeatures() {
					return new ArrayList<IFeature>();
				}
			});

			assertDoesNotThrow(() -> viewer.update(new OScriptModuleFragment(null), null));
		} finally {
			shell.dispose();
		}
	}
}
