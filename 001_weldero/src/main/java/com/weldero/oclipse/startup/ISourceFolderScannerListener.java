/*
 * Declares the single no-argument callback, scanComplete, for source folder scan listeners.
 */
package com.weldero.oclipse.startup;

public interface ISourceFolderScannerListener {
	public void scanComplete();
}
