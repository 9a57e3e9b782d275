/*
 * Labels hierarchy elements like the base provider, but gives the hierarchy's focus object an icon
 * with a focus overlay drawn over its usual image. Overlay images are created once for each
 * distinct base image and then cached. The cache is keyed by descriptors that are equal when their
 * base images are equal, and dispose frees the cached images. The viewer filter is only stored and
 * handed back.
 */
package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class HierarchyLabelProvider extends OScriptElementLabelProvider {

	/**
	 * Composes a 16x16 icon from the base image with the shared focus overlay drawn on top of it,
	 * both placed at the origin.
	 */
	private static class FocusDescriptor extends CompositeImageDescriptor {
		private final static Point ICON_SIZE = new Point(16, 16);
		private Image fBase;
	
		public FocusDescriptor(Image base) {
			fBase = base;
		}
	
		@Override
		protected void drawCompositeImage(int width, int height) {
			// Add the focus overlay icon.
			drawImage(getImageData(fBase), 0, 0);
			drawImage(getImageData(OclipsePlugin.getDefault().getSharedImage("icons/focus_ovr.gif")), 0, 0); //$NON-NLS-1$
		}
	
		private ImageData getImageData(Image image) {
			// A null image, or one with no data, falls back to the default image data and is
			// logged instead of failing.
			ImageData data = image != null ? image.getImageData() : null;
			if (data == null) {
				data = DEFAULT_IMAGE_DATA;
				OclipsePlugin.log("Image data not available: "); //$NON-NLS-1$
			}
			return data;
		}
	
		@Override
		protected Point getSize() {
			return ICON_SIZE;
		}
	
		/**
		 * Hash and equality depend only on the base image, which lets a freshly built descriptor
		 * find an earlier cached image.
		 */
		@Override
		public int hashCode() {
			return fBase.hashCode();
		}
	
		@Override
		public boolean equals(Object object) {
			if (object != null && FocusDescriptor.class.equals(object.getClass())) {
				if (((FocusDescriptor) object).fBase.equals(fBase)) {
					return true;
				}
			}
			return false;
		}
	}

	protected Map<ImageDescriptor,Image> fFocusImageCache = new HashMap<ImageDescriptor,Image>();
	private ViewerFilter fFilter;
	private ObjectHierarchy fHierarchy;

	public HierarchyLabelProvider(ObjectHierarchy hierarchy) {
		fHierarchy = hierarchy;
		fFilter = null;
	}
	
	public ViewerFilter getFilter() {
		return fFilter;
	}

	public void setFilter(ViewerFilter filter) {
		fFilter = filter;
	}

	@Override
	public Image getImage(Object element) {
		Image result = super.getImage(element);
		
		// Only the element equal to the hierarchy's focus object is decorated; every other element
		// keeps its base image.
		if ((element instanceof IOScriptElement) && (element.equals(fHierarchy.getInputFocusObject()))) {
			ImageDescriptor descriptor = new FocusDescriptor(result);
			Image image = fFocusImageCache.get(descriptor);
			if (image == null) {
				// The overlay image is created at most once per base image and reused on later
				// calls.
				image = descriptor.createImage();
				fFocusImageCache.put(descriptor, image);
			}
			result = image;
		}
		return result;
	}

	@Override
	public void dispose() {
		super.dispose();

		// Disposes the overlay images this provider created and clears the map, so a later
		// getImage builds new ones.
		for (Image image : fFocusImageCache.values()) {
			image.dispose();
		}
		fFocusImageCache.clear();
	}

}
