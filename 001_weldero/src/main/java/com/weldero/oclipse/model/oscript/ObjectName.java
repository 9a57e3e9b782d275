/*
 * Holds an object's fully qualified name as a package name plus a final object name, parsed from
 * '::'-separated text or built from parts. Quoted names of the form #'...'# are unwrapped on
 * input, and getParseableName quotes again only when the name is not a parseable identifier.
 * Equality and hashing ignore the case of the object name and leave package comparison to
 * PackageName.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.hlogger.HLogger;
import com.weldero.oscript.export.ExportUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectName {
	public static final String SEPARATOR = "::";
	private PackageName pkg;
	protected String name;

	public ObjectName(String name) {
		// Needs at least one separator: "A::B::Obj" gives package A::B and name Obj, while "Obj"
		// alone is rejected.
		String[] parts = name.split(SEPARATOR);
		if (parts.length < 2) {
			throw new IllegalArgumentException(name + " is not a valid object name");
		}
		String namePart = parts[parts.length - 1];
		this.name = normalizeObjectName(namePart);
		this.pkg = PackageName.getPackageName(name.substring(0, name.lastIndexOf(SEPARATOR)));
	}

	private String normalizeObjectName(String namePart) {
		// Only the outer #' and '# are removed, so #'my obj'# becomes my obj.
		if (namePart.startsWith("#'") && namePart.endsWith("'#")) {
			HLogger.getLogger().trace("ObjectName.normalizeObjectName(%s)", new Object[] { namePart });
			namePart = namePart.substring(2, namePart.length() - 2);
		}
		return namePart;
	}

	/**
	 * The OSpace name, uppercased, is always the first package segment, so rawName Sub::Obj in
	 * OSpace kernel gives package KERNEL::Sub. A name without separators is kept as given, without
	 * unwrapping.
	 */
	public ObjectName(IOSpace ospace, String rawName) {
		List<String> packageParts = new ArrayList<>();
		packageParts.add(ospace.getName().toUpperCase());

		if (rawName.contains(SEPARATOR)) {
			String[] parts = rawName.split(SEPARATOR);
			String namePart = parts[parts.length - 1];
			this.name = normalizeObjectName(namePart);

			packageParts.addAll(Arrays.asList(Arrays.copyOfRange(parts, 0, parts.length - 1)));
		} else {
			this.name = rawName;
		}		
		this.pkg = PackageName.getPackageName(packageParts);
	}
	

	public ObjectName(PackageName packageName, String objectName) {
		this.pkg = packageName;
		this.name = normalizeObjectName(objectName);
	}
	
	public String getOspace() {
		return pkg.getOspace();
	}
	
	public PackageName getPackage() {
		return pkg;
	}

	public String getName() {
		return name;
	}

	public String getParseableName() {
		if (ExportUtils.isParseableIdentifier(name)) {
			return name;
		} else {
			return ExportUtils.quoteName(name);
		}
	}

	/**
	 * Normal name with :: separators without leading OSpace
	 * @return the name without the OSpace
	 */
	public String getRawName() {
		// Drops everything up to the first separator, so KERNEL::Sub::Obj yields Sub::Obj.
		String fullName = this.toString();
		return fullName.substring(fullName.indexOf(SEPARATOR) + SEPARATOR.length());
	}

	@Override
	public String toString() {
		return pkg.toString() + SEPARATOR + getName();
	}

	public String toParseableString() {
		return pkg.toString() + SEPARATOR + getParseableName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.toUpperCase().hashCode());

		result = prime * result + ((pkg == null) ? 0 : pkg.hashCode());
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
		ObjectName other = (ObjectName) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equalsIgnoreCase(other.name)) {
			return false;
		}
		if (pkg == null) {
			if (other.pkg != null) {
				return false;
			}
		} else if (!pkg.equals(other.pkg)) {
			return false;
		}
		return true;
	}

}
