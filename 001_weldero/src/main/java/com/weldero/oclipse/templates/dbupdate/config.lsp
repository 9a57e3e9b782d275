(template
	(@id "dbupdate")
	(@name "Database Update")
	(@description "Adds a function that updates one column of a table row through CAPI.Exec, with the values bound as :A1 and :A2.")
	(@need-file "yes")
	(parameters
		(string fnName "Function name"
			(@check-valid (if (= fnName (hash-quote fnName))
				(if (obj-has-feature selected-file fnName) "The object already has a feature of that name" True)
				"Enter a name made of letters, digits and _")))
		(string tableName "Table" (@check-valid (if (= tableName (hash-quote tableName)) True "Enter a name made of letters, digits and _")))
		(string column "Column to set" (@check-valid (= column (hash-quote column))))
		(string keyColumn "Key column" (@default "ID") (@check-valid (= keyColumn (hash-quote keyColumn)))))
	(add-feature selected-file (freemarker "dbupdate/update.ftl")))
