package com.weldero.oclipse.ui.view.module.actions;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.impl.OScriptLaunchJob;
import com.weldero.oclipse.ui.view.module.ModuleView;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oclipse.vm.VMRegistry.VMRegistrationListener;
import com.weldero.oscript.IOScriptVM;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Tool bar actions of the Module Explorer that start and stop the VM of the server of the selected
 * element. Their enablement follows the selection and the VM registry.
 */
public class VMActionGroup implements VMRegistrationListener, ISelectionChangedListener {

	private ModuleView fView;

	/**
	 * The server of the selection at the last update, or null.
	 */
	private IOScriptServer fServer;

	private Action fStartAction = new Action(Messages.VMActionGroup_startVM,
			DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_ACT_RUN)) {
		@Override
		public void run() {
			// Launched like the start-up launch of the model, under the build rule.
			Job launch = new OScriptLaunchJob(fServer);
			launch.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
			launch.schedule();
		}
	};

	private Action fStopAction = new Action(Messages.VMActionGroup_stopVM,
			PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_STOP)) {
		@Override
		public void run() {
			try {
				LaunchUtil.terminateVMTargetForProject(fServer.getEclipseProject());
			} catch (CoreException e) {
				OclipsePlugin.logAndShowError(e);
			}
		}
	};

	public VMActionGroup(ModuleView view) {
		fView = view;
		fStartAction.setToolTipText(Messages.VMActionGroup_startVM);
		fStopAction.setToolTipText(Messages.VMActionGroup_stopVM);
		update();
	}

	public void addToToolBar(IToolBarManager toolBarManager) {
		toolBarManager.add(fStartAction);
		toolBarManager.add(fStopAction);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		update();
	}

	@Override
	public void vmRegistered(IOScriptVM vm, IProject project) {
		asyncUpdate();
	}

	@Override
	public void vmRemoved(IProject project) {
		asyncUpdate();
	}

	@Override
	public void vmStarted(IOScriptVM vm, IProject project) {
		asyncUpdate();
	}

	/**
	 * Registry events come from any thread, and the view may be gone when the update runs.
	 */
	private void asyncUpdate() {
		Display.getDefault().asyncExec(() -> {
			if (!fView.getModuleViewer().getControl().isDisposed()) {
				update();
			}
		});
	}

	/**
	 * Start is enabled for a server without a registered VM, stop for one with a VM.
	 */
	private void update() {
		fServer = fView.getServerForSelectedItem();
		boolean hasVM = fServer != null && VMRegistry.getInstance().getVM(fServer.getEclipseProject()) != null;
		fStartAction.setEnabled(fServer != null && !hasVM);
		fStopAction.setEnabled(hasVM);
	}
}
