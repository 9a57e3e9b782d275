/*
 * Reads a JSON object whose top-level keys are builtin package names. For each package it
 * registers with TypeFactory a class type under "<name> (class)" and an instance type under
 * "<name>". All the work happens in the constructor, in two passes: the first registers every
 * package's types, and the second fills them with methods, constants, attributes and flags from
 * the package's entries. The lookup methods all return null, so the TypeFactory registrations are
 * the constructor's only lasting effect.
 */
package com.weldero.oscript.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.oscript.kosvalue.KOSValue;
import com.weldero.oscript.tools.types.Dottable;
import com.weldero.oscript.tools.types.KOSType;
import com.weldero.oscript.tools.types.KOSTypeClass;
import com.weldero.oscript.tools.types.KOSTypeGenericObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A version of BuiltinCache that gets information from builtins.json
 * 
 *
 */
public class JSONBuiltinCache implements BuiltinCache {

	public JSONBuiltinCache( InputStream jsonFile ) throws JsonProcessingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree( jsonFile );
		Iterator<String> packageNames = node.fieldNames();
		while( packageNames.hasNext() ) {
			String packageName = packageNames.next();
			KOSTypeClass builtin = new KOSTypeClass( packageName );
			KOSTypeGenericObject instance = new KOSTypeGenericObject( packageName );
			TypeFactory.register(builtin, packageName+" (class)");
			
			// Keep an instance type that is already registered under this name.
			if (!TypeFactory.haveType(packageName)) 
				TypeFactory.register(instance, packageName);
		}
		
		packageNames = node.fieldNames();
		while( packageNames.hasNext() ) {
			String packageName = packageNames.next();			
			KOSTypeClass builtin = (KOSTypeClass)TypeFactory.getType(packageName+" (class)");
			// Stays null when the type already registered under the package name is not a
			// KOSTypeGenericObject; entries aimed at the instance type are then skipped.
			KOSTypeGenericObject instance=null;
			KOSType instanceTemp = TypeFactory.getType(packageName);
			if (instanceTemp instanceof KOSTypeGenericObject)
				instance = (KOSTypeGenericObject)instanceTemp;

			JsonNode packageNode = node.get( packageName );
			
			Iterator<String> entryTypes = packageNode.fieldNames();
			while( entryTypes.hasNext() ) {
				String entryType = entryTypes.next();
				JsonNode entriesNode = packageNode.get( entryType );
				
				// Entry keys are matched ignoring case; subscriptable, invokable and dotmode hold
				// single values and are handled before the array loop below.
				if (entryType.equalsIgnoreCase("subscriptable")) {
					if (instance != null)
						instance.setSubscriptable(entriesNode.asBoolean());
					continue;
				}

				if (entryType.equalsIgnoreCase("invokable")) {
					if (instance != null)
						instance.setInvokable(entriesNode.asBoolean());
					continue;
				}

				if (entryType.equalsIgnoreCase("dotmode")) {
					if (instance != null) {
						// Dotmode text other than any, string or enum leaves the dot mode
						// unchanged.
						String dotMode = entriesNode.asText();
						if (dotMode.equalsIgnoreCase("any")) {
							instance.setDotMode(Dottable.DotType.DOT_ANY);
						}
						else if (dotMode.equalsIgnoreCase("string")) {
							instance.setDotMode(Dottable.DotType.DOT_STRING);
						}
						else if (dotMode.equalsIgnoreCase("enum")) {
							instance.setDotMode(Dottable.DotType.DOT_ENUM);
						}
					}
					continue;
				}

				// Every other key is read as an array of objects with name and signature fields;
				// for example {"methods":[{"name":"f","signature":"s"}]} adds method f to the
				// instance type. Keys that match none of the branches are iterated over but
				// ignored.
				Iterator<JsonNode> entries = entriesNode.elements();
				while( entries.hasNext() ) {
					JsonNode entry = entries.next();
					
					if (entryType.equalsIgnoreCase("class methods")) {
						builtin.addMethod(entry.get("name").asText(), entry.get("signature").asText());
					}
					else if (entryType.equalsIgnoreCase("constants")) {
						builtin.addConstant(entry.get("name").asText(), entry.get("signature").asText());
					}
					else if (entryType.equalsIgnoreCase("class attributes")) {
						builtin.addAttribute(entry.get("name").asText(), entry.get("signature").asText());
					}
					else if (entryType.equalsIgnoreCase("attributes")) {
						if (instance != null)
							instance.addAttribute(entry.get("name").asText(), entry.get("signature").asText());
					}
					else if (entryType.equalsIgnoreCase("methods")) {
						if (instance != null)
							instance.addMethod(entry.get("name").asText(), entry.get("signature").asText());
					}
				}
			}
		}
	}

	@Override
	public KOSValue getValue(String name) {
		return null;
	}

	@Override
	public KOSValue getValue(String pkg, String name) {
		return null;
	}

	@Override
	public KOSType getType(String name) {
		return null;
	}

	@Override
	public KOSType getType(String pkg, String name) {
		return null;
	}

	@Override
	public List<KOSType> getTypes() {
		return null;
	}
}
