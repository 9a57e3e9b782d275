(template
	(@id "nodes")
	(@name "Node Type")
	(@description "A new node type: <name>LLNode and <name>WebNode objects for one subtype.")
	(parameters
		(package pkg "Package"
			(@default selected-package)
			(@check-valid (if (and (well-formed-package pkg) (ospace-exists pkg)) True "Choose a package of an OSpace in this source folder")))
		(string baseName "Name"
			(@check-valid (if (= baseName (hash-quote baseName))
				(if (file-exists (obj-name-to-file pkg (+ baseName "LLNode"))) "The package already has a source file of that name" True)
				"Enter a name made of letters, digits and _")))
		(integer subtype "Subtype" (@check-valid (if (> subtype 0) True "Enter the subtype number of the new node type")))
		(string displayName "Display name" (@check-valid (non-empty? displayName)))
		(objref llParent "LLNode parent" (@default "LLIAPI::LLNode") (@check-valid (non-empty? llParent)))
		(objref webParent "WebNode parent" (@default "WEBNODE::WebNode") (@check-valid (non-empty? webParent))))
	(file (obj-name-to-file pkg (+ baseName "LLNode")) (freemarker "nodes/llnode.ftl"))
	(file (obj-name-to-file pkg (+ baseName "WebNode")) (freemarker "nodes/webnode.ftl")))
