/*
 * Java binding to a native OScript scheduler and debugger reached through JNI. Each instance owns
 * one native scheduler handle, which the constructor creates and release gives back, and almost
 * every other method is a native call on that instance. Scripts, values, features and objects
 * cross the boundary as long IDs or as the DTO classes in this package. Enumerations such as value
 * types and scheduler status codes are read from the native library once, when the class loads.
 * Methods marked synchronized lock on the instance and so run one at a time against each other,
 * while the unmarked ones take no lock.
 */
package com.weldero.oscript;

import com.weldero.oclipse.vm.OpenOSpaceCallback;
import com.weldero.oclipse.vm.PreOSpaceCallback;

import java.util.Map;

public final class OScriptVM {

	// scheduler status codes
    public static final int KIL_STATUS_OK = 0;
    /**
     * Only KIL_STATUS_OK has a fixed value in Java; the rest are blank finals filled in by the
     * static block, so code must compare against these constants rather than against literal
     * numbers.
     */
    public static final int KIL_STATUS_RETURN;
    public static final int KIL_STATUS_BREAKPOINT;
    public static final int KIL_STATUS_DEBUGBREAK;
    public static final int KIL_STATUS_KILL;
	public static final int KIL_STATUS_USER_BREAK;
	public static final int KIL_STATUS_YIELD;

    // native scheduler handle
    private long fScheduler; 

	// value types
	public static final int KOSVALUE_TYPE_ASSOC;
	/**
	 * Like the status codes, each value type is assigned from a native getter at class load;
	 * type(long) returns an int that callers can match against these constants.
	 */
	public static final int KOSVALUE_TYPE_BOOLEAN;
	public static final int KOSVALUE_TYPE_DATE;
	public static final int KOSVALUE_TYPE_FRAME;
	public static final int KOSVALUE_TYPE_INTEGER;
	public static final int KOSVALUE_TYPE_LIST;
	public static final int KOSVALUE_TYPE_LONG;
	public static final int KOSVALUE_TYPE_OBJREF;
	public static final int KOSVALUE_TYPE_OTROW;
	public static final int KOSVALUE_TYPE_OTTABLE;
	public static final int KOSVALUE_TYPE_REAL;
	public static final int KOSVALUE_TYPE_SCRIPT;
	public static final int KOSVALUE_TYPE_STRING;
	public static final int KOSVALUE_TYPE_UNDEFINED;
	public static final int KOSVALUE_TYPE_XLATE;

    static {
        // The library has to be loaded before any native getter below runs, or the first call
        // throws UnsatisfiedLinkError and class initialization fails; Java also requires each
        // blank static final to be assigned exactly once in this block.
        System.loadLibrary("lldebug");
        
        // initialize status codes
        KIL_STATUS_RETURN = nativeKILStatusReturn();
        KIL_STATUS_BREAKPOINT = nativeKILStatusBreakpoint();
        KIL_STATUS_DEBUGBREAK = nativeKILStatusDebugBreak();
        KIL_STATUS_KILL = nativeKILStatusKill();
        KIL_STATUS_USER_BREAK = nativeKILStatusUserBreak();
        KIL_STATUS_YIELD = nativeKILStatusYield();

		// initialize value types
		KOSVALUE_TYPE_ASSOC = nativeKOSValueTypeAssoc();
		KOSVALUE_TYPE_BOOLEAN = nativeKOSValueTypeBoolean();
		KOSVALUE_TYPE_DATE = nativeKOSValueTypeDate();
		KOSVALUE_TYPE_FRAME = nativeKOSValueTypeFrame();
		KOSVALUE_TYPE_INTEGER = nativeKOSValueTypeInteger();
		KOSVALUE_TYPE_LIST = nativeKOSValueTypeList();
		KOSVALUE_TYPE_LONG = nativeKOSValueTypeLong();
		KOSVALUE_TYPE_OBJREF = nativeKOSValueTypeObjRef();
		KOSVALUE_TYPE_OTROW = nativeKOSValueTypeOTRow();
		KOSVALUE_TYPE_OTTABLE = nativeKOSValueTypeOTTable();
		KOSVALUE_TYPE_REAL = nativeKOSValueTypeReal();
		KOSVALUE_TYPE_SCRIPT = nativeKOSValueTypeScript();
		KOSVALUE_TYPE_STRING = nativeKOSValueTypeString();
		KOSVALUE_TYPE_UNDEFINED = nativeKOSValueTypeUndefined();
		KOSVALUE_TYPE_XLATE = nativeKOSValueTypeXlate();
    }
    
    // native value constants
    private static native int nativeKILStatusReturn();
    /**
     * These getters are called only from the static block, to copy native enumeration values into
     * the public constants.
     */
    private static native int nativeKILStatusBreakpoint();
    private static native int nativeKILStatusDebugBreak();
    private static native int nativeKILStatusKill();
	private static native int nativeKILStatusUserBreak();
	private static native int nativeKILStatusYield();

	private static native int nativeKOSValueTypeAssoc();
	private static native int nativeKOSValueTypeBoolean();
	private static native int nativeKOSValueTypeDate();
	private static native int nativeKOSValueTypeFrame();
	private static native int nativeKOSValueTypeInteger();
	private static native int nativeKOSValueTypeList();
	private static native int nativeKOSValueTypeLong();
	private static native int nativeKOSValueTypeObjRef();
	private static native int nativeKOSValueTypeOTRow();
	private static native int nativeKOSValueTypeOTTable();
	private static native int nativeKOSValueTypeReal();
	private static native int nativeKOSValueTypeScript();
	private static native int nativeKOSValueTypeString();
	private static native int nativeKOSValueTypeUndefined();
	private static native int nativeKOSValueTypeXlate();
	
	// utilities
    public static native String getErrorMessage(int lastError);
    /**
     * Unlike most value calls it is not synchronized, so it does not wait for the instance lock;
     * it takes a whole array of value IDs in one call.
     */
    public native void deleteValues(long [] valueIDs);
    /**
     * Static, so it can be called without any OScriptVM instance.
     */
    public static native void processStartup(String runDir);
    public static native void processShutdown();

    /**
     * The handle returned by nativeCreate is stored in fScheduler, and a zero handle is what
     * release treats as already released.
     */
    public OScriptVM(IOScriptVMListener listener, boolean suspendOnStartup) {
        fScheduler = nativeCreate(listener, suspendOnStartup);
    }

    /**
     * Calls release when the object is collected, so a VM that was never released explicitly still
     * reaches nativeRelease; the JVM gives no guarantee when or whether finalize runs, so callers
     * should call release themselves.
     */
    @Override
    protected void finalize() {
        release();
    }

    /**
     * The zero check makes release idempotent: after the first call fScheduler is 0, so a second
     * explicit call, or finalize after an explicit release, skips nativeRelease. nativeRelease
     * runs while the handle is still set.
     */
    public void release() {
        if (0 != fScheduler) {
            nativeRelease();
            fScheduler = 0;
        }
    }

    /**
     * Both are synchronized, so creation and release cannot overlap other synchronized calls on
     * the same instance.
     */
    private synchronized native long nativeCreate(IOScriptVMListener listener, boolean initialSuspend);
    private synchronized native void nativeRelease();
    
    // VM commands
    public synchronized native void cdOTHome();
    /**
     * Not synchronized, so a script run can start without waiting for the instance lock; the
     * arguments go in as an array of value IDs.
     */
    public native long runScript(long scriptObjectID, long [] args, boolean wait);
    /**
     * Also unsynchronized; OScriptVMException extends RemoteException, so it is a checked
     * exception that callers must catch or declare.
     */
    public native long callBuiltin(String name, String className, long [] args) throws OScriptVMException;
    public synchronized native long compileScript(String fileName, String context, CompilerListener listener);
    
    // debugger commands
    public synchronized native int nFrames();
    public synchronized native String getSourceOSpaceName(int frame);
    public synchronized native long getSourceObjectID(int frame);
    public synchronized native String getFeatureName(int frame);
    public synchronized native String getFrameName(int frame);
    /**
     * getLineNumber and getSource take no lock, unlike their neighbours, so they can be called
     * while another thread holds it.
     */
    public native int getLineNumber(int frame);
    public native String getSource(int frame);
	public synchronized native String [] getSourceRefInfo(int frame);
    public synchronized native long getThis(int frame);
	public synchronized native Object[][] getArgs(int frame);
	public synchronized native Object[][] getLocals(int frame);
    public synchronized native Object[][] getRegisters(int frame);
    public synchronized native int in();
    public synchronized native int step();
    public synchronized native int out();
    /**
     * resume takes no lock, so another thread can issue it while a synchronized stepping call
     * holds the instance monitor.
     */
    public native int resume();
    /**
     * A breakpoint can be named by OSpace, object, script and line, with the object ID as an int
     * or, in the Long variant, as a long; it can also be named by a single script object ID. Only
     * that last form is synchronized.
     */
    public native int toggleBreakpoint(String ospace, int object, String script, int line, boolean enable);
    public native int toggleBreakpointLong(String ospace, long object, String script, int line, boolean enable);
    public synchronized native int toggleBreakpoint(long scriptObjectID, int line, boolean enable);
    /**
     * The three next-breakpoint lookups mirror the toggle signatures, and none of them is
     * synchronized.
     */
    public native int getNextBreakpointLine(String ospace, int object, String script, int line);
    public native int getNextBreakpointLineLong(String ospace, long object, String script, int line);
    public native int getNextBreakpointLine(long scriptObjectID, int line);

    // values
    public synchronized native int type(long valueID);
    public synchronized native String className(long valueID);
    public synchronized native String displayString(long valueID);
    public synchronized native String displayString2(String valueString);
    public synchronized native String valueToString(long valueID);
    /**
     * The setters in this group take the new value as a String rather than as a value ID.
     */
    public synchronized native long stringToValue(String valueString);
    public synchronized native int length(long valueID);	
    public synchronized native long instance(long valueID);
    public synchronized native AssocDTO getAssoc(long assocID);
    public synchronized native void addAssocItem(long assocID, long sourceID, String key);
    public synchronized native Object[][] getFrameParents(long frameID);
    public synchronized native Object[][] getFrameSlots(long frameID);
    public synchronized native long [] getListValues(long listID);
    public synchronized native void setListValue(long listID, int index, String value);
    public synchronized native Object[][] getObjRefFeatures(long objRefID);
    public synchronized native Object[][] getOTRowEntries(long rowID);
    /**
     * setOTRowEntry is the only setter in this group declared to throw OScriptVMException.
     */
    public synchronized native void setOTRowEntry(long rowID, int entry, String value) throws OScriptVMException;
    public synchronized native long [] getOTTableRows(long tableID);
    public synchronized native void setOTTableRow(long tableID, int row, String value);
    /**
     * getFeatures, dotValueGet and dotValuePut take no lock; dotValueGet returns a long ID,
     * dotValuePut returns an int, and both may throw OScriptVMException.
     */
    public native long getFeatures(long objectID);
    public native long dotValueGet(long objectID, long featureID) throws OScriptVMException;
    public native int dotValuePut(long objectID, long featureID, long valueID) throws OScriptVMException;
	
	// interpreter, compiler calls
    public synchronized native long compileWeblingo(long scriptObjectID, String source, CompilerListener listener);

    // database administration/modification
	public synchronized native int createOSpace(String name);
	/**
	 * openOSpace and getOSpace return an OSpaceDTO and take no lock, while create, close and save
	 * are synchronized.
	 */
	public native OSpaceDTO openOSpace(String name, boolean dependencies);
    public synchronized native void closeOSpace(String name);
    public synchronized native int saveOSpace(long objectID);
    public native OSpaceDTO getOSpace(String name);
	
    public synchronized native OSpaceObjectDTO createOSpaceObject(long objectID, String name);
    public synchronized native boolean deleteOSpaceObject(long objectID);
    public synchronized native OSpaceObjectDTO getRootOSpaceObject(String name);
    public native OSpaceObjectDTO getOSpaceObject(long objectID);
    
    public synchronized native OSpaceObjectDTO createOSpaceOrphan(long objectID, long orphanID, String orphanName);
    public synchronized native OSpaceObjectDTO OSNewTemp(long objectID);
    
    public synchronized native String [] listOpenOSpaces();
    public synchronized native OSpaceObjectDTO [] listOrphans(String orphanTag);
	public synchronized native OSpaceObjectDTO[] listChildren(long objectID);	
	/**
	 * Both global listings map each name to a Long.
	 */
	public synchronized native Map<String, Long> listGlobals();
	public synchronized native Map<String, Long> listThreadGlobals();
	public synchronized native FeatureDTO[] listFeatures(long id, boolean inherited, int status);	

    public synchronized native FeatureDTO createFeature(long objectID, String name, String featureClass);
    public synchronized native boolean deleteFeature(long objectID, String name);
    public synchronized native boolean renameFeature(long objectID, String name, String newName);
    /**
     * renameObject and getFeature are the only calls in this feature group that are not
     * synchronized.
     */
    public native void renameObject(long objectID, String name) throws OScriptVMException;
    public native FeatureDTO getFeature(long objectID, String name);
    public synchronized native long getFeatureValue(long objectID, String name);
    public synchronized native String exportFeatureValue(long objectID, String name);
    public synchronized native int setFeature(long objectID, String name, String value);
    public synchronized native int setStringFeature(long objectID, String name, String value);

    public synchronized native void clearFeature(long objectID, String name);
    /**
     * Script source goes in as a byte array, but getScriptSource returns a String, so the
     * conversion between bytes and text happens in native code.
     */
    public synchronized native void setScriptSource(long objectID, String name, byte [] source) throws OScriptVMException;

    /**
     * These calls change a frame's argument or local by its index, with the new value given as
     * text, and throw OScriptVMException on failure.
     */
    public synchronized native void setArgument(int frame, int index, String value) throws OScriptVMException;
    public synchronized native void setLocalVariable(int frame, int index, String value) throws OScriptVMException;	
	
	
	/**
	 * runScriptFeature is like runScript, but it names the script by object and feature, returns
	 * an int instead of a long and takes no lock.
	 */
	public native int runScriptFeature(long objectID, String featureName, long [] args, boolean wait);
	
    public synchronized native String getScriptSource(long objectID, String name) throws OScriptVMException;
    
    public synchronized native long importObject(String sourceOSpace, String destObject, String filename, String extension);
	
	// global values
	public synchronized native String getAppGlobalValueAsString(String name);
	public synchronized native long getAppGlobalValue(String name);
	public synchronized native long getThreadGlobalValue(String name);
	
    public native String[] listOpenProperties();
    public native long compileObject(String hashname, long oid, long flags, CompilerListener listener);
	/**
	 * newDigest and freeDigest take no lock, while parseTree, which has a digest parameter, is
	 * synchronized.
	 */
	public native long newDigest();
	public native void freeDigest(long digest);
	public synchronized native long parseTree(String errorSymbol, String hashname, long digest, CompilerListener listener);
	public synchronized native String getFilename(String hashname, long oid);
        public native boolean compileOLL(String hashname, long oid, CompilerListener listener);
        public synchronized native void freeOLLBuilder(long builder);
        
	public native String parseObject(String name, CompilerListener listener);
	
	/**
	 * The object name calls take no lock; getObjectByName returns a long object ID for an OSpace
	 * name and an object name.
	 */
	public native long getObjectByName(String ospaceName, String objectName);
	public native String getObjectName(long oid);
	public native void setObjectName(long oid, String objectName);
	public native int lockUnlockOspace(String ospaceName, boolean lock);
	/**
	 * kill takes no lock, so it does not wait behind a synchronized call that holds the instance
	 * monitor.
	 */
	public native void kill();
	
	public native boolean hasCapability(String capability);
	
	public native String[] getCapabilities();	

	/**
	 * Of the two callback setters, only this one is synchronized; the pre-open setter takes no
	 * lock.
	 */
	public synchronized native void setOnOpenOSpaceCallback(OpenOSpaceCallback callback);
	
	public native void setPreOpenOSpaceCallback(PreOSpaceCallback callback);
}
