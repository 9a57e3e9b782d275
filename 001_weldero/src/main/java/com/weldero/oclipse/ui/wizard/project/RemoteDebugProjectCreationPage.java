/*
 * Adds one rule to the inherited page checks: the project name may contain only letters, digits
 * and underscores.
 */
package com.weldero.oclipse.ui.wizard.project;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteDebugProjectCreationPage extends ProjectCreationPage {

    public RemoteDebugProjectCreationPage(String pageName) {
        super(pageName);
    }

    protected boolean validatePage() {
        boolean isValid = false;
        if (super.validatePage()) {
            if (isRemoteDebugProjectNameValid()) {
                isValid = true;
                //Reset the error and info message if previous set in Super.validatePage()
                setErrorMessage(null);
                setMessage(null);
            }
        }
        return isValid;

    }

    /**
     * \W matches any character other than an ASCII letter, a digit or an underscore, so a single
     * find is enough. For example, my-proj fails at the hyphen while my_proj2 passes.
     */
    private boolean isRemoteDebugProjectNameValid() {
        String s = getProjectName();
        boolean isValid = true;

        Pattern p = Pattern.compile("\\W");
        Matcher m = p.matcher(s);

        if (m.find()) {
            isValid = false;
            setErrorMessage("The Remote Debug Project name can only contain alphanumeric characters and underscores.");
        }
        return isValid;

    }
}
