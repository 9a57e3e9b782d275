/*
 * Writes the export as a gzip-compressed tar. initOutput chains a file stream through a buffer and
 * gzip into a tar stream held in fields. The inherited walk adds entries through addFile and
 * addBytes, and finishOutput closes the chain. Every entry sits under "staging/<name>_<version>/",
 * and OLL files carry no extension.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

/**
 * Exports a module to a TGZ file in a target directory.
 */
public class TgzModuleExporter extends ModuleExporter {
	/**
	 * Outermost stream of the chain, where entries are written. The other three fields are kept
	 * only so they can be closed.
	 */
	private TarOutputStream tos;
	private GZIPOutputStream zos;
	private FileOutputStream fos;
	private BufferedOutputStream bos;

	public TgzModuleExporter(boolean includeSource) {
		super(includeSource);
	}

	protected boolean addFile(File f, String zipPath) throws IOException {
		// The header, including its size, is taken from the file itself, so the bytes copied next
		// must match the file's length at this moment.
		TarEntry entry = new TarEntry(f, pathPrefix() + zipPath);
		tos.putNextEntry(entry);
		addFile(tos, f);
		return true;
	}

	@Override
	protected String pathPrefix() {
		// For example, "staging/mymod_1_0_0/".
		return "staging/" + getModuleFileBase(module) + "/";
	}

	@Override
	protected File getOutputFile(File destinationDir, String moduleName) {
		return new File(destinationDir, moduleName + ".tar.gz");
	}


	@Override
	protected void initOutput(File destinationDir) throws IOException {
		String moduleName = getModuleFileBase(module);
		File zipfile = getOutputFile(destinationDir, moduleName);
		fos = new FileOutputStream(zipfile);
		bos = new BufferedOutputStream(fos);
		zos = new GZIPOutputStream(bos);
		tos = new TarOutputStream(zos);
	}

	@Override
	protected void finishOutput() {
		try {
			// Closed from the tar layer inward so each layer can flush its trailing data into the
			// one below.
			tos.close();
			zos.finish();
			zos.close();
			bos.close();
			fos.close();
		} catch (IOException e) {
			OclipsePlugin.logAndShowError(String.format(Messages.exportWizard_error,e.getClass().getSimpleName()), e);
		}
	}

	@Override
	protected String ollSuffix(File f) {
		// Empty, so an OLL entry is named, for example, "staging/mymod_1_0_0/ospace/myospace".
		return "";
	}

	@Override
	protected void addBytes(byte[] byteArray, String name) throws IOException {
		TarHeader header = new TarHeader();
		header.name=new StringBuffer(name);
		// The header size must equal the number of bytes written next, because tar uses it to find
		// where the next entry starts.
		header.size=byteArray.length;
		// Octal 0666 gives read and write to owner, group and others.
		header.mode = 0666;
		// Tar stores the modification time in seconds since the epoch.
		header.modTime=(int)(System.currentTimeMillis()/1000);
		TarEntry entry=new TarEntry(header);
		tos.putNextEntry(entry);
		tos.write(byteArray);
	}
}
