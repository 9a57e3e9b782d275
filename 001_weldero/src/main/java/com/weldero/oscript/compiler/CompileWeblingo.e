// Compile context for WebLingo pages. WeblingoCompiler compiles this script once per VM and
// hands it, with the path of each page, to IOScriptVM.compileWeblingo, which returns the page
// compiled as a Script (anything else counts as a failed compile).
function Script CompileWeblingo( Script page )
	return page
end
