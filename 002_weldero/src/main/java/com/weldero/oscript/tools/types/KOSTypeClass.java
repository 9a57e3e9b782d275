/*
 * Class type built up from string signatures. Methods become KOSTypeFunction values, while
 * attributes and constants become plain types. Both are kept in maps keyed by upper-cased names,
 * so lookups ignore case. featureNamesCase keeps the spelling from the latest registration.
 * getFeatureType prefers methods in call context and attributes otherwise. Only enumerated literal
 * names may follow a dot.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KOSTypeClass extends KOSType implements Dottable {

	private Map<String, KOSType> features = new HashMap<String, KOSType>();
	private Map<String,KOSType> methods = new HashMap<String,KOSType>();
	private Map<String,String> featureNamesCase = new HashMap<String, String>();

	private String name;
	public KOSTypeClass(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name + " (class)";
	}

	/**
	 * Signature shape: an optional angle-bracketed word, then group 2 as the return type name and
	 * group 3 as the raw argument text; for example, "String(Integer,[Boolean])" gives return
	 * String and arguments "Integer,[Boolean]".
	 */
	private static Pattern sigParser = Pattern.compile("(<\\w+>)?(\\w+)\\((.*)\\)");
	public void addMethod(String name, String signature) {
		KOSTypeFunction func = new KOSTypeFunction(name);
		
		Matcher match = sigParser.matcher(signature);
		// A signature that doesn't match leaves the method unregistered, with no error.
		if (match.matches()) {
			func.setReturnType(TypeFactory.getType(match.group(2)));
			
			if (match.group(3).length() > 0) {
				// Splits on bare commas with no trimming, so any spaces stay part of the type name
				// passed to getType.
				String[] args = match.group(3).split(",");
				for (String argTypeName: args) {
					boolean optional = false;
					if (argTypeName.startsWith("[")) {
						optional = true;
						// Strips the first and last characters, so "[Boolean]" becomes an optional
						// Boolean argument.
						argTypeName = argTypeName.substring(1, argTypeName.length() - 1);
					} else if (argTypeName.equals("...")) {
						func.setVariadic(true);
						break;
					}
					Callable.Argument arg = new Callable.Argument(argTypeName, optional);
					func.addArgument(arg);
				}
			}
	
			// A later method whose name matches case-insensitively replaces the earlier one and
			// its recorded spelling.
			methods.put(name.toUpperCase(), func);
			featureNamesCase.put(name.toUpperCase(), name);
		}
	}


	@Override
	public boolean isObject() { return true; }
	
	@Override
	public KOSType getFeatureType(String name) {
		return getFeatureType(name, false);
	}
	
	@Override
	public KOSType getFeatureType(String name, boolean inCall) {
		String upperName = name.toUpperCase();

		KOSType result;
		// When a method and an attribute share a name, a call resolves to the method and plain
		// access resolves to the attribute; if neither exists, the result is null.
		if (inCall) {
			result = methods.get(upperName);
			if (result == null)
				result = features.get(upperName);
		} else {
			result = features.get(upperName);
			if (result == null) 
				result = methods.get(upperName);
		}
		return result;
	}
	
	public String getFeatureName(String name) {
		return featureNamesCase.get(name.toUpperCase());
	}
	@Override
	public boolean hasFeature(String name) {
		String upperName = name.toUpperCase();
		return features.containsKey(upperName) ||
		       methods.containsKey(upperName);
	}

	
	public void addConstant(String name, String typeName) {
		features.put(name.toUpperCase(), TypeFactory.getType(typeName));
		featureNamesCase.put(name.toUpperCase(), name);
	}

	@Override
	public DotType dotType() {
		return DotType.DOT_ENUM;
	}

	@Override
	public KOSType dotReturns() {
		return TypeFactory.Dynamic();
	}

	public void addAttribute(String name, String signature) {
		Matcher match = sigParser.matcher(signature);
		if (match.matches()) {
			// Only the return-type part of the signature is used; the argument list is ignored for
			// attributes.
			features.put(name.toUpperCase(), TypeFactory.getType(match.group(2)));
			featureNamesCase.put(name.toUpperCase(), name);
		}
	}

	public Map<String,KOSType> getFeatures() {
		return features;
	}

}
