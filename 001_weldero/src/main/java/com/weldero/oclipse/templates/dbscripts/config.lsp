(template
	(@id "dbscripts")
	(@name "Database Scripts")
	(@description "SQL scripts that create and drop a table, in the sql folder of the module that holds a package.")
	(parameters
		(package pkg "Package of the module"
			(@default selected-package)
			(@check-valid (if (nil? (module-for-package pkg)) "Choose a package of an OSpace in this source folder" True)))
		(string tableName "Table name" (@check-valid (if (= tableName (hash-quote tableName)) True "Enter a name made of letters, digits and _")))
		(string keyColumn "Key column" (@default "ID") (@check-valid (= keyColumn (hash-quote keyColumn))))
		(boolean withDrop "Also a drop script" (@default True)))
	(let sqlDir (path-join (module-for-package pkg) "sql"))
	(file (path-join sqlDir (+ (to-lower tableName) "_create.sql")) (freemarker "dbscripts/create.ftl"))
	(if withDrop (file (path-join sqlDir (+ (to-lower tableName) "_drop.sql")) (freemarker "dbscripts/drop.ftl"))))
