/*
 * Symbol table for s-expression evaluation, joined with the host operations that wizard functions
 * call. Lookups check this environment's own map first, then a static core map shared by every
 * environment. The core map is filled once, when the class is initialised, by building function
 * objects and calling the register methods of grouped function classes. Each instance also owns a
 * FreeMarker configuration that reads templates through the given loader, and subclasses supply
 * file access, object lookups and user dialogs.
 */
package com.weldero.wizard;

import com.weldero.wizard.functions.FAddFeature;
import com.weldero.wizard.functions.FAddSnippetToFeature;
import com.weldero.wizard.functions.FFile;
import com.weldero.wizard.functions.FFreeMarker;
import com.weldero.wizard.functions.FTemplate;
import com.weldero.wizard.functions.Length;
import com.weldero.wizard.functions.Let;
import com.weldero.wizard.functions.Logic;
import com.weldero.wizard.functions.MathFuncs;
import com.weldero.wizard.functions.OSpaceTools;
import com.weldero.wizard.functions.Parameters;
import com.weldero.wizard.functions.PathJoin;
import com.weldero.wizard.functions.Predicates;
import com.weldero.wizard.functions.StringFuncs;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the symbol table. It combines a shared map of core symbols with a per-environment symbol map, as well as
 * overridable functions to support Wizard operations.
 */
public abstract class SExprEnvironment {

	/**
	 * Shared by all environments and never cleared here, so a symbol registered anywhere is
	 * visible to every instance. Registering a name again replaces the earlier value.
	 */
	protected static Map<String,SExpr> coreMap = new HashMap<String, SExpr>();

	public static void registerCoreSymbol( String name, SExpr value ) {
		coreMap.put( name, value );
	}

	static {
		new FFile();
		new FTemplate();
		new Length();
		new PathJoin();
		new Let();
		new FAddFeature();
		new FAddSnippetToFeature();
		new FFreeMarker();
		Logic.register();
		MathFuncs.register();
		Predicates.register();
		Parameters.register();
		OSpaceTools.register();
		StringFuncs.register();
	}

	private Configuration cfg;
    private Map<String,SExpr> map = new HashMap<String,SExpr>();

    public SExprEnvironment( WizardTemplateLoader loader ) {
        // These bindings are per instance. A put under one of these names replaces it for this
        // environment only.
        map.put( "True", SBoolean.getTrue() );
        map.put( "False", SBoolean.getFalse() );
        map.put( "nil", SNil.get() );
		cfg = new Configuration( Configuration.VERSION_2_3_22 );
		cfg.setTemplateLoader( loader );
		cfg.setSharedVariable( "toLiteral", new ToLiteral() );
		cfg.setDefaultEncoding( "UTF-8" );
		// Template errors are rethrown to the caller instead of being written into the output.
		cfg.setTemplateExceptionHandler( TemplateExceptionHandler.RETHROW_HANDLER );
    }

    public SExpr get( String name ) {
        SExpr value = map.get( name );
        // A local binding wins over a core symbol of the same name. A local name bound to null
        // falls through to the core map, even though contains still reports it.
        if ( value != null ) {
            return value;
        } else {
            return coreMap.get( name );
        }
    }

    public boolean contains( String name ) {
        return (map.containsKey( name ) || coreMap.containsKey( name ));
    }

    public void put( String name, SExpr arg ) {
        map.put( name, arg );
    }

    /**
     * Removes only local bindings, so core symbols cannot be removed. Removing a local name
     * exposes any core symbol it shadowed.
     */
    public void remove( String name ) {
        map.remove( name );
    }

    /**
     * Builds a fresh map on each call. Local entries go in after the core ones, so they overwrite
     * same-named core symbols, and changing the result does not change the environment.
     */
    public Map<String,SExpr> getValues() {
    	HashMap<String,SExpr> combinedMap = new HashMap<String, SExpr>();
    	combinedMap.putAll( coreMap );
    	combinedMap.putAll( map );
    	return combinedMap;
    }

    public abstract void createFileWithContents( String fileName, String string ) throws IOException;

	public abstract String getSource(String oSpaceName);

	public abstract String getSourceFile(String oSpaceName);

	public abstract boolean getObjectExists(String name);

	public abstract String getPathForOSpace(String oSpaceName);

	public abstract String getModuleForOSpace(String oSpaceName);

	/**
	 * @param pathname the pathname to examine
	 * @return true if file exists and is a file; false otherwise.
	 */
	public abstract boolean getFileExists( String pathname );

	public abstract boolean showOKCancel( String title, String message );

    /**
     * @param title the title of the window
     * @param message the contents of the window
     * @param buttons the labels of the buttons
     * @return the button clicked
     */
    public abstract int showDialog( String title, String message, String[] buttons );

	public abstract void showAlert( String title, String message );

	public Configuration getTemplateCfg() {
		return cfg;
	}

}
