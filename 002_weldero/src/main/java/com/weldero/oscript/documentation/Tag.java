/*
 * Holds one documentation tag split into keyword and text, rendered as a tag element carrying the
 * depth that subclasses set.
 */
package com.weldero.oscript.documentation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tag
{
	private String text;
	private String tag;

	protected int depth = 0;

	public Tag(String text)
	{
		text = text.trim();

		// The text is split at the first whitespace run, so "@see other thing" gives tag @see and
		// text "other thing". A lone word leaves text null, and no CDATA is written.
		final String[] bits = text.split("\\s+", 2);
		if( bits.length > 1 )
		{
			this.text = bits[1];
			this.tag = bits[0];
		}
		else
			this.tag = text;
	}

	public String getText()
	{
		return text;
	}

	public String getTag()
	{
		return tag;
	}

	public Element toXML(Document doc)
	{
		Element element = doc.createElement("tag");
		element.setAttribute("name", tag);
		element.setAttribute("depth", Integer.toString(depth));
		if( text != null )
			element.appendChild(doc.createCDATASection(text));
		return element;
	}

	public int getDepth()
	{
		return depth;
	}
}
