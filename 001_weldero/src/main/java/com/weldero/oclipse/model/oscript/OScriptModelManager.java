/*
 * Holds one OScriptModel, created when the class loads and shared by all callers, and looks up a
 * project's server through it.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.oclipse.model.oscript.impl.OScriptModel;

import org.eclipse.core.resources.IProject;

/**
 * Single entry point to the OScript model.
 */
public class OScriptModelManager {

    private static final IOScriptModel model = new OScriptModel();

    private OScriptModelManager() {

    }

    public static IOScriptModel getOScriptModel() {
        return model;
    }

    public static IOScriptServer getOScriptServer(IProject project) {
        return getOScriptModel().getServer(project);

    }

}
