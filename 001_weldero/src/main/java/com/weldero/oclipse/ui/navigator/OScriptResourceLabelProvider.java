/*
 * Supplies navigator labels and icons, preferring the OScript model view of an element over the
 * plain workbench one. Model elements go straight to the OScript element label provider. Resources
 * are first mapped to a related model element through the model, and only unmapped ones fall
 * through to the workbench label provider. Object files get one of two icons, created on first use
 * and released in dispose together with both delegate providers.
 */
package com.weldero.oclipse.ui.navigator;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class OScriptResourceLabelProvider extends LabelProvider {

	private WorkbenchLabelProvider workbenchLabelProvider =
			new WorkbenchLabelProvider();
	private OScriptElementLabelProvider oscriptElementLabelProvider =
			new OScriptElementLabelProvider();
	
	/**
	 * Created lazily by the getters below and owned by this provider; null until first requested
	 * and again after dispose.
	 */
	private Image objectFileIcon = null;
	private Image orphanFileIcon = null;

	public Image getImage(Object element) {
		if (element instanceof IOScriptElement) {
			return oscriptElementLabelProvider.getImage(element);
		}
		else if (element instanceof IResource) {
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			IOScriptElement oscriptElement = model.getRelatedElement((IResource)element);
			if (oscriptElement != null) {
				Image icon;
				// Files backed by a space object get a file icon chosen by orphan status instead
				// of the element's own image.
				if (oscriptElement instanceof IOSpaceObject) {
					if (((IOSpaceObject) oscriptElement).isOrphan()) {
						icon = getOrphanFileIcon();
					}
					else {
						icon = getObjectFileIcon();
					}
				}
				else {
					icon = oscriptElementLabelProvider.getImage(oscriptElement);
				}
				return icon;
			}
		}
		return workbenchLabelProvider.getImage(element);
	}

	public String getText(Object element) {
		if (element instanceof IOScriptElement) {
			return oscriptElementLabelProvider.getText(element);
		}
		else if (element instanceof IContainer) {
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			IOScriptElement oscriptElement = model.getRelatedElement((IResource)element);
			if (oscriptElement != null) {
				return oscriptElementLabelProvider.getText(oscriptElement);
			}
		}
		return workbenchLabelProvider.getText(element);
	}
	
	public Image getObjectFileIcon() {
		if (objectFileIcon == null) {
			objectFileIcon = getIconImage("file_leaf_green16_b24.png");
		}
		return objectFileIcon;
	}
	
	public Image getOrphanFileIcon() {
		if (orphanFileIcon == null) {
			orphanFileIcon = getIconImage("file_leaf_red16_b24.png");
		}
		return orphanFileIcon;
	}

	private Image getIconImage(String fileName) {
		ImageDescriptor descriptor =
				OclipsePlugin.getImageDescriptor("icons/" + fileName);
		// createImage allocates a new SWT image that its creator must dispose, which is why
		// results are cached in the fields and released in dispose.
		return descriptor.createImage();
	}

	/**
	 * Fields are nulled after disposal so a later getter call builds a fresh image rather than
	 * returning a disposed one.
	 */
	public void dispose() {
		if (objectFileIcon != null) {
			objectFileIcon.dispose();
			objectFileIcon = null;
		}
		if (orphanFileIcon != null) {
			orphanFileIcon.dispose();
			orphanFileIcon = null;
		}
		workbenchLabelProvider.dispose();
		oscriptElementLabelProvider.dispose();
		super.dispose();
	}
}
