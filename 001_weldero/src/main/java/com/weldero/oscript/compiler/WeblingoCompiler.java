/*
 * Compiles Weblingo files in the script VM with the help of a compiler script that is loaded once,
 * when the object is built, and then reused for every file. Each compile call hands the VM that
 * script's pointer and the file's path, and receives a value pointer back. Problems are only
 * logged; no workspace markers are created. A result that is not a script is deleted in the VM,
 * and 0 is returned in its place.
 */
package com.weldero.oscript.compiler;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.PluginScriptUtil;
import com.weldero.oscript.IOScriptVM;

import java.io.IOException;
import java.rmi.RemoteException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class WeblingoCompiler {

  private IOScriptVM vm;
  /**
   * Pointer to the helper compiler script. It is set only in the constructor and is passed as the
   * first argument of every compileWeblingo call.
   */
  private long compileScriptPtr;

  public WeblingoCompiler(IOScriptVM vm) throws CoreException {
    try {
      this.vm = vm;
      compileScriptPtr = PluginScriptUtil.getCompiledScript(vm, "/com/weldero/oscript/compiler/CompileWeblingo.e");
    } catch (IOException e) {
      throw new OclipseCoreException("Failed to create new Weblingo compiler.", e);
    }
  }

  public long compile(final IFile weblingoFile) throws CoreException {
    try {
      // The VM reads the file itself from the OS path, so unsaved editor content is not compiled.
      long webScriptPtr = vm.compileWeblingo(compileScriptPtr, weblingoFile.getLocation().toOSString(), new AbstractRemoteCompilerListener() {
        private static final long serialVersionUID = -9071686135425103294L;

        @Override
        public void parseWarning(String message, String filename, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException {
          HLogger.getLogger().warn(String.format("Weblingo compiler parse warning at '%s' - %s", filename, message));
        }

        @Override
        public void parseError(String message, String filename, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException {
          HLogger.getLogger().error(String.format("Weblingo compiler parse error at '%s' - %s", filename, message));
        }

        @Override
        protected void problem(int severity, String message, String filename, Integer lineNumber, Integer charStart, Integer charEnd) {
          // lineNumber can be null, and %d then prints the text null instead of failing.
          HLogger.getLogger().error(String.format("Weblingo compiler problem at '%s':%d - %s", filename, lineNumber, message));
        }
      });
      // Deleting the value first releases the failed result in the VM, so the caller only has to
      // check for 0.
      if (vm.type(webScriptPtr) != vm.constant_KOSValueTypeScript()) {
        OclipsePlugin.logError(String.format("WeblingoCompiler: compiling '%s' failed with error.", weblingoFile.getName()));
        vm.deleteValues(new long[] { webScriptPtr });
        webScriptPtr = 0;
      }
      return webScriptPtr;
    } catch (IOException e) {
      throw new OclipseCoreException(String.format("WebLingoCompiler: failed to compile '%s'.", weblingoFile.getName()), e);
    }
  }

}
