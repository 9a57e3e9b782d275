/*
 * Supplies a small fixed in-memory data set through IBuiltinDataLoader: one datatype and two
 * classes, DAPI and Assoc. Each class has a few class attributes and class methods and no instance
 * members. Both methods build new lists on every call and return them sorted by name.
 */
package com.weldero.oclipse.model.language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestDataLoader implements IBuiltinDataLoader {

	/**
	 * Sorting requires BuiltinDatatype to be Comparable; with a single entry the order does not
	 * change.
	 */
	public List<BuiltinDatatype> getDatatypes() {
		List<BuiltinDatatype> retval = new ArrayList<BuiltinDatatype>();
		retval.add(new BuiltinDatatype("DAPINODE",
				"DAPINODE is the object handle of a node stored in the DAPI database. It is used in the DAPI functions for all node manipulation operations.\n"
						+ "The attributes of a node can be pre-assigned before creation using the DAPI.AllocNode and DAPI.CreateNode functions. The attributes of a node stored in the database are retrieved with the oft-used DAPI.GetNodeByID function. Note that all nodes have unique IDs.\n"
						+ "The DAPI package provides automatic security checking when certain operations are performed on a node retrieved by a user. For example, an error occurs when a user tries to delete a node that does not have delete permissions."));

		// Keeps the contract that results come back sorted even though only one element exists.
		Collections.sort(retval);
		return retval;
	}

	/**
	 * Builds each class from its own attribute and method lists, which the BuiltinClass
	 * constructor then sorts and wraps.
	 */
	public List<BuiltinClass> getClasses() {
		List<BuiltinClass> retval = new ArrayList<BuiltinClass>();

		// Constants
		List<Attribute> classAttrs = new ArrayList<Attribute>();
		Attribute ca = new Attribute("ALIAS_NODE", "Integer",
				"The subtype of an alias node. The value is 1.", "");
		classAttrs.add(ca);
		ca = new Attribute(
				"ALL_COLUMNS",
				"Integer",
				"Specify to include all columns (both system and user columns). Used by DAPI.GetNodeColumnNames() and DAPI.GetVersionColumnNames().",
				"");
		classAttrs.add(ca);

		// Methods
		List<ClassMethod> classMethods = new ArrayList<ClassMethod>();
		// Each parameter is one display string, stored verbatim with its type name first.
		List<String> params = new ArrayList<String>();
		params.add("DAPISESSION session");
		params.add("Integer volumeId");
		params.add("[Integer nodeID]");
		params.add("[Boolean autoExpand]");
		ClassMethod cm = new ClassMethod("GetNodeByID", params, "DAPINODE",
				"Retrieves a node based on its unique ID.", "");
		classMethods.add(cm);
		// A new list is required here, because ClassMethod keeps the list it was given; clearing
		// and refilling the old one would change GetNodeByID's parameters as well.
		params = new ArrayList<String>();
		params.add("DAPISESSION session");
		params.add("String category");
		params.add("String attribute");
		params.add("Boolean optFlag");
		cm = new ClassMethod("AddAttrToCategory", params, "Integer",
				"Adds the specified attribute to the specified category.", "");
		classMethods.add(cm);

		// Uses the class-only constructor, which sorts the methods to AddAttrToCategory,
		// GetNodeByID and keeps read-only views of both lists.
		retval.add(new BuiltinClass(
				"DAPI",
				"DAPI (Document Application Programming Interface) maintains a hierarchical database of nodes and their related attributes. Each node can have multiple versions of data, in the form of BLOBs (Binary Large Objects). A common form of versioned data stored at the nodes are electronic files of any format.\n"
						+ "Node management is very much like a file system in that creation, updating, deleting, moving, and copying of nodes is supported.\n"
						+ "DAPI protects access to all nodes through both the User, Group, System, World permissions and ACL (Access Control Lists).\n"
						+ "DAPI supports for Aliases for nodes and Generations for versions. Aliases provide shortcuts to other nodes stored in the DAPI databases. Generations provide a reference to a specific version of a node.",
				classMethods, classAttrs));

		// Class Attributes
		classAttrs = new ArrayList<Attribute>();
		// classAttrs and classMethods were just replaced by new lists because the DAPI entry still
		// views the old ones; from here on, entries belong to Assoc.
		ca = new Attribute("AssocType", "Integer",
				"The type number for the Assoc data type.", "");
		classAttrs.add(ca);

		// Class Methods
		classMethods = new ArrayList<ClassMethod>();
		params = new ArrayList<String>();
		params.add("Assoc src");
		// Sorted later as Copy, then CreateAssoc, since o precedes r at the second character.
		cm = new ClassMethod("Copy", params, "Assoc",
				"Returns a duplicate Assoc.", "");
		classMethods.add(cm);
		params = new ArrayList<String>();
		params.add("[Dynamic value]");
		cm = new ClassMethod("CreateAssoc", params, "Assoc",
				"Returns a new Assoc.", "");
		classMethods.add(cm);

		retval.add(new BuiltinClass(
				"Assoc",
				"The built-in functions in the Assoc package allow you to manipulate the Assoc (Associative) data type. An Assoc is a map for associating arbitrary key/value pairs. An Assoc differs from a Record in that the keys are less expensive to add and remove, the keys can be data types other than Strings, and the keys are sorted by key comparison rather than by some fixed order.\n"
						+ "Each Assoc has an \"undefined value\" that is returned when a nonexistent key is referenced. This \"undefined value\" is usually Undefined by default, but Assoc.NotSetValue() or any other value may be used.\n"
						+ "An Assoc is formally created with Assoc.CreateAssoc(), however OScript has a convenience feature in that this is automatically invoked when an Assoc is declared so that it can be used right away. This does not happen with a Record since, while Assoc is meant to be a tool for relating data in an OScript program, Record is meant to be a tool for accessing database table data.",
				classMethods, classAttrs));

		// Case-sensitive by name, giving Assoc before DAPI since A precedes D.
		Collections.sort(retval);
		return retval;
	}

}
