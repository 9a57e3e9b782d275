package ${pkg}

public object ${baseName}WebNode inherits ${webParent}

	override Boolean fEnabled = TRUE
	override Integer fSubType = ${subtype?c}

end
