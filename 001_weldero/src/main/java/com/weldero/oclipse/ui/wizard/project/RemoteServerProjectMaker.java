/*
 * Server project maker whose property setup only marks the properties as a remote debug project
 * before they are stored.
 */
package com.weldero.oclipse.ui.wizard.project;

import com.weldero.oclipse.LivelinkProjectProperties;

public class RemoteServerProjectMaker extends ServerProjectMaker {

    public RemoteServerProjectMaker(ProjectCreationPage wizardPage) {
        super(wizardPage);
    }

    protected void configureProjectProperties(LivelinkProjectProperties props) {
        props.setIsRemoteDebugProject(true);

    }

}
