package SAMPLE

/**
 * Helpers of the sample.
 */
public object Util inherits SAMPLE::SampleRoot

	override String fName = 'Util'
	public Integer fCount = 3
	public List fWords = { 'alpha', 'beta' }

	/**
	 * Greets someone a number of times.
	 */
	public function String Greet( String who, Integer times )
		String greeting = 'Hello '
		String result = ''
		Integer i

		for i = 1 to times
			result += greeting + who + ' '
		end

		return result
	end

end
