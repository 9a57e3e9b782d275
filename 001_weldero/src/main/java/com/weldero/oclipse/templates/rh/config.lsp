(template
	(@id "rh")
	(@name "Request Handler")
	(@description "A new request handler object with fEnabled, fFuncPrefix, fPrototype and Execute.")
	(parameters
		(package pkg "Package"
			(@default selected-package)
			(@check-valid (if (and (well-formed-package pkg) (ospace-exists pkg)) True "Choose a package of an OSpace in this source folder")))
		(string objName "Object name"
			(@check-valid (if (= objName (hash-quote objName))
				(if (file-exists (obj-name-to-file pkg objName)) "The package already has a source file of that name" True)
				"Enter a name made of letters, digits and _")))
		(objref parentObj "Parent" (@default "WEBDSP::RequestHandler") (@check-valid (non-empty? parentObj)))
		(string prefix "Function prefix"
			(@default (to-lower (ospace-for-package pkg)))
			(@check-valid (if (= prefix (hash-quote prefix)) True "Enter a prefix made of letters, digits and _")))
		(boolean useHtml "Shows an HTML file" (@default True))
		(string htmlFile "HTML file"
			(@hide (not useHtml))
			(@check-valid (or (not useHtml) (ends-with htmlFile ".html")))))
	(file (obj-name-to-file pkg objName) (freemarker "rh/handler.ftl")))
