/*
 * Writes the export as a ZIP file named "<name>_<version>.zip" in the destination directory. Every
 * entry goes under "<name>_<version>/", and OLL files get a ".oll" suffix. initOutput opens the
 * two stream fields and finishOutput closes them.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports a module to a ZIP file in a target directory.
 */
public class ZipModuleExporter extends ModuleExporter {
	private ZipOutputStream zos;
	private FileOutputStream fos;

	public ZipModuleExporter(boolean includeSource) {
		super(includeSource);
	}

	protected boolean addFile(File file, String zipPath) throws IOException {
		// For example, zipPath "ospace/myospace.oll" becomes "mymod_1_0_0/ospace/myospace.oll".
		ZipEntry entry = new ZipEntry(pathPrefix() + zipPath);
		zos.putNextEntry(entry);
		addFile(zos, file);
		return true;
	}

	@Override
	protected String pathPrefix() {
		return getModuleFileBase(module) + "/";
	}

	@Override
	protected File getOutputFile(File destinationDir, String moduleName) {
		return new File(destinationDir, moduleName + ".zip");
	}


	@Override
	protected void initOutput(File destinationDir) throws IOException {
		String moduleName = getModuleFileBase(module);
		File zipfile = getOutputFile(destinationDir, moduleName);
		fos = new FileOutputStream(zipfile);
		zos = new ZipOutputStream(fos);
	}

	@Override
	protected void finishOutput() {
		try {
			// finish writes the central directory that makes the archive readable, and must come
			// before the streams are closed.
			zos.finish();
			zos.close();
			fos.close();
		} catch (IOException e) {
			OclipsePlugin.logAndShowError(String.format(Messages.exportWizard_error,e.getClass().getSimpleName()), e);
		}
	}

	@Override
	protected String ollSuffix(File f) {
		return ".oll";
	}

	@Override
	protected void addBytes(byte[] byteArray, String name) throws IOException {
		// The name is used as given, because the caller already adds pathPrefix, as in
		// "mymod_1_0_0/source.zip".
		zos.putNextEntry(new ZipEntry(name));
		zos.write(byteArray);
		zos.flush();
	}
}
