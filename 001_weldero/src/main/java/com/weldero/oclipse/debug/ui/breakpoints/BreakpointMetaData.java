package com.weldero.oclipse.debug.ui.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;

/**
 * What is saved of a script feature breakpoint between sessions, as a JSON bean: the location URI
 * of its file and its attributes, of which "lineNumber" (an Integer) is read back.
 */
public class BreakpointMetaData
{
	private String location;

	private Map<String, Object> attributes = new HashMap<>();

	/**
	 * For Jackson, which fills the fields through the setters.
	 */
	public BreakpointMetaData()
	{
	}

	/**
	 * A line number that cannot be read is stored as -1.
	 */
	public BreakpointMetaData(ScriptFeatureLineBreakpoint breakpoint)
	{
		IMarker marker = breakpoint.getMarker();
		location = marker.getResource().getLocationURI().toString();
		attributes.put(IMarker.LINE_NUMBER, marker.getAttribute(IMarker.LINE_NUMBER, -1));
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes)
	{
		this.attributes = attributes;
	}
}
