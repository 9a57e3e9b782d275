/*
 * Interns package names such as KERNEL::Sub in a static registry keyed by the exact text, so
 * repeated lookups return the same instance. Each name keeps its segments, with the first segment
 * being the OSpace, and a parent covering all but the last segment. Invalid names are only logged
 * at debug level, not rejected. Equality and hashing compare the full text ignoring case, though
 * the registry key is case sensitive.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.cside.util.StringUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.ui.util.ElementNameRegExpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageName {

	private List<String> segments;
	private String packageName;
	private PackageName parent = null;
	// Created names are registered so they can be retrieved instead of being created
	// again.
	private static Map<String, PackageName> nameRegistery = new HashMap<>();

	public static PackageName getPackageName(String name) {
		PackageName result = nameRegistery.get(name);
		if (result == null) {
			if (!ElementNameRegExpUtil.isValidFullPackageName(name)) {
				HLogger.getLogger().debug("PackageName created with wrong raw name %s", new Object[] { name });
			}
			result = new PackageName(name);
			nameRegistery.put(name, result);
		}
		return result;
	}

	public static PackageName getPackageName(List<String> segments) {
		// A null or empty list is rejected; segments are joined with :: to form the registry key,
		// so [A, B] is found under A::B.
		if ((segments == null) || (segments.isEmpty())) {
			throw new IllegalArgumentException("Package name must contain at least one part.");
		}
		String name = StringUtils.join(segments, "::");
		PackageName result = nameRegistery.get(name);
		if (result == null) {
			result = new PackageName(name, segments);
			if (!ElementNameRegExpUtil.isValidFullPackageName(name)) {
				HLogger.getLogger().debug("PackageName created with wrong raw name %s", new Object[] { name });
			}
			nameRegistery.put(name, result);
		}
		return result;
	}

	/**
	 * Copies the parent's segments before appending, so A::B with sub C yields A::B::C without
	 * changing the parent.
	 */
	public static PackageName getPackageName(PackageName parent, String subPackageName) {
		ArrayList<String> segments = new ArrayList<>();
		segments.addAll(parent.segments);
		segments.add(subPackageName);
		return getPackageName(segments);
	}

	/**
	 * Builds its parent chain directly through this constructor rather than the registry, so the
	 * parents made here are not registered.
	 */
	private PackageName(String name) {
		packageName = name;
		segments = Arrays.asList(name.split("::"));
		if (segments.size() > 1) {
			parent = new PackageName(packageName.substring(0, packageName.lastIndexOf("::")));
		}
	}

	private PackageName(String name, List<String> segments) {
		this.segments = segments;
		this.packageName = name;
		if (this.segments.size() > 1) {
			// Unlike the string constructor, the parent comes from the registry, so it is shared
			// and registered.
			parent = getPackageName(packageName.substring(0, packageName.lastIndexOf("::")));
		}
	}

	public boolean hasParent() {
		if (parent != null) {
			return true;
		} else {
			return false;
		}
	}

	public PackageName getParent() {
		return parent;
	}

	public String getOspace() {
		return segments.get(0);
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the final segment, e.g. Sub for KERNEL::Sub.
	 */
	public String getLastSegment() {
		return segments.get(segments.size() - 1);
	}

	/**
	 * The OSpace match ignores case, so an OSpace named kernel matches KERNEL::Sub.
	 */
	public boolean isInOspace(IOSpace ospace) {
		String ospaceName = ospace.getName();
		return ospaceName.equalsIgnoreCase(getOspace());
	}

	public List<String> getSegments() {
		return segments;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((packageName == null) ? 0 : packageName.toUpperCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PackageName other = (PackageName) obj;
		if (packageName == null) {
			if (other.packageName != null) {
				return false;
			}
		} else if (!packageName.equalsIgnoreCase(other.packageName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return packageName;
	}

}
