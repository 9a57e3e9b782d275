package SAMPLE

/**
 * The root object of the sample ospace.
 */
public object SampleRoot

	public String fName = 'Sample'

	public function Void Startup()
		Echo( 'Sample started' )
	end

end
