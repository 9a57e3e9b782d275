package com.weldero.oclipse.vm;

import com.weldero.oclipse.OclipseCoreException;

/**
 * Thrown when the OScript VM is not available.
 */
public class NoVMException extends OclipseCoreException {

  private static final long serialVersionUID = 1L;

  /**
   * Default constructor
   */
  public NoVMException() {
    // The message is fixed; callers cannot supply their own.
    super("The OScript VM was not available");
  }

}
