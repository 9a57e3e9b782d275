/*
 * Exposes one OScript feature to the Eclipse Properties view as a single property whose id and
 * display name are the feature's name. Listing descriptors and writing values both need a VM
 * registered for the feature's Eclipse project. Without one, the view gets no descriptors and
 * writes are dropped. Reads come straight from the feature, and writes pass the value's string
 * form to OScriptModelUtils.setFeature.
 */
package com.weldero.oclipse.ui.properties;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.OScriptModelUtils;
import com.weldero.oclipse.vm.VMRegistry;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Generic Implementation of IPropertySource for OSCript features
 */
public class FeatureProperty implements IPropertySource {

    /**
     * Filled lazily by getOScriptModel on its first call and null until then.
     */
    private IOScriptModel fModel;
    private final IFeature fFeature;

    public FeatureProperty(IFeature feature) {
	fFeature = feature;
    }

    @Override
    public Object getEditableValue() {
	return this;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
	final IPropertyDescriptor[] result;
	if (vmIsAvailable()) {
	    // Read-only OSpaces and system features get a non-editable descriptor
	    if (fFeature.getParentObject().getOSpace().isReadOnly() || fFeature.isSystem()) {
		// A plain PropertyDescriptor has no cell editor, so the value is shown but cannot be
		// edited.
		result = new IPropertyDescriptor[] { new PropertyDescriptor(fFeature.getName(), fFeature.getName())};
	    } else {
		result = new IPropertyDescriptor[] { new TextPropertyDescriptor(fFeature.getName(), fFeature.getName()) };
	    }
	} else {
	    // A zero-length array makes the Properties view show nothing for this feature.
	    result = new IPropertyDescriptor[0];
	}
	return result;
    }

    @Override
    public Object getPropertyValue(Object id) {
	// The id is ignored. The only descriptor's id is the feature name, so any id returns this
	// feature's value.
	return fFeature.getValue();
    }

    @Override
    public boolean isPropertySet(Object id) {
	return false;
    }

    @Override
    public void resetPropertyValue(Object id) {
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
	if (vmIsAvailable()) {
	    // The value must be non-null, since its toString() result is what gets written to the
	    // feature.
	    OScriptModelUtils.setFeature(fFeature, value.toString());
	}
    }

    protected IOScriptModel getOScriptModel() {
	if (fModel == null) {
	    fModel = OScriptModelManager.getOScriptModel();
	}
	return fModel;
    }

    private boolean vmIsAvailable() {
	if (VMRegistry.getInstance().getVM(fFeature.getOScriptServer().getEclipseProject()) != null) {
	    return true;
	} else {
	    return false;
	}
    }

}
