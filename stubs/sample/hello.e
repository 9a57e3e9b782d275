// An ad-hoc script of the sample: run it, or debug it with a breakpoint.
function List Hello( String who )
	String greeting = 'Hello'
	Integer count = 2
	List words = { greeting, who }

	Echo( greeting, ', ', who )
	return words
end
