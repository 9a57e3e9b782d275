package SAMPLE::Util

/**
 * A counter that overrides its parent's count.
 */
public object Counter inherits SAMPLE::Util

	override Integer fCount = 10

	script Describe
		String text = 'Counter'
		Echo( text, ' counts to ', .fCount )
	endscript

end
