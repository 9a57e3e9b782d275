package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Abstract top level OScript Element representing the heart of the the 
 * top level abstraction we build out of the OScript model. 
 *
 */
public abstract class OScriptElement implements IOScriptElement {
	
	  protected String name; //The name of this object
	  
	  protected IOScriptElement parent; //The parent of this object or null if it is a top level one
	  //The IOScriptServer -- only set by top level elements
	  private IOScriptServer server;

	  public String getName() {
	    return name;
	  }

	  public IOScriptElement getParent() {
	    return parent;
	  }

	  // For interface compatibility
	  public IOScriptElement getPackageParent() {
	    return getParent();
	  }

	  public boolean hasChildren() {
	    return false;
	  }

	  // For interface compatibility
	  public boolean hasPackageChildren() {
	    return hasChildren();
	  }

	  public List<IOScriptElement> getChildren() {
	    return new ArrayList<IOScriptElement>();
	  }

	  // For interface compatibility
	  public List<IOScriptElement> getPackageChildren() {
	    return getChildren();
	  }

	  public IOScriptServer getOScriptServer() {
		  // With no server of its own, ask the parent. A parent that is itself a server is
		  // returned directly. The result is null when both are absent.
		  if (server == null && this.parent != null) {
			  //Delegate to the parent
			  if (parent instanceof IOScriptServer) {
				  return (IOScriptServer)parent;
			  }
			  return parent.getOScriptServer();
		  }
	      return this.server;
	  }

	  protected abstract String getPathPrefix();

	  public String getPath() {
		String path = null;
	    IOScriptElement parent = getParent();
	    String name = getName();

	    // Slashes in a name are doubled so they are not read as separators: "a/b" becomes "a//b".
	    if (name.indexOf("/") >= 0)
	      name = name.replaceAll("/", "//");

	    if (parent != null) {
	      path = parent.getPath();
	      //Strip the parent's prefix and keep the rest of its path
	      int index = path.indexOf("/");
	      if (index > 0) {
	    	  path = getPathPrefix() + path.substring(index) + "/" + name;
	      } else {
	    	  path = null;
	      }
	    }
	    if (path == null) {
	    	path = getPathPrefix() + "/" + name;
	    }

	    return path;

	  }
	  

	  public String getDisplayPath(boolean showInheritance) {
	    String path = getName();

	    IOScriptElement parent = getParent();
	    if (parent != null) {
	      path = parent.getDisplayPath(showInheritance) + "/" + path;
	    }

	    return path;
	  }

	  public OScriptElementFactory getElementFactory() {
	    return OScriptElementFactory.getInstance();
	  }
	  

	
	  public IOScriptVM getVM() {
		  IOScriptVM vm = null;
		  IOScriptServer server = getOScriptServer();
		  // Null without a server or registered VM; getAndValidateVM throws NoVMException instead.
		  if (server != null) {
			  vm = VMRegistry.getInstance().getVM(server.getEclipseProject());
		  }
		  return vm;
	  }
	  
	public IOScriptVM getAndValidateVM() throws NoVMException {
		IOScriptVM vm = getVM();
		if (vm == null) {
			throw new NoVMException();
		}
		return vm;
	}


	  public int compareTo(IOScriptElement o) {
	    String myName = getName();
	    String yourName = o.getName();
	    // Null names sort as an empty string.
	    if (myName == null)
	      myName = "";
	    if (yourName == null)
	      yourName = "";
	    return myName.compareTo(yourName);
	  }

	  public String toString() {
	    return getName();
	  }

	  public <T extends Object> T getAdapter(Class<T> adapter) {
	    return Platform.getAdapterManager().getAdapter(this, adapter);
	  }

	  @Override
	  public boolean equals(Object obj) {

	    if (obj == this)
	      return true;

	    if (!(obj instanceof OScriptElement))
	      return false;

	    OScriptElement e = (OScriptElement) obj;

	    // Equality needs the same name and an equal parent, compared up the whole chain. The other
	    // element's name is read through getName, as objects and features keep theirs elsewhere.
	    if (!e.getName().equals(this.name))
	      return false;

	    if (e.parent == null ? this.parent != null : !e.parent.equals(this.parent))
	      return false;

	    return true;
	  }

	  @Override
	  public int hashCode() {
	    String n = getName();
	    int h = n == null ? 0 : n.hashCode();
	    return 31 * h + (parent == null ? 0 : parent.hashCode());
	  }
}
