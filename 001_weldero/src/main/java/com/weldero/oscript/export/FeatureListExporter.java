package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oscript.compiler.ANTLRBasedParser;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * takes a list of features and writes their text representations.
 * The list is sorted first and the features are grouped into
 * scripts and nonscripts and the scripts are written separately
 * from the features.
 */
public class FeatureListExporter extends OScriptExporterBase {
	
	/**
	 * Output and parser are handed to each feature exporter.
	 */
	public FeatureListExporter(Writer output, ANTLRBasedParser parser)
	{
		super(output);
		HLogger.getLogger().trace("FeatureListExporter with parser %s", parser);
		this.output = output;
		this.parser = parser;
	}

	public void printFeatures(List<IFeature> features)
	{
		List<FeatureExporter> scriptExporters;
		List<FeatureExporter> featureExporters;

		scriptExporters = new ArrayList<FeatureExporter>();
		featureExporters = new ArrayList<FeatureExporter>();

		// Sorts the caller's list in place, by the features' natural order.
		Collections.sort(features);

		FeatureExporter exporter;
		for(IFeature feature : features)
		{
			exporter = FeatureExporter.factory(output, parser, feature);
			// System features are never printed.
			if(feature.isSystem())
			{
				continue;
			}

			if(feature.getValueType() == ValueType.SCRIPT)
			{
				scriptExporters.add(exporter);
			}
			else
			{
				featureExporters.add(exporter);
			}
		}

		// Non-script features come first, then one blank line, plus a second blank line when
		// scripts follow.
		if(!featureExporters.isEmpty())
		{
			for(FeatureExporter featureExporter : featureExporters)
			{
				featureExporter.printFeature();
			}

			printer.println();

			if(!scriptExporters.isEmpty())
			{
				printer.println();
			}
		}

		// print scripts
		if(!scriptExporters.isEmpty())
		{
			// Each script is followed by a blank line.
			for(FeatureExporter scriptExporter : scriptExporters)
			{
				scriptExporter.printFeature();
				printer.println();
			}
		}
	}

	private Writer output;
	private ANTLRBasedParser parser;
}
