package com.weldero.cside.hsystem;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinService {
	
	public enum  States {
		 FAILED,STOPPED,STARTING,STOPPING,RUNNING,STOP_PENDING;
	}
	
public static class ServiceResponse {
		
		private HashMap<String, String> response=new HashMap<String,String>();
		private int errorCode = 0;
		private String errMsg = null;
		private States state = States.FAILED;
		/**
		 * Matches one "key : value" line ending in a newline, e.g. "STATE : 4  RUNNING". The key
		 * is greedy, so with several colons it runs to the last one. A final line without a
		 * newline is not matched.
		 */
		private static final Pattern success = Pattern.compile("\\s*(.+)\\s*:\\s*(.+)\\s*\\r*\\n");
		private ExecResponse rawResponse=null;
		
		/**
		 * state starts as FAILED, and only parsing a successful response changes it. A null
		 * response gives error code 1.
		 */
		public ServiceResponse(ExecResponse r){
			rawResponse = r;
			if (r==null) {
				setErrorCode(1);
				setErrMsg("NO Response");
				state = States.FAILED;
			} else if (r.getExitCode() == 0){
				setErrorCode(r.getExitCode());
				processSuccessResponse(r);
			}else {
				setErrorCode(r.getExitCode());
				processFailResponse(r);
			}
		}
		
		/**
		 * When both streams have text, stderr's message wins.
		 */
		private void processFailResponse(ExecResponse r) {
			//EXAMPLE : `[SC] OpenService FAILED 1060:` stored in stdErr
			if (r.getStdoutLines() > 0)
				setErrMsg(r.getStdOut());
			if (r.getStderrLines() > 0)
				setErrMsg(r.getStdErr());
			if (setErrorCode(r.getExitCode()) == 0)
				setErrorCode(-1);//setting a -1 since this is an error.
		}
		
		private void processSuccessResponse(ExecResponse r) {
			Matcher matcher = success.matcher(r.getStdOut());
			while (matcher.find()) {
				// A repeated key keeps the last value.
				response.put(matcher.group(1).trim(), matcher.group(2).trim());
			}
			
			HLogger.getLogger().debug(HLoggerUtils.MapToString(response));
			//Now we need to see if we have STATE as key if we do not then
			// the result do not make sense 
			String stateRead =  response.get("STATE");
			if (stateRead == null) {
				setErrorCode(-1);	
				setErrMsg(" Error processing the response");
				state = States.FAILED;
			} else {
				// For example, "4  RUNNING" splits into "4" and "RUNNING". A name not in States
				// gives FAILED with error code -1.
				String [] stateParts = stateRead.split("\\s+");
				// the state name is the second token
				try {
					state = States.valueOf(stateParts[1].trim());
				} catch (IllegalArgumentException e) {
					HLogger.getLogger().error("Error getting process state %s", 
							HLoggerUtils.arrayToString(stateParts));
					HLogger.getLogger().error(e);
					setErrorCode(-1);
					setErrMsg("Error processing the response");
					state = States.FAILED;
				}
			}
		}

		public int getErrorCode() {
			return errorCode;
		}

		private int setErrorCode(int errorCode) {
			this.errorCode = errorCode;
			return errorCode;
		}

		public String getErrMsg() {
			return errMsg;
		}

		private void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		public ExecResponse getRawResponse () {
			return rawResponse;
		}


	}
	
	protected String serviceName =  null;
	private ServiceResponse statusResponse = null;

	public WinService (String name) {
		serviceName=name;
	}

	/*
	 * Return the current state of the service. 
	 */
	public States getStatus() {
		// Runs sc query on every call and keeps the parsed result in statusResponse.
		ExecResponse r = SystemManager.getSystemManager().executeCmd(String.format("sc query \"%s\" ",serviceName),
				SystemManager.DEFAULT_TIMEOUT);
		statusResponse = new ServiceResponse(r);
		return statusResponse.state;
	}
	
	/***
	 *  This will issue the command request to the service 
	 *  but do notknow when it has been stopped or not 
	 */
	public ServiceResponse stop(boolean admin) {
		//NOTE the caller may need to call this Wrapper till the return response is STOPPED.
		if (!admin) {
			ExecResponse r = SystemManager.getSystemManager().executeCmd(String.format("sc stop \"%s\" ",serviceName),
					SystemManager.DEFAULT_TIMEOUT);
			HLogger.getLogger().trace("stop response: %s",r);
			statusResponse = new ServiceResponse(r);
			return statusResponse;
		} else {
			// Goes through an elevated PowerShell run. A null result from it becomes a FAILED
			// response.
			ExecResponse r = SystemManager.getSystemManager().executePowerCommand(String.format("sc stop \"%s\" ",serviceName),
					true,SystemManager.DEFAULT_TIMEOUT);
			HLogger.getLogger().trace("stop as admin response: %s",r);
			statusResponse = new ServiceResponse(r);
			return statusResponse;
		}
	}


}
