/*
 * Supplies property sources and action filters for script model elements, choosing the concrete
 * class from the element's runtime type. getAdapter dispatches on the requested adapter class, and
 * two private helpers pick the implementation.
 */
package com.weldero.oclipse.ui.model;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.ui.properties.FeatureProperty;
import com.weldero.oclipse.ui.properties.OSpaceObjectProperties;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.views.properties.IPropertySource;

public class OScriptElementAdapterFactory implements IAdapterFactory {

    // The types of adapter known by this factory
    private static Class<?>[] PROPERTIES = { IPropertySource.class, IActionFilter.class };

    public OScriptElementAdapterFactory() {
        super();
    }

    @Override
    public Class<?>[] getAdapterList() {
        return PROPERTIES;
    }

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        // Anything that is not a script element gets no adapter, and neither does any adapter
        // class other than the two listed.
        if (adaptableObject instanceof IOScriptElement) {
            IOScriptElement oscriptElement = (IOScriptElement) adaptableObject;
            if (IActionFilter.class.equals(adapterType)) {
                return adapterType.cast(toIActionFilter(oscriptElement));
            } else if (IPropertySource.class.equals(adapterType)) {
                return adapterType.cast(toIPropertySource(oscriptElement));
            }
        }
        return null;
    }

    /**
     * Converts to an IActionFilter based on the type of object passed in
     */
    private IActionFilter toIActionFilter(IOScriptElement oscriptElement) {
        IActionFilter adapter = null;
        // The first matching check wins, so an element that is both an ospace and an ospace object
        // gets the ospace filter; other elements get null.
        if (oscriptElement instanceof IOSpace) {
            adapter = new OSpaceActionFilter();
        } else if (oscriptElement instanceof IOSpaceObject) {
            adapter = new OSpaceObjectActionFilter();
        } else if (oscriptElement instanceof IFeature) {
            adapter = new FeatureActionFilter();
        }
        return adapter;
    }

    /**
     * Converts to an IPropertySource based on the type of object passed in
     */
    private IPropertySource toIPropertySource(IOScriptElement oscriptElement) {
        IPropertySource adapter = null;
        if (oscriptElement instanceof IFeature) {
            // Script features are also features but get no property source, so the caller receives
            // null for them.
            if (!(oscriptElement instanceof IScriptFeature)) {
                adapter = new FeatureProperty((IFeature) oscriptElement);
            }
        } else if (oscriptElement instanceof IOSpaceObject) {
            adapter = new OSpaceObjectProperties((IOSpaceObject) oscriptElement);
        }

        return adapter;
    }
}
