/*
 * Common node of the OScript model, adaptable and comparable, with two trees: a plain parent and
 * child tree and a package tree. Getting the parent or the path may throw
 * ModelInformationUnavailableExeption.
 */
package com.weldero.oclipse.model.oscript;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

public interface IOScriptElement extends IAdaptable, Comparable<IOScriptElement> {

    String getName();

    IOScriptElement getParent() throws ModelInformationUnavailableExeption;

    IOScriptElement getPackageParent();

    boolean hasChildren();

    boolean hasPackageChildren();

    List<IOScriptElement> getChildren();

    List<IOScriptElement> getPackageChildren();

    IOScriptServer getOScriptServer();

    String getPath() throws ModelInformationUnavailableExeption;

    String getDisplayPath(boolean withTopLevelElement);

    public static final String PATH_SEPARATOR = "/";

    public static final String ESCAPED_PATH_SEPARATOR = "//";

}
