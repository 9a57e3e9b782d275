/*
 * Groups a server's OScript resources under one child element named "Scripts", the key
 * OScriptServer.getResourceFragment uses to find it. Resources are appended in call order with no
 * duplicate check, and getChildren returns a fresh copy of them.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptResource;
import com.weldero.oclipse.model.oscript.IOScriptResourceFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.util.ArrayList;
import java.util.List;

public class OScriptResourceFragment extends OScriptElement implements
		IOScriptResourceFragment
{
	public final static String FRAGMENT_NAME = "Scripts";

	private List<IOScriptResource> oscriptResources = new ArrayList<>();

	public OScriptResourceFragment(IOScriptServer server)
	{
		this.parent = server;
		this.name = FRAGMENT_NAME;
	}

	@Override
	public void addOScriptResource(IOScriptResource resource)
	{
		oscriptResources.add(resource);
	}

	@Override
	public List<IOScriptResource> getOScriptResources()
	{
		// Returns the live list, so changes made by callers affect this fragment directly.
		return oscriptResources;
	}

	@Override
	public boolean hasChildren()
	{
		if (oscriptResources.size() != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public List<IOScriptElement> getChildren()
	{
		List<IOScriptElement> allChildren = new ArrayList<>();
		allChildren.addAll(oscriptResources);

		return allChildren;
	}

	@Override
	public String getPathPrefix()
	{
		return ("ORF");
	}
}
