/*
 * Wraps a remote OScript VM for the debugger so that most calls log a RemoteException instead of
 * throwing it. On such a failure a method asks VMRegistry to check the VM's vitality, logs through
 * OclipsePlugin, and returns a fallback: null for objects, strings and arrays, -1 for numeric
 * results. The constructor fetches the VM's KIL status and KOSValue type constants once and caches
 * them in fields, which the constant_ accessors return without a remote call. resume and kill let
 * RemoteException propagate. deleteValue only records the value locally.
 */
package com.weldero.oclipse.debug;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.SourceRefInfo;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the DebugVM with exception handling.
 */
public final class DebugVMWrapper
{
	/**
	 * Constants
	 */
	private int KIL_STATUS_RETURN;
	/**
	 * Each constant field is written only by the constructor and read only by its matching
	 * accessor.
	 */
	private int KIL_STATUS_BREAKPOINT;
	private int KIL_STATUS_DEBUGBREAK;
	private int KIL_STATUS_KILL;
	private int KIL_STATUS_USER_BREAK;
	private int KIL_STATUS_YIELD;
	private int KOSVALUE_TYPE_ASSOC;
	private int KOSVALUE_TYPE_FRAME;
	private int KOSVALUE_TYPE_LIST;
	private int KOSVALUE_TYPE_OBJREF;
	private int KOSVALUE_TYPE_OTROW;
	private int KOSVALUE_TYPE_OTTABLE;
	private int KOSVALUE_TYPE_SCRIPT;
	private int KOSVALUE_TYPE_STRING;
	private int KOSVALUE_TYPE_UNDEFINED;
	private int KOSVALUE_TYPE_XLATE;
	
	/**
	 * Every delegating method below goes through this one VM reference, which is fixed at
	 * construction.
	 */
	private IOScriptVM fRemoteVM;
	
	/**
	 * deleteValue adds values here instead of calling the VM. The list is synchronized so that
	 * adds from several threads do not corrupt it.
	 */
	private List<Long> fOutOfScopeValues = Collections.synchronizedList(new ArrayList<Long>());
		
	/**
	 * Caches the constants defined by the VM.
	 */	
	public DebugVMWrapper(IOScriptVM remoteVM, IOScriptProcess process)
	{
		fRemoteVM = remoteVM;
		// All sixteen constants are fetched in one try block. If a call throws RemoteException,
		// that field and every later one keep Java's default of 0, and construction still
		// completes after the failure is checked and logged.
		try
		{
			KIL_STATUS_RETURN = fRemoteVM.constant_KILStatusReturn();
			KIL_STATUS_BREAKPOINT = fRemoteVM.constant_KILStatusBreakpoint();
			KIL_STATUS_DEBUGBREAK = fRemoteVM.constant_KILStatusDebugBreak();
			KIL_STATUS_KILL = fRemoteVM.constant_KILStatusKill();
			KIL_STATUS_USER_BREAK = fRemoteVM.constant_KILStatusUserBreak();
			KIL_STATUS_YIELD = fRemoteVM.constant_KILStatusYield();
			KOSVALUE_TYPE_ASSOC = fRemoteVM.constant_KOSValueTypeAssoc();
			KOSVALUE_TYPE_FRAME = fRemoteVM.constant_KOSValueTypeFrame();
			KOSVALUE_TYPE_LIST = fRemoteVM.constant_KOSValueTypeList();
			KOSVALUE_TYPE_OBJREF = fRemoteVM.constant_KOSValueTypeObjRef();
			KOSVALUE_TYPE_OTROW = fRemoteVM.constant_KOSValueTypeOTRow();
			KOSVALUE_TYPE_OTTABLE = fRemoteVM.constant_KOSValueTypeOTTable();
			KOSVALUE_TYPE_SCRIPT = fRemoteVM.constant_KOSValueTypeScript();
			KOSVALUE_TYPE_STRING = fRemoteVM.constant_KOSValueTypeString();
			KOSVALUE_TYPE_UNDEFINED = fRemoteVM.constant_KOSValueTypeUndefined();
			KOSVALUE_TYPE_XLATE = fRemoteVM.constant_KOSValueTypeXlate();
		}
		catch (RemoteException ex)
		{
			// Same failure handling as the other wrappers: first the registry checks whether the
			// VM is still alive, then the exception is logged and not rethrown.
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
	}
	
	/**
	 * Returns the cached value with no remote call. It is 0 if the constructor's fetch failed
	 * before reaching this constant.
	 */
	public int constant_KIL_STATUS_BREAKPOINT()
	{
		return KIL_STATUS_BREAKPOINT;
	}
	
	public int constant_KIL_STATUS_DEBUGBREAK()
	{
		return KIL_STATUS_DEBUGBREAK;
	}
	
	public int constant_KIL_STATUS_KILL()
	{
		return KIL_STATUS_KILL;
	}
	
	public int constant_KIL_STATUS_RETURN()
	{
		return KIL_STATUS_RETURN;
	}
	
	public int constant_KIL_STATUS_USER_BREAK()
	{
		return KIL_STATUS_USER_BREAK;
	}
	
	public int constant_KIL_STATUS_YIELD()
	{
		return KIL_STATUS_YIELD;
	}
	
	public int constant_KOSVALUE_TYPE_ASSOC()
	{
		return KOSVALUE_TYPE_ASSOC;
	}
	
	public int constant_KOSVALUE_TYPE_FRAME()
	{
		return KOSVALUE_TYPE_FRAME;
	}
	
	public int constant_KOSVALUE_TYPE_LIST()
	{
		return KOSVALUE_TYPE_LIST;
	}
	
	public int constant_KOSVALUE_TYPE_OBJREF()
	{
		return KOSVALUE_TYPE_OBJREF;
	}
	
	public int constant_KOSVALUE_TYPE_OTROW()
	{
		return KOSVALUE_TYPE_OTROW;
	}
	
	public int constant_KOSVALUE_TYPE_OTTABLE()
	{
		return KOSVALUE_TYPE_OTTABLE;
	}
	
	public int constant_KOSVALUE_TYPE_SCRIPT()
	{
		return KOSVALUE_TYPE_SCRIPT;
	}
	
	public int constant_KOSVALUE_TYPE_STRING()
	{
		return KOSVALUE_TYPE_STRING;
	}
	
	public int constant_KOSVALUE_TYPE_UNDEFINED()
	{
		return KOSVALUE_TYPE_UNDEFINED;
	}
	
	public int constant_KOSVALUE_TYPE_XLATE()
	{
		return KOSVALUE_TYPE_XLATE;
	}
	
	/**
	 * Returns the class name of the value.
	 */
	public String className(long value)
	{
		// Stays null if the remote call fails, so callers must handle a null class name.
		String retval = null;
		try
		{
			retval = fRemoteVM.className(value);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the display string.
	 */
	public String displayString(long value)
	{
		String retval = null;
		try
		{
			retval = fRemoteVM.displayString(value);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the name of the feature for the specified frame ID.
	 */
	public String getFeatureName(int frameID)
	{
		String retval = null;
		try
		{
			retval = fRemoteVM.getFeatureName(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the name of the stack frame.
	 */
	public String getFrameName(int frameID)
	{
		String retval = null;
		try
		{
			retval = fRemoteVM.getFrameName(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the parent frames of the specified frame.
	 */
	public Object[][] getFrameParents(long framePtr)
	{
		// Null on remote failure, so callers must check the result before indexing its rows.
		Object[][] retval = null;
		try
		{
			retval = fRemoteVM.getFrameParents(framePtr);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the slots and values for the specified frame.
	 */
	public Object[][] getFrameSlots(long framePtr)
	{
		Object[][] retval = null;
		try
		{
			retval = fRemoteVM.getFrameSlots(framePtr);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the line number for the specified frame.
	 */
	public int getLineNumber(int frameID)
	{
		// -1 is returned when the remote call fails, which lets callers tell an unreadable line
		// from a real one.
		int retval = -1;
		try
		{
			retval = fRemoteVM.getLineNumber(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the list of values.
	 */
	public long[] getListValues(long list)
	{
		// Null on failure instead of an empty array, so callers must null-check before iterating.
		long[] retval = null;
		try
		{
			retval = fRemoteVM.getListValues(list);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the features of an object reference.
	 */
	public Object[][] getObjRefFeatures(long objRef)
	{
		Object[][] retval = null;
		try
		{
			retval = fRemoteVM.getObjRefFeatures(objRef);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the list columns of an OTRow.
	 */
	public Object[][] getOTRowEntries(long row)
	{
		Object[][] retval = null;
		try
		{
			retval = fRemoteVM.getOTRowEntries(row);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	public long[] getOTTableRows(long table)
	{
		long[] retval = null;
		try
		{
			retval = fRemoteVM.getOTTableRows( table );
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the source of the specified stack frame.
	 */
	public String getSource(int frameID)
	{
		String retval = null;
		try
		{
			retval = fRemoteVM.getSource(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	public SourceRefInfo getSourceRefInfo(int frameID)
	{
		SourceRefInfo retval = null;
		try
		{
			retval = fRemoteVM.getSourceRefInfo(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the source object ID of the object in which
	 * the suspended stack frame exists.
	 */
	public long getSourceObjectID(int frameID)
	{
		// Falls back to -1 when the remote call fails.
		long retval = -1;
		try
		{
			retval = fRemoteVM.getSourceObjectID(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Returns the source name of the object in which
	 * the suspended stack frame exists.
	 */
	public String getSourceOSpaceName(int frameID)
	{
		String retval = null;
		try
		{
			retval = fRemoteVM.getSourceOSpaceName(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Gets the object that is being "this" right now.
	 */
	public long getThis(int frameID) 
	{
		// Falls back to -1 when the remote call fails.
		long retval = -1;
		try
		{
			retval = fRemoteVM.getThis(frameID);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Step into
	 */
	public int in()
	{
		// Returns the VM's result for a step-into, or -1 if the remote call failed.
		int retval = -1;
		try
		{
			retval = fRemoteVM.in();
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	// must be an OSpace value
	public long instance(long value)
	{
		long retval = -1;
		try
		{
			retval = fRemoteVM.instance(value);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Must be an OSpace value.
	 */
	public int length(long value)
	{
		int retval = -1;
		try
		{
			retval = fRemoteVM.length(value);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	public int nFrames()
	{
		int retval = -1;
		try
		{
			retval = fRemoteVM.nFrames();
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Step out
	 */
	public int out()
	{
		// Returns the VM's result for a step-out, or -1 if the remote call failed.
		int retval = -1;
		try
		{
			retval = fRemoteVM.out();
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Resumes execution.
	 * @throws RemoteException 
	 */
	public int resume() throws RemoteException
	{
		// Unlike most methods here, a RemoteException propagates, so the caller must handle a lost
		// connection. No vitality check or log is done.
		return fRemoteVM.resume();
	}
	
	/**
	 * Kills the VM.
	 */
	public void kill() throws RemoteException
	{
		// RemoteException propagates to the caller, as in resume, with no vitality check or log.
		fRemoteVM.kill();
	}
	
	/**
	 * Step over
	 */
	public int step()
	{
		// Returns the VM's result for a step-over, or -1 if the remote call failed.
		int retval = -1;
		try 
		{
			retval = fRemoteVM.step();
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Toggles a breakpoint
	 */
	public int toggleBreakpoint(String ospaceName, long objectID, String scriptName, int lineNumber, boolean set)
	{
		int retval = -1;
		try
		{
			// Identifies the breakpoint by OSpace name, object ID, script name and line. The set
			// flag is passed through unchanged.
			retval = fRemoteVM.toggleBreakpoint(ospaceName, objectID, scriptName, lineNumber, set);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Overload that identifies the script by pointer. scriptPtr is unboxed before the call, so a
	 * null Long throws NullPointerException, which is not caught. Returns -1 on remote failure.
	 */
	public int toggleBreakpoint(Long scriptPtr, int line, boolean set) 
	{
		try
		{
			return fRemoteVM.toggleBreakpoint(scriptPtr.longValue(), line, set);
		}
		catch (RemoteException e)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(e);
		}
		
		return -1;
	}
	
	/**
	 * must be an OSpace value
	 */
	public int type(long value)
	{
		int retval = -1;
		try
		{
			// The value must be an OSpace value. -1 is returned on remote failure.
			retval = fRemoteVM.type(value);
		}
		catch(RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	/**
	 * Marks the value as obsolete/out-of-scope.
	 */
	public void deleteValue(long value)
	{
		// The long is autoboxed into the list. Nothing is sent to the VM here.
		this.fOutOfScopeValues.add(value);
	}
	
	public String getErrorMessage(int errorID)
	{
		String retval = null;
		try
		{
			// ConnectException is a subclass of RemoteException, so Java requires it to be caught
			// first. It is dropped without a vitality check or log, while other RemoteExceptions
			// get the usual handling; both leave the result null.
			retval = fRemoteVM.getErrorMessage(errorID);
		}
		catch (ConnectException ce)
		{
			// Connection refused; ignored.
		}
		catch (RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
		return retval;
	}
	
	public void setSuspended(boolean b)
	{
		try
		{
			// A failure here leaves the remote suspended flag unchanged, and the caller is not
			// told.
			fRemoteVM.setSuspended(b);
		}
		catch (RemoteException ex)
		{
			VMRegistry.getInstance().checkVitality(fRemoteVM);
			OclipsePlugin.log(ex);
		}
	}
	
	public void setTerminated(boolean b)
	{
		try
		{
			// Every RemoteException is ignored here, with no vitality check and no log.
			fRemoteVM.setTerminated(b);
		}
		catch (RemoteException e)
		{
			// Ignored.
		}
		
	}
	
	public IOScriptVM getRemoteVM()
	{
		// Callers that use the raw VM get RemoteException directly, without this class's logging
		// and fallbacks.
		return fRemoteVM;
	}
}
