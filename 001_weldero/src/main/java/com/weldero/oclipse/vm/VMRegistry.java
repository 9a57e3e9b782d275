package com.weldero.oclipse.vm;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PersistentPropertyNames;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oscript.IOScriptVM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * A registry of currently available VMs.
 */
public class VMRegistry {

  /**
   * Interface for listener that wishes to receive callbacks when the VM status
   * changes.
   */
  public interface VMRegistrationListener {
    /**
     * Indicates that a vm has been registered.
     * 
     * @param vm
     *          the {@link IOScriptVM}
     * @param project
     *          eclipse project to which the VM is attached.
     */
    void vmRegistered(IOScriptVM vm, IProject project);

    /**
     * Indicates that the registration of a VM has been removed from the
     * registry locally.
     * 
     * @param project
     *          eclipse project to which the VM is attached.
     */
    void vmRemoved(IProject project);

    /**
     * Indicates that the VM has been started.
     * 
     * @param vm
     *          the {@link IOScriptVM}
     * @param project
     *          eclipse project to which the VM is attached.
     */
    void vmStarted(IOScriptVM vm, IProject project);

  }

  /**
   * Known statuses the VM can be in.
   */
  public enum VMStatus {
    /** The VM has been registered. */
    REGISTERED,
    /** The VM has been started. */
    STARTED,
    /** The VM has been removed from the registry. */
    REMOVED;
  }

  private static final VMRegistry instance = new VMRegistry();

  /**
   * Returns the singleton instance for VM registry
   * 
   * @return {@link VMRegistry}
   */
  public static VMRegistry getInstance() {
    return instance;
  }

  private Map<IProject, IOScriptVM> registry;

  // a map from projects to listeners on those projects
  private Map<IProject, Set<VMRegistrationListener>> listenerMap = new HashMap<>();

  // a map from VM to statuses
  private Map<IOScriptVM, VMStatus> statusRegistry = new ConcurrentHashMap<>();

  private VMRegistry() {
    registry = new ConcurrentHashMap<IProject, IOScriptVM>();
  }

  /**
   * Registers a VM with an eclipse project.
   * 
   * @param project
   *          the {@link IProject} for the vm
   * @param vm
   *          the {@link IOScriptVM} to register
   */
  public void registerVM(IProject project, IOScriptVM vm) {

    if (project == null) {
      // bail
      return;
    }

    IOScriptVM previousVM = registry.get(project);
    // Only the first registration for a project takes effect. A later call while a VM is recorded
    // is ignored and fires no event, so removeVM must run before a replacement VM can be
    // registered.
    if (previousVM == null) {
      // record it
      registry.put(project, vm);

      // mark as registered
      if (vm != null) {
        statusRegistry.put(vm, VMStatus.REGISTERED);
      }

      Set<VMRegistrationListener> listenerSet = getRegisteredListeners(project);
      for (VMRegistrationListener listener : listenerSet) {
        // A failing listener is logged so the remaining listeners still receive the event.
        try {
          listener.vmRegistered(vm, project);
        } catch (RuntimeException e) {
          OclipsePlugin.log(e);
        }
      }
    }
    // else, a VM is already registered for this project.
  }

  /**
   * Removes the vm registered with the specified project.
   * 
   * @param project
   *          the {@link IProject}
   */
  public void removeVM(IProject project) {
    if (project == null) {
      return;
    }

    IOScriptVM vm = registry.remove(project);

    // Listeners and status change only when a VM was actually recorded, so removing an
    // unregistered project fires no event. Status entries are never deleted, so a removed VM keeps
    // reporting REMOVED.
    if (vm != null) {
      // mark as removed
      statusRegistry.put(vm, VMStatus.REMOVED);

      // notify the listeners
      Set<VMRegistrationListener> listenerSet = getRegisteredListeners(project);
      for (VMRegistrationListener listener : listenerSet) {
        try {
          listener.vmRemoved(project);
        } catch (RuntimeException e) {
          OclipsePlugin.log(e);
        }
      }

    }
  }

  private Set<VMRegistrationListener> getRegisteredListeners(IProject project) {
    // get the combined listeners and send them all the event
    Set<VMRegistrationListener> retval = new HashSet<VMRegistrationListener>();
    synchronized (listenerMap) {
    Set<VMRegistrationListener> targetedListeners = listenerMap.get(project);
    // Listeners registered under a null project receive events for every project. Because the
    // result is a new HashSet, a listener registered both ways is called once, and callbacks can
    // add or remove listeners without disturbing the caller's loop.
    Set<VMRegistrationListener> generalListeners = listenerMap.get(null);
    if (targetedListeners != null) {
      retval.addAll(targetedListeners);
    }
    if (generalListeners != null) {
      retval.addAll(generalListeners);
    }
    }
    return retval;
  }

  /**
   * Returns the vm registered for the project this element belongs to.
   * 
   * @param element
   *          the {@link IOScriptElement}
   * @return vm the {@link IOScriptVM} of the project.
   */
  public IOScriptVM getVM(IOScriptElement element) {
    return getVM(element.getOScriptServer().getEclipseProject());
  }

  /**
   * Returns the vm registered for given project.
   * 
   * @param project
   *          the {@link IProject}
   * @return vm the {@link IOScriptVM} of the project.
   */
  public IOScriptVM getVM(IProject project) {
    IOScriptVM vm = registry.get(project);

    if (vm != null) {
      return vm;
    }

    // no VM could be found for this eclipse project. Assume it's an OSpace
    // project and probe for the project reference
    try {
      // This is the fallback for a project with no VM of its own: the persistent property names a
      // server project whose VM is shared. Only one level is followed, and the server project's
      // own property is not consulted.
      String serverProjectName = project
          .getPersistentProperty(PersistentPropertyNames.PROJECT_SERVERPROJECT);
      if (serverProjectName == null) {
        return null;
      }

      // Project name for the server is available.
      // Check for the project.
      IProject serverProject = ResourcesPlugin.getWorkspace().getRoot()
          .getProject(serverProjectName);

      vm = registry.get(serverProject);

      if (vm == null) {
        return null;
      }

    } catch (CoreException e) {
      // This is thrown when the project does not exist or is closed, and such a project is treated
      // as having no VM.
      OclipsePlugin.logError("Can't determine server project name.", e);
      return null;
    }

    return vm;
  }

  /**
   * Adds a {@link VMRegistrationListener} to registry for listening to the
   * events.
   * 
   * @param listener
   *          the {@link VMRegistrationListener}
   * @param project
   *          the {@link IProject}
   */
  public void addVMRegistrationListener(VMRegistrationListener listener,
      IProject project) {
    // listenerMap is a plain HashMap, so additions and removals synchronize on it. A null project
    // adds a listener for all projects.
    synchronized (listenerMap) {
      Set<VMRegistrationListener> listeners = listenerMap.get(project);
      if (listeners != null) {
        listeners.add(listener);
      } else {
        listeners = new HashSet<VMRegistrationListener>();
        listeners.add(listener);
        listenerMap.put(project, listeners);
      }

    }
  }

  /**
   * Removes the given {@link VMRegistrationListener} from the listeners of
   * all projects.
   * 
   * @param listener
   *          the {@link VMRegistrationListener}
   */
  public void removeVMRegistrationListener(VMRegistrationListener listener) {
    // The listener is removed from every project's set, including the general set under null.
    // Emptied sets stay in the map.
    synchronized (listenerMap) {
      if (listener != null) {
        for (IProject project : listenerMap.keySet()) {
          Set<VMRegistrationListener> listeners = listenerMap.get(project);
          if (listeners != null) {
            listeners.remove(listener);
          }
        }
      }
    }
  }

  /**
   * Returns status of the VM.
   * 
   * @param vm
   *          the {@link IOScriptVM}
   * @return the {@link VMStatus}
   */
  public VMStatus getStatus(IOScriptVM vm) {
    // Returns null for a VM that was never registered.
    return statusRegistry.get(vm);
  }

  /**
   * Indicates that a VM has been started for this project
   * 
   * @param project
   *          the {@link IProject}
   */
  public void vmStarted(IProject project) {
    // Only a VM registered directly for this project is marked, because the server-project
    // fallback of getVM is not used. Nothing is fired when no VM is found.
    IOScriptVM vm = registry.get(project);
    if (vm != null) {
      statusRegistry.put(vm, VMStatus.STARTED);
    } else {
      return;
    }

    Set<VMRegistrationListener> listenerSet = getRegisteredListeners(project);
    for (VMRegistrationListener listener : listenerSet) {
      try {
        listener.vmStarted(vm, project);
      } catch (RuntimeException e) {
        OclipsePlugin.log(e);
      }
    }

  }

  /**
   * Goes through the workspace projects and looks for the first one whose VM
   * is the targetVM. If one is found, its vitality is checked.
   * 
   * @param targetVM
   *          the {@link IOScriptVM} to check
   */
  public void checkVitality(IOScriptVM targetVM) {

    for (IProject project : ResourcesPlugin.getWorkspace().getRoot()
        .getProjects()) {
      IOScriptVM vm = getVM(project);
      // This is an identity match, which also finds an OSpace project sharing a server project's
      // VM. Only the first matching project in workspace order is checked.
      if (vm == targetVM) {
        checkVitality(project);
        break;
      }
    }
  }

  /**
   * Checks the vitality of the VMs by looking up the debug context of the
   * project and verifying that it's alive.
   * 
   * @param project
   *          the {@link IProject}
   */
  public void checkVitality(IProject project) {

    // Check target first.
    try {
      IDebugTarget target = LaunchUtil.getVMTargetForProject(project);
      // A VM counts as dead when there is no debug target, the target is terminated, or its
      // process has exited. The target is terminated only if it is still running, and then the
      // registration is dropped.
      if ((target == null) || target.isTerminated()
          || target.getProcess().isTerminated()) {
        // the VM is dead. terminate the target.
        if (target != null && !target.isTerminated()) {
          target.terminate();
        }

        // remove the VM from the registry
        removeVM(project);
      }
    } catch (CoreException e) {
      OclipsePlugin.log(e);
    }
  }

  /**
   * Returns true if a VM is available for the given project, false otherwise.
   * 
   * @param project
   *          The Eclipse project in question
   * @return true if a VM is available for the given project, false otherwise
   */
  public boolean isAvailable(IProject project) {
    return isAvailable(project, false);
  }

  /**
   * Returns true if a VM is available for the given project, false otherwise.
   * 
   * @param project
   *          The Eclipse project in question
   * @param allowStalled
   *          If true, consider a VM available even if it is stalled
   * @return true if a VM is available for the given project, false otherwise
   */
  private boolean isAvailable(IProject project, boolean allowStalled) {

    try {
      // is there a debug target registered
      IDebugTarget target = LaunchUtil.getVMTargetForProject(project);

      // Make sure there is a debug target
      if (target instanceof OScriptDebugTarget == false) {
        return false;
      }

      // make sure the target isn't terminated
      if (target.isTerminated()) {
        return false;
      }

      // If we want, make sure the target isn't suspended
      if (target.isSuspended() && allowStalled == false) {
        return false;
      }

      // make sure the underlying process isn't terminated
      if (target.getProcess().isTerminated()) {
        return false;
      }

      // Grab the VM and check if it has capabilities. If it doesn't then
      // the VM is not considered available.
      IOScriptVM vm = this.getVM(project);
      String[] caps = vm.getCapabilities();
      if (caps.length == 0) {
        return false;
      }

    } catch (Throwable t) {
      // something isn't right
      OclipsePlugin.logError("Failed to check OScriptVM availability.", t);
      // Any failure in the checks above, including a missing VM or process, is logged and reported
      // as unavailable.
      return false;
    }

    return true;
  }

  /**
   * Returns true if breakpoints can be satisfied by the VM. In other words it
   * doesn't matter if the VM is stalled, it can still fulfill breakpoint
   * requests.
   * 
   * @param project
   * @return true if breakpoints can be satisfied by the VM
   */
  public boolean canHandleBreakpointRequests(IProject project) {
    return isAvailable(project, true);
  }
}
