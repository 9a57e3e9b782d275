/*
 * Turns object source text into a parse tree in two steps: the script VM parses the source and
 * returns the tree as a JSON string, then Jackson maps that JSON onto OScriptParseTree. Every
 * public parse overload ends in parse(String, CompilerListener), which is where the listener
 * receives the VM's parse errors and warnings. Remote failures first ask the registry to check
 * whether the VM is still alive, then are wrapped or logged.
 */
package com.weldero.oscript.compiler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.CompilerListener;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.ast.OScriptParseTree;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class VMBasedParser {
  private IOScriptVM vm;

  public VMBasedParser(IOScriptVM vm) {
    this.vm = vm;
  }
  
  /**
   * Lets callers parse without handling diagnostics, using a listener that ignores them. If
   * creating that listener fails with a RemoteException, the error is logged and parsing goes
   * ahead with a null listener.
   */
  public OScriptParseTree parse(String objectSource) throws OclipseCoreException {
    NoopCompilerListener noop = null;
    try{
      noop = new NoopCompilerListener();
    } catch(RemoteException rx) {
      VMRegistry.getInstance().checkVitality(vm);
      OclipsePlugin.log(rx);
    }
    return parse(objectSource, noop);
  }

  public OScriptParseTree parse(IFile objectSourceFile,
      CompilerListener listener) throws CoreException {
    InputStream contentStream = objectSourceFile.getContents();
    Scanner scanner = null;
    String contents;
    try {
      scanner = new Scanner(contentStream);
      scanner.useDelimiter("\\A"); // beginning-of-input delimiter, so the whole stream is one token
      // An empty stream has no token, so next() throws NoSuchElementException, which is handled
      // below as an empty file.
      contents = scanner.next();
    } catch (NoSuchElementException nsex) {
      String errMsg = "Attempting to parse empty file.";
      OclipsePlugin.logError(errMsg, nsex);
      try {
        // Reports the empty file to the listener at position 0,0 to 0,0 against the file's
        // absolute OS path, so the problem still shows up.
        listener.parseError(errMsg, objectSourceFile.getRawLocation().makeAbsolute().toOSString(), 0, 0, 0, 0);
      } catch (RemoteException e) {
        VMRegistry.getInstance().checkVitality(vm);
        OclipsePlugin.logError("Error marking empty file.", e);
      }
      // Callers get null rather than a tree for an empty file.
      return null;
    } finally {
      // Closing the scanner also closes the file's content stream that it wraps.
      if (scanner != null)
        scanner.close();
    }
    return parse(contents, listener);
  }

  public OScriptParseTree parse(String objectSource, CompilerListener listener)
      throws OclipseCoreException {
    String serializedJsonParseTree = parseObjectSource(objectSource, listener);
    return parseJson(serializedJsonParseTree);
  }

  private String parseObjectSource(String objectSource, CompilerListener listener)
      throws OclipseCoreException {
    String serializedJsonParseTree;
    try {
      serializedJsonParseTree = vm.parseObject(objectSource, listener);
    } catch (RemoteException rx) {
      VMRegistry.getInstance().checkVitality(vm);
      throw new OclipseCoreException(rx);
    }
    // A null result means the VM produced no tree, which is reported as a parse exception rather
    // than passed on to Jackson.
    if (serializedJsonParseTree == null)
      throw new OScriptParseException("Parse failed");
    return serializedJsonParseTree;
  }

  private OScriptParseTree parseJson(String jsonTree)
      throws OclipseCoreException {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(jsonTree,
          OScriptParseTree.class);
    } catch (JsonProcessingException jpx) {
      throw new OclipseCoreException(jpx);
    } catch (IOException iox) {
      throw new OclipseCoreException(iox);
    }
  }

}
