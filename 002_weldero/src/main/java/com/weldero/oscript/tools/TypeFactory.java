/*
 * Keeps one process-wide registry that maps lower-cased type names to KOSType instances, with
 * static accessors that return shared singleton types. The static singletons are built first, and
 * then the single factory instance, whose constructor registers them by name. getType looks names
 * up without regard to case. On a miss it warns on stderr, then creates and caches a generic
 * object type, so the same name always yields the same instance afterwards. register adds or
 * replaces entries, haveType tests for presence, and getTypes exposes the registered values.
 * SumType combines two types and collapses equal ones into one.
 */
package com.weldero.oscript.tools;

import com.weldero.oscript.tools.types.KOSType;
import com.weldero.oscript.tools.types.KOSTypeAssoc;
import com.weldero.oscript.tools.types.KOSTypeBoolean;
import com.weldero.oscript.tools.types.KOSTypeDate;
import com.weldero.oscript.tools.types.KOSTypeDynamic;
import com.weldero.oscript.tools.types.KOSTypeError;
import com.weldero.oscript.tools.types.KOSTypeGenericObject;
import com.weldero.oscript.tools.types.KOSTypeInteger;
import com.weldero.oscript.tools.types.KOSTypeList;
import com.weldero.oscript.tools.types.KOSTypeLong;
import com.weldero.oscript.tools.types.KOSTypeObjRef;
import com.weldero.oscript.tools.types.KOSTypeObject;
import com.weldero.oscript.tools.types.KOSTypeReal;
import com.weldero.oscript.tools.types.KOSTypeSequenceable;
import com.weldero.oscript.tools.types.KOSTypeString;
import com.weldero.oscript.tools.types.KOSTypeUndefined;
import com.weldero.oscript.tools.types.KOSTypeXlate;
import com.weldero.oscript.tools.types.SumType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TypeFactory {

	/**
	 * Keys are always stored lower-cased, and every accessor lower-cases its argument, so
	 * "Integer" and "INTEGER" hit the same entry.
	 */
	private Map<String,KOSType> typeMap = new HashMap<String,KOSType>();

	private static KOSType XLateType 			= new KOSTypeXlate();
	private static KOSType IntegerType 		= new KOSTypeInteger();
	private static KOSType LongType	 		= new KOSTypeLong();
	private static KOSType BooleanType 		= new KOSTypeBoolean();
	private static KOSType DynamicType 		= new KOSTypeDynamic();
	private static KOSType ErrorType 			= new KOSTypeError();
	private static KOSType RealType			= new KOSTypeReal();
	private static KOSType StringType			= new KOSTypeString();
	private static KOSType DateType			= new KOSTypeDate();
	private static KOSType ListType			= new KOSTypeList();
	private static KOSType AssocType			= new KOSTypeAssoc();
	private static KOSType UndefinedType 		= new KOSTypeUndefined();
	private static KOSType ObjectType 		= new KOSTypeObject();
	private static KOSType ObjRefType 		= new KOSTypeObjRef();
	// must come after the type singletons, which the constructor registers
	private static TypeFactory factory = new TypeFactory();
	
	private TypeFactory() {
		typeMap.put("xlate", XLateType);
		typeMap.put("integer", IntegerType);
		typeMap.put("long", LongType);
		typeMap.put("dynamic", DynamicType);
		typeMap.put("error", ErrorType);
		typeMap.put("date", DateType);
		typeMap.put("string", StringType);
		typeMap.put("boolean", BooleanType);
		typeMap.put("real", RealType);
		typeMap.put("list", ListType);
		typeMap.put("assoc", AssocType);
		typeMap.put("object", ObjectType);
		typeMap.put("undefined", UndefinedType);
		typeMap.put("objref", ObjRefType);
		// These two entries have no static accessor and are reachable only through getType or
		// getTypes.
		typeMap.put("sequenceable", new KOSTypeSequenceable());
		typeMap.put("void", new KOSTypeGenericObject("Void"));
	}
	
	public static KOSType XLate() {
		return XLateType;
	}
	
	public static KOSType getType(String name) {
		// A null name fails here in toLowerCase before any lookup.
		KOSType typ = factory.typeMap.get(name.toLowerCase());
		if (typ == null) {
			// The warning appears only on the first miss for a name, because the new type is
			// cached just below.
			System.err.println("Unknown type " + name);
			typ = new KOSTypeGenericObject(name);
			// For example, getType("Foo") followed by getType("FOO") returns the same instance and
			// prints one warning.
			factory.typeMap.put(name.toLowerCase(), typ);
		}
		return typ;
	}
	
	public static KOSType Boolean() {
		return BooleanType;
	}
	
	public static KOSType Integer() {
		return IntegerType;
	}
	
	public static KOSType Long() {
		return LongType;
	}
	
	public static KOSType Real() {
		return RealType;
	}
	
	public static KOSType String() {
		return StringType;
	}
	
	public static KOSType Date() {
		return DateType;
	}
	
	public static KOSType List() {
		return ListType;
	}
	
	public static KOSType ObjectRef() {
		return ObjRefType;
	}

	public static KOSType SumType(KOSType left, KOSType right) {
		// The identity test comes first and skips equals; equal inputs return left, so
		// SumType(Integer(), Integer()) is simply Integer().
		if (left == right || left.equals(right)) return left;
		return new SumType(left, right);
	}
	
	public static KOSType Dynamic() {
		return DynamicType;
	}

	public static KOSType Error() {
		return ErrorType;
	}

	public static KOSType Assoc() {
		return AssocType;
	}

	public static void register(KOSType builtin, String name) {
		// Overwrites any existing entry under the same lower-cased name, including a built-in one.
		factory.typeMap.put(name.toLowerCase(), builtin);
	}

	public static KOSType Undefined() {
		return UndefinedType;
	}

	public static boolean haveType(String name) {
		return factory.typeMap.containsKey(name.toLowerCase());
	}

	public static KOSType Object() {
		return ObjectType;
	}

	public static Collection<KOSType> getTypes() {
		// HashMap.values() is a live view, so types added later by register or by a getType miss
		// also appear in it.
		return factory.typeMap.values();
	}

}
