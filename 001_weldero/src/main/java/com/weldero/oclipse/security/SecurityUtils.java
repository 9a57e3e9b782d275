package com.weldero.oclipse.security;

import com.weldero.cside.hsystem.JavaVersionInfo;
import com.weldero.cside.hsystem.SystemManager;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Collection of utilities useful to validate user inputs
public class SecurityUtils
{	
	//Regex compiled patters used to validate user input
	private static Pattern NamePattern= Pattern.compile("[A-Za-z0-9_\\-\\.]+");
	
	//Group  (1): VM Definition option in the form -Dxxxx=yyyy
	//Group (2): value part of VM definition option (runs until first white space was found)
	private static Pattern VMpattern= Pattern.compile("(-D\\S+)=(\\S+)"
													+"|(-D\\S+)"										//Group(3): VM Definition option in the form -Dxxxxxx
													+"|(-agentlib:jdwp=\\S+)"							//Group(4) Debug Option pattern
													+"|(-Xrunjdwp:\\S+)"								//Group (5) Debug option pattern
													+"|(-Xrs|-d\\d+)");									//Group (6) Supported options (no value)
	
	//whitelisted VM definition options (in case of x=y notation it should always come first)
	private static String [] WhitelistedDefinitions= { "-Djava.class.path", "-Djava.system.class.loader", "-Djava.util.logging.config.file" , "-Dlog4j.configuration" }; //! don't forget to update hard-coded values in static match pattern		

	/**
	 * Order matters: index 1 ("-d64") is the entry that triggers the JRE version check below.
	 */
	private static  String [] WhiteListedOptions= {"-Xrs", "-d64"};		//! don't forget to update hard-coded values in static match pattern

	
	
	/** Validates that the process name received by server is a valid non malicious name
	 * 
	 * @param Sprocess name of the process : String valid strings contains [A-Z,a-z,0-9,_-.]
	 * @return boolean true if the name is valid false otherwise
	 */
	static public boolean checkProcessNameSanity(String Sprocess){
		// A null name is rejected rather than thrown on.
		if(Sprocess== null){
			return false;
		}
		Matcher mtcher= NamePattern.matcher(Sprocess);
		// matches() requires the whole string to fit the pattern. The "+" makes an empty name
		// fail.
		return mtcher.matches();		
	}

	
	/** Add the command to include the VM option command to the VMOptions Object. 
	 * 	Make sure the options and definitions are valid compared with whitelist definitions.
	 * 
	 * @param jrePath path of the JRE, used to check whether -d64 is supported
	 * @param command : VM option command
	 * @param vmoptions the VMOptions Object where to add the option
	 * @param scommand the String buffer with the vm option.
	 * @return true if the command was succesfully added false otherwise
	 */
	static public boolean AddVerifyVmOption(String jrePath, String command, VMOptions vmoptions, StringBuffer scommand){
		if(vmoptions == null ){
			HLogger.getLogger().error("undefined vmoption object to check option validity");
			return false;
		}
		
		Matcher match= VMpattern.matcher(command);
		// The first check makes sure the whole command is made of options. find() then places the
		// matcher on the first one for the loop.
		if(! consistsOfVmOptions(command) || ! match.find()){
			OclipsePlugin.trace(command + " Not valid VM Option! ");
			HLogger.getLogger().error(" %s Not valid VM Option! ", command);
			return false;	
		}
		boolean validOption=false;
		boolean duplicate=false;
		// Each pass handles one match. The loop stops at the first unlisted or duplicate option.
		do{
			validOption=false;
			duplicate=false;
			// "=" splits at the last "=" because \S+ is greedy, e.g. "-Djava.class.path=lib" gives
			// key "-Djava.class.path" and value "lib".
			if(match.group(1) != null){										//check Definition option with args
				String option= match.group(1);
				for(int i=0;i<WhitelistedDefinitions.length; i++){
					if(WhitelistedDefinitions[i].equals(option)){
						validOption= true;
						duplicate= !vmoptions.addDefintionValue(match.group(1), match.group(2));
						if(!duplicate){
							scommand.append(scommand.length() > 0 ? " " : "").append(match.group());
						}
						break;
					}
				}
				if(validOption == false){
					OclipsePlugin.trace(option + ": not white Listed option");
					HLogger.getLogger().error("Not valid option: %s", option);
					return validOption;
				}
				if(duplicate ){
					OclipsePlugin.trace(option + " duplicate option");
					HLogger.getLogger().error("duplicate option: %s", option);
					return false;
				}
				// Also recorded as a command-line option so that containsDefintion finds it.
				vmoptions.addCmdLineOption(option);
				
			}
			else if(match.group(3) !=null){							//check Definition option without args
				validOption=false;
				String option= match.group(3);
				for(int i=0;i<WhitelistedDefinitions.length; i++){
					if(WhitelistedDefinitions[i].equals(option)){
						validOption= true;
						duplicate= !vmoptions.addDefnition(option);
						if(!duplicate){
							scommand.append(scommand.length() > 0 ? " " : "").append(match.group());
						}
						break;
					}
				}
				if(validOption == false){
					OclipsePlugin.trace(option + ": not white Listed option");
					HLogger.getLogger().error("Not valid option: %s", option);
					return validOption;
				}
				if(duplicate ){
					OclipsePlugin.trace(option + " duplicate option");
					HLogger.getLogger().error("duplicate option: %s", option);
					return false;
				}
				vmoptions.addCmdLineOption(option);
			}
			else if (match.group(4) != null){						//case (4) debug option pattern
				HLogger.getLogger().debug("valid option: %s", match.group(4));
				// Only one remote debug option is allowed per VMOptions, in either of the two
				// forms.
				if(! vmoptions.containsRemoteJavaOption()){
					vmoptions.addCmdLineOption(match.group(4));
					scommand.append(scommand.length() > 0 ? " " : "").append(match.group());
				}else{
					HLogger.getLogger().error("Duplicate remote java debug options %s", match.group(4));
					duplicate =true;
				}
				validOption= true;
			}else if (match.group(5) != null){							//case (5) debug option pattern
				HLogger.getLogger().debug("valid option: %s", match.group(5));
				if(! vmoptions.containsRemoteJavaOption()){
					vmoptions.addCmdLineOption(match.group(5));
					scommand.append(scommand.length() > 0 ? " " : "").append(match.group());
				}else{
					HLogger.getLogger().error("Duplicate remote java debug options %s", match.group(5));
					duplicate =true;
				}
				validOption= true;
			}else if(match.group(6) != null){			//case (6) group with white listed options
				String option= match.group(6);
				for(int i=0; i<WhiteListedOptions.length;i++){
					if(WhiteListedOptions[i].equals(option) ){
						validOption= true;
						// i == 1 is "-d64" and depends on the order of WhiteListedOptions.
						if(i==1){		//check Java Ver if -d64 option is being used. otherwise error		
						
							//get the JRE version of the CS JRE.
							JavaVersionInfo javaVer = SystemManager.getSystemManager().GetJREVersion(Paths.get(jrePath));
							HLogger.getLogger().info("CS JRE %s", javaVer);
							// If no version is found, or the major version is 9 or higher, the
							// option is left out but still counts as valid, so the call can return
							// true.
							if(javaVer!= null){
								//the JRE java version must be < 9. e.g 8.0.152....
								int major= Integer.parseInt(javaVer.getMajor());
								if(major >= 9){
									HLogger.getLogger().info("JRE option %s is invalid for JRE %s",option, javaVer);
								}else{
									// These no-value options are separated by a space from earlier
									// text.
									if(scommand.length() >0)
										scommand.append(" ");
									scommand.append(option);
									duplicate=!vmoptions.addCmdLineOption(option);
								}
							}
						}else{
							if(scommand.length() >0)
								scommand.append(" ");
							scommand.append(option);
							duplicate=!vmoptions.addCmdLineOption(option);
						}
						break;
					}
				}
				if(validOption == false){
					OclipsePlugin.trace(option + ": not white Listed option");
					HLogger.getLogger().error("Not valid option: %s", option);
					return validOption;
				}
				if(duplicate ){
					OclipsePlugin.trace(option + " duplicate option");
					HLogger.getLogger().error("duplicate option: %s", option);
					return false;
				}
				
			}
		}while( match.find() && (validOption==true) && (!duplicate));
		if(validOption == false ||duplicate ){
			return false;
		}else{
			return true;
		}
	}

	/** Checks that the command is made only of VM options known to the pattern, separated by white space.
	 */
	private static boolean consistsOfVmOptions(String command){
		Matcher m= VMpattern.matcher(command);
		int end= 0;
		boolean found= false;
		while(m.find()){
			String gap= command.substring(end, m.start());
			// A non-blank gap is unknown text. An empty gap after a match means two options with
			// no whitespace between them.
			if(!gap.trim().isEmpty() || (found && gap.isEmpty())){
				return false;
			}
			found= true;
			end= m.end();
		}
		// An empty or blank command has no match and is rejected.
		return found && command.substring(end).trim().isEmpty();
	}

}
