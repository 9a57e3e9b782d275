/*
 * Starts a sample server and ends its VM target. It waits until VMRegistry holds no VM for the
 * server, then checks that a full build of the source project is cancelled with the message that
 * the VM is unavailable.
 */
package com.weldero.oclipse.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.ui.wizard.project.SampleServer;
import com.weldero.oclipse.vm.VMRegistry;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;

public class OmniBuilderTest {

	@Test
	public void buildAfterEngineStoppedIsRefused() throws Exception {
		SampleServer sample = new SampleServer("omnibuilder");
		try {
			sample.start();
			LaunchUtil.terminateVMTargetForProject(sample.server);
			// The termination is only awaited here: the build starts once the registry no longer
			// answers a VM for the server.
			SampleServer.waitFor(() -> VMRegistry.getInstance().getVM(sample.server) == null);
			// The build must throw OperationCanceledException, and its message must equal the
			// builder's Messages text.
			assertEquals(Messages.Build_OScript_VMNotAvailable, assertThrows(OperationCanceledException.class,
					() -> sample.source.build(IncrementalProjectBuilder.FULL_BUILD, null)).getMessage());
		} finally {
			sample.close();
		}
	}
}
