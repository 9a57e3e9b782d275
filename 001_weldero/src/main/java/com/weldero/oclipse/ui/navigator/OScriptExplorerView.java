package com.weldero.oclipse.ui.navigator;

import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;

import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.ShowInContext;

/**
 * Navigator view that, when asked to show a ScriptFeatureEditor, shows the editor's script feature instead.
 */
public class OScriptExplorerView extends CommonNavigator {

	@Override
	public boolean show(ShowInContext context) {
		// The context is changed in place, so the navigator receives the editor's script feature
		// instead of the editor. Any other input passes through unchanged.
		Object input = context.getInput();
		if (input instanceof ScriptFeatureEditor) {
			IScriptFeature feature = ((ScriptFeatureEditor) input).getScriptFeature();
			context.setInput(feature);
		}
		return super.show(context);
	}

}
