package com.weldero.oclipse.rmi;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipseUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/*
 * A central location for maintaining the RMI registry.  A registry is created per port,
 * and the port used for each launch configuration is recorded so that client code which
 * only knows the launch configuration can find the matching registry port.  This
 * class incorporates both registry-by-port management and registration by launch configuration.
 */
public class OclipseRMIRegistry implements RMIServerSocketFactory {

	/**
	 * One registry per port. Launch configurations that share a port get the same registry
	 * instance.
	 */
	private static Map<Integer,Registry> sRegistryMap = new HashMap<>();
	
	private static Map<ILaunchConfiguration,Integer> sPortMap = new HashMap<>();
	
	private static OclipseRMIRegistry instance = new OclipseRMIRegistry();
	
	/*
	 * Registries are created with this class as their server socket factory,
	 * so they listen on the loopback address only.
	 */
	public static synchronized Registry getInstance(ILaunchConfiguration aConfig) throws RemoteException, CoreException {		
		// The port comes from the launch configuration. When the configuration has no such
		// attribute, the plug-in's default RMI port is used.
		int portNum = aConfig.getAttribute("rmiPortNumber", OclipseUtils.getRMIPort());
		// The port is recorded before the registry is created. If createRegistry throws,
		// getRMIRegistryPort still reports this port for the configuration.
		sPortMap.put(aConfig, portNum);

		Registry registry = sRegistryMap.get(portNum);
		if (registry == null) {			
			HLogger.getLogger().trace("Create RMI registery port %d", portNum);
			// If creation throws, nothing is cached, so the next call for this port tries again.
			registry = LocateRegistry.createRegistry(portNum, null, instance);
			sRegistryMap.put(portNum, registry);
		}
		return registry;
	}
	
	/*
	 * Returns the port recorded for the config, or the default RMI port if none is known.
	 */
	public static synchronized int getRMIRegistryPort(ILaunchConfiguration aConfig) {
		Integer portNum = sPortMap.get(aConfig);
		if (portNum == null) {
			portNum = OclipseUtils.getRMIPort();
		}
		return portNum;
	}
	
	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// A backlog of 0 lets ServerSocket use its default backlog. Binding to loopback keeps the
		// registry unreachable from other hosts.
		return new ServerSocket(port, 0,
				InetAddress.getLoopbackAddress());
	}
}
