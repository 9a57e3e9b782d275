/*
 * Parses a @returnFeature line, laid out like @param, into the name, type, optionality and
 * description of one feature of a returned value. It reuses Param's fields and getters but writes
 * a returnfeature element.
 */
package com.weldero.oscript.documentation.tags;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReturnFeature extends Param
{
	/**
	 * Ordinals serve as group numbers for returnFeatureRE, so this order must follow its capture
	 * groups.
	 */
	private enum reGroups
	{
		ALL, NUM_STARS, TYPE_NAME, PARAM_NAME, DESC
	}

	private static Pattern returnFeatureRE = Pattern.compile("\\s*@returnFeature(\\**)\\s*[({]?(\\w+)[)}]?\\s+(\\[?\\w+\\]?)\\s*(.*)", Pattern.CASE_INSENSITIVE);

	public static ReturnFeature fromText(String text)
	{
		final Matcher match = returnFeatureRE.matcher(text);
		if( match.matches() )
		{
			String paramName = match.group(reGroups.PARAM_NAME.ordinal());
			final boolean optional = paramName.charAt(0) == '[';
			if( optional )
			{
				final int start = 1;
				final int end = paramName.endsWith("]")?(paramName.length()-1):paramName.length();
				paramName = paramName.substring(start, end);
			}
			final ReturnFeature param = new ReturnFeature(text, paramName, match.group(reGroups.TYPE_NAME.ordinal()), optional, match.group(reGroups.DESC.ordinal()));
			// Depth is one more than the star count, so "@returnFeature {String} title text" sits
			// at depth 1 and "@returnFeature* ..." at depth 2.
			param.depth = 1+match.group(reGroups.NUM_STARS.ordinal()).length();
			return param;
		}
		else
		{
			System.err.println("Unable to generate returnfeature from " + text);
			return null;
		}
	}

	public ReturnFeature(String text, String name, String type, boolean optional, String desc)
	{
		super(text, name, type, optional, desc);
	}

	@Override
	public Element toXML(Document doc)
	{
		// The element has the same shape as Param's under another name; optional is written only
		// when true.
		Element param = doc.createElement("returnfeature");
		param.setAttribute("name", getName());
		param.setAttribute("type", getType());
		param.setAttribute("depth", Integer.toString(depth));
		if( isOptional() )
			param.setAttribute("optional", "true");
		param.appendChild(doc.createCDATASection(getDesc()));
		return param;
	}
}
