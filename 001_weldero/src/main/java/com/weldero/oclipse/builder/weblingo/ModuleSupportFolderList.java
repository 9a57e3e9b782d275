package com.weldero.oclipse.builder.weblingo;

import com.weldero.cside.util.iniFile.IniFile;
import com.weldero.cside.util.iniFile.IniFileException;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.model.oscript.CoreModule;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.util.RunScriptUtil;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.KOSValueUtils;
import com.weldero.oscript.OScriptUtils;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Gets a handle to the IFolders currently assigned to each support
 * folder role for a particular module.
 * 
 * The locations are read from the module's ini file.  They are stored as
 * pseudo OSpace expressions, which are resolved to real paths through
 * $WebDsp.WebModuleUtils.FileNameBuilder with the module's web module orphan.
 * The resulting paths are then mapped to folders below the OTHOME folder.
 */
public class ModuleSupportFolderList implements IModuleSupportFolderList {

	// Factory method
	public static IModuleSupportFolderList factory(IOScriptModule module)
	{
		IModuleSupportFolderList retval = null;

		// CoreModule folders are fixed, so its readFromIniFile does nothing.
		if (module instanceof CoreModule)
		{
			retval = new CoreModuleSupportFolderList((CoreModule) module);
		}
		else
		{
			retval = new ModuleSupportFolderList(module);
		}

		return retval;
	}

	/**
	 * Default encoded locations of the support folders, keyed by folder name.
	 */
	private final static Map<String, String> defaultSupportFolders = new HashMap<String, String>();
	static {
		// These encoded values are only used as ini defaults for these exact, case-sensitive
		// names. The keys also serve as the folder list when the ini file gives none, in HashMap
		// order.
		defaultSupportFolders.put("support", "%4%5%1" );
		defaultSupportFolders.put("help", "%4help%1");
		defaultSupportFolders.put("adminhelp", "%4adminhelp%1" );
		defaultSupportFolders.put("documentation", "%6%5%1" );
	}

	/**
	 * The only module to which we are attached.
	 */
	private IOScriptModule module;
	
	/**
	 * Map of String file identifiers ("documentation", "support", etc.)
	 * to IFolders.
	 */
	private Map<String, IFolder> folderMap = new HashMap<String, IFolder>();
	
	/**
	 * Constants for reading the support locations.
	 */
	private static String SUPPORT_SECTION = "Support";
	private static String SUPPORT_LOCATION_SECTION = "SupportLocation";
	private static String FOLDERS_KEY = "folders";
	private static String HTML_PREFIX_KEY = "htmlPrefix";
	
	/**
	 * Locked down to a single module.
	 */
	private ModuleSupportFolderList( IOScriptModule module )
	{
		this.module = module;						
	}
	
	/* (non-Javadoc)
	 * @see com.weldero.oclipse.builder.weblingo.IModuleSupportFolderList#readFromIniFile()
	 */
	public void readFromIniFile() throws CoreException, IOException
	{
		IniFile iniFile = IniFile.getIniFile(module.getIniFile());
		
		readFromIniFile(iniFile);
	}
	
	/**
	 * Reads the html and support folder locations from the given ini file.
	 * @throws IOException 
	 * @throws CoreException 
	 */
	public void readFromIniFile(IniFile iniFile) throws CoreException, IOException
	{
		IOScriptVM vm = VMRegistry.getInstance().getVM(module);

		// The pseudo paths can only be resolved with the module's web orphan.
		IOSpaceObject moduleOrphan = module.getModuleOrphan();
		
		// webModuleOrphan is created in the VM here and deleted at the end of
		// readSupportFolderLocations, or here if an earlier step fails. readHtmlLocation must
		// therefore run first, and nothing may use the value after the second call.
		if (moduleOrphan != null)
		{
			long webModuleOrphan = KOSValueUtils.getKOSValue(vm, moduleOrphan);
			boolean htmlRead = false;
			
			try
			{
				// Refresh so that changes made to the ini file on the filesystem are seen.
				iniFile.refresh();

				folderMap.clear();
				readHtmlLocation( vm, webModuleOrphan, iniFile);
				htmlRead = true;
			}
			finally
			{
				if (!htmlRead)
				{
					vm.deleteValues(new long[]{webModuleOrphan});
				}
			}
			readSupportFolderLocations( vm, webModuleOrphan, iniFile);											
		}
		else
		{
			// folderMap is left as it was when the orphan is missing.
			throw new OclipseCoreException( "WebModule Orphan for " + module.getName() + " not found. Can't find destination folder." );
		}
	}

	/**
	 * Reads the locations of the support folders listed in the ini file,
	 * or of the default support folders if the ini file lists none.
	 * Releases the web module orphan value when done.
	 * 
	 * @param vm
	 * @param webModuleOrphan
	 * @param iniFile
	 * @throws RemoteException
	 * @throws IOException
	 */
	private void readSupportFolderLocations(IOScriptVM vm, long webModuleOrphan, IniFile iniFile) throws IOException, RemoteException
	{			
		// Start with the default folder names.
		String[] folders = defaultSupportFolders.keySet().toArray( new String[defaultSupportFolders.size()]);
						
		try
		{
			// A missing Support/folders entry throws IniFileException and keeps the default names.
			// Names are split on commas and trimmed, so "help, support" yields "support".
			String foldersStr = iniFile.getPref(SUPPORT_SECTION, FOLDERS_KEY);
			folders = foldersStr.trim().split("\\s*,\\s*");
		}
		catch (IniFileException e) {
			// That's okay.
		}
		
		try
		{
			for ( String folderName : folders )
			{
				IFolder folderLocation = null;
		
				try
				{
					// A name with no SupportLocation entry and no default throws, which falls back
					// to a folder of the same name under the module folder.
					String encodedFolderLocation = getEncodedFolderLocation(iniFile, folderName);
		
					folderLocation = translateFolderLocation( vm, webModuleOrphan, encodedFolderLocation );			
				}
				catch (IniFileException e)
				{
					// There's always the default location
					folderLocation = module.getModuleFolder().getFolder().getFolder(folderName);
				}
				
				// Lowercasing makes lookups case-insensitive. A repeated name, or a listed "html",
				// overwrites the earlier entry.
				folderMap.put( folderName.toLowerCase(), folderLocation );
			}
		}
		finally
		{
			// The orphan value is released even when a lookup throws.
			vm.deleteValues(new long[]{webModuleOrphan});			
		}
	}

	/**
	 * @param iniFile
	 * @param folderName
	 * @return the encoded location of the folder
	 * @throws IniFileException
	 */
	private String getEncodedFolderLocation(IniFile iniFile, String folderName) throws IniFileException
	{
		String encodedFolderLocation = null;
		
		// This lookup is case-sensitive, so "Help" gets no default location.
		String defaultLocation = defaultSupportFolders.get(folderName);
				
		if (defaultLocation != null)
		{
			encodedFolderLocation = iniFile.getPref(SUPPORT_LOCATION_SECTION, folderName, defaultLocation);
		}
		else
		{
			encodedFolderLocation = iniFile.getPref(SUPPORT_LOCATION_SECTION, folderName);
		}
		return encodedFolderLocation;
	}

	/**
	 * Html must be read separately from the support folders because it is 
	 * not a support folder proper.  It is the prefix under which
	 * html files are looked up.
	 * 
	 * @param vm
	 * @param webModuleOrphan
	 * @param iniFile
	 * @throws IniFileException
	 * @throws IOException
	 */
	private void readHtmlLocation(IOScriptVM vm, long webModuleOrphan, IniFile iniFile)
			throws IniFileException, IOException
	{

		IFolder htmlLocation = null;
					
		final String FOLDER_NAME = "html";
		
		try
		{
			// Unlike the support folders, htmlPrefix is read from the Support section.
			String encodedFolderLocation = iniFile.getPref(SUPPORT_SECTION, HTML_PREFIX_KEY);
			htmlLocation = translateFolderLocation( vm, webModuleOrphan, encodedFolderLocation );
		}
		catch (IniFileException e) 
		{
			// There's always the default location
			htmlLocation = module.getModuleFolder().getFolder().getFolder(FOLDER_NAME);
		}
		

		// Stored before the support folders are read, so a support folder named "html" replaces
		// it.
		this.folderMap.put( FOLDER_NAME, htmlLocation );
	}

	/**
	 * Resolves an encoded folder location to a folder below OTHOME.
	 * 
	 * @param vm
	 * @param webModuleOrphan
	 * @param encodedFolderLocation
	 * @return the resolved folder
	 * @throws RemoteException
	 */
	private IFolder translateFolderLocation(IOScriptVM vm,
			long webModuleOrphan, String encodedFolderLocation) throws RemoteException
	{
		IFolder retval = null;
		
		final String script = "function String FileNameBuilder(String pathString, Object webModuleOrphan)\nreturn $WebDsp.WebModuleUtils.FileNameBuilder( pathString, webModuleOrphan )\nend";
				
		long encodedLocationValue = KOSValueUtils.getKOSValue(vm, encodedFolderLocation );
		long destinationValue = 0;
		String destinationPath = null;
		
		try
		{
			// Note that the first arg to FileNameBuilder needs to already
			// be in OSpace.
			destinationValue = RunScriptUtil.runScriptWithReturn( vm, script, new long[]{encodedLocationValue, webModuleOrphan});
			destinationPath = vm.valueToString(destinationValue);
		}
		finally
		{
			// Releases both VM values whether or not the script succeeded.
			vm.deleteValues(new long[]{encodedLocationValue, destinationValue});
		}
		
		destinationPath = OScriptUtils.convertOScriptString( destinationPath );
		
		// Now we resolve that OS-style path to an Eclipse folder.
		retval = getFolderForPath(destinationPath);
		return retval;
	}

	/**
	 * @param destination absolute path of the folder
	 * @return the folder for the path, relative to the OTHOME folder
	 */
	private IFolder getFolderForPath(String destination) {
		IFolder retval;
		
		IFolder othome = module.getOScriptServer().getOTHOMEFolder();
							
		// Note that destinationFullPath actually is full (absolute)
		IPath destinationFullPath = new Path(destination);
								
		// Make the path relative to the raw location of the OTHOME folder.
		IPath destinationRelativePath = destinationFullPath.makeRelativeTo( othome.getRawLocation().makeAbsolute());						
		
		// Returns a handle only; the folder need not exist.
		retval = othome.getFolder(destinationRelativePath);
		return retval;
	}
	
	public IFolder getSupportFolder( String name )
	{
		// Null until readFromIniFile has stored the name. name must not be null.
		return folderMap.get(name.toLowerCase());
	}
}
