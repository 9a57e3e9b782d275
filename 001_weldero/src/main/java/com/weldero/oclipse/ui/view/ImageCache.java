/*
 * Maps OScript model elements to icon file names and turns those names into SWT images, creating
 * each image at most once per descriptor and keeping it in a map. getImage(element) calls
 * getIconName, then getDescriptor resolves the name under "icons/" through the plugin, and the map
 * is keyed by that descriptor. One shared, lazily created instance holds the map, so images live
 * until dispose is called. dispose frees every cached image and empties the map, and later
 * requests create fresh images.
 */
package com.weldero.oclipse.ui.view;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptProjectFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ISourceFolder;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * This is a Singleton that provides a single place to retrieve images as well
 * as dispose them on shutdown
 * 
 * 
 */
public class ImageCache {

	/**
	 * Created on the first getInstance call.
	 */
	private static ImageCache instance = null;

	/**
	 * Get the single instance of this class.
	 * 
	 * @return ImageCache
	 */
	public static ImageCache getInstance() {
		if ( instance == null ) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * A lookup hits the cache only when the plugin returns an equal descriptor for the same icon
	 * name.
	 */
	private Map<ImageDescriptor, Image> imageCache = new HashMap<ImageDescriptor, Image>();

	/**
	 * Method getImage.
	 * 
	 * @param element IOScriptElement
	 * @return Image
	 */
	public Image getImage( IOScriptElement element ) {
		return getImage( getIconName( element ) );
	}

	/**
	 * Method getImage.
	 * 
	 * @param iconName String
	 * @return Image
	 */
	public Image getImage( String iconName ) {
		Image image = null;
		ImageDescriptor d = getDescriptor( iconName );
		// When no descriptor is found, null is returned and nothing is cached, which lets
		// OScriptElementLabelProvider fall back to its default image.
		if ( d != null ) {
			image = imageCache.get( d );
			if ( image == null ) {
				// The new image holds native resources until dispose frees it.
				image = d.createImage();
				imageCache.put( d, image );
			}
		}
		return image;
	}

	/**
	 * Method getDescriptor.
	 * 
	 * @param iconName String
	 * @return ImageDescriptor
	 */
	public ImageDescriptor getDescriptor( String iconName ) {

		return OclipsePlugin.getImageDescriptor( "icons/" + iconName );
	}
	
	/**
	 * Method getIconName.
	 * 
	 * @param item IOScriptElement
	 * @return String
	 */
	public String getIconName( IOScriptElement item ) {

		String iconName = null;

		// IScriptFeature is tested before IFeature, so a script feature that is also an IFeature
		// gets a script icon; both branches choose by feature type, with any type other than
		// Inherited or Overridden getting the "new" icon.
		if ( item instanceof IScriptFeature ) {
			if ( ((IScriptFeature) item).getFeatureType() == FeatureType.Inherited ) {
				iconName = "script_inherited.gif";
			} else if ( ((IScriptFeature) item).getFeatureType() == FeatureType.Overridden ) {
				iconName = "script_overridden.gif";
			} else {
				iconName = "script_new.gif";
			}
		} else if ( item instanceof IFeature ) {
			if ( ((IFeature) item).getFeatureType() == FeatureType.Inherited ) {
				iconName = "feature_inherited.gif";
			} else if ( ((IFeature) item).getFeatureType() == FeatureType.Overridden ) {
				iconName = "feature_overridden.gif";
			} else {
				iconName = "feature_new.gif";
			}
		} else if ( item instanceof IOSpaceObject ) {
			// Orphaned objects get the red leaf and all others the green one.
			if ( ((IOSpaceObject) item).isOrphan() ) {
				iconName = "leaf_red16_b24.png";
			}
			else {
				iconName = "leaf_green16_b24.png";
			}
		} else if (item instanceof IOSpace ) {
			iconName = "tree16_b24.png";
		}
		
		else if ( item instanceof IOScriptPackage ) {
			iconName = "package_object16_b24.png";
		} else if ( item instanceof IOScriptModule ) {
			iconName = "module_4.png";
		} else if ( item instanceof ISourceFolder) {
			// Source folders and project fragments share one folder icon.
			iconName = "package_object_folder16_b24.png";
		} else if ( item instanceof IOScriptProjectFragment) {
			iconName = "package_object_folder16_b24.png";
		} else if (item instanceof IOScriptServer) {
			iconName = "app11_content_server_manager16_b24.png";
		}

		// Null when no branch matches.
		return iconName;
	}

	/**
	 * Method dispose.
	 */
	public void dispose() {
		// Each image is disposed before the map is cleared, so a disposed image is never returned
		// from the cache.
		for ( Image image : imageCache.values() ) {
			image.dispose();
		}
		imageCache.clear();
	}
}
