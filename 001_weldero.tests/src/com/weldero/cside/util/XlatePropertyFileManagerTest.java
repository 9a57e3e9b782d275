/*
 * Tests XlatePropertyFileManager, a singleton held in a private static INSTANCE field. Each test
 * sets the xlate source preference and clears INSTANCE by reflection, so that getInstance builds a
 * new manager. It then drives that manager with a preference change event or with vmStarted on a
 * proxy VM that answers listOpenProperties. After each test the manager leaves the node's
 * listeners, INSTANCE is cleared again and the preference goes back to its default.
 */
package com.weldero.cside.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oscript.IOScriptVM;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The xlate file manager before the workspace xlate files are read, which happens once the VM has
 * started and the source folders are scanned. Each test starts a fresh manager.
 */
public class XlatePropertyFileManagerTest {

	/**
	 * The preference that picks where xlate files come from. The tests use the values "workspace",
	 * "server" and "both".
	 */
	private static final String SOURCE = "oscript.pref.xlate.source";

	private static IEclipsePreferences node() {
		return InstanceScope.INSTANCE.getNode("com.weldero.cside");
	}

	/**
	 * INSTANCE is private, so reflection with setAccessible is the only way to replace it. Null
	 * makes the next getInstance create a manager.
	 */
	private static void setInstance(XlatePropertyFileManager manager) throws Exception {
		Field instance = XlatePropertyFileManager.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, manager);
	}

	private static XlatePropertyFileManager fresh(String source) throws Exception {
		// The source is set before the old manager is dropped, so it is in place when getInstance
		// creates the new one.
		OclipsePlugin.getDefault().getPreferenceStore().setValue(SOURCE, source);
		setInstance(null);
		return XlatePropertyFileManager.getInstance();
	}

	@AfterEach
	public void dropManager() throws Exception {
		// Takes the current manager off the node's listeners before dropping it, so a discarded
		// manager cannot react to the next test's preference changes.
		node().removePreferenceChangeListener(XlatePropertyFileManager.getInstance());
		setInstance(null);
		OclipsePlugin.getDefault().getPreferenceStore().setToDefault(SOURCE);
	}

	@Test
	public void sourceChangeBeforeTheScanLeavesXlatesOff() throws Exception {
		XlatePropertyFileManager manager = fresh("workspace");

		// The event changes the source from "both" to "workspace" before any vmStarted call, so no
		// file scan has run yet.
		manager.preferenceChange(new IEclipsePreferences.PreferenceChangeEvent(node(), SOURCE, "both", "workspace"));

		assertTrue(manager.getXlateProperties().isEmpty());
	}

	@Test
	public void workspaceFileSetIsEmptyBeforeTheFilesAreRead() throws Exception {
		XlatePropertyFileManager manager = fresh("server");
		// The proxy VM answers listOpenProperties with no paths, and its other methods give false,
		// an empty list or null. The second argument of vmStarted is null.
		manager.vmStarted(Fakes.of(IOScriptVM.class, "listOpenProperties", new String[0]), null);

		assertTrue(manager.getLocalXlatePropertyIFiles().isEmpty());
	}

	@Test
	public void serverFilesAreReturnedAfterTheCallThatLoadedThem() throws Exception {
		File file = File.createTempFile("demo_en", ".properties");
		file.deleteOnExit();
		// Created before the VM call, so the one path that listOpenProperties returns names an
		// existing empty file.
		XlatePropertyFileManager manager = fresh("server");
		// vmStarted loads the server's files with the first call.
		manager.vmStarted(Fakes.of(IOScriptVM.class, "listOpenProperties", new String[] { file.getPath() }), null);

		// One path from listOpenProperties gives exactly one loaded entry, already after the same
		// vmStarted call.
		assertEquals(1, manager.getLoadedXlateProperties().size());
	}
}
