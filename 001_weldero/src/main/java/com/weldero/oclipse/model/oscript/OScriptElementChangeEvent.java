/*
 * Carries one model change (the affected element, its parent, and an integer type taken from the
 * constants below) for delivery to model listeners.
 */
package com.weldero.oclipse.model.oscript;

/**
 * Information about a change within the OScript model.
 */
public class OScriptElementChangeEvent {

    public static final int PROJECT_LOADED = 0;
    public static final int PROJECT_UNLOADED = 1;
    public static final int CHILD_ADDED = 2;
    public static final int CHILD_REMOVED = 3;
    public static final int ELEMENT_CHANGED = 4;

    private IOScriptElement fParent;
    private IOScriptElement fElement;
    private int fType;

    public OScriptElementChangeEvent(IOScriptElement parent, IOScriptElement element, int type) {
        fParent = parent;
        fElement = element;
        fType = type;
    }

    /**
     * Takes the parent from the element at construction time, so later reparenting does not change
     * the event.
     */
    public OScriptElementChangeEvent(IOScriptElement element, int type) {
        this(element.getParent(), element, type);
    }

    public IOScriptElement getParent() {
        return fParent;
    }

    public IOScriptElement getElement() {
        return fElement;
    }

    public int getType() {
        return fType;
    }
}
