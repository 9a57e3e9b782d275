/*
 * Keeps an in-memory model of the workspace's server projects and source projects, builds it when
 * constructed and keeps it in step with workspace resource events. The constructor registers a
 * resource listener, adds every server project and then every source project reported by the
 * OScript workspace, and schedules a sanity-check job. Open, close and delete events rebuild or
 * drop entries, and building a server may also schedule an OScriptLaunchJob when a preference is
 * set. Two concurrent maps link workspace resources and model elements in both directions, and
 * lookups fill them lazily by resolving a resource through its ancestors. Slash-separated paths
 * are resolved level by level, from server down to object or feature.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.cside.diag.DiagManager;
import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.LaunchUtil;
import com.weldero.oclipse.debug.OScriptSourceFileDebugUtil;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOScriptProjectFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.startup.OScriptServerModelBuilder;
import com.weldero.oscript.ObjectID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The Oscript Model implementation of IOScriptModel. Represents the LAPI model
 * for OScript application server instances; its children are the OScriptServer
 * instances.
 */
public class OScriptModel extends OScriptElement implements IOScriptModel
{
	// OScriptModel can have multiple OScript projects / server projects
	private final Map<IProject, OScriptProject> projects = new HashMap<IProject, OScriptProject>();

	/**
	 * Server entries keyed by their workspace project; these are the model's only children as seen
	 * by hasChildren and getChildren. addServerProject does its check-and-insert under a lock on
	 * this map.
	 */
	private final Map<IProject, OScriptServer> servers = new HashMap<IProject, OScriptServer>();

	/**
	 * Forward cache from workspace resource to model element, kept paired with reverseResourceMap
	 * by addToResourceMap and both removeFromResourceMap overloads, and filled on demand by
	 * getRelatedElement.
	 */
	private Map<IResource, IOScriptElement> resourceMap = new ConcurrentHashMap<IResource, IOScriptElement>();
	/**
	 * Reverse of resourceMap, read by getRelatedResource and therefore by getSourceFolder.
	 */
	private Map<IOScriptElement, IResource> reverseResourceMap = new ConcurrentHashMap<IOScriptElement, IResource>();

	/**
	 * Backed by a ConcurrentHashMap so notifyOScriptElementListeners can iterate while listeners
	 * are added or removed; a listener added twice is held once.
	 */
	private final Set<IOScriptElementListener> listeners;

	/**
	 * Builds each server's content in initProject before any launch is scheduled.
	 */
	private OScriptServerModelBuilder modelBuilder;

	/**
	 * Constructor.
	 */
	public OScriptModel()
	{
		this.name = "OScriptModel";
		// The builder and the listener set must exist before init() runs, because adding an open
		// server project during init calls initProject, which uses the builder, and then notifies
		// listeners.
		modelBuilder = new OScriptServerModelBuilder(this);
		listeners = Collections.newSetFromMap(new ConcurrentHashMap<IOScriptElementListener, Boolean>());

		HLogger.getLogger().trace("Create OScriptModel: name=%s and init()", name);

		init();
	}

	/**
	 * Performs initialization of the project list and LAPI model.
	 */
	private void init()
	{
		HLogger.getLogger().trace("OScriptModel.init() Register OScriptModelResourceListener for workspace %s",
				ResourcesPlugin.getWorkspace().getRoot().getLocation());

		// Pre-close events are delivered together with post-change events; the listener returns
		// early for any event whose delta is null.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new OScriptModelResourceListener(),
				IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE);

		try
		{
			// Get the current set of OScript projects and create
			// OScriptProject instances for each project. Then
			// initialize the oscript model for each project.

			// First get the server connections
			Set<IProject> serverProjects = new HashSet<IProject>(Arrays.asList(OscriptWorkspace.getWorkSpace()
					.getServerProjects()));

			// Server projects are added before source projects. Building each HashSet collapses
			// duplicate entries and also gives fast membership checks for the loop that logs the
			// remaining projects.
			for (IProject project : serverProjects)
			{
				HLogger.getLogger().debug("OscriptModel.init() Add server project %s", project);
				addServerProject(project);
			}

			Set<IProject> sourceProjects = new HashSet<IProject>(Arrays.asList(OscriptWorkspace.getWorkSpace()
					.getSourceProjects()));

			// Next get the source projects
			for (IProject project : sourceProjects)
			{
				HLogger.getLogger().trace("OscriptModel.init() Add source project %s", project);

				addSourceProject(project);
			}

			// Ignore other projects
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			{
				// Projects with neither role are only logged; nothing is added to the model for
				// them.
				if (!serverProjects.contains(project) && !sourceProjects.contains(project))
				{
					HLogger.getLogger().trace(
							"OScriptModel.init() Ignore workspace project %s livelinknature %s open %s", project,
							project.isNatureEnabled("com.weldero.cside.oscriptNature"), project.isOpen());
				}
			}

		}
		catch (CoreException x)
		{
			// A failure is logged and init carries on, so the model holds only the projects added
			// before the exception, and the sanity job is still scheduled.
			OclipsePlugin.logError("Unable to initialize project.", x);
		}
		catch (IOException x)
		{
			OclipsePlugin.logError("Unable to initialize project.", x);
		}

		// The workspace sanity check runs in a background job, so construction does not wait for
		// it.
		new Job("Check Workspace sanity")
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				DiagManager.getManager().checkWorkspaceSanity();

				return Status.OK_STATUS;
			}
		}.schedule();
	}

	@Override
	public String getPathPrefix()
	{
		return "";
	}

	/**
	 * Initialize the model for an oscript server application.
	 *
	 * @param server
	 */
	protected void initProject(OScriptServer server)
	{

		HLogger.getLogger().debug("OscriptModel.initProject(OscriptServer %s) modelBuilder and schedule a launch Job!",
				server.name);

		// The server's model is built synchronously here; only the optional launch that follows
		// runs as a job.
		modelBuilder.buildProject(server);

		if (OclipsePlugin.getDefault().getPreferenceStore()
				.getBoolean("oscript.pref.loadvmonstartup"))
		{

			Job launch = new OScriptLaunchJob(server);

			// The launch job takes the workspace build rule, so it does not run at the same time
			// as other jobs holding a conflicting rule.
			launch.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
			launch.schedule();
		}
		else
		{
			HLogger.getLogger().debug("PreferenceStore option %s is False, no autolaunch for server %s",
					"oscript.pref.loadvmonstartup", server.name);
		}

	}

	@Override
	public void addProject(final IProject project) throws CoreException, IOException
	{
		// The server nature is checked first, so a project carrying both natures becomes a server
		// project; a project with neither nature is rejected with OclipseCoreException.
		if (project.hasNature("com.weldero.cside.livelinkNature"))
		{
			HLogger.getLogger().debug("OscriptModel.addproject : server project %s", project);

			addServerProject(project);
		}
		else if (project.hasNature("com.weldero.cside.oscriptNature"))
		{
			HLogger.getLogger().debug("OscriptModel.addproject : add source project %s", project);

			addSourceProject(project);
		}
		else
		{
			throw new OclipseCoreException("Project nature not recognized.");
		}
	}

	/**
	 * Add a new server project (LAPI application) to the model. This is called when a new ILiveLinkProject is added to
	 * the workspace.
	 *
	 * @param project
	 *            An ILiveLinkProject
	 * @throws CoreException
	 * @throws IOException
	 */
	@Override
	public IOScriptServer addServerProject(IProject project) throws CoreException, IOException
	{

		Assert.isTrue(project.hasNature("com.weldero.cside.livelinkNature"));
		OScriptServer server;
		String projectName = null;

		// The lock makes lookup and insertion atomic, so concurrent calls for the same project
		// create one server. A repeat call returns the existing entry without building it again
		// and without firing another event.
		synchronized (servers)
		{

			// This can be called more than once for the same project
			server = servers.get(project);

			if (server == null)
			{

				if ((project == null) || !project.exists())
				{
					projectName = (project == null) ? "null" : project.getName();

					throw new IllegalArgumentException("Invalid OScript project: " + projectName);
				}
				else if (project.isOpen() && !project.hasNature("com.weldero.cside.livelinkNature"))
				{
					projectName = project.getName();

					throw new IllegalArgumentException("Invalid OScript project: " + projectName);
				}

				HLogger.getLogger().trace("OscriptModel.addServerProject: Create OscriptServer for project %s", project);

				server = new OScriptServer(this, project);

				servers.put(project, server);

				// A closed project is registered but not built; handleServerProjectOpened builds
				// it later through initOnOpen and initProject when it opens.
				if (project.isOpen())
				{
					initProject(server);
				}

				// CHILD_ADDED is fired only for a new entry, and it is fired while the servers
				// lock is still held, so listeners run inside that lock.
				notifyOScriptElementListeners(new OScriptElementChangeEvent(server.getParent(), server, OScriptElementChangeEvent.CHILD_ADDED));
			}
		}
		return server;

	}

	@Override
	public IOScriptProject addSourceProject(IProject project) throws CoreException, IOException
	{
		HLogger.getLogger().trace("OscriptModel addSourceProject for project %s", project);

		Assert.isTrue(project.hasNature("com.weldero.cside.oscriptNature"));

		// Unlike addServerProject, this always creates a new OScriptProject, replaces any existing
		// entry for the project and fires no event.
		OScriptProject oscriptProject = new OScriptProject(project);

		projects.put(project, oscriptProject);

		return oscriptProject;
	}

	/**
	 * Remove the oscript project from the model.
	 *
	 *
	 * @param project
	 *            The project to be removed.
	 * @return the OscriptProject removed, or null if the project is not contained in the model.
	 */
	public IOScriptProject removeOScriptProject(IProject project)
	{
		HLogger.getLogger().trace("OscriptModel removeOscriptProject(%s)", project);

		// The VM is terminated and CHILD_REMOVED is fired only when the project has a source
		// entry; the map removal below runs either way. The servers map is not touched here.
		IOScriptProject oscriptProject = projects.get(project);

		if (oscriptProject != null)
		{
			try
			{
				// If termination fails, the error is logged and shown, and the project is still
				// removed.
				LaunchUtil.terminateVMTargetForProject(project);
			}
			catch (CoreException e)
			{
				OclipsePlugin.logAndShowError("Could not terminate the VM for project '" + project.getName() + "'", e);
			}

			notifyOScriptElementListeners(new OScriptElementChangeEvent(oscriptProject.getParent(), oscriptProject,
					OScriptElementChangeEvent.CHILD_REMOVED));
		}
		projects.remove(project);

		return oscriptProject;
	}

	@Override
	public boolean hasChildren()
	{
		// Only server entries count; source projects are not children of the model.
		if (servers.size() != 0)
			return true;
		return false;
	}

	@Override
	public List<IOScriptElement> getChildren()
	{
		// Returns a fresh list, so callers may change it without affecting the map.
		List<IOScriptElement> allChildren = new ArrayList<IOScriptElement>();
		allChildren.addAll(servers.values());

		return allChildren;
	}

	private void handleOScriptProjectOpened(final IProject project)
	{
		try
		{

			// As in addProject, the server nature wins when a project has both natures.
			if (project.hasNature("com.weldero.cside.livelinkNature"))
			{
				// this is a server project reconnect the VM
				handleServerProjectOpened(project);
			}
			else if (project.hasNature("com.weldero.cside.oscriptNature"))
			{
				// this is a source project reconnect the VM
				handleSourceProjectOpened(project);
			}

		}
		catch (CoreException e)
		{
			OclipsePlugin.log(e);
		}

		// The sanity check runs even when hasNature throws. After a successful open it runs twice,
		// because both handlers also call it.
		DiagManager.getManager().checkWorkspaceSanity();
	}

	private void handleServerProjectOpened(final IProject project) throws CoreException
	{
		OScriptServer server = servers.get(project);
		try
		{

			// A server opened without a prior entry is added first. addServerProject already
			// builds an open project, so initProject runs below only for an existing entry.
			if (server == null)
			{
				// This shouldn't normally happen (unless Eclipse handles resource change
				// events out of order).
				server = (OScriptServer) addServerProject(project);
			}
			else
			{
				// An existing entry is reset by initOnOpen and then rebuilt. A new entry is
				// already built by addServerProject, because the project is open at this point.
				server.initOnOpen();
				initProject(server);
			}

			// Fired for both branches; for a new entry it follows the CHILD_ADDED event sent by
			// addServerProject.
			notifyOScriptElementListeners(new OScriptElementChangeEvent(server, OScriptElementChangeEvent.ELEMENT_CHANGED));

		}
		catch (IOException e)
		{
			OclipsePlugin.log(e);
		}

		DiagManager.getManager().checkWorkspaceSanity();
	}

	private void handleSourceProjectOpened(final IProject project) throws CoreException
	{
		OScriptProject oscriptProject = projects.get(project);
		try
		{

			// A source project that is not yet in the model is created on open, with no
			// CHILD_ADDED event.
			if (oscriptProject == null)
			{
				oscriptProject = (OScriptProject) addSourceProject(project);
			}

			// Opening a source project resets and rebuilds the server it belongs to, and it may
			// schedule that server's launch job again.
			OScriptServer server = (OScriptServer) oscriptProject.getServer();
			server.initOnOpen();

			initProject(server);

			notifyOScriptElementListeners(new OScriptElementChangeEvent(oscriptProject.getParent(), oscriptProject,
					OScriptElementChangeEvent.ELEMENT_CHANGED));

		}
		catch (IOException e)
		{
			OclipsePlugin.log(e);
		}

		DiagManager.getManager().checkWorkspaceSanity();
	}

	/**
	 * Only source entries are removed on close. A closed server project keeps its entry in
	 * servers, so reopening it takes the initOnOpen branch of handleServerProjectOpened.
	 */
	private void handleProjectClosed(IProject project) throws CoreException
	{

		removeOScriptProject(project);

		DiagManager.getManager().checkWorkspaceSanity();
	}

	/**
	 * Listen for changes to workspace resources and update the model as necessary.
	 */
	private class OScriptModelResourceListener implements IResourceChangeListener
	{
		@Override
		public void resourceChanged(IResourceChangeEvent event)
		{

			HLogger.getLogger().trace("Resource Changed event %s", event.getDelta());

			if (event.getDelta() == null)
			{
				HLogger.getLogger().debug("Resource Changed event with null delta, return !");

				return;
			}

			try
			{
				event.getDelta().accept(new IResourceDeltaVisitor()
				{
					@Override
					public boolean visit(IResourceDelta delta)
					{
						// Kinds other than added, removed and changed are ignored. Returning true
						// makes the visitor descend into every child delta, so each file under a
						// changed folder is handled on its own.
						switch (delta.getKind())
						{
							case IResourceDelta.ADDED:
								handleResourceAdded(delta);
								break;
							case IResourceDelta.REMOVED:
								handleResourceDeleted(delta);
								break;
							case IResourceDelta.CHANGED:
								handleResourceChanged(delta);
								break;
						}
						return true;
					}
				});
			}
			catch (CoreException ex)
			{
				// A CoreException thrown while walking the delta stops the walk; it is logged and
				// shown to the user.
				OclipsePlugin.logAndShowError(ex);
			}
		}

		/**
		 * Handle IResourceDelta for a deletion of a resource
		 *
		 * @param delta
		 */
		private void handleResourceDeleted(IResourceDelta delta)
		{
			IResource resource = delta.getResource();

			if (resource instanceof IProject)
			{
				// One of the projects has been removed from the workspace.
				IProject project = (IProject) resource;

				// Both the source entry and the server entry are dropped for a deleted project,
				// but CHILD_REMOVED for the server is fired only if a server entry existed.
				removeOScriptProject(project);
				OScriptServer server = servers.remove(project);
				if (server != null)
				{
					notifyOScriptElementListeners(new OScriptElementChangeEvent(server.getParent(), server, OScriptElementChangeEvent.CHILD_REMOVED));
				}

				DiagManager.getManager().checkWorkspaceSanity();
			}
			else if (resource instanceof IFile)
			{
				// A deleted file's cached parse tree is discarded.
				OScriptSourceFileDebugUtil.clearParseTreeForFile((IFile) resource);
			}

			// Remove resource from map
			removeFromResourceMap(resource);
		}

		/**
		 * Handle IResourceDelta for changed file(s) or folders.
		 *
		 * @param delta
		 */
		private void handleResourceChanged(IResourceDelta delta)
		{
			IResource resource = delta.getResource();

			if (resource instanceof IProject)
			{
				IProject project = (IProject) resource;

				// The OPEN flag means the open state toggled; isOpen then tells whether the
				// project was opened or closed.
				if ((delta.getFlags() & IResourceDelta.OPEN) != 0)
				{
					// The project was opened or closed.
					if (project.isOpen())
					{
						// The project was opened.
						try
						{
							// Server and source projects are both re-initialised from this path.
							if (project.hasNature("com.weldero.cside.livelinkNature")
									|| project.hasNature("com.weldero.cside.oscriptNature"))
							{

								handleOScriptProjectOpened(project);
							}
						}
						catch (CoreException e)
						{
							OclipsePlugin.log(e);
						}
					}
					else
					{
						try
						{
							handleProjectClosed(project);
						}
						catch (final CoreException e)
						{
							OclipsePlugin.logError("Unable to remove project", e);
						}
					}
				}
			}
			else if (resource instanceof IFile)
			{
				// The flags are compared with ==, not tested as a bit mask, so only a delta
				// carrying SYNC alone keeps the parse tree. For example, SYNC together with
				// CONTENT clears it.
				if ((delta.getFlags() == IResourceDelta.SYNC))
				{
					// Only the sync state changed, the parse tree is still valid.
				}
				else
				{
					OScriptSourceFileDebugUtil.clearParseTreeForFile((IFile) resource);
				}
			}
			else if (resource instanceof IFolder)
			{
				// Nothing to do for folders
			}
		}
	}

	private void handleResourceAdded(IResourceDelta delta)
	{

		IResource resource = delta.getResource();

		if (resource instanceof IProject)
		{
			HLogger.getLogger().debug("project %s  is added delta flags %s", resource,
					Integer.toString(delta.getFlags()));
			// An added project is not put into the model here; only the sanity check runs.
			DiagManager.getManager().checkWorkspaceSanity();
		}
	}

	@Override
	public IOScriptElement getOScriptElement(String path)
	{

		IOScriptServer server = null;
		IOScriptProjectFragment fragment = null;
		IOScriptModule module = null;
		IOSpace ospace = null;
		IOSpaceObject object = null;
		IOScriptElement element = null;

		String[] elements = null;
		String elementType = null;
		int numElements = 0;
		int index = 0;

		if (path != null)
		{

			// The first part is a type code and the rest are names, one per level. For example,
			// "F/srv/frag/mod/sp/id/feat" gives seven parts; after srv, frag, mod, sp and object
			// id, the loop reaches index 6 of 7 and, with type F, resolves feat as a feature.
			elements = parseElementPath(path);
			numElements = elements.length;

			if (numElements > 0)
			{
				elementType = elements[index++];
			}

			// Each following block runs only if the level above it resolved, so element ends as
			// the result of the last lookup attempted. That result is null if that lookup failed,
			// and null for a null path.
			if (elementType == null)
			{
				// no op
			}
			else if (numElements > index)
			{
				server = getServer(elements[index++]);
				element = server;
			}

			if (server == null)
			{
				// no op
			}
			else if (numElements > index)
			{
				fragment = server.getProjectFragment(elements[index++]);
				element = fragment;
			}

			if (fragment == null)
			{
				// no op
			}
			else if (fragment instanceof IOScriptModuleFragment)
			{
				if (numElements > index)
				{
					module = ((IOScriptModuleFragment) fragment).getModule(elements[index++]);
					element = module;
				}
			}

			if (module == null)
			{
				// no op
			}
			else if (numElements > index)
			{
				ospace = module.getOSpace(elements[index++]);
				element = ospace;
			}

			if (ospace == null)
			{
				// no op
			}
			else if (numElements > index)
			{
				// Objects are looked up through the server by ObjectID rather than through the
				// module or ospace.
				object = server.getOSpaceObject(new ObjectID(elements[index++]));
				element = object;
			}

			while (object != null && numElements > index)
			{
				// Every part before the last is read as an object id. The last part is an object
				// for type OB, a feature for type F, and any other type throws. A path that ends
				// exactly at an object returns it for any type.
				if (elementType.equals("OB") || index < numElements - 1)
				{
					object = server.getOSpaceObject(new ObjectID(elements[index++]));
					element = object;
				}
				else if (elementType.equals("F"))
				{
					IFeature feature = object.getFeature(elements[index++]);
					element = feature;
					break;
				}
				else
				{
					throw new IllegalArgumentException("Invalid model path format: " + path);
				}
			}
		}

		return element;
	}

	/**
	 * Parse the given path string and return the parts.
	 *
	 * The last element may contain the path separator, escaped as a double separator.
	 *
	 * @param path
	 * @return String array of elements from path
	 */
	private String[] parseElementPath(String path)
	{
		String[] retval;

		// Only the first double separator counts. Parts before it split normally, and everything
		// from its preceding segment onward becomes the final, feature part.
		int escapedSeparatorIndex = path.indexOf("//");

		if (escapedSeparatorIndex >= 0)
		{
			// The loop below counts separators one character at a time, which relies on the
			// separator being a single character.
			assert "/".length() == 1;

			char PATH_SEPARATOR_CHAR = "/".charAt(0);

			boolean pathSeparatorCountEven = true;

			// Counts the extra separators after the first pair. For "a//b" none follow, so the
			// count stays even; for "///x" one follows, so it becomes odd.
			for (int i = escapedSeparatorIndex + "//".length(); i < path.length()
					&& path.charAt(i) == PATH_SEPARATOR_CHAR; i++)
			{
				pathSeparatorCountEven = !pathSeparatorCountEven;
			}

			String[] preFeatureElements;
			String featureName;
			String preEscapedSeparator = path.substring(0, escapedSeparatorIndex);

			// Even: the pairs are all escapes inside the name, so the name starts at the segment
			// before them. For example, "id/a//b" gives parts up to id plus "a//b", which later
			// becomes "a/b".
			if (pathSeparatorCountEven)
			{
				int lastSeparatorIndex = preEscapedSeparator.lastIndexOf("/");
				preFeatureElements = path.substring(0, lastSeparatorIndex).split("/");
				featureName = path.substring(lastSeparatorIndex + "/".length(), path.length());
			}
			else
			{
				// Odd: one separator ends the prefix and the remaining pairs start the name. For
				// example, "id///x" gives parts up to id plus the name "//x", which becomes "/x".
				preFeatureElements = path.substring(0, escapedSeparatorIndex).split("/");
				featureName = path.substring(escapedSeparatorIndex + "/".length(), path.length());
			}

			retval = new String[preFeatureElements.length + 1];

			for (int i = 0; i < preFeatureElements.length; i++)
			{
				retval[i] = preFeatureElements[i];
			}

			// Unescapes each double separator to a single one, only within the final part.
			featureName = featureName.replaceAll("//", "/");

			retval[retval.length - 1] = featureName;
		}
		else
		{
			retval = path.split("/");
		}

		return retval;
	}

	@Override
	public String getPath()
	{
		return "";
	}

	@Override
	public String getDisplayPath(boolean showInheritance)
	{
		return getPath();
	}

	@Override
	public void addOScriptElementListener(IOScriptElementListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeOScriptElementListener(IOScriptElementListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public void notifyOScriptElementListeners(OScriptElementChangeEvent event)
	{

		// Each listener is called in turn. A RuntimeException from one listener is logged, and the
		// rest still receive the event.
		for (IOScriptElementListener listener : listeners)
		{
			try
			{
				listener.oscriptElementChanged(event);
			}
			catch (RuntimeException e)
			{
				OclipsePlugin.log(e);
			}
		}
	}

	/**
	 * A server entry is looked up first; otherwise the server that owns the source project is
	 * returned; otherwise null is returned and a warning is logged.
	 */
	@Override
	public IOScriptServer getServer(IProject project)
	{
		// The given project can be a server or a source project

		IOScriptServer server = servers.get(project);
		if (server != null)
			return server; // this is a server project

		IOScriptProject oscriptProject = projects.get(project);
		if (oscriptProject != null) // this is a source project
		{
			HLogger.getLogger().trace("OscriptProject found for project %s ", project);
			return oscriptProject.getServer();
		}

		// Not found as server or as source project
		HLogger.getLogger().warn("No OscriptProject found for project %s ", project);

		return null;
	}

	@Override
	public IOScriptProject getProject(IProject project)
	{
		return projects.get(project);

	}

	@Override
	public List<IOScriptProject> getProjects()
	{
		return new ArrayList<IOScriptProject>(projects.values());
	}

	@Override
	public List<IOScriptServer> getServers()
	{
		return new ArrayList<IOScriptServer>(servers.values());
	}

	@Override
	public IOScriptServer getServer(String projectName)
	{
		IProject eclipseProject = null;

		IOScriptServer oscriptServer = null;

		if (projectName != null)
		{
			// The workspace root returns a handle even for a name with no matching project, and
			// such a handle then finds no entry and gives null.
			eclipseProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

			oscriptServer = getServer(eclipseProject);
		}

		return oscriptServer;
	}

	@Override
	public void removeFromResourceMap(IOSpace ospace)
	{

		if (ospace != null)
		{
			// Removes the ospace and each element from getPackageChildren from both maps, using
			// the reverse map to find each forward entry.
			IResource resource = reverseResourceMap.get(ospace);

			if (resource != null)
			{
				resourceMap.remove(resource);
			}

			reverseResourceMap.remove(ospace);

			List<IOScriptElement> children = ospace.getPackageChildren();

			for (IOScriptElement child : children)
			{
				resource = reverseResourceMap.get(child);

				if (resource != null)
				{
					resourceMap.remove(resource);
				}

				reverseResourceMap.remove(child);
			}
		}
	}

	@Override
	public void removeFromResourceMap(IResource resource)
	{
		// The element is read first so its reverse entry can be removed along with the forward
		// one.
		IOScriptElement element = resourceMap.get(resource);

		if (element != null)
		{
			reverseResourceMap.remove(element);
		}

		resourceMap.remove(resource);
	}

	@Override
	public void addToResourceMap(IResource resource, IOScriptElement element)
	{
		HLogger.getLogger().trace("OscriptModel addToResourcemap(%s,%s)", resource, element);

		resourceMap.put(resource, element);
		reverseResourceMap.put(element, resource);
	}

	@Override
	public IResource getRelatedResource(IOScriptElement element)
	{
		// ConcurrentHashMap rejects null keys on get, so null must be handled before the lookup.
		if (element != null)
		{
			return reverseResourceMap.get(element);
		}
		else
		{
			return null;
		}
	}

	@Override
	public IOScriptElement getRelatedElement(IResource resource)
	{
		// Same null guard as getRelatedResource, because resourceMap is a ConcurrentHashMap.
		if (resource == null)
		{
			return null;
		}

		IOScriptElement element = resourceMap.get(resource);

		if (element != null)
		{
			return element;
		}

		IOScriptElement parent = null;

		// Resolves an uncached resource through its parent recursively until a cached ancestor is
		// found. For a file in a package folder, the folder is resolved first, then the file
		// through getObjectByFilename. A resource with no parent, such as the workspace root, ends
		// the recursion with null.
		if (resource.getParent() != null)
		{
			parent = getRelatedElement(resource.getParent());
		}

		if (parent == null)
		{
			return null;
		}

		// Only package and module parents can resolve a child: a package yields an object for a
		// file or a subpackage for a folder, and a module yields an ospace by name. Any other
		// parent gives null.
		if (parent instanceof IOScriptPackage)
		{
			IOScriptPackage parentPackage = (IOScriptPackage) parent;

			if (resource instanceof IFile)
			{
				element = parentPackage.getObjectByFilename((IFile) resource);
			}
			else
			{
				element = parentPackage.getSubPackage(resource.getName());
			}
		}
		else if (parent instanceof IOScriptModule)
		{
			IOScriptModule module = (IOScriptModule) parent;
			element = module.getOSpace(resource.getName());
		}

		if (element != null)
		{
			// Each resolved level is cached, so later lookups under the same folder stop at the
			// first cached ancestor.
			addToResourceMap(resource, element);
		}

		return element;
	}

	@Override
	public List<ISourceFolder> getSourceFolders()
	{
		List<ISourceFolder> folders = new ArrayList<ISourceFolder>();

		// Collects source folders from every source project, in the order getProjects returns
		// them.
		for (IOScriptProject project : getProjects())
		{
			folders.addAll(project.getSourceFolders());
		}

		return folders;
	}

	@Override
	public List<ISourceFolder> getSourceFolders(IOScriptServer server)
	{
		List<ISourceFolder> folders = new ArrayList<ISourceFolder>();

		for (IOScriptProject project : getProjects())
		{
			// Keeps only source projects whose server equals the given one.
			if (server.equals(project.getServer()))
			{
				folders.addAll(project.getSourceFolders());
			}
		}

		return folders;
	}

	@Override
	public ISourceFolder getSourceFolder(IOScriptElement element)
	{
		ISourceFolder sourceFolder = null;
		IResource relatedResource = getRelatedResource(element);
		if (relatedResource == null)
			return null;

		// Walks upward from the element's resource and returns the first folder that the owning
		// source project reports as a source folder; if no ancestor qualifies, null is returned.
		IOScriptProject oscriptProject = getProject(relatedResource.getProject());
		IResource resource = relatedResource;

		while (resource != null)
		{
			if (resource instanceof IFolder)
			{
				sourceFolder = oscriptProject.getSourceFolder((IFolder) resource);

				if (sourceFolder != null)
				{
					return sourceFolder;
				}
			}

			resource = resource.getParent();
		}

		return null;
	}
}
