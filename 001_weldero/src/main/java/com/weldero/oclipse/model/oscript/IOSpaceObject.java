package com.weldero.oclipse.model.oscript;

import com.weldero.oscript.ObjectID;

import java.util.List;

import org.eclipse.core.runtime.CoreException;

/**
 * An object within an OSpace, identified by ObjectID and by a fully qualified ObjectName.
 */
public interface IOSpaceObject extends IOScriptElement {

    public static final String PATH_PREFIX = "OB";

    /**
     * @return the objectID for the object
     */
    public ObjectID getID();

    public boolean isTemp();

    /**
     * OScriptModelUtils treats an orphan as a descendant of the object its inherited parent names.
     */
    public boolean isOrphan();

    public boolean hasOrphans();

    public List<IOSpaceObject> getChildObjects();

    public List<IOSpaceObject> getOrphans();

    public boolean isRootObject();

    /**
     * OScriptModelUtils requires this to be non-null for every orphan.
     */
    public IOSpaceObject getInheritedParent();

    public IOSpaceObject getChildObject(String name);

    public boolean hasInheritedFeatures();

    /**
     * The feature for the object or if it is inherited the feature of an ancestor.
     * 
     * @param name
     * @return the feature with the given name
     */
    public IFeature getFeature(String name);

    /**
     * Set the object's feature with the newName to the values of the feature with
     * oldName.
     * 
     * @param oldName
     * @param newName
     * @return whether the feature was renamed
     * @throws CoreException
     */
    public boolean renameFeature(String oldName, String newName) throws CoreException;

    /**
     * Gets only the OSpace Object's own features.
     * 
     * @return the object's own features
     */
    public List<IFeature> getFeatures();

    public List<IFeature> getInheritedFeatures();

    /**
     * A FeatureFilter chooses whether inherited features are included and which value type is
     * wanted.
     */
    public List<IFeature> getFeatures(FeatureFilter filterParameters);

    public IOSpace getOSpace();

    public void setName(String name) throws CoreException;

    public ObjectName getFullyQualifiedName();

    public void setFullyQualifiedName(ObjectName fullyQualifiedName);

    public String getSourceFileNameBase();

    public IOScriptPackage getPackage();

    public IOSpaceObject newTemp() throws CoreException;

    public boolean delete();

    /**
     * There are no setters, so a filter is fixed once built.
     */
    public class FeatureFilter {

        private boolean fInheritedFeatures;
        private ValueType fValueType;

        public FeatureFilter(boolean inheritedFeatures) {
            // The one-argument form accepts any value type via ValueType.ANY.
            this(inheritedFeatures, ValueType.ANY);
        }

        /**
         * Filters features by inheritance and value type.
         * 
         * @param inheritedFeatures whether or not inherited features are wanted
         * @param valueType the value type of the wanted features
         */
        public FeatureFilter(boolean inheritedFeatures, ValueType valueType) {
            this.fInheritedFeatures = inheritedFeatures;
            this.fValueType = valueType;
        }

        public boolean wantInheritedFeatures() {
            return fInheritedFeatures;
        }

        public ValueType getValueType() {
            return fValueType;
        }

    }
}
