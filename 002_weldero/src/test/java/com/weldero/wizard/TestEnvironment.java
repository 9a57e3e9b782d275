/*
 * An SExprEnvironment for tests. Files created by wizard actions go into the files map, which
 * getFileExists also reads. Source and object lookups find nothing, and each dialog answers OK or
 * picks the first button without showing anything.
 */
package com.weldero.wizard;

import java.util.HashMap;
import java.util.Map;

/**
 * An environment without a workbench: created files are kept in {@link #files}.
 */
class TestEnvironment extends SExprEnvironment {
	final Map<String, String> files = new HashMap<>();

	TestEnvironment() {
		// A test that registers templates passes its own loader through the other constructor, so
		// the loader and the environment are the same ones.
		this(new WizardTemplateLoader());
	}

	TestEnvironment(WizardTemplateLoader loader) {
		super(loader);
	}

	@Override
	public void createFileWithContents(String fileName, String string) {
		files.put(fileName, string);
	}

	@Override
	public String getSource(String oSpaceName) {
		return null;
	}

	@Override
	public String getSourceFile(String oSpaceName) {
		return null;
	}

	@Override
	public boolean getObjectExists(String name) {
		return false;
	}

	@Override
	public String getPathForOSpace(String oSpaceName) {
		return null;
	}

	@Override
	public String getModuleForOSpace(String oSpaceName) {
		return null;
	}

	@Override
	public boolean getFileExists(String pathname) {
		return files.containsKey(pathname);
	}

	@Override
	public boolean showOKCancel(String title, String message) {
		return true;
	}

	@Override
	public int showDialog(String title, String message, String[] buttons) {
		// Index 0 selects the first of the buttons.
		return 0;
	}

	@Override
	public void showAlert(String title, String message) {
	}
}
