package com.weldero.oclipse.debug;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;

/**
 * Listener tied to a single launch. Every callback is a no-op; subclasses override the ones they
 * need and filter with isMyLaunch.
 */
public abstract class AbstractLaunchListener implements ILaunchesListener2
{
	private final ILaunch fLaunch;

	public AbstractLaunchListener(ILaunch launch)
	{
		fLaunch = launch;
	}

	public void launchesAdded(ILaunch[] launches)
	{
		// May be used by sub-classes.
	}

	public void launchesChanged(ILaunch[] launches)
	{
		// May be used by sub-classes.
	}

	public void launchesRemoved(ILaunch[] launches)
	{
		// May be used by sub-classes.
	}

	public void launchesTerminated(ILaunch[] launches)
	{
		// May be used by sub-classes.
	}

	protected boolean isMyLaunch(ILaunch[] launches)
	{
		boolean isMyLaunch = false;
		for (ILaunch launch : launches)
		{
			// Identity comparison, so only the exact ILaunch instance given to the constructor
			// matches.
			if (fLaunch == launch)
			{
				isMyLaunch = true;
				break;
			}
		}
		return isMyLaunch;
	}
}
