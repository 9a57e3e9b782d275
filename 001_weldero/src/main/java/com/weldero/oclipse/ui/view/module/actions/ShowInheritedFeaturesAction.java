package com.weldero.oclipse.ui.view.module.actions;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.ui.view.module.ModuleViewContentProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Tool bar toggle of the Module Explorer that lists the inherited features of objects too. The
 * setting is kept in the preference store, so it survives restarts.
 */
public class ShowInheritedFeaturesAction extends Action {

	private static final String PREF_SHOW_INHERITED = "com.weldero.cside.pref.moduleview.showInheritedFeatures"; //$NON-NLS-1$

	private IPreferenceStore fPreferenceStore;

	private ModuleViewContentProvider fContentProvider;

	public ShowInheritedFeaturesAction(IPreferenceStore store, ModuleViewContentProvider contentProvider) {
		super(Messages.getString("All_Inherited_Features"), IAction.AS_CHECK_BOX); //$NON-NLS-1$
		setDescription(Messages.getString("Show_All_Inherited_Features")); //$NON-NLS-1$
		setToolTipText(Messages.getString("Show_all_inherited_features")); //$NON-NLS-1$
		OclipseUtils.setImageDescriptors(this, "inher_co.gif"); //$NON-NLS-1$
		fPreferenceStore = store;
		fContentProvider = contentProvider;
		// The saved setting is applied to the content provider at once.
		setChecked(store.getBoolean(PREF_SHOW_INHERITED));
		contentProvider.showInheritedFeatures(isChecked());
	}

	@Override
	public void run() {
		// JFace flips the checked state before run, so isChecked() is the new setting.
		fPreferenceStore.setValue(PREF_SHOW_INHERITED, isChecked());
		fContentProvider.showInheritedFeatures(isChecked());
	}
}
