/*
 * Exports a feature with no initial value: the null value passed up makes the inherited
 * initializer print nothing.
 */
package com.weldero.oscript.export;

import com.weldero.oclipse.model.oscript.IFeature;

import java.io.Writer;

public class DynamicFeatureExporter extends FeatureExporter
{
	public DynamicFeatureExporter(Writer output, IFeature feature)
	{
		super(output, feature, null);
	}
}
