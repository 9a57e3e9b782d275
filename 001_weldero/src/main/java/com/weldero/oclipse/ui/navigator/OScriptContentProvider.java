/*
 * Feeds the navigator tree with workspace resources and script model elements, hanging each file's
 * model children under the file itself. getChildren, getParent and hasChildren map between
 * resources and elements using the model's related-element and related-resource lookups.
 * inputChanged registers three listeners, on the script model, the source folder scanner and the
 * workspace, and each of them refreshes the viewer. dispose removes them, so it relies on
 * inputChanged having run first. All of these share the model field, which setServerModel can
 * replace.
 */
package com.weldero.oclipse.ui.navigator;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.startup.ISourceFolderScannerListener;
import com.weldero.oclipse.startup.SourceFolderScanner;
import com.weldero.oclipse.vm.VMRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

public class OScriptContentProvider implements ITreeContentProvider {

    private static final List<Object> NO_CHILDREN = new ArrayList<Object>();

    private IOScriptModel model;
    private OScriptElementListener oscriptListener = null;
    private IResourceChangeListener resourceListener = null;
    private ISourceFolderScannerListener sfsListener = null;

    public OScriptContentProvider(IOScriptModel model) {
        this.model = model;
    }

    /**
     * Uses whatever model OScriptModelManager holds at construction time.
     */
    public OScriptContentProvider() {
        this(OScriptModelManager.getOScriptModel());
    }

    public Object[] getChildren(Object parentElement) {
        try {
            // If the parent element is a File, then we should return a list
            // of child IOScriptElements. IFiles have no children, but the
            // related element can have children and we show them as
            // children of the IFile.
            if (parentElement instanceof IFile) {
                return getFileChildren((IFile) parentElement).toArray();
            }

            // If the parent element is an IOScriptElement, return its children.
            else if (parentElement instanceof IOScriptElement) {
                IOScriptElement oscriptElement = (IOScriptElement) parentElement;
                return oscriptElement.getPackageChildren().toArray();
            }

            // If the parent is a project, return its members.
            else if (parentElement instanceof IProject) {
                // This branch must stay ahead of the IContainer one, because a project is also a
                // container. Here closed projects are answered with no children instead of
                // reaching members().
                IProject project = (IProject) parentElement;
                // Don't provide children for closed projects
                if (!project.isOpen()) {
                    return NO_CHILDREN.toArray();
                }
                return project.members();
            }
            else if (parentElement instanceof IContainer) {
                IContainer container = (IContainer) parentElement;
                return container.members();
            }
        }
        catch (CoreException cx) {
            // A failing members() call is logged, and the element then shows as empty.
            OclipsePlugin.log(cx);
        }

        return NO_CHILDREN.toArray();
    }

    /**
     * Retrieve a list of children for the provided IFile. These are the children of the related OScriptElement
     * (ScriptFeatures, Features, etc.), provided a VM is registered for the file's project.
     */
    private List<Object> getFileChildren(IFile parentElement) throws CoreException {
        // Builds a fresh list on each call. It stays empty when no VM is registered for the file's
        // project or when the model has no element for the file.
        List<Object> children = new ArrayList<Object>();

        // If a VM is registered for the project, add the
        // children of the related element.
        if (VMRegistry.getInstance().getVM(parentElement.getProject()) != null) {
            IOScriptElement relatedElement = model.getRelatedElement(parentElement);
            if (relatedElement != null) {
                for (IOScriptElement child : relatedElement.getPackageChildren()) {  
                    children.add(child);
                }
                return children;
            }
        }
        return children;
    }

    public Object getParent(Object element) {
        if (element instanceof IOScriptElement) {
            try {
                // Walks up through the model, but reports the parent's resource when one exists.
                // That way the path leads back through the file that owns the element, matching
                // how getChildren hangs model children under files.
                IOScriptElement parent = ((IOScriptElement) element).getPackageParent();
                IResource resource = model.getRelatedResource(parent);
                if (resource == null) {
                    return parent;
                }
                else {
                    return resource;
                }
            }
            catch (ModelInformationUnavailableExeption exeption) {
                // When the model cannot answer, the element is treated as having no known parent.
                return null;
            }
        }
        else if (element instanceof IResource) {
            return ((IResource) element).getParent();
        }
        return null;
    }

    public boolean hasChildren(Object element) {
        if (element instanceof IContainer) {
            IContainer container = (IContainer) element;
            try {
                // Lists every member just to test for emptiness; a CoreException, as from a closed
                // project, means no children.
                Object[] members = container.members();
                if (members.length > 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
            catch (CoreException e) {
                return false;
            }

        }
        else if (element instanceof IFile) {
            try {
                // Builds the whole child list to answer, so this costs as much as getChildren for
                // a file, including the VM registry lookup.
                if (getFileChildren((IFile) element).size() > 0) {
                    return true;
                }
                else {
                    return false;
                }

            }
            catch (CoreException cx) {
                OclipsePlugin.logError("Failed to retrieve children.", cx);
                return false;
            }
        }
        else if (element instanceof IOScriptElement) {

            return ((IOScriptElement) element).hasPackageChildren();
        }
        return false;
    }

    public void dispose() {
        // The viewer is gone, so the listeners inputChanged added must not refresh it any more.
        if (resourceListener != null) {
            model.removeOScriptElementListener(oscriptListener);
            SourceFolderScanner.removeListener(sfsListener);
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
        }
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Assumes the viewer is a StructuredViewer; any other viewer type fails this cast.
        final StructuredViewer structuredViewer = (StructuredViewer) viewer;
        // Each input change replaces the previous listeners, so at most one of each stays
        // registered per provider.
        if (oscriptListener != null) {
            model.removeOScriptElementListener(oscriptListener);
        }
        this.oscriptListener = new OScriptElementListener(structuredViewer);
        model.addOScriptElementListener(oscriptListener);
        if (sfsListener != null) {
            SourceFolderScanner.removeListener(sfsListener);
        }
        this.sfsListener = new ISourceFolderScannerListener() {

            public void scanComplete() {
                // A completed scan refreshes the whole viewer, and the scanner waits until the UI
                // thread has finished.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        structuredViewer.refresh();

                    }
                });

            }
        };
        SourceFolderScanner.addListener(sfsListener);

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        if (resourceListener != null) {
            workspace.removeResourceChangeListener(resourceListener);
        }
        resourceListener = new IResourceChangeListener() {

            // Per-event state that the visitor fills. resourceChanged replaces both values before
            // each walk, and the runnable below keeps its own copies, so a later event cannot
            // alter a pending UI update.
            Set<IResource> resourcesNeedingUpdated = new HashSet<IResource>();
            private boolean refreshInsteadOfUpdate = false;
            private static final int KIND_IMPLIES_REFRESH_NEEDED = 
                IResourceDelta.ADDED | IResourceDelta.REMOVED;
            private static final int FLAGS_IMPLIES_REFRESH_NEEDED = IResourceDelta.COPIED_FROM
            | IResourceDelta.MOVED_FROM
            | IResourceDelta.MOVED_TO;

            public void resourceChanged(IResourceChangeEvent event) {
                resourcesNeedingUpdated = new HashSet<IResource>();
                refreshInsteadOfUpdate = false;
                try {
                    IResourceDelta delta = event.getDelta();
                    if (delta != null) {
                        delta.accept(new IResourceDeltaVisitor() {

                            public boolean visit(final IResourceDelta delta) throws CoreException {

                                IResource res = delta.getResource();
                                // Returning false prunes the walk below this delta.
                                if (res == null)
                                    return false;
                                IProject proj = res.getProject();
                                // The workspace root has no project, so the walk keeps going into
                                // its children.
                                if (proj == null)
                                    return true;
                                // Closed projects are walked into, but nothing is recorded for
                                // them.
                                if (!proj.isOpen())
                                    return true;

                                // Only resources of projects with this nature are collected. The
                                // walk continues below them and is pruned for other projects.
                                if (proj.hasNature("com.weldero.cside.oscriptNature")) {
                                    // Adds, removes, copies and moves change what getChildren
                                    // returns, so they call for a refresh; other changes need only
                                    // a label update. For example, adding a file under a folder
                                    // gives an ADDED delta for the file, which switches the whole
                                    // event to refresh.
                                    if (((delta.getKind() & KIND_IMPLIES_REFRESH_NEEDED) != 0)
                                    || ((delta.getFlags() & FLAGS_IMPLIES_REFRESH_NEEDED) != 0)) {
                                        refreshInsteadOfUpdate = true;
                                    }

                                    // Every visited resource in such a project is collected,
                                    // including the project and the folders on the path to the
                                    // change.
                                    resourcesNeedingUpdated.add(res);

                                    return true;
                                }

                                return false;
                            }

                        });
                    }
                    if (resourcesNeedingUpdated.size()!=0){
                    	// Runs later on the UI thread, so the workspace notification is not held
                    	// up by viewer work.
                    	Display.getDefault().asyncExec(new Runnable() {
                    		final boolean refreshInsteadOfUpdateRightNow = refreshInsteadOfUpdate;
                    		final Set<IResource> resourcesNeedingUpdatedRightNow = resourcesNeedingUpdated;
                    		final StructuredViewer structuredViewerRightNow = structuredViewer;

                    		public void run() {
                    			/*
                    			 * For content extension, if getChildren() changes for this package or any parent up the
                    			 * tree structure, I must refresh the package row or else the new child wont show up.
                    			 * 
                    			 * Update() wont make calls to getChildren().
                    			 */
                    			if (refreshInsteadOfUpdateRightNow)
                    				for (IResource res : resourcesNeedingUpdatedRightNow) {
                    					// refresh re-reads the children of each collected
                    					// resource. update only redraws labels, and null
                    					// properties mean a full label update.
                    					structuredViewerRightNow.refresh(res);
                    				}
                    			else {
                    				structuredViewerRightNow.update(resourcesNeedingUpdatedRightNow.toArray(), null);
                    			}
                    		}
                    	});
                    	
                    }

                } catch (CoreException e) {
                	// A failure while walking the delta is logged, and no viewer update is
                	// scheduled for that event.
                	HLogger.getLogger().error(e);
                }
            }
        };

        workspace.addResourceChangeListener(resourceListener);
    }

    public Object[] getElements(Object inputElement) {
        // The input's top-level elements are its children, so the tree root follows the same rules
        // as any other node.
        return getChildren(inputElement);
    }

    void setServerModel(IOScriptModel model) {
        // Package-private; later lookups use the new model.
        this.model = model;
    }
}
