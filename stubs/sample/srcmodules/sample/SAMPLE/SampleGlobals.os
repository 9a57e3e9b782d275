package SAMPLE

/**
 * The globals of the sample, an orphan of KERNEL::Globals.
 */
public object SampleGlobals inherits KERNEL::Globals

	public String fGreeting = 'Hello'

end
