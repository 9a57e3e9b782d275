/*
 * Holds the name, type, modifier, description and tags parsed for one feature, filled through
 * setters and turned into a DOM element by toXML. getTags hands out the live list, so tags added
 * through it are written by toXML as well.
 */
package com.weldero.oscript.documentation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The documentation of a field feature; FunctionDoc adds the parameters of a function.
 */
public class FieldDoc
{
	private String name;
	private String type;
	private String modifier;
	private boolean synthetic;
	private String description;
	/**
	 * Starts empty rather than null so toXML can loop without a check; addTag appends, and tags
	 * are written in the order they were added.
	 */
	private List<Tag> tags = new ArrayList<Tag>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getModifier()
	{
		return modifier;
	}

	public void setModifier(String modifier)
	{
		this.modifier = modifier;
	}

	/**
	 * True when no doc comment preceded the feature.
	 */
	public boolean isSynthetic()
	{
		return synthetic;
	}

	public void setSynthetic(boolean synthetic)
	{
		this.synthetic = synthetic;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void addTag(Tag tag)
	{
		tags.add(tag);
	}

	public List<Tag> getTags()
	{
		return tags;
	}

	/**
	 * Writes a field element in the same shape as FunctionDoc's function element, without params.
	 */
	public Element toXML(Document doc)
	{
		Element field = doc.createElement("field");
		field.setAttribute("name", name);
		field.setAttribute("type", type);
		field.setAttribute("modifier", modifier);
		// The attribute is written only when true, which is why CommentParserTest sees
		// synthetic="true" on the field without a doc comment and nothing on Greet.
		if( synthetic )
			field.setAttribute("synthetic", "true");

		// An empty description element is still written when there is no description, which shows
		// up as <description/>.
		Element desc = doc.createElement("description");
		if( description != null )
			desc.appendChild(doc.createCDATASection(description));
		field.appendChild(desc);

		Element tagsEl = doc.createElement("tags");
		for(Tag tag: tags)
		{
			tagsEl.appendChild(tag.toXML(doc));
		}
		field.appendChild(tagsEl);

		return field;
	}
}
