package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oclipse.ui.util.RunScriptUtil;
import com.weldero.oscript.OScriptUtils;
import com.weldero.oscript.ObjectLookup;
import com.weldero.oscript.export.ExportUtils;
import com.weldero.oscript.export.ObjectSourceFileCreator;
import com.weldero.oscript.export.OspaceExporter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Generate unit tests for the selected features of an object.
 * <p>
 * Runs the UNITTEST::BuilderAPI script for the selected features and exports
 * the objects it creates as source files.
 */
public class GenerateUnitTestAction extends AbstractNavigatorAction
{
	private String actionGroup = "group.generate"; //$NON-NLS-1$
	private ISelectionProvider selectionProvider;

	public GenerateUnitTestAction(IWorkbenchPage page, ISelectionProvider selectionProvider)
	{
		setText("&Generate Unit Tests"); //$NON-NLS-1$
		this.selectionProvider = selectionProvider;
	}

	/**
	 * Enabled only when every selected element is a feature and all of them belong to one object.
	 */
	@Override
	public boolean isEnabled()
	{
		return isValidSelection();
	}

	private List<IFeature> getSelectedFeatures()
	{
		ISelection selection = selectionProvider.getSelection();
		IStructuredSelection ss = (IStructuredSelection) selection;
		List<IFeature> selectionFeatures = new ArrayList<IFeature>();
		// Non-feature elements are skipped; isValidSelection already disables the action for such
		// selections.
		for (Object selectedObject : ss.toList())
		{
			if (selectedObject instanceof IFeature)
				selectionFeatures.add((IFeature) selectedObject);
		}
		return selectionFeatures;
	}

	private boolean isValidSelection()
	{
		ISelection selection = selectionProvider.getSelection();
		IStructuredSelection ss = (IStructuredSelection) selection;

		IOSpaceObject target = null;
		// An empty selection disables the action.
		if (selection.isEmpty())
			return false;

		for (Object selectedObject : ss.toList())
		{
			if (!(selectedObject instanceof IFeature))
				return false; // Can only pick feature methods

			IFeature feature = (IFeature) selectedObject;
			// The first feature fixes the owning object, and each later feature must match it by
			// equals.
			if (target == null)
			{
				target = feature.getOwningObject();
			}
			else
			{
				if (!target.equals(feature.getOwningObject()))
					return false; // All methods must be from the same object
			}
		}
		return true;
	}

	@Override
	public String getActionGroup()
	{
		return this.actionGroup;
	}

	public void run()
	{
		// The viewer selection can only be read on the UI thread.
		final List<IFeature> features = getSelectedFeatures();
		Job unitTestGenerationJob = new Job("Generate Unit Tests") //$NON-NLS-1$
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				doGenerateUnitTest(features, monitor);
				// Always OK; doGenerateUnitTest reports its own errors through logAndShowError.
				return Status.OK_STATUS;
			}
		};
		// A user job, so its progress is shown to the user.
		unitTestGenerationJob.setUser(true);
		unitTestGenerationJob.schedule();
	}

	/**
	 * Launch an OScript program to generate unit test code, and export the
	 * created objects once it is complete.
	 * 
	 * @param monitor
	 *            Progress monitor
	 */
	private void doGenerateUnitTest(List<IFeature> features, IProgressMonitor monitor)
	{
		// Setup to run script
		// Needs at least one selected feature, as isEnabled checked; on an empty list
		// features.get(0) throws.
		IOSpaceObject target = getObject(features);
		IOScriptServer server = target.getOScriptServer();
		IOSpace targetOspace = target.getOSpace();
		String testOSpaceName = targetOspace.getName();
		IOScriptModule module = targetOspace.getModule();
		List<String> featuresNames = getFeatureNames(features);

		// Execute OScript program
		IOSpaceObject builderAPI = server
				.getOSpaceObject(new ObjectName("UNITTEST::BuilderAPI")); //$NON-NLS-1$
		IOSpaceObject builderTemp;
		try
		{
			builderTemp = builderAPI.newTemp();
		}
		catch (CoreException e)
		{
			OclipsePlugin.logAndShowError("Error starting unit test generation script.", e); //$NON-NLS-1$
			return;
		}
		// Execute is called on the temp instance, and the listener later reads the script's result
		// fields from that same temp.
		IScriptFeature execute = (IScriptFeature) builderTemp.getFeature("Execute"); //$NON-NLS-1$

		// Script arguments: the OSpace name of the selected object, its ID
		// and the names of the selected features
		List<String> args = new ArrayList<String>();
		// The OSpace name is quoted as an OScript string literal, so Foo becomes 'Foo'.
		args.add(String.format("'%s'", testOSpaceName)); //$NON-NLS-1$
		args.add(target.getID().toString());
		args.add(OScriptUtils.makeOScriptStringList(featuresNames));

		// Once the script is done, create or update the necessary files
		// Since we need access to the temp object and module, have the
		// listener defined here
		IJobChangeListener ospaceGenerationListener = new IJobChangeListener()
		{
			@Override
			public void done(final IJobChangeEvent event)
			{
				// Runs when the script job ends, whatever its result; export happens only when
				// the script succeeded, and the temp is deleted in every case.
				try
				{
					try
					{
						if (event.getResult() != null && event.getResult().isOK())
							exportCreatedObjects(module, builderTemp, monitor);
					}
					finally
					{
						builderTemp.delete();
					}
				}
				catch (CoreException cx)
				{
					OclipsePlugin.logAndShowError(
							"Unable to create unit test source files.", cx); //$NON-NLS-1$
				}
			}

			public void aboutToRun(IJobChangeEvent event)
			{
			}

			public void awake(IJobChangeEvent event)
			{
			}

			public void running(IJobChangeEvent event)
			{
			}

			public void scheduled(IJobChangeEvent event)
			{
			}

			public void sleeping(IJobChangeEvent event)
			{
			}
		};

		// Returns without waiting for the script; the export happens in the listener.
		RunScriptUtil.runScriptFeature(execute, args, ospaceGenerationListener);
		// The 'ospaceGenerationListener' is invoked once the script job is
		// completed and does the export there.
	}

	/**
	 * Exports the .os test source files that were produced by the unit test
	 * generation script.
	 * <p>
	 * If the script created a whole OSpace, the OSpace is exported; otherwise
	 * only the created objects are written.
	 * <p>
	 * <i>This method runs when the script that generated the tests is
	 * finished. See
	 * {@link GenerateUnitTestAction#doGenerateUnitTest(List, IProgressMonitor)}.</i>
	 * 
	 * @param module
	 *            The parent module of the original selected object, required
	 *            for file exports
	 * @param builderTemp
	 *            A temp object produced by execution of the unit test generation
	 *            script
	 */
	private void exportCreatedObjects(IOScriptModule module, IOSpaceObject builderTemp,
			IProgressMonitor monitor)
			throws CoreException
	{
		// Get a list of objects touched by the builder tool
		IFeature objectListFeature = builderTemp.getFeature("fObjectsCreated"); //$NON-NLS-1$
		IFeature generatedOSpace = builderTemp.getFeature("fOSpaceCreated"); //$NON-NLS-1$
		// The test OSpace is added to the module before any created object is renamed against it.
		IOSpace testOSpace = getTestOspace(module, builderTemp);
		// Both result fields must exist on the temp, otherwise nothing is exported and an
		// exception is thrown.
		if (objectListFeature != null && generatedOSpace != null)
		{
			List<IOSpaceObject> objectsCreated = lookupCreatedObjects(
					testOSpace.getOScriptServer(),
					objectListFeature);
			// Give the created objects file-system friendly qualified names
			for (IOSpaceObject object : objectsCreated)
			{
				// compute fully qualified name
				String[] fqn = testOSpace.getFQNFromObjectID(object.getID())
						.toString().split("::"); //$NON-NLS-1$
				// replace invalid characters of each id segment, except the
				// last.
				for (int i = 0; i < fqn.length - 1; i++)
					fqn[i] = com.weldero.oscript.export.ExportUtils
							.replaceInvalidDosCharacters(fqn[i].replaceAll(" ", "")); //$NON-NLS-1$ //$NON-NLS-2$
				// Each segment except the last loses its spaces and has invalid DOS characters
				// replaced, so A B::C D becomes AB::C D.
				String value = String.join("::", fqn); //$NON-NLS-1$
				object.setFullyQualifiedName(new ObjectName(value));
			}

			// IF entire OSpace was constructed, export it as .os file(s)
			// Otherwise, only write specific objects that were added or changed
			if (!"true".equals(generatedOSpace.getValue())) { //$NON-NLS-1$
				// Reached when fOSpaceCreated is anything but the string "true", including null;
				// existing files are validated before any object is written.
				com.weldero.oscript.export.ExportUtils.validateFileModifications(objectsCreated);
				ObjectSourceFileCreator exporter = new ObjectSourceFileCreator();
				for (IOSpaceObject object : objectsCreated)
				{
					exporter.create(object);
				}
			} else { // an entire OSpace was created, dump it to files
				OspaceExporter exporter = new OspaceExporter(testOSpace);
				exporter.dumpOspace(monitor);
			}
		}
		else
		{
			throw new OclipseCoreException(
					"Unable to inspect unit test generation script result."); //$NON-NLS-1$
		}
	}

	/**
	 * Looks up the objects referenced in the value of the given feature.
	 */
	private List<IOSpaceObject> lookupCreatedObjects(IOScriptServer server, IFeature objectListFeature)
			throws CoreException
	{
		List<IOSpaceObject> objects = new ArrayList<IOSpaceObject>();
		ObjectLookup objectLookup = new ObjectLookup(server);
		// Each child of the feature's list value is one object reference; an empty list gives an
		// empty result.
		for (IOScriptVariable objectVar : objectListFeature.getVariable().getValue().getChildren())
		{
			// Each child variable of the list holds a reference to an object
			IOScriptValue objectReference = objectVar.getValue();
			IOSpaceObject object = objectLookup.find(objectReference
					.getValueString());
			// Whatever find returns is added unchanged, keeping one entry per reference in script
			// order.
			objects.add(object);
		}
		return objects;
	}

	/**
	 * From the local temp state, returns the test ospace that the script
	 * created or updated
	 * 
	 * @param module
	 *            to look in for the ospace
	 * @param modifiedOSpace
	 *            temp object
	 * @return the ospace
	 */
	private IOSpace getTestOspace(IOScriptModule module, IOSpaceObject modifiedOSpace) throws CoreException
	{
		IFeature nameFeature = modifiedOSpace.getFeature("fTestOSpaceName"); //$NON-NLS-1$
		if (nameFeature == null)
			throw new OclipseCoreException("Unable to inspect unit test generation script result."); //$NON-NLS-1$

		// The OSpace name is taken from the value's toString.
		String ospaceName = nameFeature.getVariable().getValue().toString();
		// Add the test OSpace to the module from the back end
		return module.addOSpaceFromBackEnd(ospaceName);
	}

	private List<String> getFeatureNames(List<IFeature> features)
	{
		List<String> featureNames = new ArrayList<String>();
		for (IFeature feature : features)
		{
			featureNames.add(feature.getName());
		}
		return featureNames;
	}

	private IOSpaceObject getObject(List<IFeature> features)
	{
		// Only the first feature's owner is used; isValidSelection ensures all features share it.
		return features.get(0).getOwningObject();
	}
}
