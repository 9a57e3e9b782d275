/*
 * Parses a @return line into a type and description, rendered as a return element with the type
 * attribute and the description as CDATA.
 */
package com.weldero.oscript.documentation.tags;

import com.weldero.oscript.documentation.Tag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Return extends Tag
{
	private String type;
	private String desc;

	private static Pattern returnRE = Pattern.compile("\\s*@return\\s*[({]?(\\w+)[)}]?\\s*(.*)", Pattern.CASE_INSENSITIVE);

	public static Return fromText(String text)
	{
		final Matcher match = returnRE.matcher(text);
		if( match.matches() )
		{
			return new Return(text, match.group(1), match.group(2));
		}
		else
		{
			System.err.println("Unable to generate @return from " + text);
			return null;
		}
	}

	public Return(String text, String type, String desc)
	{
		super(text);
		this.type = type;
		this.desc = desc;
	}

	@Override
	public Element toXML(Document doc)
	{
		Element element = doc.createElement("return");
		element.setAttribute("type", type);
		element.appendChild(doc.createCDATASection(desc));
		return element;
	}

}
