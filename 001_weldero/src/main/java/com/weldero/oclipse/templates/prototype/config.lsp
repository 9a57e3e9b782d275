(template
	(@id "prototype")
	(@name "Request Handler Argument")
	(@description "Adds an argument to the fPrototype list of the request handler in the editor.")
	(@need-file "yes")
	(parameters
		(string argName "Argument name"
			(@check-valid (if (obj-has-feature selected-file "fPrototype")
				(if (= argName (hash-quote argName)) True "Enter a name made of letters, digits and _")
				"The object in the editor has no fPrototype feature")))
		(drop-down argType "Type" "StringType" "IntegerType" "BooleanType" "DateType" "RealType" "ListType")
		(string argDesc "Description")
		(boolean optional "Optional"))
	(add-snippet-to-feature selected-file "fPrototype" (freemarker "prototype/entry.ftl")))
