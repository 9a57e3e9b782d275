package ${pkg}

public object ${objName} inherits ${parentObj}

	override Boolean fEnabled = TRUE
	override String fName = ${toLiteral(cmdName)}
	override List fNodeTypes = { ${subtype?c} }

	override function Dynamic Execute( Dynamic ctxIn, Dynamic ctxOut, Record request )
		return Undefined
	end

end
