/*
 * Holds the identifiers and defaults shared across the plugin as constants: launch attribute keys,
 * builder, marker, nature, editor, view, context and command ids, trace option keys, property
 * names and workspace preference keys. The class has no state and no methods. Many ids are built
 * by appending a suffix to PLUGIN_ID or QUALIFIED_NAME, so changing either base string changes
 * every id built from it. Two values depend on the running platform: the default configuration
 * file path uses the platform file separator, and LINE_SEPARATOR is read from the line.separator
 * system property when the class loads.
 */
package com.weldero.oclipse;

import java.io.File;

public final class OclipseConstants {

	/******************************** Plugin Identifiers & Constants **/

	public static final String PLUGIN_ID = "com.weldero.cside";

	public static final String PLUGIN_INTERNAL_ID = "com.weldero.cside.internal";
	/**
	 * QUALIFIED_NAME is a different base from PLUGIN_ID. The editor ids and context menu ids below
	 * are built from QUALIFIED_NAME, while the builder, marker, nature and trace ids are built
	 * from PLUGIN_ID.
	 */
	public static final String QUALIFIED_NAME = "com.weldero.oclipse";
	
	/****************************** Launch Configuration Identifiers **/

	public static final String LAUNCH_CONFIGURATION_TYPE_ID = "com.weldero.csideLaunchConfigurationType";

	/**
	 * Each value here is the literal key string under which a launch setting is named, so two
	 * attributes must never share a key.
	 */
	public static final String ATTRIBUTE_BREAK_AT_STARTUP = "breakAtStartup";
	public static final String ATTRIBUTE_DEBUG_SORT_VARIABLES = "debugSortVariables";
	public static final String ATTRIBUTE_DEBUG_VARIABLES_SHOW_FILTER_CHANGED = "variablesShowFilterChanged";
	public static final String ATTRIBUTE_DEBUG_VARIABLES_SHOW_THIS = "variablesShowThis";
	public static final String ATTRIBUTE_DEBUG_VARIABLES_SHOW_THREAD_GLOBALS = "variablesShowThreadGlobals";
	public static final String ATTRIBUTE_DEBUG_VARIABLES_SHOW_ARGUMENTS = "variablesShowArguments";
	public static final String ATTRIBUTE_DEBUG_VARIABLES_SHOW_LOCALS = "variablesShowLocals";
	public static final String ATTRIBUTE_CONFIGURATION_FILE = "configurationFile";
	public static final String ATTRIBUTE_LAUNCH_MODE = "launchMode";
	public static final String ATTRIBUTE_PROJECT = "project";
	public static final String ATTRIBUTE_STARTUP_SCRIPT = "startupScript";
	public static final String ATTRIBUTE_USE_SOURCE_FILE_FOR_DEBUG = "useSourceFileForDebug";
	public static final String ATTRIBUTE_RMI_PORT_NUMBER = "rmiPortNumber";
	
	/**
	 * Builder ids are suffixes on PLUGIN_ID, for example "com.weldero.cside.ospaceBuilder".
	 */
	public static final String BUILDER_ID_OSPACE = PLUGIN_ID + ".ospaceBuilder";
	public static final String BUILDER_ID_WEBLINGO = PLUGIN_ID + ".webLingoBuilder";
	
	public static final String DEBUG_MODEL_ID = "com.weldero.oscriptDebugModel";
	
	public static final boolean DEFAULT_BREAK_AT_STARTUP = false;
	/**
	 * The separator comes from File.separator, so the value is "config\opentext.ini" on Windows
	 * and "config/opentext.ini" on Unix-like systems.
	 */
	public static final String DEFAULT_CONFIGURATION_FILE = "config" + File.separator + "opentext.ini";
	public static final String DEFAULT_STARTUP_SCRIPT = "ide_startup.lxe";
	/**
	 * Unlike the configuration file default, this path is written with forward slashes on every
	 * platform and joins to "/com/weldero/oclipse/vm/process/ide_startup.lxe".
	 */
	public static final String DEFAULT_STARTUP_SCRIPT_PATH = "/com/weldero/oclipse/vm/process/" + 
														     DEFAULT_STARTUP_SCRIPT;
	public static final int DEFAULT_AUTO_FORMAT_TARGET_COLUMNS = 120;
	
	public static final String EDITOR_ID_OSCRIPT = QUALIFIED_NAME + ".ui.editor.OScriptEditor";
	public static final String EDITOR_ID_WEBLINGO = QUALIFIED_NAME + ".ui.editor.WebLingoEditor";
	public static final String EDITOR_ID_SOURCE = QUALIFIED_NAME + ".ui.editor.OScriptSourceEditor";
	
	/**
	 * Extensions are given without a leading dot, so they compare against a bare extension such as
	 * "os", not ".os".
	 */
	public static final String FILE_EXTENSION_OS = "os";
	public static final String FILE_EXTENSION_MAP = "map";
	public static final String FILE_EXTENSION_OSX = "osx";
	public static final String FILE_EXTENSION_OLL = "oll";
	public static final String FILE_EXTENSION_PROPERTIES = "properties";
	public static final String FILE_EXTENSION_WEBLINGO = "html";

	/**
	 * These are wildcard filter patterns rather than bare extensions, so they include the "*."
	 * prefix.
	 */
	public static final String FILTER_EXTENSION_INI = "*.ini";
	public static final String FILTER_EXTENSION_LXE = "*.lxe";

	public static final String LISTENER_SCRIPT = "listener.lxe";

	public static final int PREF_CSIDE_DEFAULT_FILE_LOG_MAX = 200;
	
	/**
	 * The value depends on the host, typically "\r\n" on Windows and "\n" elsewhere.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator"); 
	
	/**
	 * ISO-8859-1 is a charset that every Java platform must support, so lookups by this name do
	 * not depend on the host.
	 */
	public static final String CHARSET_ISO_LATIN_1 = "ISO-8859-1";
	/**
	 * This must stay declared after LINE_SEPARATOR, because static fields initialize in textual
	 * order and LINE_SEPARATOR is read at run time. It is 2 for "\r\n" and 1 for "\n".
	 */
	public static final int LINE_SEPARATOR_LENGTH = LINE_SEPARATOR.length();

	/********************************* Marker & Nature Identifiers **/

	public static final String MARKER_OSPACE_COMPILATION = PLUGIN_ID + ".ospaceCompilationMarker";
	/**
	 * Marker type ids append a suffix to PLUGIN_ID, for example
	 * "com.weldero.cside.scriptCompilationMarker".
	 */
	public static final String MARKER_SCRIPT_COMPILATION = PLUGIN_ID + ".scriptCompilationMarker";
	public static final String MARKER_OSPACE_PROBLEM = PLUGIN_ID + ".ospaceProblemMarker";
	public static final String MARKER_OSCRIPT_RUNTIME_ERROR = PLUGIN_ID + ".oscriptRuntimeErrorMarker";
	public static final String MARKER_WEBLINGO_PROBLEM = PLUGIN_ID + ".webLingoProblemMarker";

	public static final String NATIVE_LIBRARY_NAME = "lldebug";
		
	public static final String SERVER_NATURE_ID = PLUGIN_ID + ".livelinkNature";
	public static final String OSCRIPT_NATURE_ID = PLUGIN_ID + ".oscriptNature";
	
	public static final String CONTEXT_OSCRIPT = "com.weldero.oclipse.ui.contexts.oscriptScope";
	public static final String CONTEXT_OCLIPSE_EDITOR = "com.weldero.oclipse.ui.contexts.oclipseEditor";
	public static final String CONTEXT_WEBLINGO_EDITOR = "com.weldero.oclipse.ui.contexts.webLingoEditor";
	public static final String CONTEXT_SOURCE_EDITOR = "com.weldero.oclipse.ui.contexts.sourceEditor";
	public static final String CONTEXT_OBJECT_EDITOR = "com.weldero.oclipse.ui.contexts.objectEditor";
	public static final String CONTEXT_SCRIPT_EDITOR = "com.weldero.oclipse.ui.contexts.scriptEditor";
	
	/**
	 * Each context menu id appends ".EditorContext" to its editor id, for example
	 * "com.weldero.oclipse.ui.editor.OScriptSourceEditor.EditorContext".
	 */
	public static final String OSCRIPT_SOURCE_EDITOR_CONTEXTMENU_ID = EDITOR_ID_SOURCE + 
																	  ".EditorContext";
	public static final String OSCRIPT_EDITOR_CONTEXTMENU_ID = EDITOR_ID_OSCRIPT + 
															   ".EditorContext";
	public static final String WEBLINGO_EDITOR_CONTEXTMENU_ID = EDITOR_ID_WEBLINGO + 
																".EditorContext";
	
	public static final String TOGGLE_COMMENT_ACTION_ID = "com.weldero.oclipse.ToggleCommentCommand";
	public static final String FORMAT_ACTION_ID = "com.weldero.oclipse.FormatCommand";
	public static final String FORMAT_ELEMENT_ACTION_ID = "com.weldero.oclipse.FormatElementCommand";
	public static final String CORRECT_INDENTATION_ACTION_ID = "com.weldero.oclipse.CorrectIndentationCommand";
		
	public static final String COMMAND_ID_DEBUG_SCRIPT = "com.weldero.oclipse.ui.command.DebugScript";
	
	/**
	 * Trace option keys take the form plugin id, slash, option path. Each nested key extends the
	 * one above it, so TRACE_OSXC_VERBOSE is "com.weldero.cside/debug/osxc/verbose".
	 */
	public static final String TRACE = PLUGIN_ID + "/debug";
	public static final String TRACE_ERRORLOG = TRACE + "/errorlog";
	
	public static final String TRACE_OSXC = TRACE + "/osxc";
	public static final String TRACE_OSXC_VERBOSE = TRACE + "/osxc/verbose";
	
	public static final String TRACE_WLC = TRACE + "/wlc";
	public static final String TRACE_WLC_VERBOSE = TRACE + "/wlc/verbose";
	
	public static final String VIEW_ID_OSCRIPT_EXPLORER = "com.weldero.oclipse.ui.navigator.OScriptView";
	public static final String VIEW_ID_MODULE_EXPLORER = "com.weldero.oclipse.ui.view.module.ModuleView";
	public static final String VIEW_ID_OSPACE_HIERARCHY = "com.weldero.oclipse.ui.view.typehierarchy.HierarchyView";
	public static final String VIEW_ID_INSPECTOR = "com.weldero.oclipse.ui.view.inspector.InspectorView";
	public static final String VIEW_ID_GLOBALS = "com.weldero.oclipse.ui.view.globals.GlobalsView";
	
	public static final String OCLIPSE_RMI_REGISTRY_PORT = "oclipse.rmiPort";
	public static final String OCLIPSE_REMOTE_OBJECT = "oclipse.remoteObject";
	public static final String OCLIPSE_ECLIPSE_HOST = "oclipse.eclipseHost";
	public static final String OCLIPSE_DEBUG_MODE = "oclipse.debugMode";
	public static final String OCLIPSE_BREAK_AT_STARTUP = "oclipse.breakAtStartup";
	public static final String OCLIPSE_START_BY_ECLIPSE = "oclipse.startByEclipse";
	public static final String OCLIPSE_CONFIG_FILE = "oclipse.configFile";
	public static final String OCLIPSE_STARTUP_SCRIPT = "oclipse.startupScript";
	
	public static final String OSCRIPT_PROCESS_FACTORY =
		"com.weldero.oclipse.debug.OScriptProcessFactory";
	
	public static final String OPENTEXT_CLASSPATH = "com.weldero.classpath";
	public static final String OCLIPSE_REMOTE_JAVA_DEBUGGING = "oclipse.remoteJavaDebugging";
	
	public static final String SESSION_PROP_WEBSCRIPT = "weblingo.script.ptr";
	public static final String SESSION_PROP_WEBLINGO_MOD_STAMP = "weblingo.modification.stamp";
	public static final String SESSION_PROP_WEBLINGO_SOURCE = "weblingo.source.path";
	public static final String SESSION_PROP_WEBLINGO_TARGET = "weblingo.target.path";
	
	public static final String OCLIPSE_REMOTE_OSCRIPT_LISTENER_NAME = "oclipse.remoteOScriptListener.Name";
	public static final String OCLIPSE_REMOTE_OBJECT_DEFAULT = "RemoteDebug";
	/**
	 * This is a numeric default, whereas OCLIPSE_RMI_REGISTRY_PORT above is only the name of a
	 * setting.
	 */
	public static final int OCLIPSE_RMI_REGISTRY_PORT_DEFAULT = 10988;
	public static final String OCLIPSE_REMOTE_START_READONLY_MODE = "oclipse.remotestart.readonly.mode";
	
	public static final String WORKSPACE_PREF_LAST_OPEN_OSPACE_LOCATION = "lastOpenOSpaceLocation";
	public static final String WORKSPACE_PREF_LAST_OTHOME_LOCATION = "lastOTHomeLocation";
	public static final String WORKSPACE_PREF_LAST_PROJECT_LOCATION = "lastProjectLocation";
	public static final String WORKSPACE_PREF_LAST_SOURCE_LOCATION = "lastSourceLocation";
	public static final String WORKSPACE_PREF_LAST_MARKER_EXPORT_LOCATION = "lastMarkerExportLocation";
	
	/**
	 * These follow the same PLUGIN_ID suffix scheme as the other markers, giving
	 * "com.weldero.cside.oscriptOccurrenceMarker" and
	 * "com.weldero.cside.oscriptOccurrenceMarkerWrite".
	 */
	public static final String MARKER_OCCURRENCE = PLUGIN_ID + ".oscriptOccurrenceMarker";
	public static final String MARKER_OCCURRENCE_WRITE = PLUGIN_ID + ".oscriptOccurrenceMarkerWrite";
	
	/**
	 * These spell out "com.weldero.cside" literally instead of using PLUGIN_ID. They match
	 * PLUGIN_ID plus a suffix today but would not follow a change to PLUGIN_ID.
	 */
	public static final String NEW_XLATE_LAST_PREF = "com.weldero.cside.newXlateLastPref";
	public static final String NEW_XLATE_LAST_GROUP = "com.weldero.cside.newXlateLastGroup";
}
