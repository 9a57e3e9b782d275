package ${pkg}

public object ${baseName}LLNode inherits ${llParent}

	override Boolean fEnabled = TRUE
	override Integer fSubType = ${subtype?c}
	override String fName = ${toLiteral(displayName)}

end
