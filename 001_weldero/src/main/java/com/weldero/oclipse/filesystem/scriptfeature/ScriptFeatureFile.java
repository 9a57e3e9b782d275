/*
 * Writes a script feature's source into a workspace file under its server's temp folder so that it
 * can be handled as an ordinary IFile. The path is one folder per OSpace (name upper-cased), then
 * one subfolder per parent object ID (lower-cased), then a file named after the feature. The
 * constructor builds that folder chain, finds or names the file, and then, depending on its flags,
 * creates the file from the script's value or overwrites it through reload. Folders and files of a
 * read-only OSpace get the DERIVED flag, and getAdapter hands out both the file and the script
 * feature.
 */
package com.weldero.oclipse.filesystem.scriptfeature;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ScriptFeatureFile implements IAdaptable {

	private static final IHLogger log = HLogger.getLogger();

	private final IScriptFeature fScript;

	/**
	 * A handle only: when create is false and no match was found, it names a file that does not
	 * exist, which hasTempFile then reports as false.
	 */
	private final IFile fFile;

	/**
	 * Defaults are no reload of an existing file, and creation when none exists.
	 */
	ScriptFeatureFile(IScriptFeature script) throws CoreException {
		this(script, false, true);
	}

	ScriptFeatureFile(IScriptFeature script, boolean reload) throws CoreException {
		this(script, reload, true);
	}

	/**
	 * Throws CoreException when the parent object has no OSpace. The reload flag only matters when
	 * a matching file already exists, and the create flag only matters when none does.
	 */
	ScriptFeatureFile(IScriptFeature script, boolean reload, boolean create) throws CoreException {
		IFolder tempFolder = script.getOScriptServer().getTempFolder();
		IOSpaceObject object = script.getParentObject();
		log.debug("Script feature parent = '%s'", object.getPath());
		IOSpace ospace = object.getOSpace();
		if (ospace == null) {
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
					"Unknown OSpace or incomplete OScript Model. Cannot create script feature file."));
		}
		log.debug("Script feature ospace = '%s'", ospace.getPath());
		// The same flags are used for folder creation, file creation and reload, so a read-only
		// OSpace's temp resources are all marked DERIVED.
		int updateFlags = (ospace.isReadOnly()) ? IResource.DERIVED : IResource.NONE;
		// For example, an OSpace named "myOSpace" maps to the folder "MYOSPACE".
		// ScriptFeatureFileManager.getScriptFeature later reads the object folder's name back as
		// an object ID.
		IFolder ospaceFolder = tempFolder.getFolder(ospace.getName().toUpperCase());
		if (!ospaceFolder.exists()) {
			log.debug("Create OSpace folder '%s'", ospaceFolder);
			ospaceFolder.create(updateFlags, true, null);
		}
		log.debug("OSpace folder '%s'.", ospaceFolder);
		IFolder objectFolder = ospaceFolder.getFolder(
				String.valueOf(script.getParentObject().getID()).toLowerCase());
		if (!objectFolder.exists()) {
			log.debug("Create object folder '%s'", objectFolder);
			objectFolder.create(updateFlags, true, null);
		}
		log.debug("Object folder '%s'", objectFolder);
		String scriptFileName = script.getName();
		fScript = script;

		// look for an existing file regardless of the name's case
		IResource fileResource = Arrays.stream(objectFolder.members(
				IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS | IContainer.INCLUDE_HIDDEN))
			.filter(member -> member.getName().equalsIgnoreCase(scriptFileName))
			.findFirst()
			.orElse(null);
		// fFile carries the existing file when one matches regardless of case, otherwise the
		// script's exact name.
		fFile = (fileResource instanceof IFile) ? (IFile) fileResource
				: objectFolder.getFile(scriptFileName);

		// With no match and create false, nothing is written and fFile stays a handle to a missing
		// file.
		if (fileResource == null) {
			if (create) {
				// create the script feature file in the temp folder
				try (InputStream is = getScriptSourceAsStream(script)) {
					// The try-with-resources closes the source stream whether or not creation
					// succeeds.
					fFile.create(is, updateFlags, null);
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
							"Failed to create script feature file.", e));
				}
			}
		} else {
			if (reload) {
				reload(updateFlags);
			}
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("ScriptFeatureFile [fFile=").append(fFile)
				.append(", fScriptFeature=").append(fScript.getName()).append("]")
				.toString();
	}

	/**
	 * Creates an input stream from the source code of the given function script
	 *
	 * @param script
	 * @return
	 */
	private InputStream getScriptSourceAsStream(IScriptFeature script) {
		// The bytes come from String.getBytes() with no argument, which uses the platform default
		// charset. The full source is also written to the debug log.
		String scriptSource = script.getValue();
		log.debug("Retrieving source of script '%s'", script.getPath());
		log.debug("%s", scriptSource);
		final InputStream stream = new BufferedInputStream(new ByteArrayInputStream(
				scriptSource.getBytes()));
		return stream;
	}

	/**
	 *
	 * @return {@code true} if the temporary file exists
	 */
	public boolean hasTempFile() {
		// Returns false both for a missing handle and for a handle whose file is not in the
		// workspace.
		Assert.isNotNull(fScript);
		if (fFile != null && fFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Reloads the content of an existing script feature file.
	 *
	 * @param updateFlags
	 * @throws CoreException
	 */
	public void reload(int updateFlags) throws CoreException {
		// Precondition: the file must exist, since setContents fails on a missing file.
		Assert.isNotNull(fScript);
		Assert.isNotNull(fFile);
		try (InputStream is = getScriptSourceAsStream(fScript)) {
			// VALIDATE_PROMPT lets the workspace ask the user to make a read-only file writable. A
			// non-OK answer aborts before the contents are touched.
			IStatus status = fFile.getWorkspace().validateEdit(new IFile[] { fFile }, IWorkspace.VALIDATE_PROMPT);
			if (!status.isOK()) {
				throw new CoreException(status);
			}
			fFile.setContents(is, updateFlags, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
					"Failed to reload script feature file.", e));
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Types are compared by identity, so a subtype or any other class yields null.
		if (adapter == IFile.class) {
			return adapter.cast(fFile);
		}
		if (adapter == IScriptFeature.class) {
			return adapter.cast(fScript);
		}
		return null;
	}
}
