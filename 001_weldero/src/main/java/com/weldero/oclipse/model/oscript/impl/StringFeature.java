package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IStringFeature;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FeatureDTO;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;

/**
 * This class represents a string OScript feature.
 */
public class StringFeature extends Feature implements IStringFeature{

    private static final String XLATE_START_DELIMITER = "X<";
    private static final String XLATE_END_DELIMITER = ">";
    private boolean fXlate = false;

	/**
	 * Constructor
	 * @param parent object (parent) 
	 * @param featureDTO - The feature will be built from this object
	 */
	public StringFeature(IOSpaceObject parent, FeatureDTO featureDTO) {
		super(parent, featureDTO);
	}
	
	/**
	 * Is this OScript feature a xlate feature, meaning of the form
	 * "X<label>"?  A  feature is a xlate feature if
	 * <ul>
	 *    <li>isDefined() is true AND</li>
	 *    <li>the value starts with "X&lt;" and ends with "&gt;"</li>
	 * </ul>
	 * @return true if this is a xlate feature; otherwise false
	 */
	public boolean isXlate() {
		// getValue is called only for its side effect of setting fXlate. An undefined feature
		// is never reported as xlate.
		if (isDefined()) {
			getValue();
		} else {
			fXlate = false;
		}
		return fXlate;
	}

    /**
     * Returns the feature's value. Note: If the feature is a xlate feature, 
     * the value still contains the X&lt; prefix and &gt; suffix. If you need
     * to know if this feature is a xlate feature use the 
     * {@link #isXlate()} method. {@inheritDoc}
     */
    public String getValue() {
    	String value = super.getValue();

        // Needs at least one character between the delimiters. "X<a>" (length 4) counts as xlate,
        // but "X<>" (length 3) does not. The flag is recomputed on every call.
        fXlate = value.length() > 3 &&
           value.startsWith(XLATE_START_DELIMITER) && value.endsWith(XLATE_END_DELIMITER);
        return value;
    }

	/** {@inheritDoc} */
	public void setDisplayString(String string) {
		// Null goes through the plain setValue path. Any other string is written through the VM.
		if (string == null) {
			setValue(string);
		} else {
			try {
				ObjectID objectID = ((OSpaceObject)parent).getID();
				int retval = getVM().setStringFeature(objectID.getID(), name, string);
				// Zero means the VM accepted the write. The feature is then re-read so featureDTO
				// matches the server's stored value. On any other code, the local copy stays
				// unchanged.
				if (retval == 0) {
					featureDTO = getVM().getFeature(objectID.getID(), name);
				} else {
					OclipsePlugin.logAndShowError("Unable to update " + name + "'s value");
				}
			} catch (RemoteException ex) {
				// Checks whether the VM is still alive before reporting the failure as an
				// unchecked model exception.
				VMRegistry.getInstance().checkVitality(getOScriptServer().getEclipseProject());
				throw new ModelInformationUnavailableExeption("Unable to update " + name + "'s value", ex);
			}
		}
	}

	/** {@inheritDoc} */
	public ValueType getValueType() {
		return ValueType.STRING;
	}
}
