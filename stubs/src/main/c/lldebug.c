/*
 * Stand-in for the OScript engine (the server's native interpreter and object store), which cannot
 * be had here: liblldebug.so, the native side of com.weldero.oscript.OScriptVM. Each native method
 * hands its call to the static method of the same name in com.weldero.stubs.engine.Engine, with the
 * VM (or, for static methods, its class) first; a Java exception passes on to the caller.
 * callBuiltin is left out on purpose: the VM process probes it and, for an engine without builtins,
 * expects UnsatisfiedLinkError.
 */
#include <jni.h>

#define O "Ljava/lang/Object;"
#define X(...) , ##__VA_ARGS__

static jclass engine(JNIEnv *e)
{
	static jclass c;
	if (!c) {
		jclass k = (*e)->FindClass(e, "com/weldero/stubs/engine/Engine");
		c = k ? (*e)->NewGlobalRef(e, k) : 0;
	}
	return c;
}

static jmethodID method(JNIEnv *e, const char *name, const char *sig)
{
	return engine(e) ? (*e)->GetStaticMethodID(e, engine(e), name, sig) : 0;
}

/* C: the name after Java_..._OScriptVM_, N: the Engine method, S: its signature after the VM. */
#define CALL(R, T, C, N, S, PARAMS, ARGS) \
JNIEXPORT R JNICALL Java_com_weldero_oscript_OScriptVM_##C(JNIEnv *e, jobject vm X PARAMS) \
{ \
	jmethodID m = method(e, N, "(" O S); \
	return m ? (*e)->CallStatic##T##Method(e, engine(e), m, vm X ARGS) : 0; \
}
#define I(C, S, PARAMS, ARGS) CALL(jint, Int, C, #C, S ")I", PARAMS, ARGS)
#define J(C, S, PARAMS, ARGS) CALL(jlong, Long, C, #C, S ")J", PARAMS, ARGS)
#define Z(C, S, PARAMS, ARGS) CALL(jboolean, Boolean, C, #C, S ")Z", PARAMS, ARGS)
#define L(C, S, PARAMS, ARGS) CALL(jobject, Object, C, #C, S ")" O, PARAMS, ARGS)
#define V(C, S, PARAMS, ARGS) \
JNIEXPORT void JNICALL Java_com_weldero_oscript_OScriptVM_##C(JNIEnv *e, jobject vm X PARAMS) \
{ \
	jmethodID m = method(e, #C, "(" O S ")V"); \
	if (m) \
		(*e)->CallStaticVoidMethod(e, engine(e), m, vm X ARGS); \
}
/* a constant: the Engine or Val field F */
#define K(C, F) CALL(jint, Int, C, "constant", O ")I", (), ((*e)->NewStringUTF(e, F)))

K(nativeKILStatusReturn, "RETURN")
K(nativeKILStatusBreakpoint, "BREAKPOINT")
K(nativeKILStatusDebugBreak, "DEBUGBREAK")
K(nativeKILStatusKill, "KILL")
K(nativeKILStatusUserBreak, "USER_BREAK")
K(nativeKILStatusYield, "YIELD")
K(nativeKOSValueTypeAssoc, "ASSOC")
K(nativeKOSValueTypeBoolean, "BOOLEAN")
K(nativeKOSValueTypeDate, "DATE")
K(nativeKOSValueTypeFrame, "FRAME")
K(nativeKOSValueTypeInteger, "INTEGER")
K(nativeKOSValueTypeList, "LIST")
K(nativeKOSValueTypeLong, "LONG")
K(nativeKOSValueTypeObjRef, "OBJREF")
K(nativeKOSValueTypeOTRow, "OTROW")
K(nativeKOSValueTypeOTTable, "OTTABLE")
K(nativeKOSValueTypeReal, "REAL")
K(nativeKOSValueTypeScript, "SCRIPT")
K(nativeKOSValueTypeString, "STRING")
K(nativeKOSValueTypeUndefined, "UNDEFINED")
K(nativeKOSValueTypeXlate, "XLATE")

L(getErrorMessage, "I", (jint a), (a))
V(deleteValues, O, (jlongArray a), (a))
V(processStartup, O, (jstring a), (a))
V(processShutdown, "", (), ())
J(nativeCreate, O "Z", (jobject a, jboolean b), (a, b))
V(nativeRelease, "", (), ())
V(cdOTHome, "", (), ())
J(runScript, "J" O "Z", (jlong a, jlongArray b, jboolean c), (a, b, c))
J(compileScript, O O O, (jstring a, jstring b, jobject c), (a, b, c))

I(nFrames, "", (), ())
L(getSourceOSpaceName, "I", (jint a), (a))
J(getSourceObjectID, "I", (jint a), (a))
L(getFeatureName, "I", (jint a), (a))
L(getFrameName, "I", (jint a), (a))
I(getLineNumber, "I", (jint a), (a))
L(getSource, "I", (jint a), (a))
L(getSourceRefInfo, "I", (jint a), (a))
J(getThis, "I", (jint a), (a))
L(getArgs, "I", (jint a), (a))
L(getLocals, "I", (jint a), (a))
L(getRegisters, "I", (jint a), (a))
I(in, "", (), ())
I(step, "", (), ())
I(out, "", (), ())
I(resume, "", (), ())
CALL(jint, Int, toggleBreakpoint__Ljava_lang_String_2ILjava_lang_String_2IZ, "toggleBreakpoint", O "I" O "IZ)I",
	(jstring a, jint b, jstring c, jint d, jboolean f), (a, b, c, d, f))
I(toggleBreakpointLong, O "J" O "IZ", (jstring a, jlong b, jstring c, jint d, jboolean f), (a, b, c, d, f))
CALL(jint, Int, toggleBreakpoint__JIZ, "toggleBreakpoint", "JIZ)I", (jlong a, jint b, jboolean c), (a, b, c))
CALL(jint, Int, getNextBreakpointLine__Ljava_lang_String_2ILjava_lang_String_2I, "getNextBreakpointLine", O "I" O "I)I",
	(jstring a, jint b, jstring c, jint d), (a, b, c, d))
I(getNextBreakpointLineLong, O "J" O "I", (jstring a, jlong b, jstring c, jint d), (a, b, c, d))
CALL(jint, Int, getNextBreakpointLine__JI, "getNextBreakpointLine", "JI)I", (jlong a, jint b), (a, b))

I(type, "J", (jlong a), (a))
L(className, "J", (jlong a), (a))
L(displayString, "J", (jlong a), (a))
L(displayString2, O, (jstring a), (a))
L(valueToString, "J", (jlong a), (a))
J(stringToValue, O, (jstring a), (a))
I(length, "J", (jlong a), (a))
J(instance, "J", (jlong a), (a))
L(getAssoc, "J", (jlong a), (a))
V(addAssocItem, "JJ" O, (jlong a, jlong b, jstring c), (a, b, c))
L(getFrameParents, "J", (jlong a), (a))
L(getFrameSlots, "J", (jlong a), (a))
L(getListValues, "J", (jlong a), (a))
V(setListValue, "JI" O, (jlong a, jint b, jstring c), (a, b, c))
L(getObjRefFeatures, "J", (jlong a), (a))
L(getOTRowEntries, "J", (jlong a), (a))
V(setOTRowEntry, "JI" O, (jlong a, jint b, jstring c), (a, b, c))
L(getOTTableRows, "J", (jlong a), (a))
V(setOTTableRow, "JI" O, (jlong a, jint b, jstring c), (a, b, c))
J(getFeatures, "J", (jlong a), (a))
J(dotValueGet, "JJ", (jlong a, jlong b), (a, b))
I(dotValuePut, "JJJ", (jlong a, jlong b, jlong c), (a, b, c))
J(compileWeblingo, "J" O O, (jlong a, jstring b, jobject c), (a, b, c))

I(createOSpace, O, (jstring a), (a))
L(openOSpace, O "Z", (jstring a, jboolean b), (a, b))
V(closeOSpace, O, (jstring a), (a))
I(saveOSpace, "J", (jlong a), (a))
L(getOSpace, O, (jstring a), (a))
L(createOSpaceObject, "J" O, (jlong a, jstring b), (a, b))
Z(deleteOSpaceObject, "J", (jlong a), (a))
L(getRootOSpaceObject, O, (jstring a), (a))
L(getOSpaceObject, "J", (jlong a), (a))
L(createOSpaceOrphan, "JJ" O, (jlong a, jlong b, jstring c), (a, b, c))
L(OSNewTemp, "J", (jlong a), (a))
L(listOpenOSpaces, "", (), ())
L(listOrphans, O, (jstring a), (a))
L(listChildren, "J", (jlong a), (a))
L(listGlobals, "", (), ())
L(listThreadGlobals, "", (), ())
L(listFeatures, "JZI", (jlong a, jboolean b, jint c), (a, b, c))
L(createFeature, "J" O O, (jlong a, jstring b, jstring c), (a, b, c))
Z(deleteFeature, "J" O, (jlong a, jstring b), (a, b))
Z(renameFeature, "J" O O, (jlong a, jstring b, jstring c), (a, b, c))
V(renameObject, "J" O, (jlong a, jstring b), (a, b))
L(getFeature, "J" O, (jlong a, jstring b), (a, b))
J(getFeatureValue, "J" O, (jlong a, jstring b), (a, b))
L(exportFeatureValue, "J" O, (jlong a, jstring b), (a, b))
I(setFeature, "J" O O, (jlong a, jstring b, jstring c), (a, b, c))
I(setStringFeature, "J" O O, (jlong a, jstring b, jstring c), (a, b, c))
V(clearFeature, "J" O, (jlong a, jstring b), (a, b))
V(setScriptSource, "J" O O, (jlong a, jstring b, jbyteArray c), (a, b, c))
V(setArgument, "II" O, (jint a, jint b, jstring c), (a, b, c))
V(setLocalVariable, "II" O, (jint a, jint b, jstring c), (a, b, c))
I(runScriptFeature, "J" O O "Z", (jlong a, jstring b, jlongArray c, jboolean d), (a, b, c, d))
L(getScriptSource, "J" O, (jlong a, jstring b), (a, b))
J(importObject, O O O O, (jstring a, jstring b, jstring c, jstring d), (a, b, c, d))
L(getAppGlobalValueAsString, O, (jstring a), (a))
J(getAppGlobalValue, O, (jstring a), (a))
J(getThreadGlobalValue, O, (jstring a), (a))
L(listOpenProperties, "", (), ())
J(compileObject, O "JJ" O, (jstring a, jlong b, jlong c, jobject d), (a, b, c, d))
J(newDigest, "", (), ())
V(freeDigest, "J", (jlong a), (a))
J(parseTree, O O "J" O, (jstring a, jstring b, jlong c, jobject d), (a, b, c, d))
L(getFilename, O "J", (jstring a, jlong b), (a, b))
Z(compileOLL, O "J" O, (jstring a, jlong b, jobject c), (a, b, c))
V(freeOLLBuilder, "J", (jlong a), (a))
L(parseObject, O O, (jstring a, jobject b), (a, b))
J(getObjectByName, O O, (jstring a, jstring b), (a, b))
L(getObjectName, "J", (jlong a), (a))
V(setObjectName, "J" O, (jlong a, jstring b), (a, b))
I(lockUnlockOspace, O "Z", (jstring a, jboolean b), (a, b))
V(kill, "", (), ())
Z(hasCapability, O, (jstring a), (a))
L(getCapabilities, "", (), ())
V(setOnOpenOSpaceCallback, O, (jobject a), (a))
V(setPreOpenOSpaceCallback, O, (jobject a), (a))
