/*
 * Collects one object's documentation (name, optional parent, description and field docs) and
 * serialises it as an object element. Its children are the description as CDATA, then a fields
 * element holding each field's XML in insertion order.
 */
package com.weldero.oscript.documentation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectDoc
{
	private List<FieldDoc> fields = new ArrayList<FieldDoc>();
	private String name = "";
	private String parent;
	private String desc = "";

	public void add(FieldDoc cdoc)
	{
		fields.add(cdoc);
	}

	public Element toXML(Document doc)
	{
		Element obj = doc.createElement("object");
		obj.setAttribute("name", name);
		if( parent != null )
			obj.setAttribute("parent", parent);

		// desc defaults to an empty string, so this CDATA node is written even if setDesc was
		// never called; it sits directly under object, not in a wrapper.
		obj.appendChild(doc.createCDATASection(desc));

		Element fieldsEl = doc.createElement("fields");
		for( FieldDoc field: fields )
		{
			Element fieldEl = field.toXML(doc);
			fieldsEl.appendChild(fieldEl);
		}

		obj.appendChild(fieldsEl);

		return obj;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getParent()
	{
		return parent;
	}

	public void setParent(String parent)
	{
		// A parent written as #'Name'# is unwrapped: for #'Foo'# the #' at index 0 and the
		// trailing '# are cut, leaving Foo. The parent must not be null.
		if( parent.endsWith("'#") )
		{
			int hashstart = parent.indexOf("#'");
			parent = parent.substring(0, hashstart) + parent.substring(hashstart+2, parent.length()-2);
		}

		this.parent = parent;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public List<FieldDoc> getFields()
	{
		return fields;
	}
}
