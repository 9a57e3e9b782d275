/*
 * Holds the handle of a type digest object created in the project's VM. OLLCompiler hands it to
 * the VM when parsing. The handle is allocated once at construction and released by close, with -1
 * marking that none is held.
 */
package com.weldero.oclipse.builder.oscript;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;

import org.eclipse.core.resources.IProject;

/**
 * This is a wrapper class around a native type digest of the VM.
 * A {@link TypeDigest} is needed for building ospaces.
 */
public class TypeDigest
{
    /**
     * -1 means no native digest is held, either before init succeeded or after a successful close.
     */
    private long digestPtr = -1;
    private IProject project;

    public TypeDigest(IOScriptServer server) throws OclipseCoreException
    {
        this.project = server.getEclipseProject();
        init();
    }
    
    /**
     * Does nothing when a digest is already held, so repeated calls allocate at most one. A
     * missing VM throws before any allocation.
     */
    private void init() throws OclipseCoreException
    {
        if(digestPtr != -1) {
            return;
        }
        
        IOScriptVM vm = VMRegistry.getInstance().getVM(project);
        if(vm == null) {
            throw new NoVMException();
        }
        
        try {
            digestPtr = vm.newDigest();
        }
        catch (RemoteException rx)
        {
            VMRegistry.getInstance().checkVitality(project);
            throw new OclipseCoreException("Unable to initialize type digest.", rx);
        }
    }
    
    /**
     * Returns quietly when nothing is held. It also returns when the VM is no longer registered,
     * in which case the handle is kept.
     */
    public void close() throws OclipseCoreException
    {
        if(digestPtr == -1) {
            return;
        }
        
        IOScriptVM vm = VMRegistry.getInstance().getVM(project);
        if(vm == null) {
            return;
        }
        
        try {
            vm.freeDigest(digestPtr);
            // The handle is reset only after the VM confirms the free. After a remote failure it
            // still holds the old value, so close can be called again.
            digestPtr = -1;
        }
        catch (RemoteException rx)
        {
            VMRegistry.getInstance().checkVitality(project);
            throw new OclipseCoreException("Unable to free type digest.", rx);
        }
    }
    
    /**
     * Returns -1 when no digest is held.
     */
    public long getNativePointer()
    {
        return digestPtr;
    }
}
