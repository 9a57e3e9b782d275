// Lists the installed modules for ModuleManager, one entry per web module object (the orphans
// of WEBDSP::WebModule that the New Module wizard creates):
// { name, version "major.minor.release", { lower-case OSpace names }, folder below the server home }.
// The web module holds the version as { major, minor, 'r', release }; the module's folder is
// module/<name>_<major>_<minor>_<release>.
function List GetInstalledModuleInfo()
	List modules = {}
	Object webModule
	String version, folder, separator, part
	for webModule in OS.Orphans( $WebDsp.WebModule )
		version = ""
		folder = "module/" + webModule.fModuleName
		separator = ""
		for part in webModule.fVersion
			if ( part != "r" )
				version += separator + part
				folder += "_" + part
				separator = "."
			end
		end
		modules = { @modules, { webModule.fModuleName, version, webModule.fOSpaces, folder } }
	end
	return modules
end
