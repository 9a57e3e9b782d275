(template
	(@id "function")
	(@name "Function")
	(@description "Adds a function to the object in the editor.")
	(@need-file "yes")
	(parameters
		(string fnName "Function name"
			(@check-valid (if (= fnName (hash-quote fnName))
				(if (obj-has-feature selected-file fnName) "The object already has a feature of that name" True)
				"Enter a name made of letters, digits and _")))
		(drop-down visibility "Visibility" "public" "private" "override")
		(drop-down returnType "Return type" "Dynamic" "Void" "Boolean" "Integer" "String" "List" "Assoc" "Object" "RecArray"))
	(add-feature selected-file (freemarker "function/function.ftl")))
