/*
 * A launch configuration tab that edits the start-up script, the configuration file, the RMI port
 * and the source-file debug flag, and shows the project read-only. createControl builds the
 * widgets and sends every edit to updateLaunchConfigurationDialog. setDefaults writes fixed
 * attribute defaults and picks the first server project. initializeFrom copies the stored
 * attributes into the widgets, and performApply writes them back under the same keys.
 * hasServerProject, set by setDefaults and initializeFrom, makes getErrorMessage, canSave and
 * isValid block the configuration until a project name is present.
 */
package com.weldero.oclipse.debug.ui;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public final class LivelinkLaunchConfigurationTab extends AbstractLaunchConfigurationTab {

	/**
	 * Root of the tab's widgets; disposing it in dispose() also disposes every child control.
	 */
	private Composite fComposite;
	private Text fStartupScriptText;
	private Text fConfigurationFileText;
	/**
	 * Looked up lazily in getImage; if no matching contribution exists it stays null and the
	 * lookup runs again on each call.
	 */
	private Image fImage;
	private Text fProjectText;
	/**
	 * Maps to the useSourceFileForDebug attribute.
	 */
	private Button useOSFileCheckBox;
	/**
	 * Maps to the rmiPortNumber attribute; limited to 1025..65535.
	 */
	private Spinner fRMIPort;
	/**
	 * True when a project name is known; consulted by getErrorMessage, canSave and isValid.
	 */
	private boolean hasServerProject = false;;

    /**
     * Uses the com.weldero.oclipse message bundle, not this package's Messages class.
     */
    public String getName() {
        return com.weldero.oclipse.Messages.getString("Livelink");
    }
    
    /**
     * Scans every contribution to the launch type images extension point for the element with the
     * tab's image id and loads its icon as a shared plugin image.
     */
    public Image getImage() {
    	if(fImage == null) {
    		IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("org.eclipse.debug.ui.launchConfigurationTypeImages");
    		for(IExtension extension : extensionPoint.getExtensions()) {
    			for(IConfigurationElement element : extension.getConfigurationElements()) {
    				if("com.weldero.csideLaunchConfigurationTypeImage".equals(element.getAttribute("id"))) { //$NON-NLS-1$
    					fImage = OclipsePlugin.getDefault().getSharedImage(element.getAttribute("icon")); //$NON-NLS-1$
    					// The break leaves only the inner loop, so the remaining extensions are
    					// still scanned and a later match would replace the image.
    					break;
    				}
    			}
    		}
    	}
    	return fImage;
    }

    public void createControl(Composite parent) {
        // One listener is shared by both text fields and the spinner, so any edit refreshes the
        // dialog's validation and buttons.
        ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
        };
    	
        fComposite = new Composite(parent, SWT.NONE);
        // A single column, so the groups stack in creation order: Project, Startup, Connection
        // Settings, Debug.
        GridLayout mainLayout = new GridLayout(1, false);
        fComposite.setLayout(mainLayout);
        
        Group projectGroup = new Group(fComposite, SWT.NONE);
        projectGroup.setLayout(new GridLayout(2, false));
        projectGroup.setText(com.weldero.oclipse.Messages.getString("Project"));
        projectGroup.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        // Read-only with no modify listener; its value comes only from the configuration via
        // initializeFrom.
        fProjectText = new Text(projectGroup, SWT.SINGLE | SWT.BORDER);
        fProjectText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
        fProjectText.setEditable(false);

        //Startup Group
        Group startupGroup = new Group(fComposite, SWT.NONE);
		// Three columns, so each row is a label, a text field and a Browse button.
		startupGroup.setLayout(new GridLayout(3, false));
		startupGroup.setText(com.weldero.oclipse.Messages.getString("Startup"));
		startupGroup.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Label startupScriptLabel = new Label(startupGroup, SWT.NONE);
        startupScriptLabel.setText(com.weldero.oclipse.Messages.getString("Script_"));
        startupScriptLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        
	    fStartupScriptText = new Text(startupGroup, SWT.SINGLE | SWT.BORDER);
	    fStartupScriptText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
	    fStartupScriptText.addModifyListener(modifyListener);

        Button startupScriptButton = new Button(startupGroup, SWT.PUSH);
        startupScriptButton.setText(com.weldero.oclipse.Messages.getString("Browse_"));
        startupScriptButton.addSelectionListener(new StartupScriptSelectionListener());
        
        //Connection Settings
		Group connectionSettingsGroup = new Group(fComposite, SWT.NONE);
		connectionSettingsGroup.setLayout(new GridLayout(2, false));
		connectionSettingsGroup.setText(com.weldero.oclipse.Messages.getString("Connection_Settings"));
		connectionSettingsGroup.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Label rmiPortLabel = new Label(connectionSettingsGroup, SWT.NONE);
        rmiPortLabel.setText(com.weldero.oclipse.Messages.getString("RMIPort"));
        rmiPortLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        
        fRMIPort = new Spinner(connectionSettingsGroup, SWT.SINGLE | SWT.BORDER);
		// The maximum is raised first because a Spinner ignores a minimum above its current
		// maximum, which defaults to 100. Stored ports outside the range are clamped by
		// setSelection: 80 shows as 1025 and is applied as 1025.
		fRMIPort.setMaximum(65535);
		fRMIPort.setMinimum(1025);
		fRMIPort.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		fRMIPort.addModifyListener(modifyListener);
        
        // The configuration file row belongs to the startup group
        Label configFileLabel = new Label(startupGroup, SWT.NONE);
        // Although it is created after the connection group, this row is laid out by its parent,
        // so it appears as the second row of the Startup group.
        configFileLabel.setText(com.weldero.oclipse.Messages.getString("Config_file_"));
        configFileLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        fConfigurationFileText = new Text(startupGroup, SWT.SINGLE | SWT.BORDER);
        fConfigurationFileText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        fConfigurationFileText.addModifyListener(modifyListener);

        Button configurationFileButton = new Button(startupGroup, SWT.PUSH);
		configurationFileButton.setText(com.weldero.oclipse.Messages.getString("Browse_"));
        configurationFileButton.addSelectionListener(new ConfigurationFileSelectionListener());

        //Debug Group
		Group debugGroup = new Group(fComposite, SWT.NONE);
		debugGroup.setLayout(new GridLayout(1, false));
		debugGroup.setText(com.weldero.oclipse.Messages.getString("Debug"));
		debugGroup.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		// Toggling the checkbox also refreshes the dialog.
		useOSFileCheckBox = new Button(debugGroup, SWT.CHECK);
		useOSFileCheckBox.setText(com.weldero.oclipse.Messages.getString("Use_Sourcefile_Debug"));
		useOSFileCheckBox.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e){
				updateLaunchConfigurationDialog();
			}
			public void widgetDefaultSelected(SelectionEvent e){};
		});

		// Registers the composite as this tab's control.
		setControl(fComposite);
    }

	public void dispose() {
		if (fComposite != null)
			fComposite.dispose();
	}


	/**
	 * process_factory_id names the factory class used to create the launch's process. The
	 * "project" attribute is written only when a server project exists.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
	    config.setAttribute("breakAtStartup", false);
	    config.setAttribute("configurationFile", ""); //$NON-NLS-1$
	    config.setAttribute("startupScript", ""); //$NON-NLS-1$
	    config.setAttribute("process_factory_id", "com.weldero.oclipse.debug.OScriptProcessFactory");
	    config.setAttribute("useSourceFileForDebug", true);
	    config.setAttribute("rmiPortNumber", OclipseConstants.OCLIPSE_RMI_REGISTRY_PORT_DEFAULT);
	    
	    int serverProjectCount = OscriptWorkspace.getWorkSpace().getNumberOfServerProjects();
	    // The first server project reported by the workspace becomes the default. A negative count
	    // matches neither branch and leaves the flag unchanged.
	    if(serverProjectCount > 0){
	    	IProject[] serverProjects = OscriptWorkspace.getWorkSpace().getServerProjects();
	    	config.setAttribute("project", serverProjects[0].getName());
	    	hasServerProject = true;
	    } else if(serverProjectCount == 0){
	    	hasServerProject = false;
	    }
	    
	}

	/**
	 * Each attribute is read in its own try block, so one failed read does not stop the others; a
	 * failed start-up script read is not logged.
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			fConfigurationFileText.setText(config.getAttribute("configurationFile", "")); //$NON-NLS-1$
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
		
		try {
			String projectName = config.getAttribute("project", "");
			// An empty stored name clears the text and resets the flag to false.
			if (projectName.length() > 0) {
				fProjectText.setText(projectName);
				hasServerProject = true;
			} else {
				fProjectText.setText("");
				hasServerProject = false;
			}
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}

		try {
			fStartupScriptText.setText(config.getAttribute("startupScript", "")); //$NON-NLS-1$
		} catch (CoreException e) {
		}
		
		try{
			this.useOSFileCheckBox.setSelection(config.getAttribute("useSourceFileForDebug", true));
		} catch (CoreException e){
			OclipsePlugin.log(e);
		}
		
		try{
			// Missing port values fall back to OclipseUtils.getRMIPort(), whereas setDefaults
			// writes the constant default.
			this.fRMIPort.setSelection(config.getAttribute("rmiPortNumber", OclipseUtils.getRMIPort()));
		} catch (CoreException e){
			OclipsePlugin.log(e);
		}
	}

	/**
	 * The project text is written as shown, even when empty; breakAtStartup and process_factory_id
	 * are left as they are.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute("configurationFile", fConfigurationFileText.getText());
		config.setAttribute("project", this.fProjectText.getText());		
		config.setAttribute("startupScript", fStartupScriptText.getText());
		config.setAttribute("useSourceFileForDebug", this.useOSFileCheckBox.getSelection());
		config.setAttribute("rmiPortNumber", this.fRMIPort.getSelection());
	}
	
	@Override
	public String getErrorMessage() {
		// The missing-project message takes precedence over any message the base class holds.
		if(!hasServerProject){
			return com.weldero.oclipse.Messages.getString("LaunchConfigErrorNoServerProject");
		}
		return super.getErrorMessage();
	}

	  @Override
	  public boolean canSave() {
		  // Saving is refused while no project is set, whatever the other fields hold.
		  if(!hasServerProject){
		    	return false;
		    } else{
		    	return super.canSave();
		    }
	  }

	  @Override
	  public boolean isValid(ILaunchConfiguration launchConfig) {
		    // Launching is refused under the same condition as saving.
		    if(!hasServerProject){
		    	return false;
		    }else{
		    	return super.isValid(launchConfig);
		    }
	  }

  	/**
  	 * Opens a file dialog filtered to *.lxe; cancelling returns null and leaves the field
  	 * unchanged, while a chosen path fires the modify listener.
  	 */
  	private final class StartupScriptSelectionListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			fileDialog.setText(com.weldero.oclipse.Messages.getString("Select_Startup_Script"));
			fileDialog.setFilterExtensions(new String[] { "*.lxe" });
			fileDialog.setFilterNames(new String[] { MessageFormat.format(com.weldero.oclipse.Messages.getString("Livelink_Startup_Script_0"), "*.lxe") });
			String startupScriptLocation = fileDialog.open();
			if (startupScriptLocation != null)
				fStartupScriptText.setText(startupScriptLocation);
		}

		public void widgetDefaultSelected(SelectionEvent e) {

		}
	}

	/**
	 * Same flow as the start-up script chooser, filtered to *.ini and filling the configuration
	 * file field.
	 */
	private final class ConfigurationFileSelectionListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			fileDialog.setText(com.weldero.oclipse.Messages.getString("Select_Configuration_File"));
			fileDialog.setFilterExtensions(new String[] { "*.ini" });
			fileDialog.setFilterNames(new String[] { MessageFormat.format(com.weldero.oclipse.Messages.getString("Livelink_Configuration_File_0"), "*.ini") });
			String configurationFileLocation = fileDialog.open();
			if (configurationFileLocation != null)
				fConfigurationFileText.setText(configurationFileLocation);
		}


		public void widgetDefaultSelected(SelectionEvent e) {

		}
	}
}
