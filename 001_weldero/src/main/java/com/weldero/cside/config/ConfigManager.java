/*
 * Locates the IDE's per-user configuration folder and writes an XML configuration document into
 * it. One lazily created instance is shared, and its constructor resolves the folder once. The
 * config file and cache paths are then derived from that same folder and cached in fields. Writing
 * serializes the DOM twice with the same transformer settings: once to memory for the log, once to
 * the file.
 */
package com.weldero.cside.config;

import com.weldero.hlogger.HLogger;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ConfigManager {

	
	/**
	 * Created on the first call of getConfigManager; the synchronized accessor keeps two threads
	 * from each building one.
	 */
	private static ConfigManager instance=null;
	private Path workingDir = null;
	private Path configDir= null;
	private Path configFile = null;
	private Path cacheDir = null;
	
	/* singleton interface */
	public static synchronized ConfigManager getConfigManager() {
		if (instance==null) {
			HLogger.getLogger().trace("Creating ConfigManager singleton");
			instance= new ConfigManager();
			}
		return instance;
	}

	private ConfigManager() {
		getConfigDirectory();
	}
	

	public void createInitialConfigurations(Path xmlFile) {
		
		
	}
	
	
	/**
	 * Resolves to <user.home>/.opentextsdk/cside as an absolute path and creates any missing
	 * folders without checking mkdirs' result. Without user.home it falls back to the absolute
	 * current directory. The result is cached, so later calls return the same path.
	 */
	public Path getConfigDirectory() {
		if (configDir==null) {
			String env=System.getProperty("user.home");
			if (env != null) {
					workingDir = Paths.get(env).resolve(".opentextsdk").resolve("cside").toAbsolutePath();
					workingDir.toFile().mkdirs();
				}			
			else {
				HLogger.getLogger().error("user.home env property is undefined, set workingDir to");
				workingDir = Paths.get(".").toAbsolutePath();
				}
			configDir=workingDir;
		}
		return configDir;
	}
	public Path getConfigFile() {
		if (configFile==null) {
			configFile = getConfigDirectory().resolve("csideconfig.xml");
			}
		return configFile;
	}
	
	/**
	 * The cache location is the configuration folder itself.
	 */
	public Path getCacheDir() {
		if (cacheDir==null) {
			cacheDir=getConfigDirectory();
			}
		return cacheDir;
	}
	
	/* fill the file with given document */
	public synchronized void writeConfigToFile(Document configDoc) {
		if (configDoc==null) {
			HLogger.getLogger().error("Null XML document to save !!");
			return;
		}
		
		// The in-memory copy exists only so the exact text written can be logged. A
		// TransformerException is logged and not rethrown, so callers cannot tell whether the file
		// was written.
		DOMSource source = new DOMSource(configDoc);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		StreamResult logs = new StreamResult(outStream);
		StreamResult file = new StreamResult(getConfigFile().toFile());
		
		try {           
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transf = transformerFactory.newTransformer();

			transf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transf.setOutputProperty(OutputKeys.INDENT, "yes");
			// Indent width goes through a processor-specific output key understood by the JDK's
			// Xalan-based transformer; other processors may ignore it.
			transf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	
			/* compile logs */
			transf.transform(source, logs);
			
			/* Output to file */
			transf.transform(source, file);
			
			HLogger.getLogger().info(new StringBuilder().append("Compiled xml config : \n")
					.append(outStream.toString())
					.toString());
			} 
		catch (TransformerException e) {
			HLogger.getLogger().error(e);
			}
	}
}
