/*
 * Stand-in for the server install's Java side, which cannot be had here. This file: the system class
 * loader that the home's opentext.ini names with -Djava.system.class.loader.
 */
package com.weldero.stubs.engine;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

/**
 * Adds the class root that the launch passes as com.weldero.classpath (the plug-in's jar or class
 * folder) to the class path of the VM process, after the home's own class path.
 */
public final class Loader extends URLClassLoader {

	public Loader(ClassLoader parent) throws MalformedURLException {
		super(new URL[] { Paths.get(System.getProperty("com.weldero.classpath", ".")).toUri().toURL() }, parent);
	}
}
