/*
 * Shows an OSpace object's features in the Properties view, one row per feature keyed by the
 * feature name. IScriptFeature instances are left out. Each other feature gets a read-only
 * descriptor if the OSpace is read-only or the feature is a system feature, and an editable text
 * descriptor otherwise. Reads and writes look the feature up by the id string and hand off to a
 * new FeatureProperty, so per-feature value handling stays in that class. As in FeatureProperty,
 * listing and writing need a VM registered for the object's project.
 */
package com.weldero.oclipse.ui.properties;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.vm.VMRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Generic Implementation of IPropertySource for OSCript Objects
 */
public class OSpaceObjectProperties implements IPropertySource {

    private final IOSpaceObject fObject;

    public OSpaceObjectProperties(IOSpaceObject object) {
	fObject = object;
    }

    @Override
    public Object getEditableValue() {
	return this;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
	List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();

	if (vmIsAvailable()) {
	    // Read once before the loop because it applies to every feature of the object.
	    final boolean readOnly = fObject.getOSpace().isReadOnly();

	    for (IFeature feature : fObject.getFeatures()) {
		if (!(feature instanceof IScriptFeature)) {
		    if (readOnly || feature.isSystem()) {
			descriptors.add(new PropertyDescriptor(feature.getName(), feature.getName()));
		    } else {
			descriptors.add(new TextPropertyDescriptor(feature.getName(), feature.getName()));
		    }
		}

	    }
	}

	// Yields a zero-length array when no VM is available or when every feature is a script
	// feature.
	return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
    }

    @Override
    public Object getPropertyValue(Object id) {
	Object value = null;
	// Ids are expected to be the feature-name strings created in getPropertyDescriptors. An
	// unknown name leaves the value null.
	IFeature feature = fObject.getFeature((String) id);

	if (feature != null) {
	    FeatureProperty property = new FeatureProperty(feature);
	    // Reading is not gated on the VM, unlike getPropertyDescriptors and setPropertyValue.
	    value = property.getPropertyValue(id);
	}
	return value;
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
	    IFeature feature = fObject.getFeature((String) id);

	    if (feature != null) {
		FeatureProperty property = new FeatureProperty(feature);
		property.setPropertyValue(id, value);
	    }
	}
    }

    private boolean vmIsAvailable() {
	if (VMRegistry.getInstance().getVM(fObject.getOScriptServer().getEclipseProject()) != null) {
	    return true;
	} else {
	    return false;
	}
    }
}
