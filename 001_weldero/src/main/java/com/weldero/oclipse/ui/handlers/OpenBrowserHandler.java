/*
 * Opens a URL in an Eclipse workbench browser when the command runs, taking the URL and the value
 * handed to createBrowser from two command parameters.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class OpenBrowserHandler extends AbstractHandler {

    public OpenBrowserHandler() {
    }

    /**
     * Always enabled; a missing or bad URL only shows up when execute runs.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        final String url = event.getParameter("com.weldero.oclipse.openBrowser.urlParameter"); //$NON-NLS-1$
        final String name = event.getParameter("com.weldero.oclipse.openBrowser.titleParameter"); //$NON-NLS-1$
        try {
            // The title parameter is passed as the createBrowser argument.
            IWebBrowser browser = PlatformUI.getWorkbench()
                    .getBrowserSupport().createBrowser(name);
            browser.openURL(new URL(url));
        } catch (PartInitException | MalformedURLException e) {
            OclipsePlugin.logError(Messages.OpenBrowser_failed, e);
        }

        return null;
    }

}
