package com.weldero.oclipse.debug.ui.breakpoints;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;

import org.junit.jupiter.api.Test;

public class BreakpointSaveParticipantTest {

	@Test
	public void serverLoadedWithoutSavedStateRestoresNothing() {
		// a first session has no saved state to read the breakpoints from
		assertDoesNotThrow(() -> BreakpointSaveParticipant.getInstance().oscriptElementChanged(new OScriptElementChangeEvent(null, null, OScriptElementChangeEvent.PROJECT_LOADED)));
	}
}
