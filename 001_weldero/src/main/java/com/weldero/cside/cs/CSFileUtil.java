/*
 * File-system helpers used around the content server home. They take a snapshot of a path's access
 * rights, restore a startup script when it is missing or outdated, and detect the older OLL format
 * from its first four bytes. All methods are static and report I/O errors through the logger
 * instead of throwing.
 */
package com.weldero.cside.cs;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CSFileUtil {

	/**
	 * Minimum version accepted on the first line of ide_startup.lxe; raising it forces every
	 * existing copy to be overwritten on the next check.
	 */
	public static final int IDE_STARTUP_VERSION=1;
	
	/**
	 * Snapshot of a path's state taken once at construction; the flags do not follow later changes
	 * on disk, and a null path leaves every flag false.
	 */
	public static class PathPermissions{
			public Path path = null;
			public boolean exists = false;
			public boolean folder = false;
			public boolean executable = false;
			public boolean readable = false;
			public boolean writeable = false;

			public PathPermissions(Path filePath){
				this.path = filePath;
				
				if (filePath==null) {
					return;
					}
				this.exists = Files.exists(filePath);
				this.folder = Files.isDirectory(filePath);
				this.executable = Files.isExecutable(filePath);
				this.readable = Files.isReadable(filePath);
				this.writeable = Files.isWritable(filePath);
			}

			@Override
			public String toString() {
				StringBuffer sb = new StringBuffer(path.toString());
				sb.append(String.format("( exists: %s", Boolean.toString(exists)));
				sb.append(String.format( ", folder: %s", Boolean.toString(folder)));
				sb.append(String.format( ", executable: %s", Boolean.toString(executable)));
				sb.append(String.format( ", readable: %s", Boolean.toString(readable)));
				sb.append(String.format( ", writable: %s )", Boolean.toString(writeable)));
				return sb.toString();
			}
		}
	
	
	private CSFileUtil() {
	
		}
	
	
	
	/* ensures that ide_startup.lxe is present in OTHome with a version (the number after '#'
	 * on its first line) of at least IDE_STARTUP_VERSION; otherwise the bundled default file is copied there
	 */
	public static void checkAndFixIDEStartup(String otHome) {
		boolean createFile=true;
		Path othome = Paths.get(otHome);

		Path lxefile= othome.resolve("ide_startup.lxe");
			if (Files.exists(lxefile)&&Files.isRegularFile(lxefile)) {
				/* is a file, check content to check version */
				try (BufferedReader br = new BufferedReader(new FileReader(lxefile.toFile()))) {
					String line;
					
					// Only the first line matters. For "REM v#2", '#' is at index 5 and "2" parses
					// to 2, which is not below 1, so the file is kept. A '#' in column 0, no '#',
					// an unparsable suffix or an empty file leaves createFile true and the file is
					// replaced.
					if ((line=br.readLine())!=null) {
						int index =line.indexOf("#");
						if ((index>0)&&(index<line.length())) {
							int version=Integer.parseInt(line.substring(index+1));
							createFile=version<IDE_STARTUP_VERSION;
							}
						}
					
				} catch (IOException | NumberFormatException e) {
					HLogger.getLogger().error(e);
				}
			}
			
			if (createFile) {
				/* debug */
				HLogger.getLogger().debug("Create IDE_STARTUP file");
				/* create file */
				try (InputStream defaultStartupLxeContents = CSFileUtil.class.getResourceAsStream("/com/weldero/oclipse/vm/process/ide_startup.lxe")){
					
					Files.copy(defaultStartupLxeContents, lxefile, StandardCopyOption.REPLACE_EXISTING);
				
				} catch (IOException e) {
					HLogger.getLogger().error(e);
					e.printStackTrace();
				}
			}
		
		
	}
	
	public static CSFileUtil.PathPermissions checkPathPermissions(Path path){
		 
	    return new CSFileUtil.PathPermissions(path);
	}
	
	/* old ollfile have a 12345678 header, then we check this marker at the start of the file to make a correct decision */
public static boolean isOldOLLFile(String file) {
		
		Path oll=Paths.get(file);
		if (Files.exists(oll)&&Files.isRegularFile(oll)) {
			
			ByteBuffer header = ByteBuffer.allocate(4);
			
						
			
			try(RandomAccessFile raf= new  RandomAccessFile(oll.toAbsolutePath().normalize().toFile(),"r")){
				FileChannel channel= raf.getChannel();
				  // control file size
			        if (channel.size()<=4) {
			            return false;
			        }

			        // The buffer is flipped before reading, and the four bytes are read as
			        // little-endian, so the marker is matched against the bytes as stored
			        // least-significant first.
			        channel.read(header);
                    header.flip();
                    header.order(ByteOrder.LITTLE_ENDIAN);
                    return header.getInt()==0x12345678;
			        
			        
			} catch (IOException e) {
				HLogger.getLogger().warn("isOldOLLFile("+file+")\n"+HLoggerUtils.ThrowableToString(e));
			}
		}
			return false;
		}
	
}
