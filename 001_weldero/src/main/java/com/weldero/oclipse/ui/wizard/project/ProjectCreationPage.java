/*
 * Extends the standard new-project page with a row for choosing the OT home directory, the Content
 * Server installation the project is tied to. When existing server projects already name OT home
 * directories, the first one found is filled in and the row is locked. Each edit of the field
 * revalidates the page, which accepts only file-system project locations and an OT home whose
 * config/opentext.ini file exists. The project makers read the chosen directory through getOTHome.
 */
package com.weldero.oclipse.ui.wizard.project;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.util.DialogUtil;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class ProjectCreationPage extends WizardNewProjectCreationPage
{
    private static final int TEXT_FIELD_WIDTH = 250;

    private OTHomeLocationArea otHomeLocationArea;

    /**
     * Registered for Modify events on the OT home field, so the page's completion state follows
     * every keystroke.
     */
    private Listener fModifyListener = new Listener()
    {
        public void handleEvent(Event e)
        {
            setPageComplete(validatePage());
        }
    };

    public ProjectCreationPage(String pageName)
    {
        super(pageName);
        // Keeps Finish disabled until validatePage first approves the page.
        setPageComplete(false);
    }

    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // Collected before the area is built, because a non-empty list decides whether the field
        // can be edited.
        List<String> existingLocations = getExistingOTHomeLocations();

        Composite control = (Composite) getControl();
        otHomeLocationArea = new OTHomeLocationArea(control,
                Messages.ProjectCreationWizard_otHomeLocation,
                existingLocations, fModifyListener);

        setButtonLayoutData(otHomeLocationArea.getBrowseButton());
    }

    /**
     * Only usable after createControl has built the area; before that, otHomeLocationArea is null.
     */
    public String getOTHome()
    {
        return otHomeLocationArea.getOTHomeLocation();
    }

    /**
     * Walks the server projects and collects their OT home locations in first-seen order, without
     * duplicates. A project whose properties cannot be read is logged and skipped, and with no
     * server projects the list is empty.
     */
    private List<String> getExistingOTHomeLocations()
    {
        List<String> existingLocations = new ArrayList<String>();
        for (IProject project : OscriptWorkspace.getWorkSpace()
                .getServerProjects())
        {
            try
            {
                LivelinkProjectProperties props = LivelinkProjectProperties
                        .getInstance(project);
                String otHome = props.getOTHomeLocation();
                if (!existingLocations.contains(otHome))
                    existingLocations.add(otHome);
            }
            catch (IOException e)
            {
                OclipsePlugin.logError("Failed to search for server project.", e);
            }
        }
        return existingLocations;
    }

    /**
     * Checks run in order and stop at the first failure: the inherited name and location checks, a
     * location URI whose scheme does not start with "file", an empty OT home, a missing OT home
     * directory and a missing config/opentext.ini. An empty OT home shows only an informational
     * prompt rather than an error, yet still returns false. For example, an OT home of /opt/ot is
     * accepted only when /opt/ot/config/opentext.ini exists.
     */
    protected boolean validatePage()
    {
        if (super.validatePage())
        {
            URI locationURI = getLocationURI();
            // A URI with no scheme is not rejected by this check.
            if (locationURI != null && locationURI.getScheme() != null && !locationURI.getScheme().startsWith("file"))
            {
                setMessage(null);
                setErrorMessage(Messages.ProjectCreationWizard_onlyFileSystemLocations);
                return false;
            }
            String otHome = getOTHome();
            if (otHome.isEmpty())
            {
                setMessage(Messages.ProjectCreationWizard_otHomeMustBeSpecified);
                setErrorMessage(null);
            }    
            else {
                IPath otHomePath = Path.fromOSString(otHome);
                if (otHomePath.toFile().exists()) {
                    IPath otIni = otHomePath.append("config")
                                            .append("opentext.ini");
                    if (otIni.toFile().exists()) {
                        setMessage(null);
                        setErrorMessage(null);
                        return true;                        
                    }
                    setMessage(null);
                    setErrorMessage(Messages.ProjectCreationWizard_noContentServer);
                }
                else {
                    setMessage(null);
                    setErrorMessage(Messages.ProjectCreationWizard_otHomeDoesNotExist);
                }
            }
        }
        return false;
    }

    /**
     * A three-column row of label, text field and browse button, added below the inherited
     * controls.
     */
    private class OTHomeLocationArea
    {
        Text otHomeLocationField;
        Button browseButton;

        public OTHomeLocationArea(Composite parent, String labelText,
                List<String> locations, Listener listener)
        {
            // top level group
            Composite area = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.numColumns = 3;
            area.setLayout(layout);
            area.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            // location label
            Label locationLabel = new Label(area, SWT.NONE);
            locationLabel.setText(labelText);
            locationLabel.setFont(parent.getFont());

            // input field for the OT home location
            otHomeLocationField = new Text(area, SWT.BORDER);
            GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.widthHint = TEXT_FIELD_WIDTH;
            otHomeLocationField.setLayoutData(layoutData);
            otHomeLocationField.setFont(parent.getFont());
            otHomeLocationField.addListener(SWT.Modify, listener);
            otHomeLocationField.setLayoutData(layoutData);

            // browse button
            browseButton = new Button(area, SWT.PUSH);
            browseButton.setText(Messages.ProjectCreationWizard_browse);
            browseButton.setFont(parent.getFont());

            // Browse button selection listener
            browseButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(
                        org.eclipse.swt.events.SelectionEvent event)
                {
                    // The last chosen directory is remembered per workspace under this key and
                    // used as the dialog's starting point. It is saved only when the dialog
                    // returns a folder, and the value saved is the trimmed text of the field.
                    final String prefName = "lastOTHomeLocation";
                    String lastSelectedLocation = OclipsePlugin
                            .getWorkspacePref(prefName, null);
                    String otHomeFolder = DialogUtil.chooseDirectory("Select the Content Server installation directory.",
                            otHomeLocationField, lastSelectedLocation);
                    if (otHomeFolder != null)
                    {
                        OclipsePlugin.setWorkspacePref(prefName,
                                otHomeLocationField.getText().trim());
                    }
                }
            });

            setButtonLayoutData(browseButton);

            // When any server project OT home exists, the field holds the first entry and both the
            // field and the button are disabled, so each new project uses that directory.
            if (locations.size() > 0)
            {
                otHomeLocationField.setText(locations.get(0));
                otHomeLocationField.setEnabled(false);
                browseButton.setEnabled(false);
            }
        }

        public String getOTHomeLocation()
        {
            return DialogUtil.getFieldValue(otHomeLocationField);
        }

        public Button getBrowseButton()
        {
            return browseButton;
        }
    }

}
