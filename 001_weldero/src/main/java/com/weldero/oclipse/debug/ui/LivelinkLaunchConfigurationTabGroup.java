/*
 * Builds the launch dialog's tab set for every mode: the Livelink tab followed by the standard
 * CommonTab, created fresh on each call.
 */
package com.weldero.oclipse.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public final class LivelinkLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup{
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { new LivelinkLaunchConfigurationTab(), new CommonTab() };
        setTabs(tabs);
    }
}
