package DemoModule

/**
 * Documentation comment: a greeter.
 */
public Object Greeter inherits DemoModule::Root

	/* Multi-line comment:
	   the name to greet. */
	override	String	fName = 'World'

	// Single-line comment
	override function String Greet( Integer count = 1 )
		String text = [DemoModule_Label.Hello] + " " + .fName
		String note = `a long string
over two lines`
		List names = { #'Greeter'#, Date.Now() }

#ifdef DEBUG
		Echo( text, count, names )
#endif
		if ( count > 1 and IsDefined( note ) )
			return String.Upper( text )
		end
		return text
	end

end
