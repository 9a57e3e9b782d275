package com.weldero.oclipse.model.language;

/**
 * <p>Listener used to notify that the OScript language elements have been loaded.</p>
 */
public interface IOScriptLanguageInitializationListener
{
    /**
     * Invoked when the OScript language elements have been loaded.
     */
    public void onOScriptLanguageInitialized();
}
