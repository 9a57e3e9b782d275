(template
	(@id "webnodeaction")
	(@name "WebNode Action")
	(@description "A new action object that answers ?func=ll&objAction=<action> for a node.")
	(parameters
		(package pkg "Package"
			(@default selected-package)
			(@check-valid (if (and (well-formed-package pkg) (ospace-exists pkg)) True "Choose a package of an OSpace in this source folder")))
		(string objName "Object name"
			(@check-valid (if (= objName (hash-quote objName))
				(if (file-exists (obj-name-to-file pkg objName)) "The package already has a source file of that name" True)
				"Enter a name made of letters, digits and _")))
		(objref parentObj "Parent" (@default "WEBNODE::WebNodeAction") (@check-valid (non-empty? parentObj)))
		(string action "Action" (@check-valid (if (= action (hash-quote action)) True "Enter an action made of letters, digits and _")))
		(string htmlFile "HTML file" (@check-valid (ends-with htmlFile ".html"))))
	(file (obj-name-to-file pkg objName) (freemarker "webnodeaction/action.ftl")))
