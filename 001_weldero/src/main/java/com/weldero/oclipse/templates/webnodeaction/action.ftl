package ${pkg}

public object ${objName} inherits ${parentObj}

	override Boolean fEnabled = TRUE
	override String fName = ${toLiteral(action)}
	override String fHTMLFile = ${toLiteral(htmlFile)}

	override function Dynamic Execute( Dynamic ctxIn, Dynamic ctxOut, Record request )
		return Undefined
	end

end
