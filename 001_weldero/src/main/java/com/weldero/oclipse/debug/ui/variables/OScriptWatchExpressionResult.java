package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.DebugVMWrapper;
import com.weldero.oclipse.debug.IOScriptProcess;
import com.weldero.oclipse.debug.OScriptDebugElement;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.OScriptStackFrame;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.IWatchExpressionResult;

/**
 * Implementation of IWatchExpressionResult which is the result of an
 * evaluated expression.
 */
public class OScriptWatchExpressionResult implements IWatchExpressionResult {

	/**
	 * Cleared at the start of each eval, so hasErrors reflects only the latest evaluation.
	 */
	private List<String> errorMessages = new ArrayList<String>();
	private IValue watchExpressionValue = null;
	private String detailString = null;
	private DebugException ex = null;
	
	public void eval(String expression, IDebugElement context) {
		try {
			errorMessages.clear(); // make sure that these are reset
			watchExpressionValue = null;

			// The prefix picks the scope: "$$name" is a thread global, "$name" an app global, and
			// anything else a variable of the selected stack frame. For example, "  $$x " trims to
			// "$$x" and looks up thread global "x". "$$" is tested inside the "$" branch so it
			// wins over the shorter prefix.
			expression = expression.trim();

			if(expression.startsWith("$")) {
				if(expression.startsWith("$$")) {
					// Thread global
					evalThreadGlobal(expression.substring(2), context);
				} else {
					// App global
					evalAppGlobal(expression.substring(1), context);
				}
			} else {
				if(context instanceof OScriptStackFrame) {
					evalStackFrameVariable(expression, (OScriptStackFrame)context);
				} else {
					// A plain name outside a stack frame produces an error message, not an
					// exception.
					errorMessages.add(Messages.getString("Expressions_View_Invalid_Context"));
				}
			}
		} catch (DebugException e) {
			// The exception is kept for getException, and two messages are added so hasErrors
			// becomes true.
			ex  = e;
			errorMessages.add(Messages.getString("Expressions_View_Eval_Exception"));
			errorMessages.add(e.getLocalizedMessage());
		}
	}

	/**
	 * Evaluate an application global expression.
	 * 
	 * @param expression  the expression to be evaluated.
	 * @param context  the context in which to evaluate it (must be at least an
	 * 				   OScriptDebugElement)
	 * @throws DebugException  thrown if there's a problem getting the remote VM
	 * 						   from the context to use.
	 */
	private void evalAppGlobal(String expression, IDebugElement context) throws DebugException {
		try {
			errorMessages.clear(); // make sure that these are reset
			watchExpressionValue = null;

			// A context that is not an OScriptDebugElement leaves no value and adds no error
			// message.
			if(context instanceof OScriptDebugElement) {
				OScriptDebugElement oscriptContext = (OScriptDebugElement)context;
				IOScriptVM vm = getRemoteVM(oscriptContext);
				long value = vm.getAppGlobalValue(expression);
				// The VM returns 0 for an unknown name. That case is reported as not found instead
				// of wrapping a zero pointer.
				if(value != 0) {
					watchExpressionValue = new OScriptValue(oscriptContext.getDebugTarget(), value);
					// Global lookups show the value string, while stack-frame lookups show the
					// detail string.
					detailString = watchExpressionValue.getValueString();
				} else {
					errorMessages.add(Messages.getString("Expressions_View_Var_Not_Found"));
				}
			}
		} catch (RemoteException e) {
			throw new DebugException(new Status(IStatus.ERROR, OclipsePlugin.getID(), 
					Messages.getString("Expressions_View_Eval_Exception"), e));
		}
	}

	/**
	 * Evaluate a thread global expression.
	 * 
	 * @param expression  the expression to be evaluated.
	 * @param context  the context in which to evaluate it (must be at least an
	 * 				   OScriptDebugElement)
	 * @throws DebugException  thrown if there's a problem getting the remote VM
	 * 						   from the context to use.
	 */
	private void evalThreadGlobal(String expression, IDebugElement context) throws DebugException {
		try {
			errorMessages.clear(); // make sure that these are reset
			watchExpressionValue = null;

			// Same rules as evalAppGlobal: a non-OScript context is ignored, and a 0 result means
			// not found.
			if(context instanceof OScriptDebugElement) {
				OScriptDebugElement oscriptContext = (OScriptDebugElement) context;
				IOScriptVM vm = getRemoteVM(oscriptContext);
				long value = vm.getThreadGlobalValue(expression);
				if(value != 0) {
					watchExpressionValue = new OScriptValue(oscriptContext.getDebugTarget(), value);
					detailString = watchExpressionValue.getValueString();
				} else {
					errorMessages.add(Messages.getString("Expressions_View_Var_Not_Found"));
				}
			}
		} catch (RemoteException e) {
			throw new DebugException(new Status(IStatus.ERROR, OclipsePlugin.getID(), 
					Messages.getString("Expressions_View_Eval_Exception"), e));
		}
	}

	/**
	 * Evaluate a stack frame variable.
	 * 
	 * @param expression  the expression to be evaluated.
	 * @param context  the context in which to evaluate it
	 * @throws DebugException  thrown if there's a problem accessing the stack
	 * 						   frame.
	 */
	private void evalStackFrameVariable(String expression, OScriptStackFrame context) throws DebugException {
		// Names match ignoring case, and the first matching variable wins.
		for(IVariable var : context.getVariables()) {
			if(var instanceof OScriptVariable) {
				OScriptVariable ovar = (OScriptVariable)var;
				if(expression.equalsIgnoreCase(ovar.getName())) {
					watchExpressionValue = ovar.getValue();
					detailString = ovar.getValue().getDetailString();
					break;
				}
			}
		}
		
		// A null value after the loop is the only sign that nothing matched.
		if(watchExpressionValue == null) {			
			errorMessages.add(Messages.getString("Expressions_View_Var_Not_Found"));
		}
	}
	
	/**
	 * Helper function to extract the remote VM from a context.
	 * 
	 * @param context  the element from which to extract the VM.
	 * @return  the remote VM.
	 * @throws DebugException  thrown if there's a problem getting the VM from
	 * 					       the context.
	 */
	private IOScriptVM getRemoteVM(OScriptDebugElement context) throws DebugException {
		// Any null link in target, process, wrapper or remote VM ends in the same DebugException.
		OScriptDebugTarget target = context.getDebugTarget();
		if(target != null) {
			IOScriptProcess process = target.getProcess();
			if(process != null) {
				DebugVMWrapper vm = process.getVM();
				if(vm != null) {
					IOScriptVM remoteVM = vm.getRemoteVM();
					if(remoteVM != null) {
						return remoteVM;
					}
				}
			}
		}
		
		throw new DebugException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
				Messages.getString("Expressions_View_Cannot_Get_RemoteVM")));
	}
	
	public IValue getValue() {
		return watchExpressionValue;
	}

	public boolean hasErrors() {
		if(errorMessages.size() > 0) {
			return true;
		}
		
		return false;
	}

	public String[] getErrorMessages() {
		String[] messages = new String[errorMessages.size()];
		// toArray fills the presized array and returns it.
		return errorMessages.toArray(messages);
	}

	public String getExpressionText() {
		return detailString;
	}

	public DebugException getException() {
		return ex;
	}
}
