/*
 * Packs an OScript module into a single archive. exportModule opens the output through the
 * subclass hooks and walks the module source folder, adding its files. It then adds each OSpace's
 * compiled file and every .properties file under an "ospace/" path, and can append an in-memory
 * "source.zip" of the OSpace source folders. Subclasses supply the archive format by implementing
 * the entry-writing, naming and open/close hooks. The base class owns the traversal order and the
 * shared stream-copy helper.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.ui.wizard.Messages;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.util.FileWalker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * Exports a module to a target directory.
 */
public abstract class ModuleExporter {
	/**
	 * Size in bytes of the buffer used to copy each file into the archive.
	 */
	private static final int BLOCK_SIZE = 4096;
	protected File basePath;
	protected OScriptModule module;
	private boolean includeSource;

	abstract protected boolean addFile(File f, String zipPath) throws IOException;
	abstract protected String pathPrefix();
	abstract protected File getOutputFile(File destinationDir, String moduleName);
	abstract protected void initOutput(File destinationDir) throws FileNotFoundException, IOException;
	abstract protected void finishOutput();
	abstract protected String ollSuffix(File f);

	public ModuleExporter(boolean includeSource) {
		this.includeSource = includeSource;
	}

	public void exportModule(File destinationDir, OScriptModule module) {
		// Set before initOutput runs, because the subclasses build the output file name and
		// pathPrefix from the module.
		this.module = module;
		try {
			basePath = new File(module.getModuleSourceFolder().getLocation().toOSString());
			initOutput(destinationDir);
			// Add all module files, skipping upper-case folders that hold .os sources
			FileWalker walker = new FileWalker() {
	        	@Override
	        	public boolean visit(File file) throws IOException {
	        		// Directories return true so the walk goes on. Only regular files become
	        		// entries, named by their path relative to the module source folder: a file at
	        		// ".../mymod/support/x.txt" under base ".../mymod" is named "support/x.txt".
	        		if (!file.isFile()) return true;
	        		// relativize produces URI, convert to path
		        	return addFile(file, basePath.toURI().relativize(file.toURI()).getPath());
	        	}
	        	@Override
	        	public boolean visitDirectory(File dir) {
	        		// A name equal to its upper-case form, such as "STARTUP_SRC", marks a
	        		// candidate source folder. If dir.list() returns null, the folder is still
	        		// walked. Folders with lower-case letters are always entered.
	        		if (dir.getName().equals(dir.getName().toUpperCase())) {
	        			String[] names = dir.list();
	        			if (names == null) return true;
	        			for (String fname: names) {
	        				if (fname.endsWith(".os")) return false; //don't traverse source folders
	        			}
	        			return true; //traverse STARTUP_SRC, etc
	        		}
	        		return true;
	        	}
			};
	        walker.walk(basePath);

			// add all the OLLs
			for (IOSpace ospace : module.getOSpaces()) {
				// The file location comes from the VM's OSpace record, and the entry name is
				// lower-cased. For example, OSpace "MyOSpace" becomes "ospace/myospace" plus the
				// subclass suffix.
				OSpaceDTO ospaceDTO = module.getVM().getOSpace(ospace.getName());
				File ospaceFile = new File(ospaceDTO.fFileSpec);
				addFile(ospaceFile, "ospace/" + ospace.getName().toLowerCase() + ollSuffix(ospaceFile));
			}

			// add all the property files
			walker = new FileWalker() {
	        	@Override
	        	public boolean visit(File file) throws IOException {
	        		// Property files are flattened to "ospace/<name>" whatever folder they are in,
	        		// so each is stored twice: here and at its relative path from the first walk.
	        		// Two same-named files in different folders give duplicate entry names, which
	        		// ZipOutputStream rejects with a ZipException.
	        		if (file.getName().endsWith(".properties")) {
			        	return addFile(file, "ospace/" + file.getName());
	        		}
	        		return true;
	        	}
			};
			walker.walk(basePath);

			if (includeSource) {
				// create source zip
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        // The source archive is built in memory, so its whole size is held in a byte array
		        // before it is written as one entry.
		        ZipOutputStream zos = new ZipOutputStream(baos);
				for (IOSpace ospace : module.getOSpaces()) {
					File ospaceSourcePath = new File(ospace.getFolder().getLocation().toOSString());
					if (!ospaceSourcePath.exists()) continue; // skip ospaces without a source folder
					walker = new FileWalker() {
			        	@Override
			        	public boolean visit(File file) throws IOException {
							// Entry names are relative to the module source folder, not to the
							// OSpace folder. If the OSpace folder is not under basePath,
							// URI.relativize returns the URI unchanged and the absolute path is
							// used.
							zos.putNextEntry(new ZipEntry(basePath.toURI().relativize(file.toURI()).getPath()));
			        		// Calls the stream-copy overload, which writes into the in-memory zip
			        		// rather than the outer archive.
			        		addFile(zos, file);
			        		return true;
			        	}
					};
			        walker.walk(ospaceSourcePath);
				} //for
				// Closing writes the zip's central directory, so the bytes must be taken only
				// after this call to form a readable zip.
				zos.close();
				addBytes(baos.toByteArray(), pathPrefix()+"source.zip");
			} // if includeSource

		} catch (CoreException | IOException e) {
			// Failures are logged and shown to the user instead of being thrown, so the caller
			// gets no exception.
			OclipsePlugin.logAndShowError(String.format(Messages.exportWizard_error,e.getClass().getSimpleName()), e);
		} finally {
			// Runs on success and on failure so the subclass can finish and close its archive
			// streams.
			finishOutput();
		}
	}

	abstract protected void addBytes(byte[] byteArray, String name)
			throws IOException;

	/**
	 * For example, module "mymod" with version "1.0.0" gives "mymod_1_0_0". The result is used for
	 * both the output file name and the entry prefix.
	 */
	public String getModuleFileBase(OScriptModule module) {
		return String.format("%s_%s", module.getName(), module.getVersion().replace(".", "_"));
	}

	/**
	 * Copies f into os in BLOCK_SIZE chunks until read reports the end of the stream, then
	 * flushes. os is left open so later entries can follow in the same archive.
	 */
	protected void addFile(OutputStream os, File f) throws FileNotFoundException, IOException {
        final byte[] buf = new byte[BLOCK_SIZE];
        try (InputStream fis = new BufferedInputStream(new FileInputStream(f))) {
        	int len = 0;
            while((len = fis.read(buf)) > 0) {
            	os.write(buf, 0, len);
            }
    		os.flush();
        } // auto close FileInputStream
	}

}
