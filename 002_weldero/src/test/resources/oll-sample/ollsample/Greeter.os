package ollsample

/**
 * Says hello.
 */
public object Greeter

	public String fGreeting = 'Hello'

	/**
	 * Greets someone.
	 * @param {String} who the name to greet
	 * @return {String} the greeting
	 */
	public function String Greet( String who )
		return .fGreeting + ", " + who
	end

end
