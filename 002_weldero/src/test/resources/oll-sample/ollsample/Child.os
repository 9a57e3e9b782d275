package ollsample

public object Child inherits ollsample::Greeter

	override String fGreeting = 'Hi'
	public Integer fCount = 2

	public script Count
		Echo( .fCount )
	endscript

end
