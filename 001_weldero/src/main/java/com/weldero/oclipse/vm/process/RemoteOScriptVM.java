/*
 * Makes an in-process script VM callable over Java RMI by holding an OScriptVM and forwarding each
 * remote call to it, mostly unchanged. Before forwarding, many calls treat a zero value handle as
 * null, log it and throw NullPointerException instead of reaching the VM. A few read calls and
 * deleteValues run on a fresh single-thread executor with a five-second limit, and any timeout or
 * failure there becomes a logged RemoteException. Array results are reshaped into Object[][] rows.
 * Capabilities are fetched once and cached, and the cached list decides whether breakpoint calls
 * use 64-bit or int object IDs.
 */
package com.weldero.oclipse.vm.process;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.vm.OpenOSpaceCallback;
import com.weldero.oclipse.vm.PreOSpaceCallback;
import com.weldero.oscript.AssocDTO;
import com.weldero.oscript.CompilerListener;
import com.weldero.oscript.FeatureDTO;
import com.weldero.oscript.FrameVariableTable;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.OScriptVM;
import com.weldero.oscript.OScriptVMException;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.OSpaceObjectDTO;
import com.weldero.oscript.SourceRefInfo;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteOScriptVM extends UnicastRemoteObject implements IOScriptVM
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set only through setSuspended by the caller; nothing in this class changes it when the VM
	 * steps or resumes.
	 */
	private boolean fIsSuspended = false;

	private boolean fIsTerminated = false;

	/**
	 * The VM that every forwarding method calls; this class adds checks, time limits and reshaping
	 * but does not hold VM state itself.
	 */
	private OScriptVM fVM;

	/**
	 * Read only by getConfigFile, for its configFile field.
	 */
	private RemoteOScriptVMProcess fVMProcess;

	/**
	 * Null until the first getCapabilities or hasCapability call fills it; it is not refreshed
	 * afterwards.
	 */
	private String[] capabilities = null;

	/**
	 * Zero is the null handle throughout this class; this overload supplies the generic message.
	 */
	private void checkNullKOSValue(long value)
	{
		checkNullKOSValue(value, "Null KOSValue detected."); //$NON-NLS-1$
	}

	/**
	 * The exception is logged through the process log before it is thrown, so the rejected call is
	 * recorded there as well as reaching the caller as an unchecked exception.
	 */
	private void checkNullKOSValue(long value, String message)
	{
		if (value == 0)
		{
			NullPointerException boom = new NullPointerException(message);
			RemoteOScriptVMProcess.log(boom);
			throw boom;
		}
	}

	/**
	 * Each constant_ method returns one of OScriptVM's static codes, so a remote client gets the
	 * KIL status and KOSValue type values through the interface instead of from the class.
	 */
	public int constant_KILStatusReturn() throws java.rmi.RemoteException
	{
		return OScriptVM.KIL_STATUS_RETURN;
	}

	public int constant_KILStatusBreakpoint() throws java.rmi.RemoteException
	{
		return OScriptVM.KIL_STATUS_BREAKPOINT;
	}

	public int constant_KILStatusDebugBreak() throws java.rmi.RemoteException
	{
		return OScriptVM.KIL_STATUS_DEBUGBREAK;
	}

	public int constant_KILStatusKill() throws java.rmi.RemoteException
	{
		return OScriptVM.KIL_STATUS_KILL;
	}

	public int constant_KILStatusUserBreak() throws java.rmi.RemoteException
	{
		return OScriptVM.KIL_STATUS_USER_BREAK;
	}

	public int constant_KILStatusYield() throws java.rmi.RemoteException
	{
		return OScriptVM.KIL_STATUS_YIELD;
	}

	public int constant_KOSValueTypeAssoc() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_ASSOC;
	}

	public int constant_KOSValueTypeFrame() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_FRAME;
	}

	public int constant_KOSValueTypeList() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_LIST;
	}

	public int constant_KOSValueTypeObjRef() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_OBJREF;
	}

	public int constant_KOSValueTypeOTRow() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_OTROW;
	}

	public int constant_KOSValueTypeOTTable() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_OTTABLE;
	}

	public int constant_KOSValueTypeScript() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_SCRIPT;
	}

	public int constant_KOSValueTypeString() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_STRING;
	}

	public int constant_KOSValueTypeUndefined() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_UNDEFINED;
	}

	public int constant_KOSValueTypeXlate() throws java.rmi.RemoteException
	{
		return OScriptVM.KOSVALUE_TYPE_XLATE;
	}

	/**
	 * The UnicastRemoteObject constructor exports this object for remote calls, which is why
	 * construction can throw RemoteException.
	 */
	public RemoteOScriptVM(OScriptVM vm, RemoteOScriptVMProcess vmprocess) throws RemoteException
	{
		super();
		fVM = vm;
		fVMProcess = vmprocess;
	}

	public void release() throws RemoteException
	{
		fVM.release();
	}

	/**
	 * The script and every argument are checked before the VM is called, so a zero anywhere throws
	 * and nothing runs; a null arguments array fails in the loop.
	 */
	public long runScript(long script, long[] arguments, boolean breakOnEntry) throws RemoteException
	{
		checkNullKOSValue(script);
		for (long value : arguments)
		{
			checkNullKOSValue(value);
		}
		return fVM.runScript(script, arguments, breakOnEntry);
	}

	/**
	 * Only the argument handles are checked; the class and method names go to the VM as given.
	 */
	public long callBuiltin(String className, String methodName, long[] arguments) throws RemoteException
	{
		for (long value : arguments)
		{
			checkNullKOSValue(value);
		}
		return fVM.callBuiltin(className, methodName, arguments);
	}

	public int nFrames() throws RemoteException
	{
		return fVM.nFrames();
	}

	public String getSourceOSpaceName(int frameID) throws RemoteException
	{
		return fVM.getSourceOSpaceName(frameID);
	}

	public long getSourceObjectID(int frameID) throws RemoteException
	{
		return fVM.getSourceObjectID(frameID);
	}

	public String getFeatureName(int frameID) throws RemoteException
	{
		return fVM.getFeatureName(frameID);
	}

	public String getFrameName(int frameID) throws RemoteException
	{
		return fVM.getFrameName(frameID);
	}

	public int getLineNumber(int frameID) throws RemoteException
	{
		return fVM.getLineNumber(frameID);
	}

	public String getSource(int frameID) throws RemoteException
	{
		return fVM.getSource(frameID);
	}

	/**
	 * The wrapper's result is read as a two-element array, source then reference; a null result
	 * gives an empty SourceRefInfo rather than an error.
	 */
	@Override
	public SourceRefInfo getSourceRefInfo(final int frameID) throws RemoteException
	{
		SourceRefInfo sourceRefInfo;
		String[] result = getSourceRefInfoWrapper(frameID);
		if (result != null)
			sourceRefInfo = new SourceRefInfo(result[0], result[1]);
		else
			sourceRefInfo = new SourceRefInfo();
		return sourceRefInfo;
	}

	/**
	 * Every timed wrapper in this class follows this shape: a new executor per call, submit the VM
	 * call, wait up to five seconds, then shut the executor down. On timeout the task is cancelled
	 * with interruption before the error is raised. Because logAndThrowRemoteException always
	 * throws, the final return is reached only on success.
	 */
	private String[] getSourceRefInfoWrapper(final int frameID) throws RemoteException
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String[]> future = null;
		String[] toReturn = null;

		try
		{

			Callable<String[]> toRun = new Callable<String[]>()
			{

				@Override
				public String[] call() throws Exception
				{
					return fVM.getSourceRefInfo(frameID);
				}
			};

			future = executor.submit(toRun);
			toReturn = future.get(5, TimeUnit.SECONDS);

		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("getSourceRefInfo", Integer.toString(frameID), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("getSourceRefInfo", Integer.toString(frameID), t); //$NON-NLS-1$
		}
		finally
		{
			// Runs on success and failure alike, so each call's worker thread is released and no
			// executor outlives the call.
			executor.shutdownNow();
		}

		return toReturn;
	}

	public void setArgument(int frameID, int argNumber, String expression) throws RemoteException,
			OScriptVMException
	{
		fVM.setArgument(frameID, argNumber, expression);
	}

	public void setLocalVariable(int frameID, int localNumber, String expression) throws RemoteException,
			OScriptVMException
	{
		fVM.setLocalVariable(frameID, localNumber, expression);
	}

	public long getThis(final int frameID) throws RemoteException
	{
		return fVM.getThis(frameID);
	}

	/**
	 * The argument table is fetched under the time limit, then each entry is cast to an Object[]
	 * row for FrameVariableTable.
	 */
	public FrameVariableTable getArgs(int frameID) throws RemoteException
	{
		return new FrameVariableTable(to2DArray(getArgsWrapper(frameID)));
	}

	private Object[] getArgsWrapper(final int frameID) throws RemoteException
	{
		Object[] toReturn = null;
		Future<Object[][]> future = null;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		try
		{
			Callable<Object[][]> toRun = new Callable<Object[][]>()
			{

				@Override
				public Object[][] call() throws Exception
				{
					return fVM.getArgs(frameID);
				}
			};

			future = executor.submit(toRun);
			toReturn = future.get(5, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("getArgs", Integer.toString(frameID), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("getArgs", Integer.toString(frameID), t); //$NON-NLS-1$
		}
		finally
		{
			executor.shutdownNow();
		}

		return toReturn;
	}

	/**
	 * Unlike getArgs, locals and registers are fetched without a time limit.
	 */
	public FrameVariableTable getLocals(int frameID) throws RemoteException
	{
		return new FrameVariableTable(to2DArray(fVM.getLocals(frameID)));
	}

	public FrameVariableTable getRegisters(int frameID) throws RemoteException
	{
		return new FrameVariableTable(to2DArray(fVM.getRegisters(frameID)));
	}

	public int in() throws RemoteException
	{
		return fVM.in();
	}

	public int step() throws RemoteException
	{
		return fVM.step();
	}

	public int out() throws RemoteException
	{
		return fVM.out();
	}

	public int resume() throws RemoteException
	{
		return fVM.resume();
	}

	/**
	 * If the VM reports OBJECT_ID_64, the full long ID is passed. Otherwise the cast keeps only
	 * the low 32 bits: for example 4294967297 (two to the 32nd plus one) becomes 1, so IDs must
	 * fit in an int on such VMs.
	 */
	public int toggleBreakpoint(String ospaceName, long objectID, String scriptName, int lineNumber, boolean set)
			throws RemoteException
	{
		if (hasCapability("OBJECT_ID_64")) //$NON-NLS-1$
			return fVM.toggleBreakpointLong(ospaceName, objectID, scriptName, lineNumber, set);
		else
			return fVM.toggleBreakpoint(ospaceName, (int) objectID, scriptName, lineNumber, set);
	}

	/**
	 * This overload takes a script handle, so zero is rejected before the VM sees it.
	 */
	public int toggleBreakpoint(long script, int lineNumber, boolean set) throws RemoteException
	{
		checkNullKOSValue(script);
		return fVM.toggleBreakpoint(script, lineNumber, set);
	}

	public long compileScript(String source, String sourceRef, CompilerListener listener) throws RemoteException
	{
		return fVM.compileScript(source, sourceRef, listener);
	}

	public long compileWeblingo(long compileScript, String webLingoPath, CompilerListener listener)
			throws RemoteException
	{
		checkNullKOSValue(compileScript);
		return fVM.compileWeblingo(compileScript, webLingoPath, listener);
	}

	public long compileObject(String fileName, long objectID, long digestPtr, CompilerListener listener)
			throws RemoteException
	{
		return fVM.compileObject(fileName, objectID, digestPtr, listener);
	}

	/**
	 * Unlike most handle methods, zero is answered here with type 0 and no exception, and the VM
	 * is not called.
	 */
	public int type(long value) throws RemoteException
	{
		if (value == 0)
		{
			return 0;
		}
		return fVM.type(value);
	}

	public String className(long value) throws RemoteException
	{
		return fVM.className(value);
	}

	public String displayString(long value) throws RemoteException
	{
		return fVM.displayString(value);
	}

	/**
	 * The string form is routed to the VM's displayString2, not to the long overload.
	 */
	public String displayString(String valueAsString) throws RemoteException
	{
		return fVM.displayString2(valueAsString);
	}

	public String valueToString(long value) throws RemoteException
	{
		checkNullKOSValue(value);
		return fVM.valueToString(value);
	}

	/**
	 * Null is rejected here, logged and thrown, before the VM sees it.
	 */
	public long stringToValue(String valueStr) throws RemoteException
	{
		if (valueStr == null)
		{
			NullPointerException boom = new NullPointerException("Attempting to pass null to stringToValue."); //$NON-NLS-1$
			RemoteOScriptVMProcess.log(boom);
			throw boom;
		}
		return fVM.stringToValue(valueStr);
	}

	/**
	 * The handle is checked before the timed call, so a zero throws NullPointerException rather
	 * than RemoteException.
	 */
	public int length(final long value) throws RemoteException
	{
		checkNullKOSValue(value);
		return lengthWrapper(value);
	}

	private int lengthWrapper(final long value) throws RemoteException
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Integer> future = null;
		int toReturn = 0;

		try
		{

			Callable<Integer> toRun = new Callable<Integer>()
			{

				@Override
				public Integer call() throws Exception
				{
					return fVM.length(value);
				}
			};

			future = executor.submit(toRun);
			// If the VM hands back a null Integer, intValue throws inside the try and the
			// Throwable branch turns it into a RemoteException.
			toReturn = future.get(5, TimeUnit.SECONDS).intValue();

		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("length", Long.toString(value), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("length", Long.toString(value), t); //$NON-NLS-1$
		}
		finally
		{
			executor.shutdownNow();
		}

		return toReturn;
	}

	public long instance(long value) throws RemoteException
	{
		checkNullKOSValue(value);
		return fVM.instance(value);
	}

	public AssocDTO getAssoc(long assoc) throws RemoteException
	{
		checkNullKOSValue(assoc);
		return fVM.getAssoc(assoc);
	}

	/**
	 * Each handle gets its own message so the log shows which one was zero; the expression is
	 * passed on unchecked.
	 */
	public void addAssocItem(final long assocPtr, final long keyPtr, String expression) throws RemoteException
	{
		checkNullKOSValue(assocPtr, "addAssocItem: assoc KOSValue is null."); //$NON-NLS-1$
		checkNullKOSValue(keyPtr, "addAssocItem: key KOSValue is null."); //$NON-NLS-1$
		fVM.addAssocItem(assocPtr, keyPtr, expression);
	}

	/**
	 * Parents and slots come back as flat arrays whose entries are rows, reshaped by to2DArray;
	 * zero handles are rejected first.
	 */
	public Object[][] getFrameParents(long framePtr) throws RemoteException
	{
		checkNullKOSValue(framePtr);
		return to2DArray(fVM.getFrameParents(framePtr));
	}

	public Object[][] getFrameSlots(long framePtr) throws RemoteException
	{
		checkNullKOSValue(framePtr);
		return to2DArray(fVM.getFrameSlots(framePtr));
	}

	public long[] getListValues(long list) throws RemoteException
	{
		checkNullKOSValue(list);
		return fVM.getListValues(list);
	}

	/**
	 * Declares no RemoteException; a zero handle still throws NullPointerException.
	 */
	@Override
	public void setListValue(long listPtr, int listIndex, String expression)
	{
		checkNullKOSValue(listPtr);
		fVM.setListValue(listPtr, listIndex, expression);
	}

	/**
	 * Timed like getArgs, but the object reference is not checked for zero before the VM call.
	 */
	public Object[][] getObjRefFeatures(final long objRef) throws RemoteException
	{
		return to2DArray(getObjRefFeaturesWrapper(objRef));
	}

	private Object[] getObjRefFeaturesWrapper(final long objRef) throws RemoteException
	{
		Future<Object[][]> future = null;
		Object[] toReturn = null;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		try
		{
			Callable<Object[][]> toRun = new Callable<Object[][]>()
			{

				@Override
				public Object[][] call() throws Exception
				{
					return fVM.getObjRefFeatures(objRef);
				}
			};

			future = executor.submit(toRun);
			toReturn = future.get(5, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("getObjRefFeatures", Long.toString(objRef), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("getObjRefFeatures", Long.toString(objRef), t); //$NON-NLS-1$
		}
		finally
		{
			executor.shutdownNow();
		}

		return toReturn;
	}

	public Object[][] getOTRowEntries(long row) throws RemoteException
	{
		checkNullKOSValue(row);
		return to2DArray(fVM.getOTRowEntries(row));
	}

	public void setOTRowEntry(long otRowPtr, int column, String expression) throws OScriptVMException
	{
		checkNullKOSValue(otRowPtr);
		fVM.setOTRowEntry(otRowPtr, column, expression);
	}

	/**
	 * Checked for zero first, then fetched under the five-second limit.
	 */
	public long[] getOTTableRows(final long table) throws RemoteException
	{
		checkNullKOSValue(table);
		return getOTTableRowsWrapper(table);
	}

	private long[] getOTTableRowsWrapper(final long table) throws RemoteException
	{
		Future<long[]> future = null;
		long[] toReturn = null;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		try
		{
			Callable<long[]> toRun = new Callable<long[]>()
			{

				@Override
				public long[] call() throws Exception
				{
					return fVM.getOTTableRows(table);
				}
			};

			future = executor.submit(toRun);
			toReturn = future.get(5, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("getOTTableRows", Long.toString(table), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("getOTTableRows", Long.toString(table), t); //$NON-NLS-1$
		}
		finally
		{
			executor.shutdownNow();
		}

		return toReturn;
	}

	public void setOTTableRow(long otTablePtr, int position, String expression) throws RemoteException
	{
		checkNullKOSValue(otTablePtr);
		fVM.setOTTableRow(otTablePtr, position, expression);
	}

	/**
	 * No zero check; the value is passed straight to the timed call.
	 */
	public long getFeatures(final long object) throws RemoteException
	{
		return getFeaturesWrapper(object);
	}

	private long getFeaturesWrapper(final long object) throws RemoteException
	{
		long toReturn = 0;
		Future<Long> future = null;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		try
		{
			Callable<Long> toRun = new Callable<Long>()
			{

				@Override
				public Long call() throws Exception
				{
					return fVM.getFeatures(object);
				}
			};

			future = executor.submit(toRun);
			// A null Long result fails on longValue and is reported as a RemoteException by the
			// catch below.
			toReturn = future.get(5, TimeUnit.SECONDS).longValue();
		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("getFeatures", Long.toString(object), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("getFeatures", Long.toString(object), t); //$NON-NLS-1$
		}
		finally
		{
			executor.shutdownNow();
		}

		return toReturn;
	}

	/**
	 * Both the object and the feature handle must be non-zero.
	 */
	public long dotValueGet(long object, long feature) throws OScriptVMException
	{
		checkNullKOSValue(object);
		checkNullKOSValue(feature);
		return fVM.dotValueGet(object, feature);
	}

	/**
	 * All three handles are checked in order, so the first zero found decides the message logged.
	 */
	public int dotValuePut(long object, long feature, long featureValue) throws OScriptVMException
	{
		checkNullKOSValue(object);
		checkNullKOSValue(feature);
		checkNullKOSValue(featureValue);
		return fVM.dotValuePut(object, feature, featureValue);
	}

	public void deleteValues(final long[] values) throws RemoteException
	{
		deleteValuesWrapper(values);
	}

	/**
	 * The Callable returns null only because Callable needs a value; waiting on it is what lets a
	 * slow delete time out. Arrays.toString puts every handle into the error text.
	 */
	private void deleteValuesWrapper(final long[] values) throws RemoteException
	{
		Future<String> future = null;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		try
		{
			Callable<String> toRun = new Callable<String>()
			{

				@Override
				public String call() throws Exception
				{
					fVM.deleteValues(values);
					return null;
				}
			};

			future = executor.submit(toRun);
			future.get(5, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			if (future != null)
			{
				future.cancel(true);
			}
			logAndThrowRemoteException("deleteValues", Arrays.toString(values), e); //$NON-NLS-1$
		}
		catch (Throwable t)
		{
			logAndThrowRemoteException("deleteValues", Arrays.toString(values), t); //$NON-NLS-1$
		}
		finally
		{
			executor.shutdownNow();
		}
	}

	public String getErrorMessage(int errorID) throws RemoteException
	{
		return OScriptVM.getErrorMessage(errorID);
	}
	
	/**
	 * Only records the flag for isSuspended; the VM is not paused by this call.
	 */
	public void setSuspended(boolean b) throws RemoteException
	{
		fIsSuspended = b;
	}
	
	public void setTerminated(boolean b) throws RemoteException
	{
		fIsTerminated = b;
	}
	
	/**
	 * Ends the whole JVM that hosts this object and the VM, with status 0.
	 */
	public void exit() throws RemoteException
	{
		Runtime.getRuntime().exit(0);
	}

	public boolean isSuspended()
	{
		return fIsSuspended;
	}
	
	public boolean isTerminated()
	{
		return fIsTerminated;
	}

	public String getAppGlobalValueAsString(String globalName)
	{
		return fVM.getAppGlobalValueAsString(globalName);
	}

	public int createOSpace(String path)
	{
		return fVM.createOSpace(path);
	}

	public OSpaceDTO openOSpace(String path, boolean readOnly)
	{
		return fVM.openOSpace(path, readOnly);
	}

	public int saveOSpace(long rootObjectID) 
	{
		return fVM.saveOSpace(rootObjectID);
	}

	public OSpaceDTO getOSpace(String ospaceName) 
	{
		return fVM.getOSpace(ospaceName);
	}
	
	@Override
	public void lockUnlockOSpace(String ospaceName, boolean locked) throws RemoteException 
	{
		fVM.lockUnlockOspace(ospaceName, locked);
	}

	@Override
	public void closeOSpace(String name) 
	{
		fVM.closeOSpace(name);
	}
	
	public long importObject(String ospaceName, String objectName, String localObjId, String localParentId)
	{
		return fVM.importObject(ospaceName, objectName, localObjId, localParentId);
	}

	public OSpaceObjectDTO createOSpaceObject(long objectID, String objectName)
	{
	    return fVM.createOSpaceObject(objectID, objectName);
	}
	
	public boolean deleteOSpaceObject(long objectID)
	{
	    return fVM.deleteOSpaceObject(objectID);
	}

	public OSpaceObjectDTO getRootOSpaceObject(String ospaceName)
	{
	    return fVM.getRootOSpaceObject(ospaceName);
	}

	public OSpaceObjectDTO getOSpaceObject(long objid)
	{
	    return fVM.getOSpaceObject(objid);
	}

	public OSpaceObjectDTO createOSpaceOrphan(long inheritedParentID, long rootObjectID, String objectName)
	{
	    return fVM.createOSpaceOrphan(inheritedParentID, rootObjectID, objectName);
	}

	public OSpaceObjectDTO[] listOrphans(String ospaceName)
	{
	    return fVM.listOrphans(ospaceName);
	}

	public String[] listOpenOSpaces()
	{
		return fVM.listOpenOSpaces();
	}

	public OSpaceObjectDTO[] listChildren(long objectID)
	{
	    return fVM.listChildren(objectID);
	}

	public FeatureDTO[] listFeatures(long objectID, boolean wantInherited, int valueType)
	{
		return fVM.listFeatures(objectID, wantInherited, valueType);
	}

	public Map<String,Long>listGlobals() throws RemoteException
	{
		return fVM.listGlobals();
	}

	public FeatureDTO createFeature(long objectID, String featureName, String featureValue)
	{
	    return fVM.createFeature(objectID, featureName, featureValue);
	}

	public boolean deleteFeature(long objectID, String featureName)
	{
		return fVM.deleteFeature(objectID, featureName);
	}

	public boolean renameFeature(long objectID, String featureName, String newFeatureName)
	{
		return fVM.renameFeature(objectID, featureName, newFeatureName);
	}
	
	public void renameObject(long objectID, String name) throws OScriptVMException
	{
		fVM.renameObject(objectID, name);
	}

	public FeatureDTO getFeature(long objectID, String featureName)
	{
	    return fVM.getFeature(objectID, featureName);
	}

	public long getFeatureValue(long objectID, String featureName)
	{
	    return fVM.getFeatureValue(objectID, featureName);
	}

	public String exportFeatureValue(long objectID, String featureName)
	{
	    return fVM.exportFeatureValue(objectID, featureName);
	}

	public int setFeature(long objectID, String featureName, String featureValue)
	{
	    return fVM.setFeature(objectID, featureName, featureValue);
	}
	@Override
	public int setStringFeature(long objectID, String featureName, String string)
	{
	    return fVM.setStringFeature(objectID, featureName, string);
	}

	public void clearFeature(long objectID, String featureName)
	{
	    fVM.clearFeature(objectID, featureName);
	}
	
	public void setScriptSource(long objectID, String scriptName, String scriptContents) throws RemoteException
	{
		try 
		{
			// A NUL is appended before encoding as ISO-8859-1, so "ab" is sent as the bytes 0x61
			// 0x62 0x00. Characters outside Latin-1 are replaced by the charset's replacement
			// byte. A null source is passed on as null.
			byte[] isoLatin1Bytes = (scriptContents == null ? null : (scriptContents+'\0').getBytes("ISO-8859-1")); //$NON-NLS-1$
			fVM.setScriptSource(objectID, scriptName, isoLatin1Bytes);
		}
		catch (UnsupportedEncodingException e)
		{
			// Raised only if the platform lacks ISO-8859-1; the cause is kept on the
			// RemoteException.
			throw new RemoteException("Bad encoding type specified", e); //$NON-NLS-1$
		}
	}

	public int runScriptFeature(long objectID, String featureName, long[] arguments, boolean breakOnEntry)
	{
		return fVM.runScriptFeature(objectID, featureName, arguments, breakOnEntry);
	}

	public String getScriptSource(long objectID, String name) throws RemoteException
	{
		return fVM.getScriptSource(objectID, name);
	}

	public String[] listOpenProperties()
	{
		return fVM.listOpenProperties();
	}

	/**
	 * Null input stays null. Otherwise each element must itself be an Object[] or the cast throws
	 * ClassCastException; for example an array of two two-element arrays becomes two rows of two.
	 */
	private Object[][] to2DArray(Object[] result)
	{
		Object[][] retval = null;
		if (result != null)
		{
			retval = new Object[result.length][];
			for (int i=0;i<result.length;i++)
			{
				retval[i] = (Object[])result[i];
			}
			return retval;
		}
		return retval;
	}

	@Override
	public String parseObject(String objectSource, CompilerListener listener) throws RemoteException
	{
		return fVM.parseObject(objectSource, listener);
	}

	@Override
	public long getObjectByName(String ospaceName, String objectName) throws RemoteException
	{
		return fVM.getObjectByName(ospaceName, objectName);
	}

	@Override
	public String getObjectName(long objectID) throws RemoteException
	{
		return fVM.getObjectName(objectID);
	}

	@Override
	public void setObjectName(long objectID, String objectName) throws RemoteException
	{
		fVM.setObjectName(objectID, objectName);
	}

	@Override
	public void kill() throws RemoteException
	{
		fVM.kill();
	}

	@Override
	public long newDigest() throws RemoteException
	{
		return fVM.newDigest();
	}

	@Override
	public void freeDigest(long digestPtr) throws RemoteException
	{
		checkNullKOSValue(digestPtr);
		fVM.freeDigest(digestPtr);
	}

	@Override
	public long parseTree(String ospaceName, String baseDir, long digestPtr, CompilerListener listener) throws RemoteException
	{
		checkNullKOSValue(digestPtr);
		return fVM.parseTree(ospaceName, baseDir, digestPtr, listener);
	}

	@Override
	public String getFilename(String objectName, long builderPtr) throws RemoteException
	{
		checkNullKOSValue(builderPtr);
		return fVM.getFilename(objectName, builderPtr);
	}

	@Override
	public boolean compileOLL(String filename, long builderPtr, CompilerListener listener) throws RemoteException
	{
		checkNullKOSValue(builderPtr);
		return fVM.compileOLL(filename, builderPtr, listener);
	}

	@Override
	public void freeOLLBuilder(long builderPtr) throws RemoteException
	{
		checkNullKOSValue(builderPtr);
		fVM.freeOLLBuilder(builderPtr);
	}

	@Override
	public OSpaceObjectDTO OSNewTemp(long parentID) throws RemoteException
	{
		return fVM.OSNewTemp(parentID);
	}
	
	/**
	 * The first call fills the cache through getCapabilities but answers by asking the VM
	 * directly. Later calls compare the name against the cached list ignoring case, so
	 * "object_id_64" matches "OBJECT_ID_64". If the VM returns null capabilities, the cache stays
	 * empty and every call asks again.
	 */
	@Override
	public boolean hasCapability(String name) throws RemoteException
	{
		if (capabilities == null) 
		{
			capabilities = getCapabilities();
			return fVM.hasCapability(name);
		}

		for (String s : capabilities)
		{
			if (name.equalsIgnoreCase(s))
				return true;
		}

		return false;
	}

	/**
	 * The cached array itself is returned, so changes a caller makes to it affect later
	 * hasCapability answers.
	 */
	@Override
	public String[] getCapabilities() throws RemoteException
	{
		if(capabilities == null)
		{
			capabilities = fVM.getCapabilities();
		}

		return capabilities;
	}

	/**
	 * Same choice as toggleBreakpoint: the long ID with OBJECT_ID_64, otherwise truncated to its
	 * low 32 bits.
	 */
	@Override
	public int getNextBreakpointLine(String ospaceName, long objectID, String scriptName, int lineNumber) throws RemoteException
	{
		if (hasCapability("OBJECT_ID_64")) //$NON-NLS-1$
			return fVM.getNextBreakpointLineLong(ospaceName, objectID, scriptName, lineNumber);
		else
			return fVM.getNextBreakpointLine(ospaceName, (int)objectID, scriptName, lineNumber);
	}

	@Override
	public int getNextBreakpointLine(long script, int lineNumber) throws RemoteException
	{
		checkNullKOSValue(script);
		return fVM.getNextBreakpointLine(script, lineNumber);
	}
	
	@Override
	public void setOnOpenOSpaceCallback(OpenOSpaceCallback callback) throws RemoteException
	{
		fVM.setOnOpenOSpaceCallback(callback);
	}
	
	@Override
	public void setPreOpenOSpaceCallback(PreOSpaceCallback callback) throws RemoteException
	{
		fVM.setPreOpenOSpaceCallback(callback);
	}
	
	/**
	 * Reads the process's configFile field each time; nothing is copied into this object.
	 */
	@Override
	public String getConfigFile() throws RemoteException
	{
		return fVMProcess.configFile; 
	}
	
	/**
	 * UnsatisfiedLinkError means the native entry point was not found; it is logged and 0 is
	 * returned, the same value as the null handle.
	 */
	@Override
	public long getAppGlobalValue(String globalName) throws RemoteException
	{
		try
		{
			return fVM.getAppGlobalValue(globalName);
		}
		catch (UnsatisfiedLinkError e)
		{
			HLogger.getLogger().error("getAppGlobalValue() called, but not found", new Object[] {e}); //$NON-NLS-1$
			return 0;
		}
	}

	/**
	 * Same handling as getAppGlobalValue: a missing native entry point gives 0.
	 */
	@Override
	public long getThreadGlobalValue(String globalName) throws RemoteException
	{
		try
		{
			return fVM.getThreadGlobalValue(globalName);
		}
		catch (UnsatisfiedLinkError e)
		{
			HLogger.getLogger().error("getThreadGlobalValue() called, but not found", new Object[] {e}); //$NON-NLS-1$
			return 0;
		}
	}

	/**
	 * A missing native entry point gives an empty map, so callers can iterate without a null
	 * check.
	 */
	@Override
	public Map<String, Long> listThreadGlobals() throws RemoteException
	{
		try
		{
			return fVM.listThreadGlobals();
		}
		catch (UnsatisfiedLinkError e)
		{
			HLogger.getLogger().error("listThreadGlobals() called, but not found", new Object[] {e}); //$NON-NLS-1$
			return new HashMap<String,Long>();
		}
	}
	
	/**
	 * Builds a message such as "TimeoutException seen on length(42) call", logs it as an error and
	 * the exception at debug level, then always throws. The RemoteException carries only the
	 * message, not the cause, so the remote side does not see the original stack.
	 */
	private void logAndThrowRemoteException(String methodname, String arg, Throwable exception) throws RemoteException
	{
		String error = String.format("%s seen on %s(%s) call", exception.getClass().getSimpleName(), methodname, arg); //$NON-NLS-1$
		HLogger.getLogger().error(error);
		HLogger.getLogger().debug(exception);
		throw new RemoteException(error);
	}
}
