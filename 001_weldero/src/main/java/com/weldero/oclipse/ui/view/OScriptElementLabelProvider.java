package com.weldero.oclipse.ui.view;

import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Provides labels and icons for OSpaceItems.
 * Modules have extended text shown.
 */
public class OScriptElementLabelProvider extends LabelProvider {
	
	/** Show the fully qualified name of the object. */
	public final static int SHOW_QUALIFIED_OBJECTNAME= 1;
	/** Show the qualified feature name of the object. */
	public final static int SHOW_QUALIFIED_FEATURENAME= 2;
	
	private ImageCache imageCache = ImageCache.getInstance();
	
	/**
	 * Bit set of the SHOW_ flags. Zero by default, meaning plain names.
	 */
	private int fFlags;
	private WorkbenchLabelProvider fWorkbenchLabelProvider = new WorkbenchLabelProvider();

	/**
	 * Returns <code>true</code> if the flag is included in the
	 * options.
	 * @param flag The flag
	 * @return <code>true</code> if the flag is included in the
	 * options
	 */
	private boolean getFlag( int flag ) {
		return (fFlags & flag) != 0;
	}
	
	/**
	 * Turn on the flag to the options.
	 *
	 * @param flags the bits to set 
	 */
	public void turnOn( int flags ) {
		// Bits are ORed in. For example, turnOn(1 | 2) sets fFlags to 3, enabling both options.
		fFlags|= flags;
	}
	
	/**
	 * Turn off the flag to the options.
	 *
	 * @param flags the bits to clear 
	 */
	public void turnOff( int flags ) {
		// For example, with fFlags at 3, turnOff(1) leaves 2.
		fFlags &= (~flags);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		Image image = null;
		if ( element instanceof IOScriptElement ) {
			IOScriptElement item = (IOScriptElement)element;
			image = imageCache.getImage(item);
			// No icon is known for this element type, so the LabelProvider default is used.
			if ( image == null ) {
				image = super.getImage(element);
			}
		} else {
			// Here we have selection another view (e.g. Package Explorer, Outline, ...)
			image = fWorkbenchLabelProvider.getImage(element);
		}
		return image;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		// Modules are checked first, so their label ignores the flags. Core modules appear as
		// "(name)", others as "name version".
		if (element instanceof IOScriptModule) {
			IOScriptModule module = (IOScriptModule)element;
			String name = module.getName();
			if (module.isCoreModule()) {
				return '(' + name + ')';
			} 
			else
				return name + " " + module.getVersion();
		}
		else if (element instanceof IOScriptElement) {
			IOScriptElement ospaceItem = (IOScriptElement)element;
			// The fully qualified object name wins and skips the feature prefix below.
			if ( ospaceItem instanceof IOSpaceObject && getFlag(SHOW_QUALIFIED_OBJECTNAME) ) {
				ObjectName objName = ((IOSpaceObject) ospaceItem).getFullyQualifiedName();
				if (objName == null)
					return ospaceItem.getName();
				return objName.toString();
			}
			StringBuffer label = new StringBuffer();
			// Gives labels such as "DefiningObject.featureName".
			if ( ospaceItem instanceof IFeature && getFlag(SHOW_QUALIFIED_FEATURENAME) ) {
				label.append(((IFeature) ospaceItem).getDefiningObject().getName());
				label.append('.');
			}
			label.append(ospaceItem.getName());
			return label.toString();
		}
		
		String text = fWorkbenchLabelProvider.getText(element);
		if ( text == null ) {
			text = super.getText(element);
		}
		return text;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	@Override
	public void dispose() {
		fWorkbenchLabelProvider.dispose();
		super.dispose();
	}
}
