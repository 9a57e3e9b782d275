(template
	(@id "sample")
	(@title "Sample object")
	(parameters
		(string name "Object name"
			(@default "Greeter")
			(@check-valid (if (non-empty? name) True "A name is required"))))
	(file (path-join "out" (+ name ".os")) (freemarker "sample/object.ftl")))
