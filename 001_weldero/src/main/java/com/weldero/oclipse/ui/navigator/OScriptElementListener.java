package com.weldero.oclipse.ui.navigator;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Refreshes viewer nodes on model changes. The element's related resource is preferred because
 * that is the node the tree shows.
 */
public class OScriptElementListener implements IOScriptElementListener {

    StructuredViewer viewer;

    public OScriptElementListener(StructuredViewer viewer) {
        this.viewer = viewer;
    }

    private void refresh(final IOScriptElement element) {

        final IOScriptModel model = OScriptModelManager.getOScriptModel();
        // The resource is looked up on the calling thread, before switching to the UI thread.
        final IResource resource = model.getRelatedResource(element);

        // run in UI thread
        Display.getDefault().syncExec(new Runnable() {

            public void run() {

                if (resource != null) {
                    viewer.refresh(resource);
                }
                else {
                    viewer.refresh(element);
                }

            }
        });
    }

    public void oscriptElementChanged(final OScriptElementChangeEvent event) {
        // CHILD_ADDED and CHILD_REMOVED events refresh from the parent
        final int type = event.getType();
        // Any event type not handled below is ignored.
        if (type == OScriptElementChangeEvent.CHILD_ADDED
        || type == OScriptElementChangeEvent.CHILD_REMOVED) {
            refresh(event.getParent());

        }
        else if (type == OScriptElementChangeEvent.ELEMENT_CHANGED) {
            IOScriptElement element = event.getElement();
            // if this is a Feature, refresh the parent
            // otherwise refresh the element itself
            if (element instanceof IFeature) {
                refresh(event.getParent());
            }
            else {
                refresh(element);
            }
        }
        else if (type == OScriptElementChangeEvent.PROJECT_LOADED) {
            // The event is deferred through asyncExec. When it runs, refresh's syncExec is already on
            // the UI thread and runs immediately.
            Display.getDefault().asyncExec(new Runnable() {

                public void run() {
                    refresh(event.getElement());
                }
            });
        }
    }
};
