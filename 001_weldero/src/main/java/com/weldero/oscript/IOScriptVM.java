/*
 * Declares the operations of a script VM reached through Java RMI. Every method declares
 * RemoteException, so any call can fail in transport as well as inside the VM. Many values cross
 * the boundary as long handles that callers pass back into other methods, such as type,
 * displayString, getAssoc or dotValueGet. Compile and parse calls report through a
 * CompilerListener the caller supplies, while OSpace, object and feature calls return serializable
 * DTOs such as OSpaceDTO, OSpaceObjectDTO and FeatureDTO.
 */
package com.weldero.oscript;

import com.weldero.oclipse.vm.OpenOSpaceCallback;
import com.weldero.oclipse.vm.PreOSpaceCallback;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface IOScriptVM extends Remote {

	/**
	 * Each status code is fetched by a remote call, so its number is defined by the server and is
	 * not fixed by this interface.
	 */
	public int constant_KILStatusReturn() throws RemoteException;
	public int constant_KILStatusBreakpoint() throws RemoteException;
	public int constant_KILStatusDebugBreak() throws RemoteException;
	public int constant_KILStatusKill() throws RemoteException;
	public int constant_KILStatusUserBreak() throws RemoteException;
	public int constant_KILStatusYield() throws RemoteException;

	/**
	 * Value-type codes are also server-defined ints, the same type that type(long) returns, so a
	 * handle's kind is found by comparing against these results.
	 */
	public int constant_KOSValueTypeList() throws RemoteException;
	public int constant_KOSValueTypeAssoc() throws RemoteException;
	public int constant_KOSValueTypeScript() throws RemoteException;
	public int constant_KOSValueTypeObjRef() throws RemoteException;
	public int constant_KOSValueTypeUndefined() throws RemoteException;
	public int constant_KOSValueTypeFrame() throws RemoteException;
	public int constant_KOSValueTypeString() throws RemoteException;
	public int constant_KOSValueTypeXlate() throws RemoteException;
	public int constant_KOSValueTypeOTRow() throws RemoteException;
	public int constant_KOSValueTypeOTTable() throws RemoteException;


	public void release() throws RemoteException;

	/**
	 * Arguments travel as an array of long handles rather than Java objects, so each must exist on
	 * the VM side first, for example made with stringToValue.
	 */
	public long runScript(long programPtr, long[] argsPtr, boolean wait) throws RemoteException;

	public long callBuiltin(String name, String signature, long[] argsPtr) throws RemoteException;

	/**
	 * Calls below that take an int stack frame select among the frames that nFrames counts.
	 */
	public int nFrames() throws RemoteException;

	public String getSourceOSpaceName(int stackFrame) throws RemoteException;
	public long getSourceObjectID(int stackFrame) throws RemoteException;
	public String getFeatureName(int stackFrame) throws RemoteException;
	public String getFrameName(int stackFrame) throws RemoteException;
	public int getLineNumber(int stackFrame) throws RemoteException;
	public String getSource(int stackFrame) throws RemoteException;
	public SourceRefInfo getSourceRefInfo(int stackFrame) throws RemoteException;

	public long getThis(int stackFrame) throws RemoteException;

	/**
	 * Each returns a FrameVariableTable, which numbers variables from 1 and pairs each name with a
	 * long value handle.
	 */
	public FrameVariableTable getArgs(int stackFrame) throws RemoteException;
	public FrameVariableTable getLocals(int stackFrame) throws RemoteException;
	public FrameVariableTable getRegisters(int stackFrame) throws RemoteException;

	public int in() throws RemoteException;
	public int step() throws RemoteException;
	public int out() throws RemoteException;
	public int resume() throws RemoteException;

	/**
	 * A breakpoint is addressed either by OSpace name, object ID, feature and line, or by a script
	 * handle and line; the enable flag gives the state to set.
	 */
	public int toggleBreakpoint(String osSpaceName, long objectID, String feature, int lineNumber, boolean enable) throws RemoteException;
	public int toggleBreakpoint(long scriptPtr, int lineNumber, boolean enable) throws RemoteException;
	public int getNextBreakpointLine(String osSpaceName, long objectID, String feature, int lineNumber) throws RemoteException;
	public int getNextBreakpointLine(long scriptPtr, int lineNumber) throws RemoteException;

	/**
	 * These read a long handle: type returns its kind code, while displayString and valueToString
	 * turn it into text.
	 */
	public int type(long ptr) throws RemoteException;
	public String className(long ptr) throws RemoteException;
	public String displayString(long ptr) throws RemoteException;
	public String displayString(String str) throws RemoteException;
	public String valueToString(long fValuePtr) throws RemoteException;
	/**
	 * stringToValue goes the other way, from source text to a handle; KOSValueUtils passes it
	 * quoted strings and object IDs.
	 */
	public long stringToValue(String str) throws RemoteException;
	public int length(long ptr) throws RemoteException;
	public long instance(long ptr) throws RemoteException;
	/**
	 * The returned AssocDTO keeps each key and value as a long handle, with only a display string
	 * resolved for the key.
	 */
	public AssocDTO getAssoc(long assocPtr) throws RemoteException;
	public void addAssocItem(long assocPtr, long keyPtr, String valueString) throws RemoteException;
	public Object[][] getFrameParents(long framePtr) throws RemoteException;
	public Object[][] getFrameSlots(long framePtr) throws RemoteException;
	public long[] getListValues(long listPtr) throws RemoteException;
	/**
	 * expression is a String here, as are the row and entry values in the two OTRow and OTTable
	 * setters below.
	 */
	public void setListValue(long listPtr, int index, String expression) throws RemoteException;
	public Object[][] getObjRefFeatures(long objRefPtr) throws RemoteException;
	public Object[][] getOTRowEntries(long rowPtr) throws RemoteException;
	public void setOTRowEntry(long rowPtr, int index, String expression) throws RemoteException;
	public long[] getOTTableRows(long tablePtr) throws RemoteException;
	public void setOTTableRow(long tablePtr, int index, String expression) throws RemoteException;

	public long getFeatures(long ptr) throws RemoteException;
	/**
	 * The dot calls also throw OScriptVMException, so a failure inside the VM reaches the caller
	 * as a checked exception distinct from RemoteException.
	 */
	public long dotValueGet(long object, long feature) throws OScriptVMException, RemoteException;
	public int dotValuePut(long object, long feature, long valuePtr) throws OScriptVMException, RemoteException;

	public String getErrorMessage(int errorNumber) throws RemoteException;

	public void deleteValues(long[] valuePtrPtr) throws RemoteException;

	public void setSuspended(boolean suspended) throws RemoteException;
	public void setTerminated(boolean terminated) throws RemoteException;

	public void exit() throws RemoteException;

	/**
	 * getAppGlobalValue returns a handle instead of text; pass it to valueToString or
	 * displayString for the string form.
	 */
	@Deprecated
	public String getAppGlobalValueAsString(String name) throws RemoteException;
	public long getAppGlobalValue(String name) throws RemoteException;
	public long getThreadGlobalValue(String name) throws RemoteException;

	/**
	 * The handler is itself a Remote object, so its error, warning and compiled callbacks are
	 * remote calls back to the process that passed it.
	 */
	public long compileScript(String source, String sourceRef, CompilerListener handler) throws RemoteException;
	public long compileWeblingo(long compileScript, String webLingoPath, CompilerListener handler) throws RemoteException;

	/**
	 * digestPtr is the kind of handle that newDigest creates and freeDigest releases, and
	 * parseTree uses it too.
	 */
	public long compileObject(String fileName, long objectID, long digestPtr, CompilerListener handler) throws RemoteException;

	public int createOSpace(String path) throws RemoteException;
	public OSpaceDTO openOSpace(String path, boolean readOnly) throws RemoteException;
	public int saveOSpace(long rootObjectID) throws RemoteException;
	public OSpaceDTO getOSpace(String ospaceName) throws RemoteException;
	public void lockUnlockOSpace(String file, boolean lockFile) throws RemoteException;
	public void closeOSpace(String file) throws RemoteException, OScriptVMException;
	public OSpaceObjectDTO createOSpaceObject(long parent, String name)throws RemoteException;
	public boolean deleteOSpaceObject(long objectID) throws RemoteException;
	public OSpaceObjectDTO getOSpaceObject(long IDPtr)throws RemoteException;
	public OSpaceObjectDTO getRootOSpaceObject(String osSpaceName) throws RemoteException;
	public OSpaceObjectDTO createOSpaceOrphan(long inheritedParentID, long rootObjectID, String objectName ) throws RemoteException;
	public OSpaceObjectDTO OSNewTemp(long objectID) throws RemoteException;
	public String[] listOpenOSpaces() throws RemoteException;
	public OSpaceObjectDTO[] listOrphans(String name)throws RemoteException;
	public OSpaceObjectDTO[] listChildren(long ID)throws RemoteException;
	/**
	 * Each FeatureDTO carries its value as text, and its toString turns newlines into dots and
	 * caps the value at 50 characters.
	 */
	public FeatureDTO[] listFeatures(long ID, boolean s, int mask)throws RemoteException;

	/**
	 * Globals are listed as name-to-handle maps; a single one is fetched with getAppGlobalValue or
	 * getThreadGlobalValue.
	 */
	public Map<String,Long> listGlobals()throws RemoteException;
	public Map<String,Long> listThreadGlobals() throws RemoteException;

	public FeatureDTO createFeature(long ID, String name, String script)throws RemoteException;
	public boolean deleteFeature(long ID, String name)throws RemoteException;
	public boolean renameFeature(long ID, String oldName, String newName)throws RemoteException;

	public void renameObject(long handlePtr, String newName) throws RemoteException, OScriptVMException;

	public FeatureDTO getFeature(long ID, String name) throws RemoteException;
	public long getFeatureValue(long ID, String name) throws RemoteException;
	public String exportFeatureValue(long ID, String name) throws RemoteException;

	public int setFeature(long objectID, String featureName, String value) throws RemoteException;
	public int setStringFeature(long objectID, String featureName, String value) throws RemoteException;
	public void clearFeature(long ID, String name) throws RemoteException;

	/**
	 * The new value is given as an expression string, like setListValue, rather than as a handle;
	 * failures inside the VM surface as OScriptVMException.
	 */
	public void setArgument(int frameID, int argNumber, String expression)throws RemoteException, OScriptVMException;
	public void setLocalVariable(int frameID, int localNumber, String expression)throws RemoteException, OScriptVMException;

	public String getScriptSource(long objectID, String scriptName) throws RemoteException, OScriptVMException;
	public void setScriptSource(long objectID, String scriptName, String scriptStr) throws RemoteException, OScriptVMException;

	/**
	 * runScriptFeature names the script by object ID and feature instead of a program handle, and
	 * returns an int where runScript returns a long.
	 */
	public int runScriptFeature(long objectID, String featureName, long[] argsPtr, boolean wait) throws RemoteException;
	public long importObject(String url, String oscriptFile, String m2File, String name) throws RemoteException;
	public String[] listOpenProperties()throws RemoteException;

	public String parseObject(String source, CompilerListener handler ) throws RemoteException;
	public long getObjectByName(String ospace, String name) throws RemoteException;
	public String getObjectName(long idPtr) throws RemoteException;
	public void setObjectName(long idPtr, String name) throws RemoteException;

	/**
	 * A digest from newDigest is passed to parseTree and compileObject and released through
	 * freeDigest.
	 */
	public long newDigest() throws RemoteException;
	public void freeDigest(long digestPtr) throws RemoteException;
	public long parseTree(String ospaceName, String baseDir, long digestPtr, CompilerListener handler) throws RemoteException;
	/**
	 * getFilename, compileOLL and freeOLLBuilder share one builder handle, which freeOLLBuilder
	 * releases.
	 */
	public String getFilename(String objectName, long builderPtr) throws RemoteException;

	public boolean compileOLL(String filename, long builderPtr, CompilerListener handler) throws RemoteException;

	public String getConfigFile() throws RemoteException;

	public void freeOLLBuilder(long builderPtr) throws RemoteException;

	public void kill() throws RemoteException;
	public boolean hasCapability(String cap) throws RemoteException;
	public String[] getCapabilities() throws RemoteException;

	public void setOnOpenOSpaceCallback(OpenOSpaceCallback cb) throws RemoteException;
	public void setPreOpenOSpaceCallback(PreOSpaceCallback cb) throws RemoteException;

}
