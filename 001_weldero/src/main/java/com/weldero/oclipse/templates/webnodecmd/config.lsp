(template
	(@id "webnodecmd")
	(@name "WebNode Command")
	(@description "A new command object for the menus of the nodes of one subtype.")
	(parameters
		(package pkg "Package"
			(@default selected-package)
			(@check-valid (if (and (well-formed-package pkg) (ospace-exists pkg)) True "Choose a package of an OSpace in this source folder")))
		(string objName "Object name"
			(@check-valid (if (= objName (hash-quote objName))
				(if (file-exists (obj-name-to-file pkg objName)) "The package already has a source file of that name" True)
				"Enter a name made of letters, digits and _")))
		(objref parentObj "Parent" (@default "WEBNODE::WebNodeCmd") (@check-valid (non-empty? parentObj)))
		(string cmdName "Command name" (@check-valid (non-empty? cmdName)))
		(integer subtype "Node subtype" (@check-valid (>= subtype 0))))
	(file (obj-name-to-file pkg objName) (freemarker "webnodecmd/command.ftl")))
