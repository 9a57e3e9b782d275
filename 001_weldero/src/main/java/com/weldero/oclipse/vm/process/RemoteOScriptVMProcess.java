/*
 * Hosts an OScript VM in its own JVM and links it back to an IDE over RMI. main stores the
 * command-line ospace names and builds the single instance. The constructor reads its settings
 * from system properties. initialize may ask the user about a running service, looks up the IDE's
 * listener in the RMI registry, starts the VM process, and registers a shutdown hook and a
 * liveness thread. The IDE then calls newVM and runStartupAndListener, which runs the startup
 * script and serves requests through either a bundled listener script or a socket accept loop
 * driven from Java. The static readOnly flag reaches the startup script as its first argument.
 */
package com.weldero.oclipse.vm.process;

import com.weldero.cside.hsystem.WinService;
import com.weldero.cside.util.CSService;
import com.weldero.cside.util.FileUtils;
import com.weldero.cside.util.StringUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.legacy.fileprefs.Fileprefs;
import com.weldero.oclipse.security.OclipseSecurityException;
import com.weldero.oclipse.security.SecurityUtils;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.IOScriptVMListener;
import com.weldero.oscript.OScriptVM;
import com.weldero.oscript.OScriptVMException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;

/**
 * Represents a process that will host an OScriptVM. Implemented as a Singleton.
 */
public class RemoteOScriptVMProcess extends UnicastRemoteObject implements IOScriptVMProcess {
	private static final long serialVersionUID = 1L;
	public static final String loggerName = "com.weldero.oclipse.vm.process.RemoteOScriptVM";

	static {
		// turn off full class name output for logger
		HLogger.setUseFullClassName(false);
		// display characters to separate different runs in same log file
		HLogger.getLogger().lograw("-------------------------------------------------------------------------------------------------------\n", null);
		HLogger.getLogger().trace("JVM loaded the RemoteOscript class");
	}

	/**
	 * Created lazily by getInstance while holding the class lock; later calls return this same
	 * object.
	 */
	protected static RemoteOScriptVMProcess sInstance = null;
	/**
	 * Assigned only by newVM and used by the startup, socket and cleanup methods, so newVM must
	 * run before runStartupAndListener.
	 */
	protected OScriptVM vm;
	protected String configFile;
	protected int rmiRegistryPort;
	protected String remoteObjectName;
	protected String eclipseHost;
	
	private String startupScript;
	/**
	 * A relative resource name, so getResource looks it up in this class's package.
	 */
	private String listenerScript = "listener.lxe";
	private boolean breakAtStartup;
	private boolean startedByEclipse;
	/**
	 * Starts from a system property in the constructor; promptToStopContentServerService may then
	 * reset it and set it again from the user's choice.
	 */
	private static boolean readOnly;
	

	/**
	 * Remote stub found in initialize; it stays null if initialize fails before the lookup, which
	 * the error path checks.
	 */
	protected IVMProcessListener vmProcessListener;


	// ospace names passed on the command line, handed to the startup script as the unlocked ospaces
	private static String[] unlockedOspaces = null;
	
	public static void main(String[] args) {
		final long DELAY_TO_CONNECT_JAVA_DEBUGGER = 1000;
		HLogger.getLogger().trace("Starting RemoteVMProcess main");
		try {
			if (System.getProperty("DEBUG") != null) {
				log(new StringBuilder().append("Waiting ").append(DELAY_TO_CONNECT_JAVA_DEBUGGER / 1000).append(" seconds to connect Java debugger...").toString());
				Thread.sleep(DELAY_TO_CONNECT_JAVA_DEBUGGER);
				log("Done.");
			}
			// Stored before the instance exists so the list is ready when the startup script later
			// runs; an empty array means no list argument is passed.
			unlockedOspaces = args;
			getInstance();
		} catch (Throwable ex) {
			// Every failure, Errors included, is only logged, and main then returns normally.
			log(ex);
		}
	}

	/**
	 * Prompt the user to stop the CS service before proceeding (if it's running).
	 * If this process is started by eclipse we do not prompt here, since the running service is checked there.
	 * If the user continues while the service is running, we start in readonly mode which disables editing/debugging.
	 */
	private static void promptToStopContentServerService() throws FileNotFoundException, IOException {
		
		
		// Same property the constructor stores in configFile; the service name is read from its
		// general section.
		String opentextIniPath = System.getProperty("oclipse.configFile");
		Fileprefs cfg =  Fileprefs.getInstance(opentextIniPath);
		String serviceName = cfg.getPref("general", "NTSERVICENAME", "");
		if (!SecurityUtils.checkProcessNameSanity(serviceName)) {
			/*
			 * Check for service name sanity in the case of remote VM started by
			 * legacy mechanism, if its suspicious, prompt the user.
			 */
			HLogger.getLogger().severe(
					"suspicious service name \"%s\", User should make sure to stop the service manually! ", serviceName);

			int choice = 0;
			String title = "Suspicious Service Name";
			String msg = String.format(
					"Suspicious Service Name \"%s\", It is safer to manually stoping it.\n Do you want to continue checking with this name or stop the startup?",
					serviceName);
			Object[] options = { "Shutdown", "Continue" };

			// The returned index picks an option: 0 (Shutdown) equals YES_OPTION and 1 (Continue)
			// equals NO_OPTION; closing the dialog returns -1, which the default case treats like
			// Continue.
			choice = JOptionPane.showOptionDialog(null, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

			switch (choice) {
			case JOptionPane.YES_OPTION:
				HLogger.getLogger().info("User chose to stop");
				// initialize catches this and logs it; the listener has not been looked up yet at
				// this point, so no error reaches the IDE.
				throw new OclipseSecurityException("suspicious service name: " + serviceName);
			case JOptionPane.NO_OPTION:
				HLogger.getLogger().info("User chose to Continue with service name %s", serviceName);
				break;
			default:
				break;
			}

		}
		CSService service = new CSService(Paths.get(opentextIniPath), serviceName);
		WinService.States status = service.Status();

		// Overrides the value taken from the system property, so the mode depends only on the
		// answer below.
		readOnly = false;

		if (status == WinService.States.RUNNING) {

			String title = "Stop Service";
			String msg = String.format(
					"Service %s is running.\nDo you wish to Shutdown the service, Continue in readonly mode or Cancel startup?\n\nNOTE: Administrator privileges are required to stop the service.",
					serviceName);
			// Same question without the administrator note, shown on each retry after a failed
			// stop.
			String failedToStop = String.format(
					"Service %s is running.\nDo you wish to Shutdown the service, Continue in readonly mode or Cancel startup?",
					serviceName);
			Object[] options = { "Shutdown", "Continue", "Cancel" };
			boolean keepGoing = true;
			int choice = 0;
			// The loop repeats only when stopping the service throws; any other answer ends it
			// after one pass.
			while (keepGoing) {
				keepGoing = false;
				// Indexes 0, 1 and 2 map to YES, NO and CANCEL; closing the dialog returns -1,
				// which matches no case, so startup goes on with readOnly false.
				choice = JOptionPane.showOptionDialog(null, msg, title, JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				switch (choice) {
				case JOptionPane.YES_OPTION: {
					log("Shutting down Service");
					try {
						service.Stop();
						log("Service has shutdown.");
					} catch (IOException e) {
						log("Service failed to shutdown.\n" + e.getMessage());
						msg = failedToStop;
						keepGoing = true;
					} catch (RemoteVMException e) {
						log("Service failed to shutdown.\n" + e.getMessage());
						msg = failedToStop;
						keepGoing = true;
					}
				}
					break;
				case JOptionPane.NO_OPTION:
					readOnly = true;
					log("Continue in Read Only mode");
					break;
				case JOptionPane.CANCEL_OPTION: {
					log("Cancel Startup");
					// Exit System
					System.exit(0);
					break;
				}
				}
			}
		}
	}
	
	/**
	 * Get the singleton instance of this remote process, starting up the process if necessary.
	 */
	public static synchronized RemoteOScriptVMProcess getInstance() throws RemoteException {
		// initialize swallows its own errors, so an instance whose initialization failed is still
		// stored and returned on later calls.
		if (sInstance == null) {
			sInstance = new RemoteOScriptVMProcess();
			sInstance.initialize();
		}
		return sInstance;
	}

	private RemoteOScriptVMProcess() throws RemoteException {
		startupScript = System.getProperty("oclipse.startupScript");
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case; otherwise it is false.
		breakAtStartup = Boolean.getBoolean("oclipse.breakAtStartup");
		startedByEclipse = Boolean.getBoolean("oclipse.startByEclipse");
		// readOnly JVM parameter starts CS in readOnly mode.
		readOnly = Boolean.getBoolean("oclipse.remotestart.readonly.mode");
		configFile = System.getProperty("oclipse.configFile");
		eclipseHost = System.getProperty("oclipse.eclipseHost");
		// Integer.getInteger returns null when the property is absent or not a number, and
		// unboxing that null into the int throws, so this property is required.
		rmiRegistryPort = Integer.getInteger("oclipse.rmiPort");
		remoteObjectName = System.getProperty("oclipse.remoteObject");
		if (eclipseHost == null || eclipseHost.isEmpty()) {
			// fall back to the loopback address
			eclipseHost = InetAddress.getLoopbackAddress().getHostAddress();
		}
		
		HLogger.getLogger().info("RemoteOscriptVMProcess settings: Listenerscript: %s startupScript: %s  breakAtStartup : %b startedByEclipse: %b configFile: %s eclipseHost:%s rmiRegistryPort:%d remoteObjectName:%s", listenerScript, startupScript, breakAtStartup, startedByEclipse, configFile, eclipseHost, rmiRegistryPort, remoteObjectName);
	}
	
	/**
	 * Initialize the process.
	 */
	public void initialize() {
		HLogger.getLogger().trace("RemoteVMProcess.initialize()");
		try {
			if (!startedByEclipse) {
				HLogger.getLogger().info("Not started by Eclipse, invoke legacy promptToStop !");
				promptToStopContentServerService();
			} else {
				HLogger.getLogger().info("Remote CS process initialize with readOnly %s",readOnly);
			}
			
			// Look up the IDE's process listener in the RMI registry.
			String name = new StringBuilder("rmi://").append(eclipseHost).append(":").append(rmiRegistryPort).append("/").append(remoteObjectName).toString();
			vmProcessListener = (IVMProcessListener)Naming.lookup(name);
			
			HLogger.getLogger().info("using config file %s", getConfigFile());
			// The VM process starts before started(this), so the IDE hears about this process only
			// after startup succeeded.
			OScriptVM.processStartup(getConfigFile());
			
			// Runs on exit(), on System.exit from the liveness thread or the cancel prompt, and on
			// normal JVM shutdown; it tells the IDE first, then stops the VM.
			Runtime.getRuntime().addShutdownHook(new Thread("OScriptVMProcess ShutdownHook") {
				public void run() {
					HLogger.getLogger().info("executing VM ShutdownHook ");
					notifyStopping();
					try {
						OScriptVM.processShutdown();
					} catch (Throwable t) {
						log(t);
					}
				}
			});

			// Passes this exported remote object so the IDE can call newVM, runStartupAndListener
			// and exit on it.
			vmProcessListener.started(this);
			/*
			 * Start lifetime thread. If we can't reach the listener
			 * repeatedly, then exit.
			 */
			new Thread() {
				public void run() {
					setName("Alive Thread");
					// Counts failures that come less than 3 seconds apart; with the 1-second
					// sleep, about 30 seconds of failed calls ends the loop.
					int failureCount = 0;
					final int maxFailureCount = 30;
					long lastTime = System.currentTimeMillis();
					while (failureCount < maxFailureCount) {
						try {
							vmProcessListener.alive();
						} catch (RemoteException e) {
							long curTime = System.currentTimeMillis();
							// A gap over 3000 ms between failures, such as after a suspend, resets
							// the count. A successful call changes neither failureCount nor
							// lastTime.
							if (curTime - lastTime > 3000) {
								/**
								 * We were suspended. Reset the accumulated
								 * failures to zero.
								 */
								failureCount = 0;
							} else {
								failureCount++;
							}
							lastTime = curTime;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								currentThread().interrupt();
							}
						}
					}
					try {
						OScriptVM.processShutdown();
					} catch (Throwable t) {
						log(t);
					}
					// Exits with status 1; System.exit also runs the shutdown hook, so
					// notifyStopping and processShutdown run there as well.
					System.exit(1);
				}
			}.start();
		} catch (Throwable ex) {
			log(ex);
			// This error means a native library failed to load, so the library search path is
			// logged to help locate it.
			if (ex instanceof UnsatisfiedLinkError) {
				log(new StringBuilder().append("java.library.path: ").append(System.getProperty("java.library.path")).toString());
			}
			// The listener is null when the failure came at or before the lookup; then the error
			// is only logged.
			if (vmProcessListener != null) {
				try {
					vmProcessListener.error(ex.getLocalizedMessage());
				} catch (RemoteException rmiEx) {
					rmiEx.printStackTrace();
				}
			}
		}
	}

	/**
	 * Notifies our listener that this VM is going down.
	 */
	private void notifyStopping() {
		try {
			// Only the shutdown hook calls this, and the hook is registered after the lookup
			// succeeded, so the listener is set here.
			vmProcessListener.stopping();
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Log a string to some appropriate location, during initialization log is printed to the eclipse console. 
	 */
	public static void log(String message) {
		// Goes to standard output and to the log file alike.
		System.out.println("[IDE] " + message);
		HLogger.getLogger().info("[IDE] " + message);
	}

	/**
	 * Log an exception to some appropriate location.
	 */
	public static void log(Throwable e) {
		// Flushes standard output first so that earlier messages appear before the trace on a
		// shared console.
		System.out.flush();
		System.err.print("[IDE] ");
		e.printStackTrace(System.err);
		HLogger.getLogger().lograw(HLoggerUtils.ThrowableToString(e), null);
	}

	private void runStartupScriptAndStartListener(boolean debug) throws IOException, RemoteVMException {
		HLogger.getLogger().info("runStartupScriptAndStartListener");
		log(new StringBuilder().append("Current directory: ").append(new File(".").getCanonicalPath()).toString());
		File startupScriptFile = (startupScript == null) ? null : new File(startupScript);
		String startupScriptLocation;
		String startupScriptContents;
		// Falls back to the bundled script when the property is unset, empty or names a missing
		// file; the null check short-circuits before exists() is called.
		if ((startupScript == null) || startupScript.equals("") || !startupScriptFile.exists()) {
			URL defaultStartupScriptURL = getDefaultStartupScriptURL();
			startupScriptLocation = defaultStartupScriptURL.toString();
			startupScriptContents = FileUtils.getContent(defaultStartupScriptURL);
		} else {
			startupScriptLocation = startupScript;
			startupScriptContents = FileUtils.getContent(startupScriptFile);
		}
		log(new StringBuilder().append("Startup script:    ").append(startupScriptLocation).toString());
		// compileScript returns a handle, and values below 1 mean compilation failed.
		long startup = vm.compileScript(startupScriptContents, new StringBuilder().append("file:").append(startupScriptLocation).toString(), null);
		if (startup < 1) {
			throw new RemoteVMException(new StringBuilder().append("The startup script did not compile: ").append(startupScriptLocation).toString());
		}
		
		// -1 means no ospace names were passed on the command line.
		long unlockedOspaceListKOSValue = getUnlockedOspaceListKOSValue();
		long readonly;
		if (readOnly) {
			 readonly = vm.stringToValue("true");
		} else {
			 readonly = vm.stringToValue("false");
		}
		
		// The startup script always gets the read-only flag, and gets the ospace list as a second
		// argument only when names were passed.
		long[] params;
		if (unlockedOspaceListKOSValue == -1) {
			params = new long[] { readonly };
		} else {
			params = new long[] { readonly, unlockedOspaceListKOSValue };
		}
		
		// The script's result is the dispatcher handed to the listener or socket server. It is
		// kept, and only the argument handles are deleted.
		final long dispatchLLServer = vm.runScript(startup, params, breakAtStartup);
		vm.deleteValues(params);
		
		//TODO We may want to affirm that the system is a server version
		boolean useListenerScript = false;
		// Probe call: if the native Core.Echo builtin is missing, this throws UnsatisfiedLinkError
		// and the listener script serves requests instead of runSocketServer.
		try {
			vm.callBuiltin("Core", "Echo", new long[0]);
		} catch (UnsatisfiedLinkError e) {
			useListenerScript = true;
		}
		
		if ( useListenerScript ) {
			URL listenerScriptURL = getClass().getResource(listenerScript);
			if (listenerScriptURL == null) {
				log(new StringBuilder().append("Could not load socket listener script: ").append(listenerScript).toString());
			} else {
				final long listener = vm.compileScript(FileUtils.getContent(listenerScriptURL), null, null);
				if (listener < 1) {
					log(new StringBuilder().append("The socket listener script did not compile: ").append(listenerScript).toString());
				} else {
					/** Don't block waiting for the connection to be established. */
					new Thread() {
						public void run() {
							vm.runScript(listener, new long[] { dispatchLLServer }, breakAtStartup);
						}
					}.start();
				}
			}
		} else {
			runSocketServer(dispatchLLServer);
		}
	}
	
	/**
	 * Get the unlocked ospace list KOS value.
	 *
	 * @return the unlocked ospace list KOS value
	 */
	private long getUnlockedOspaceListKOSValue() {
		if (unlockedOspaces == null || unlockedOspaces.length == 0) {
			// Sentinel checked by runStartupScriptAndStartListener to leave the list argument out.
			return -1;
		}		
		String unlockedOspacesListSerialized = getUnlockedOspaceListStringRepresentation();
		
		return vm.stringToValue(unlockedOspacesListSerialized);
	}
	
	/**
	 * Return the String serialized representation of the ospace list.
	 *
	 * @return the unlocked ospace list string representation
	 */
	private String getUnlockedOspaceListStringRepresentation() {
		List<String> unlockedOspaceNames = new ArrayList<String>();
		// Each name is uppercased and quoted: arguments foo and bar become the string
		// {'FOO','BAR'}, which the VM parses into a list value.
		for (String ospaceName : unlockedOspaces) {
			String quotedOspaceName = String.format("'%s'", ospaceName.toUpperCase());
			unlockedOspaceNames.add(quotedOspaceName);
		}
		String joinedOspaceList = StringUtils.join(unlockedOspaceNames, ',');
		return String.format("{%s}", joinedOspaceList);
	}

	/**
	 * Get the configFile value.
	 * 
	 * @return configFile
	 */
	public String getConfigFile() {
		return configFile;
	}

	private URL getDefaultStartupScriptURL() {
		// Absolute classpath resource, bundled with this package.
		return getClass().getResource("/com/weldero/oclipse/vm/process/ide_startup.lxe");
	}

	/**
	 * Creates a new OScript VM that will connect with the given listener.
	 */
	@Override
	public IOScriptVM newVM(IOScriptVMListener listener, boolean debug) throws RemoteException {
		HLogger.getLogger().trace("newVM create new OScriptVM and new RemoteOscriptVM");
		try {
			// Each call replaces the vm field, so the startup, socket and cleanup code always
			// works on the most recently created VM. Callbacks from the VM go through the wrapper.
			vm = new OScriptVM(new OScriptVMListenerWrapper(listener), debug );
			return new RemoteOScriptVM(vm, this);
		} catch (RemoteException e) {
			throw new RemoteException("Error initializing OScript VM", e);
		}
	}

	public void exit() throws RemoteException {
		// Runtime.exit runs the registered shutdown hook before the JVM ends.
		Runtime.getRuntime().exit(0);
	}
	
	/**
	 * Sits between the VM and the IDE's remote listener and turns remote failures into log entries
	 * or default values.
	 */
	private class OScriptVMListenerWrapper implements IOScriptVMListener {
		
		//The real listener that will get the callbacks
		private IOScriptVMListener fListener;
		public OScriptVMListenerWrapper(IOScriptVMListener listener) {
			this.fListener = listener;
		}

		@Override
		public int checkAsyncStatus() {
			// Returns 0 on every call without asking the remote listener.
			return 0;// Not updated yet
		}

		@Override
		public void dbg(String message) {
			System.out.print(message);//TODO: Revisit this, why printing the message 2 times 
			// The message is always printed locally; it is also sent to the IDE only when the
			// process was not started by Eclipse.
			if (! startedByEclipse) {
				try {
					fListener.dbg(message);
				} catch (RemoteException ex) {
					log(ex);
				}
			}
		}
		
		@Override
		public boolean handleDebug(int kilStatus) {
			// Stays false if the remote call fails, so the VM is told not to continue when the IDE
			// cannot be reached.
			boolean continueExecution = false;
			try {
				continueExecution = fListener.handleDebug(kilStatus);
			} catch (RemoteException ex) {
				log(ex);
			}
			return continueExecution;			
		}

		
		@Override
		public long getVersion() throws RemoteException {
			// No catch here: a RemoteException from the listener goes to the caller.
			return fListener.getVersion();
		}
		
	}

	private void runSocketServer(final long dispatcher) throws RemoteVMException {
		// runScript returns a VM value handle rather than a Java number; the port defaults to 2099
		// and the accept timeout to 2000.
		long fetchPort = vm.compileScript("return $Kernel.SystemPreferences.GetPrefInteger( \"general\", \"port\", 2099 )", null, null);
		final long port = vm.runScript(fetchPort, new long[0], false);

		long fetchTimeout = vm.compileScript("return $Kernel.SystemPreferences.GetPrefInteger( \"sockserv\", \"AcceptTimeout\", 2000 )", null, null);
		final long readTimeout = vm.runScript(fetchTimeout, new long[0], false);
		
		// The compiled fetch scripts are no longer needed once their results are held.
		deleteValuesWrapper(new long[] { fetchPort, fetchTimeout });

		/**
		 * Try each address family hint in turn until the server socket listens.
		 */

		long listen = vm
				.compileScript(
						"function Socket openServerSocket( Integer port )\n"
								+ "	Socket server = Socket.Create()\n"
								+ "	Integer familyHint\n"
								+ "	for familyHint in {0, 2, 1}\n"
								+ "		if ( Socket.Listen( server, port, familyHint ) )\n"
								+ "			Echo( \"Server starts on port: \", port )\n"
								+ "			return server\n"
								+ "		else\n"
								+ "			EchoError( \"Socket.Listen on port \", port, \" failed with family hint \", familyHint )\n"
								+ "		end\n" + "	end\n" + "	EchoError( \"Failed to start server on port \", port )\n"
								+ "	return Undefined\n" + "end", null, null);

		if (listen < 1) {
			deleteValuesWrapper(new long[] { port, listen });
			throw new RemoteVMException("the server socket listen script did not compile");
		}

		// Builds a frame that holds the socket together with a compiled Destructor that closes it,
		// then calls the dispatcher with the request and the socket.
		long dispatchWrapper = vm.compileScript("function void dispatchWrapper( Dynamic request, Dynamic sock, Script dispatcher )\n"
				+ "	Frame socketManager = Frame.New( {}, { {'sock', sock}, {'Destructor', Compiler.Compile(\"Socket.Close( .sock )\" ) } } )\n"
				+ "	dispatcher( request, sock )\n" + "end\n" + "", null, null);
		if (dispatchWrapper < 1) {
			deleteValuesWrapper(new long[] { port, listen });
			throw new RemoteVMException("the server socket clean-up script did not compile");
		}

		// Yields the listening server socket, or Undefined when every family hint failed.
		final long serverSocket = vm.runScript(listen, new long[] { port }, breakAtStartup);
		deleteValuesWrapper(new long[] { port, listen });

		if (vm.type(serverSocket) != OScriptVM.KOSVALUE_TYPE_UNDEFINED) {
			new Thread() {
				public void run() {
					// Property names and the true value are created once and reused for every
					// request.
					long pBlocking = vm.stringToValue("'pBlocking'");
					long pStreaming = vm.stringToValue("'pStreaming'");
					long pReadTimeout = vm.stringToValue("'pReadTimeout'");
					long trueValue = vm.stringToValue("true");
					try {// for managing exception
						for (;;) {
							// Each pass makes a new blocking, streaming socket with the configured
							// read timeout and accepts one connection into it.
							long request = vm.callBuiltin("Socket", "Create", new long[0]);
							vm.dotValuePut(request, pBlocking, trueValue);
							vm.dotValuePut(request, pStreaming, trueValue);
							vm.dotValuePut(request, pReadTimeout, readTimeout);
							long accepted = vm.callBuiltin("Socket", "Accept", new long[] { request, serverSocket });
							String acceptResult = vm.valueToString(accepted);
							// The Accept result is compared as text, and only "1" or "true" counts
							// as success; anything else, a timeout included, is logged and the
							// loop tries again.
							if (acceptResult.equals("1") || acceptResult.equalsIgnoreCase("true")) {
								long hlapiVal = vm.callBuiltin("HLAPIServer", "ReadValue", new long[] { request });
								// The request is dispatched on this thread, so connections are
								// served one at a time.
								long runResult = vm.runScript(dispatchWrapper, new long[] { hlapiVal, request, dispatcher }, breakAtStartup);
								deleteValuesWrapper(new long[] { hlapiVal, runResult });
							} else {
								log(new StringBuilder().append("Socket.Accept failed: ").append(acceptResult).toString());
								/*
								 * If the accept times out, just loop again with
								 * a new socket.
								 */
							}
							// Handles made in each pass are freed at its end so they do not pile
							// up across the endless loop.
							deleteValuesWrapper(new long[] { request, accepted });
						}
					} catch (OScriptVMException e) {
						e.printStackTrace();
					} finally {
						// Only an OScriptVMException leaves the loop; the handles shared across
						// passes are then freed.
						deleteValuesWrapper(new long[] { pBlocking, pStreaming, trueValue, readTimeout, serverSocket });
					}
				}
			}.start();
		} else {
			// No server is started, so the timeout handle and the Undefined result are freed at
			// once.
			deleteValuesWrapper(new long[] { readTimeout, serverSocket });
		}
	}
	/**
	 * Call to OScriptVM.deleteValues() with the given parameters which will
	 * timeout after 5 seconds if it fails to clean up properly.
	 * 
	 * @param values
	 */
	private void deleteValuesWrapper(final long[] values) {
		// A fresh single-thread executor per call lets the caller stop waiting on deleteValues
		// after 5 seconds.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> future = null;
		try {
			Callable<String> toRun = new Callable<String>() {
				public String call() throws Exception {
					vm.deleteValues(values);
					return null;
				}
			};
			future = executor.submit(toRun);
			// Waits at most 5 seconds; on timeout the task is cancelled with an interrupt.
			future.get(5, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			if (null != future) {
				future.cancel(true);
			}
			// Failures are only logged, so the method returns normally and callers carry on.
			logAndThrowRemoteException("deleteValues", Arrays.toString(values), e);
		} catch (Throwable t) {
			logAndThrowRemoteException("deleteValues", Arrays.toString(values), t);
		} finally {
			// shutdownNow interrupts a worker that is still running and lets its thread end.
			executor.shutdownNow();
		}
	}
	
	/**
	 * Logs the exception.
	 * 
	 * @param methodname
	 * @param arg
	 * @param exception
	 * 
	 */
	private void logAndThrowRemoteException(String methodname, String arg, Throwable exception) {
		// Produces, for example, "TimeoutException seen on deleteValues([12, 13]) call", with the
		// handle values in the brackets.
		HLogger.getLogger().error(String.format("%s seen on %s(%s) call", exception.getClass().getSimpleName(), methodname, arg));
		HLogger.getLogger().debug(exception);
	}

	/*
	 * (non-Javadoc)
	 * @see com.weldero.oclipse.vm.process.IOScriptVMProcess#runStartupAndListener()
	 */
	@Override
	public void runStartupAndListener() throws RemoteException {
		try {
			runStartupScriptAndStartListener(true);
		} catch( IOException e ) {
			throw new RemoteException("Error running start-up and listener scripts", e);
		} catch( RemoteVMException e ) {
			throw new RemoteException("Error running start-up and listener scripts", e);
		}
	}
}
