/*
 * Parses a @param line with one regular expression and renders it as a param element. Leading
 * stars give the nesting depth, and a bracketed name marks the parameter optional. The rest of the
 * line after the name is the description.
 */
package com.weldero.oscript.documentation.tags;

import com.weldero.oscript.documentation.Tag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Param extends Tag
{
	private String name;
	private String type;
	private boolean optional;
	private String desc;

	/**
	 * The constant order must match paramRE's capture groups, since ordinal() is used as the group
	 * number; ALL stands for group 0.
	 */
	private enum reGroups
	{
		ALL, NUM_STARS, TYPE_NAME, PARAM_NAME, DESC
	}

	private static Pattern paramRE = Pattern.compile("\\s*@param(?:feature)?(\\**)\\s*[({]?(\\w+)[)}]?\\s+(\\[?\\w+\\]?)\\s*(.*)", Pattern.CASE_INSENSITIVE);

	public static Param fromText(String text)
	{
		final Matcher match = paramRE.matcher(text);
		if( match.matches() )
		{
			String paramName = match.group(reGroups.PARAM_NAME.ordinal());
			final boolean optional = paramName.charAt(0) == '[';
			if( optional )
			{
				final int start = 1;
				// Only a leading [ sets optional; a closing ] is dropped if present, so [label and
				// [label] both give label.
				final int end = paramName.endsWith("]")?(paramName.length()-1):paramName.length();
				paramName = paramName.substring(start, end);
			}
			final Param param = new Param(text, paramName, match.group(reGroups.TYPE_NAME.ordinal()), optional, match.group(reGroups.DESC.ordinal()));
			param.depth = match.group(reGroups.NUM_STARS.ordinal()).length();
			return param;
		}
		else
		{
			System.err.println("Unable to generate param from " + text);
			return null;
		}
	}

	public Param(String text, String name, String type, boolean optional, String desc)
	{
		// The raw line also goes to Tag, so getTag and getText still report its first word and the
		// rest of the line.
		super(text);
		this.name = name;
		this.type = type;
		this.optional = optional;
		this.desc = desc;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public String getDesc()
	{
		return desc;
	}

	@Override
	public Element toXML(Document doc)
	{
		Element param = doc.createElement("param");
		param.setAttribute("name", name);
		param.setAttribute("type", type);
		param.setAttribute("depth", Integer.toString(depth));
		if( optional )
			param.setAttribute("optional", "true");
		param.appendChild(doc.createCDATASection(desc));
		return param;
	}
}
