package com.weldero.cside.util;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * One xlate property file, named "&lt;ospace&gt;_..." and holding "group.key" entries. The group is
 * kept upper-cased, as XlatePropertyFileManager.splitKey gives it, so "web.Title" and "WEB.Title"
 * name the same entry. A workspace file is saved on every setProperty; a server file is
 * read-only.
 */
public class XlateProperties extends Properties implements Comparable<XlateProperties> {
	private static final long serialVersionUID = 1L;

	private final File fFile;
	private final boolean fLocal;

	/**
	 * Reads the file. A file that cannot be read is logged and leaves the properties empty.
	 * 
	 * @param file the property file
	 * @param local true for a workspace file, false for a file of the running server
	 */
	public XlateProperties(File file, boolean local) {
		fFile = file;
		fLocal = local;
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		} catch (IOException e) {
			OclipsePlugin.logError(OScriptEditorMessages.XlateError_failed, e);
		}
	}

	/**
	 * The file name, e.g. "myospace_en.properties".
	 */
	public String getName() {
		return fFile.getName();
	}

	public File getFile() {
		return fFile;
	}

	/**
	 * The workspace file at this file's location, or null if no project holds it.
	 */
	public IFile getIFile() {
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(fFile.getAbsolutePath()));
	}

	/**
	 * The distinct groups, upper-cased and sorted. Keys without a group add none.
	 */
	public String[] getSortedGroups() {
		Set<String> groups = new TreeSet<String>();
		for (Object key : keySet()) {
			int dot = ((String) key).indexOf('.');
			if (dot > 0)
				groups.add(((String) key).substring(0, dot));
		}
		return groups.toArray(new String[groups.size()]);
	}

	public boolean containsGroup(String group) {
		return Arrays.binarySearch(getSortedGroups(), group.toUpperCase()) >= 0;
	}

	/**
	 * Stores the value and rewrites the whole file, without its comments and with upper-cased
	 * groups. A server file is refused with an error dialog, left unchanged, and null is returned.
	 */
	@Override
	public Object setProperty(String key, String value) {
		if (!fLocal) {
			OclipsePlugin.showErrorDialog(OScriptEditorMessages.XlateError_readOnlyTitle,
					NLS.bind(OScriptEditorMessages.XlateError_readOnlyBody, getName()));
			return null;
		}
		Object old = super.setProperty(key, value);
		try {
			try (OutputStream out = new FileOutputStream(fFile)) {
				store(out, null);
			}
			// The refresh keeps the workspace in sync and lets XlatePropertyFileManager re-read
			// the file.
			getIFile().refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (IOException | CoreException e) {
			OclipsePlugin.logError(OScriptEditorMessages.XlateError_failed, e);
		}
		return old;
	}

	/**
	 * Every entry, read or set, goes through here, so the stored group is always upper-cased.
	 */
	@Override
	public synchronized Object put(Object key, Object value) {
		return super.put(upperGroup(key), value);
	}

	@Override
	public Object get(Object key) {
		return super.get(upperGroup(key));
	}

	@Override
	public String getProperty(String key) {
		return super.getProperty((String) upperGroup(key));
	}

	/**
	 * Orders by file name.
	 */
	@Override
	public int compareTo(XlateProperties o) {
		return getName().compareTo(o.getName());
	}

	/**
	 * "web.Title.x" gives "WEB.Title.x"; a key without a dot is unchanged.
	 */
	private static Object upperGroup(Object key) {
		String k = (String) key;
		int dot = k.indexOf('.');
		return dot < 0 ? k : k.substring(0, dot).toUpperCase() + k.substring(dot);
	}
}
