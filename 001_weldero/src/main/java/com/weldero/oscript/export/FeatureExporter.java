package com.weldero.oscript.export;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.ui.preferences.LineSeperator;
import com.weldero.oscript.compiler.ANTLRBasedParser;
import com.weldero.oscript.export.values.ExportValue;

import java.io.Writer;

public class FeatureExporter extends OScriptExporterBase {

	public static FeatureExporter factory(Writer output, ANTLRBasedParser parser, IFeature feature)
	{
		return factory(output, parser, feature, false);
	}

	/**
	 * Creates the exporter for a feature. When override is set, the feature
	 * is exported as an override even though it may not be declared in the
	 * base object.
	 * 
	 * @param output
	 * @param parser
	 * @param feature
	 * @param override 
	 * @return
	 */
	public static FeatureExporter factory(Writer output, ANTLRBasedParser parser, IFeature feature, boolean override)
	{
		HLogger.getLogger().trace("Factory export feature for feature %s override %s", feature.getName(), Boolean.toString(override));
		ValueType type = feature.getValueType();

		FeatureExporter exporter; 

		// UNDEFINED values and types with no export name get an exporter without a value. Scripts
		// get their own exporter.
		switch(type)
		{
		case UNDEFINED:
			exporter = new DynamicFeatureExporter(output, feature);
			break;

		case SCRIPT:
			exporter = new ScriptFeatureExporter(output, parser, feature);
			break;

		default:
			if(type.getExportName() == null)
			{
				exporter = new DynamicFeatureExporter(output, feature);
			}
			else
			{
				exporter = new FeatureExporter(output, feature);
			}
		}

		// Set after construction so that every exporter kind honors it.
		exporter.forceOverride = override;
		
		return exporter;
	}

	protected FeatureExporter(Writer output, IFeature feature, ExportValue value)
	{
		super(output);
		this.value = value;
		this.indentedPrinter = new IndentedPrintWriter(output);
		this.feature = feature;
		type = feature.getValueType();
	}

	protected FeatureExporter(Writer output, IFeature feature)
	{
		this(output, feature, ExportValue.factory(feature.getVariable().getValue()));
	}

	public void printFeature()
	{
		// Prints indent, modifier, tab, type, tab, then the name with an optional " = value", then
		// the preferred line separator.
		indentedPrinter.printf("%s\t%s\t%s%s%s", getModifier(), getTypeName(), getName(), getInitializeValue(), LineSeperator.INSTANCE.getPrefValue());
	}

	protected boolean isValidName(String name)
	{
		return ExportUtils.isParseableIdentifier(name);
	}
	
	/**
	 * Gets the name of a feature. If it needs to be quoted, it will
	 * be quoted, otherwise the name will be returned as-is.
	 *  
	 * @return Formatted name.
	 */
	protected String getName()
	{
		String name = feature.getName();
		if(!isValidName(name))
		{
			name = ExportUtils.quoteName(name);
		}

		return name;
	}

	protected String getModifier()
	{
		if(isOverride())
		{
			return "override";
		}

		// With 8-column tab stops, "public\t" plus the format's tab reaches column 16, the same as
		// "override" plus one tab, so the columns line up.
		return "public\t";
	}

	protected boolean isOverride()
	{
		// True when the factory forces it or when the feature is declared Overridden.
		if(!forceOverride && feature.getFeatureType() != FeatureType.Overridden)
		{
			return false;
		}

		return true;
	}

	protected String getTypeName()
	{
		return type.getExportName();
	}

	protected String getInitializeValue()
	{
		String initValue = "";

		if(value != null && !value.isDefault())
		{
			// don't display the default values
			initValue = new StringBuilder(" = ").append(value.toString()).toString();
		}

		return initValue;
	}

	/**
	 * Needs a non-null value; the constructor that takes no value leaves it null.
	 */
	protected String getValueString()
	{
		return value.getValueString();
	}

	private IndentedPrintWriter indentedPrinter;
	protected boolean forceOverride = false;
	protected IFeature feature;
	protected ValueType type;
	protected ExportValue value;
}
