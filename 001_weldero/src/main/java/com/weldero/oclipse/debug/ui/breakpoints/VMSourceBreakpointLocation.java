/*
 * Holds a breakpoint location inside an OSpace object's feature, answering OSpace name, object id,
 * feature name and line.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import org.eclipse.core.runtime.Assert;

/**
 * Stores information about the location of a breakpoint in an OScript source (OSpace class method).
 * 
 */
public class VMSourceBreakpointLocation implements IVMBreakpointLocation {
	
	private final IOSpaceObject element;
	private final IFeature feature;
	private final int lineNo;
	
	/**
	 * Null arguments are accepted here; the getters assert non-null instead, so a missing object
	 * or feature fails only when queried.
	 */
	public VMSourceBreakpointLocation(IOSpaceObject o, IFeature f, int l) {
		this.element = o;
		this.feature = f;
		this.lineNo = l;
	}
	
	public String getOSpaceName() {
		Assert.isNotNull(element);
		return element.getOSpace().getName();
	}

	public long getObjectId() {
		Assert.isNotNull(element);
		return element.getID().getID();
	}
	
	public String getFeatureName() {
		Assert.isNotNull(feature);
		return feature.getName();
	}

	/**
	 * The line is returned without any check.
	 */
	public int getLineNo() {
		return lineNo;
	}

}
