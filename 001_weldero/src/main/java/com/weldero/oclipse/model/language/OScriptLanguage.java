/*
 * Holds the static OScript vocabulary: fixed keyword, type and constant names, plus the built-in
 * class catalog. The catalog starts empty. When the class is first initialized it schedules a
 * background Eclipse job, which reads the catalog through XMLDataLoader and then calls every
 * registered initialization listener. Lookups by class name ignore case and see an empty catalog
 * until the job has finished.
 */
package com.weldero.oclipse.model.language;

import com.weldero.oclipse.OclipsePlugin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.xml.sax.SAXException;

public class OScriptLanguage {

	public final static String KEYWORDS[] = { "function", "end", "return",
			"if", "then", "elseif", "else", "while", "do", "repeat",
			"until", "for", "in", "to", "downto", "by", "break", "breakif",
			"continue", "continueif", "switch", "default", "case", "goto",
			"or", "and", "eq", "ne", "le", "ge", "lt", "gt", "not", "nodebug",
			"public", "private", "inherits", "package", "using", "override",
			"strict", "script", "endscript", "const" };

	public final static String TYPES[] = { "Dynamic", "Assoc", "Boolean",
			"Integer", "String", "Object", "List", "Record", "RecArray",
			"Date", "Real", "Void" };

	public final static String CONSTANTS[] = { "None" };

	/**
	 * Volatile so that lookups on other threads see the list the loading job assigns; the job
	 * replaces the reference rather than filling the existing list.
	 */
	protected static volatile List<BuiltinClass> sClasses;

	/**
	 * Copy-on-write, so listeners can be added or removed while the job iterates over them without
	 * a ConcurrentModificationException.
	 */
	private static List<IOScriptLanguageInitializationListener> listeners = new CopyOnWriteArrayList<>();

	static {
		sClasses = new ArrayList<BuiltinClass>(0);
		Job job = new Job("OScript Package Loader") {

			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Loading OScript packages", 40);
				try {
					URL pluginLocation = OclipsePlugin.getLocation();
					// With no plugin location nothing is loaded, the catalog stays empty and no
					// listener is called.
					if (pluginLocation != null) {
						URL packageLocation = new URL(pluginLocation,
								"config/packages");
						IBuiltinDataLoader loader = new XMLDataLoader(
								packageLocation, monitor);
						sClasses = loader.getClasses();

						// Listeners run on the job's thread after the catalog is in place; a
						// listener registered after this loop is never called.
						for (IOScriptLanguageInitializationListener listener : listeners) {
							listener.onOScriptLanguageInitialized();
						}
					}
				} catch (MalformedURLException e) {
					OclipsePlugin.log(e);
				} catch (IllegalArgumentException e) {
					OclipsePlugin.log(e);
				} catch (URISyntaxException e) {
					OclipsePlugin.log(e);
				} catch (IOException e) {
					OclipsePlugin.log(e);
				} catch (SAXException e) {
					OclipsePlugin.log(e);
				} catch (ParserConfigurationException e) {
					OclipsePlugin.log(e);
				} finally {
					monitor.done();
				}

				// Each caught failure is only logged, and the job reports OK whether or not
				// loading succeeded.
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	public static List<BuiltinClass> getBuiltinClasses() {
		return sClasses;
	}

	public static String getClassDescription(String className) {
		String retval = null;

		// A null or empty name returns null without searching.
		if (className != null && className.length() > 0) {
			BuiltinClass builtin = findBuiltinClass(className);
			if (builtin != null)
				retval = builtin.getDescription();
		}
		return retval;
	}

	public static String getClassMethodDescription(String className,
			String methodName) {
		String description = null;
		BuiltinClass builtin = findBuiltinClass(className);
		if (builtin != null) {
			ClassMethod method = builtin.getClassMethod(methodName);
			if (method != null) {
				description = method.getDescription();
			}
		}
		return description;
	}

	/**
	 * Returns the first case-insensitive name match; a null name matches nothing, because
	 * equalsIgnoreCase returns false for null.
	 */
	private static BuiltinClass findBuiltinClass(String s) {
		BuiltinClass retval = null;

		for (BuiltinClass pkg : getBuiltinClasses()) {
			if (pkg.getName().equalsIgnoreCase(s)) {
				retval = pkg;
				break;
			}
		}

		return retval;
	}

	public static void addInitializationListener(
			IOScriptLanguageInitializationListener listener) {
		listeners.add(listener);
	}

	public static void removeInitializationListener(
			IOScriptLanguageInitializationListener listener) {
		listeners.remove(listener);
	}

	private OScriptLanguage() {
	}

}
