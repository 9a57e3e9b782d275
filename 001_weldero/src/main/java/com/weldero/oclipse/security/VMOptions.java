/*
 * Records the VM options already accepted for one command so that repeats are refused. It keeps -D
 * names with values, bare -D names and other command-line options, and allows at most one
 * remote-debug option. Each add method returns false when the item is already recorded.
 */
package com.weldero.oclipse.security;

import com.weldero.hlogger.HLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** It holds all different type of VM options to prevent duplication.
 */
public class VMOptions{

	/**
	 * Set by the first jdwp option stored and never reset, so every later jdwp option is refused.
	 */
	private boolean remoteJava = false;		//remote java debugging already added
	private HashMap<String, String> definedOptionsValues; 
	private HashSet<String> definedOptions = new HashSet<>();	//define options without values
	private HashSet<String> cmdLineOptions;			//command line only options
	private static Pattern RemoteJavapattern= Pattern.compile("(-agentlib:jdwp=\\S+)|(-Xrunjdwp:\\S+)");
	
	
	public VMOptions(){
			definedOptionsValues = new HashMap<>();
			cmdLineOptions= new HashSet<>();
	}
	
	public  boolean addCmdLineOption(String option){
 
		Matcher jdwpMatcher= RemoteJavapattern.matcher(option);
		// find looks for the jdwp form anywhere in the text, so "-agentlib:jdwp=a" followed by
		// "-Xrunjdwp:b" refuses the second, and control falls through to the final return false.
		if(jdwpMatcher.find()){
			if(!remoteJava){
				remoteJava= true;
				cmdLineOptions.add(option);	
				return true;
			}else{
				HLogger.getLogger().error("Error Duplicate remote debug command line option %s", option);
			}
		}else if (cmdLineOptions.contains(option)){
			HLogger.getLogger().error("Error adding command line option %s", option);
			return false;
		}else{
			cmdLineOptions.add(option);
			return true;
		}
		return false;
	}
	
	public  boolean addDefnition(String option){
		return definedOptions.add(option);
	}
	
	/**
	 * Only the key is compared, so the same key with a different value is refused and the first
	 * value is kept.
	 */
	public boolean addDefintionValue(String key, String value){
		if(definedOptionsValues.containsKey(key)){
			HLogger.getLogger().error("Duplicate Option %s", key);
			return false;
		}else {
			definedOptionsValues.put(key, value);
			return true;
		}
	}
	
	public boolean containsRemoteJavaOption(){
		return remoteJava;
	}
			
	/**
	 * Checks all three sets by whole-string equality, so "-Dx" matches only a stored "-Dx",
	 * whether or not it has a value.
	 */
	public  boolean containsDefintion(String key){
		return (definedOptions.contains(key) || definedOptionsValues.containsKey(key) || cmdLineOptions.contains(key) ) ;
	}
	
}
