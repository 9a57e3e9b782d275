/*
 * Wraps a module source folder and its ini file. After initialize() rereads the ini file, each
 * value in its OSpaces section names a subfolder, and the name and folder are recorded in both
 * directions.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.cside.util.iniFile.IniFile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

public class ModuleSourceFolder {

  private static String OSPACES_SECTION = "OSpaces";

  private IniFile iniFile;
  private IFolder folder;
  private String name;
  private Map<String, IFolder> ospaceFolders;
  private Map<IFolder, String> reverseOspaceFolders;
  /**
   * Set by initialize(); getOSpaceNames() throws IllegalStateException until then.
   */
  private boolean initialized;

  {
    ospaceFolders = new HashMap<>();
    reverseOspaceFolders = new HashMap<>();
    initialized = false;
  }

  public ModuleSourceFolder(IFolder folder, IFile iniFile) {
    this.folder = folder;
    this.name = folder.getName();
    this.iniFile = IniFile.getIniFile(iniFile);
  }

  /**
   * Entries are put into the maps without clearing them first, so a second call keeps names from
   * earlier reads; only the section's values are used, not its keys.
   */
  public void initialize() throws IOException, CoreException {
    iniFile.refresh();
    initialized = true;

    for (String ospaceName : iniFile.listValues(OSPACES_SECTION).values()) {
      ospaceFolders.put(ospaceName, folder.getFolder(ospaceName));
      reverseOspaceFolders.put(folder.getFolder(ospaceName), ospaceName);
    }

  }

  public String getName() {
    return this.name;
  }

  public IFolder getFolder() {
    return this.folder;
  }

  public IniFile getIniFile() throws CoreException {
    return this.iniFile;
  }

  public Collection<String> getOSpaceNames() {
    if (!initialized) {
      throw new IllegalStateException("Object not initialized.");
    }

    return ospaceFolders.keySet();
  }

}
