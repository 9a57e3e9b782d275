	${visibility} function ${returnType} ${fnName}()
<#if returnType != "Void">
		return Undefined
</#if>
	end
