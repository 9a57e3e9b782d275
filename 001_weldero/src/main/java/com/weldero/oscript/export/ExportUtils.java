package com.weldero.oscript.export;

import com.weldero.cside.util.StringUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.ObjectName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Static helpers that name, quote and place exported objects.
 */
public class ExportUtils
{
	/**
	 * Name used when there is no OSpaceObject.
	 */
	public static String OBJECT_ZERO = "None";
	
    public static char FILENAME_REPLACEMENT_CHAR = '_';
    public static char IDENTIFIER_REPLACEMENT_CHAR = '_';
    public static String CORE_DIR_NAME = "core";
    public static List<String> oscriptKeywords;
    public static String dosSpecialCharacters = ":\\/*?<>|#";

    /**
     * Joins language keywords, type names and constants, so isAKeyword checks all three.
     */
    static
    {
        oscriptKeywords = new ArrayList<String>();
        oscriptKeywords.addAll(Arrays.asList(OScriptLanguage.KEYWORDS));
        oscriptKeywords.addAll(Arrays.asList(OScriptLanguage.TYPES));
        oscriptKeywords.addAll(Arrays.asList(OScriptLanguage.CONSTANTS));
    }

    public static String getOspaceName(IOSpaceObject ospaceObject)
    {
        IOSpace ospace = ospaceObject.getOSpace();

        return getOspaceName(ospace);
    }

    public static String getOspaceName(IOSpace ospace)
    {
        return ospace.getName();
    }

    public static ExportPackage getPackage(IOSpaceObject object)
    {
        return new ExportPackage(object);
    }

    /**
     * Replaces every character that is invalid in a DOS file name.
     * 
     * @param filename
     * @return
     */
    public static String replaceInvalidDosCharacters(String filename)
    {
    	// Each of : \ / * ? < > | # becomes '_', so "a:b?c" becomes "a_b_c".
    	char[] specialCharArray = dosSpecialCharacters.toCharArray();
        for (char specialChar : specialCharArray)
        {
        	filename = filename.replace(specialChar, FILENAME_REPLACEMENT_CHAR);
        }
        return filename;
    }

    /**
     * Returns the name of the object; for root and globals objects
     * the whitespace is stripped.
     * 
     * @param object
     *            OSpaceObject
     * @return string of an OSpaceObject
     */
    public static String getNameOfObject(IOSpaceObject object)
    {
        String name = object.getName();
        // Needs a non-null ospace. Only the root and globals objects have whitespace stripped;
        // other names come back unchanged.
        if(object.isRootObject() || object.equals(object.getOSpace().getGlobalsObject()))
        {
        	name = StringUtils.stripWhiteSpace(name);
        }

        return name;
    }

    /**
     * Returns the base of the file name for an object, with invalid
     * DOS characters replaced.
     * 
     * @param object
     * @return
     */
    public static String getFileNameBase(IOSpaceObject object)
    {
        HLogger.getLogger().trace("entered with object %s", object.getName());
        ObjectName name = object.getFullyQualifiedName();
        String filename;
        // Object-ID style names use the object's own name as the base, not the name held by the
        // ObjectName.
        if(name instanceof ObjectIDStyleName) 
        {
        	filename = object.getName();
        }
        else
        {
        	filename = name.getName();
        }
        filename = replaceInvalidDosCharacters(filename); 
        return filename;
    }

    /**
     * Returns the parseable fully qualified name of an object, or
     * OBJECT_ZERO for a null object. Object-ID style names are followed
     * by the name inferred from the parent as a comment.
     * 
     * @param object
     *            OSpaceAbstract object
     * @return a fully qualified name for an object
     */
    public static String getFullyQualifiedObjectName(IOSpaceObject object)
    {
        if (object == null)
        {
            return OBJECT_ZERO;
        }

        ObjectName name = getObjectName(object);

        // The inferred name follows "//", so it reads as a comment after the parseable ID-style
        // name.
        if (name instanceof ObjectIDStyleName)
        {
            return String.format("%s //%s", name.toParseableString(),
                    inferObjectNameFromParent(object));
        }
        else
        {
            return name.toParseableString();
        }
    }

    /*
     * Given an OSpaceObject return an ObjectName built from the package
     * of the object and the name of the object.
     */
    public static ObjectName inferObjectNameFromParent(IOSpaceObject ospaceObject)
    {
        // The package comes from the object's package or from its inherited-parent chain, as
        // ExportPackage builds it.
        return new ObjectName(getPackage(ospaceObject).toPackageName(),
                getNameOfObject(ospaceObject));
    }

    public static ObjectName getObjectName(IOSpaceObject object)
    {
        return object.getFullyQualifiedName();
    }

    /**
     * Quote the name
     * 
     * @param name
     * @return
     */
    public static String quoteName(String name)
    {
        // "my name" becomes "#'my name'#".
        return String.format("#'%s'#", name);
    }

    public static boolean isAKeyword(String name)
    {
        for (String keyword : oscriptKeywords)
        {
            // Case-insensitive linear scan over all keywords, types and constants.
            if (keyword.equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesIdentifierRegex(String identifier)
    {
        if (identifier.matches("[a-zA-Z_][a-zA-Z0-9_]*"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Rejects keywords in any case, then requires an ASCII identifier: a letter or underscore
     * followed by letters, digits or underscores.
     */
    public static boolean isParseableIdentifier(String identifier)
    {
        if (isAKeyword(identifier))
        {
            return false;
        }

        return matchesIdentifierRegex(identifier);
    }

    public static boolean isScriptIdentifier(String identifier)
    {
        // Each dash-separated part must be an identifier. split drops trailing empty parts, so
        // "a-b-" passes while "-a" and "" fail.
        for (String part : identifier.split("-"))
        {
            if (!matchesIdentifierRegex(part))
            {
                return false;
            }
        }
        return true;
    }

    public static IFolder createModuleRootFolder(IOScriptModule module)
            throws CoreException
    {
    	return createModuleRootFolder(module.getSourceFolder(), module); 
    }

    public static IFolder createModuleRootFolder(ISourceFolder sourceFolder,
            IOScriptModule module) throws CoreException
    {
        HLogger.getLogger().trace(
                "create Module folder sourcefolder %s, Module %s", sourceFolder, module);
        
        IFolder moduleRootFolder = ExportUtils.getModuleRootFolder(sourceFolder, module);
        HLogger.getLogger().trace(
                "Module root folder %s", moduleRootFolder);

        // Created only when missing, with IResource.FORCE and local set. The parent folder has to
        // exist already or create throws CoreException.
        if (!moduleRootFolder.exists())
        {
            moduleRootFolder.create(IResource.FORCE, true, null);
            HLogger.getLogger().trace(
                    "force create Module root folder %s",
                    moduleRootFolder);
        }
        return moduleRootFolder;
    }

	public static IFolder getModuleRootFolder(ISourceFolder sourceFolder,
            IOScriptModule module)
    {
        HLogger.getLogger().trace(
                "get Module folder sourcefolder %s, Module %s", sourceFolder, module);
        
        IPath moduleDir;
        // A null or core module maps to the "core" directory; any other module uses its name as
        // the directory.
        if (module != null && !module.isCoreModule())
        {
            moduleDir = new Path(module.getName());
        }
        else
        {
            moduleDir = new Path(CORE_DIR_NAME);
        }
        HLogger.getLogger().trace("Module Dir to use %s", moduleDir);
        
        return sourceFolder.getFolder().getFolder(moduleDir);
    }

    /**
     * Given a list of objects from a space, set the fullyQualifiedName of
     * every object with an ObjectIDStyleName to the package and name of the
     * object. If that name has been used before, a numeric suffix is
     * appended to prevent name collisions. Other names are kept as they are.
     * 
     * @param ospaceObjects
     */
    public static void assignNamesToObjects(List<IOSpaceObject> ospaceObjects, IOSpace ospace)
    {
        HLogger.getLogger().debug(
                "assignNamesToObjects called ospace %s and ospacesobjects %s ", ospace,
                HLoggerUtils.ListToString(ospaceObjects));

        // Holds every name seen so far, including non-ID-style ones, so later ID-style objects
        // avoid them.
        Set<ObjectName> hsImported = new HashSet<ObjectName>();

        // List order decides naming: the first object keeps the plain name and later clashes get
        // suffixes.
        for (IOSpaceObject object : ospaceObjects)
        {
            HLogger.getLogger().trace("processing Object %s", object);
            ObjectName objectToImport = object.getFullyQualifiedName();
            if (objectToImport instanceof ObjectIDStyleName)
            {
                // get the name of the object
                String name = ExportUtils.getNameOfObject(object);

                // new ObjectName with the package of the object and the name of the object.
                ObjectName objectName = new ObjectName(
                        ExportUtils.getPackage(object).toPackageName(), name);

                HLogger.getLogger()
                        .debug("getFullyQualifiedName() %s getNameOfObject() %s objectName %s",
                                object.getFullyQualifiedName(),
                                name, objectName);

                // Suffixes count up from 1 until one is free. Three ID-style objects named Foo in
                // one package become Foo, Foo_1 and Foo_2.
                if (hsImported.contains(objectName))
                {
                    int i = 1;
                    HLogger.getLogger().debug("ospace %s already imported !", objectName);
                    objectName = new ObjectName(objectName.getPackage(), String
                            .format("%s_%d", name, i));

                    while (hsImported.contains(objectName))
                    {
                        i++;
                        objectName = new ObjectName(objectName.getPackage(), String
                                .format("%s_%d", name, i));
                    }
                    hsImported.add(objectName);
                }
                else
                {
                    hsImported.add(objectName);
                }
                // Only ID-style names are replaced; other names are just recorded.
                object.setFullyQualifiedName(objectName);
            }
            else
            {
                HLogger.getLogger().debug("ObjectName is not ObjectIDStyleName  %s", objectToImport);
                hsImported.add(objectToImport);
            }
        }
        HLogger
                .getLogger()
                .debug(
                        "imported ospaces %s", HLoggerUtils.ListToString(new ArrayList<ObjectName>(
                                hsImported)));
    }
    
    /**
     * Asks the workspace to validate edits of the existing export files
     * of the objects.
     * 
     * @param objects
     * @throws CoreException 
     */
    public static void validateFileModifications(List<IOSpaceObject> objects) throws CoreException
    {
    	List<IFile> destinationFiles = new ArrayList<IFile>();

    	for(IOSpaceObject object : objects)
    	{
    		IFile destination = ObjectSourceFileCreator.getExportFile(object);
    		// Only files that already exist are passed on; objects with no export file are
    		// skipped.
    		if(destination != null && destination.exists()) 
    		{
    			destinationFiles.add(destination);
    		}
    	}

    	// All files go in one validateEdit call, with the workspace taken from the first file.
    	// VALIDATE_PROMPT lets the workspace prompt the user.
    	if(destinationFiles.size() > 0)
    	{
    		IFile[] destinationArray = destinationFiles.toArray(new IFile[0]);
    		IStatus status = destinationArray[0].getWorkspace().validateEdit(destinationArray, IWorkspace.VALIDATE_PROMPT);
    		if(!status.isOK())
    		{
    			throw new CoreException(status);
    		}
    	}
    }
}
