package com.weldero.oclipse.osx;

import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oscript.ObjectID;

import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

/**
 * Utility class for manipulating the OSX folder within a module.
 */
public class OSXUtils {
	/**
	 * Matches backslash, colon, slash, asterisk, question mark, double quote, angle brackets, pipe
	 * and any whitespace. These are all removed from file names.
	 */
	private static final Pattern ILLEGAL_CHARACTERS_PATTERN = Pattern.compile("[\\\\\\:\\/\\*\\?\\\"\\<\\>\\|\\s]");
	private static final String OSX_DIRECTORY = "osx";

	public static String getMapFileName(IOSpace ospace) {
		// The OSpace name is lower-cased, so "MySpace" gives "myspace.map".
		String mapFilename = String.format("%s.%s", ospace.getName().toLowerCase(),
				"map");
		return mapFilename;
	}

	/**
	 * Gets the map file for the given OSpace.
	 * 
	 * @param ospace
	 *            OSpace the <code>IOSpace</code>
	 * @return IFile map file
	 */
	public static IFile getMapFile(IOSpace ospace) {
		String mapFileName = OSXUtils.getMapFileName(ospace);
		IFolder osxFolder = getOSpaceOSXFolder(ospace);
		return osxFolder.getFile(mapFileName);
	}

	/**
	 * Gets the OSX file for the given OSpace object.
	 * 
	 * @param ospaceObject
	 *            IOSpaceObject the <code>IOSpaceObject</code>
	 * @return IFile OSX file
	 */
	public static IFile getOSXFile(IOSpaceObject ospaceObject) {
		String fileName = getOSXFileName(ospaceObject.getName(),
				ospaceObject.getID());
		IFolder osxFolder = getOSpaceOSXFolder(ospaceObject.getOSpace());
		return osxFolder.getFile(fileName);
	}

	public static String getOSXFileName(String objectName, ObjectID objId) {
		// For example, "My Obj?" becomes "MyObj_<hex ID>.osx". The ID suffix keeps names unique
		// even when stripping makes two object names equal.
		String osxFilename = String.format("%s_%s.%s", ILLEGAL_CHARACTERS_PATTERN
				.matcher(objectName).replaceAll(""), objId.getLocalHexID(false),
				"osx");
		return osxFilename;
	}

	/**
	 * Gets the OSX folder within the given module
	 * 
	 * @param module
	 *            module the <code>IOScriptModule</code>
	 * @return IFolder osx folder
	 */
	public static IFolder getOSXFolder(IOScriptModule module) {
		// Layout is <module folder>/osx/<ospace in lower case>/, holding the map and one .osx file
		// per object.
		IFolder root = module.getModuleFolder().getFolder();
		return root.getFolder(OSX_DIRECTORY);
	}

	/**
	 * Gets the OSX folder within a module specific to the given OSpace
	 * 
	 * @param ospace
	 *            ospace the <code>IOSpace</code>
	 * @return IFolder osx folder for ospace
	 */
	public static IFolder getOSpaceOSXFolder(IOSpace ospace) {
		IFolder osxFolder = getOSXFolder(ospace.getModule());
		// Lower-cased to match the map file name, which also uses the lower-case OSpace name.
		return osxFolder.getFolder(ospace.getName().toLowerCase());
	}
}
