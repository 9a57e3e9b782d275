/*
 * Module exporter that writes uncompressed files into one folder per module under the destination
 * directory. initOutput must run first, because it stores the directory that every path here is
 * built from. finishOutput has nothing to close.
 */
package com.weldero.oclipse.ui.wizard.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemModuleExporter extends ModuleExporter
{

	private File destinationDir;

	public FileSystemModuleExporter(boolean includeSource)
	{
		super(includeSource);
	}
	
	@Override
	protected boolean addFile(File source, String zipPath) throws IOException
	{
		File		outFile;
		
		// For destination /out, module base mod and zipPath lib/a.txt, the target is
		// /out/mod/lib/a.txt, built from the inherited module field.
		outFile = new File(new File(destinationDir, getModuleFileBase(module)), zipPath);

		// Missing parent folders are created so that nested zip paths work.
		if (!outFile.getParentFile().exists())
		{
			outFile.getParentFile().mkdirs();
		}
		
		try (FileOutputStream fos = new FileOutputStream(outFile))
		{
			addFile(fos, source);
			return true;
		}
	}

	@Override
	protected String pathPrefix()
	{
		return new File(destinationDir, getModuleFileBase(module)).getAbsolutePath() + File.separator;
	}

	@Override
	protected File getOutputFile(File destinationDir, String moduleName)
	{
		return new File(destinationDir, moduleName);
	}

	@Override
	protected void initOutput(File destinationDir) throws FileNotFoundException, IOException
	{
		this.destinationDir = destinationDir;
	}

	@Override
	protected void finishOutput()
	{
		// do nothing
	}

	@Override
	protected String ollSuffix(File file)
	{
		// Only names ending in .oll keep that suffix; all other names get an empty one.
		if (file.getName().endsWith(".oll"))
			return ".oll";
		else
			return "";
	}

	@Override
	protected void addBytes(byte[] byteArray, String path) throws IOException
    {
		File outFile;
	    // The path is used as given, not resolved against the destination directory as in addFile.
	    outFile = new File(path);
	    
	    try (FileOutputStream fos = new FileOutputStream(outFile))
	    {
	    	fos.write(byteArray);
	    }
    }

}
