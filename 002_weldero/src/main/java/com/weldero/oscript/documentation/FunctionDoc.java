/*
 * Builds the XML for one documented function. Name, type, modifier, synthetic flag, description
 * and tags come from the FieldDoc base, and the parameters given to addParam are kept here in call
 * order. toXML emits a function element whose description, tags and params children always appear
 * in that order, even when empty.
 */
package com.weldero.oscript.documentation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FunctionDoc extends FieldDoc
{
	private class Param
	{
		private String name;
		private String type;
		private boolean optional;

		Param(String name, String type, boolean optional)
		{
			this.name = name;
			this.type = type;
			this.optional = optional;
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
		
		public Element toXML(Document doc)
		{
			Element param = doc.createElement("param");
			param.setAttribute("name", name);
			param.setAttribute("type", type);
			// Unlike the param element built from comment tags, optional is written on every
			// parameter, as true or false.
			param.setAttribute("optional", optional?"true":"false");
			return param;
		}
	}

	private List<Param> params = new ArrayList<Param>();

	public void addParam(String name, String type, boolean optional)
	{
		params.add(new Param(name, type, optional));
	}

	@Override
	public Element toXML(Document doc)
	{
		Element func = doc.createElement("function");
		func.setAttribute("name", getName());
		func.setAttribute("type", getType());
		func.setAttribute("modifier", getModifier());
		if( isSynthetic() )
			func.setAttribute("synthetic", "true");

		// The description element is emitted even when the description is null, just without a
		// CDATA child.
		Element desc = doc.createElement("description");
		if( getDescription() != null )
			desc.appendChild(doc.createCDATASection(getDescription()));
		func.appendChild(desc);

		Element tagsEl = doc.createElement("tags");
		for(Tag tag: getTags())
		{
			tagsEl.appendChild(tag.toXML(doc));
		}
		func.appendChild(tagsEl);

		Element paramsEl = doc.createElement("params");
		for(Param param: params)
		{
			paramsEl.appendChild(param.toXML(doc));
		}
		func.appendChild(paramsEl);

		return func;
	}
}
