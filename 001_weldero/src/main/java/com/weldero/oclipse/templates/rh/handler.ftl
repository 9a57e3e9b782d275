package ${pkg}

public object ${objName} inherits ${parentObj}

	override Boolean fEnabled = TRUE
	override String fFuncPrefix = ${toLiteral(prefix)}
<#if useHtml>
	override String fHTMLFile = ${toLiteral(htmlFile)}
</#if>
	override List fPrototype = {}

	override function Dynamic Execute( Dynamic ctxIn, Dynamic ctxOut, Record request )
		return Undefined
	end

end
