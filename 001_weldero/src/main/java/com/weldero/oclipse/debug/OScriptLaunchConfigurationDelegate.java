/*
 * Starts an OScript session for an Eclipse launch configuration. It resolves the configured
 * project and binds a VMProcessListener. For a remote-debug project it then wraps the launch in a
 * RemoteDebugOScriptProcess; otherwise it spawns a local Java process whose main class is
 * RemoteOScriptVMProcess. The local command line comes from the home location's config ini, the
 * configuration's attributes and the plug-in's own logger settings, and the child's environment
 * gets PATH or LD_LIBRARY_PATH and NLS_LANG set before start. The listener is then handed to the
 * created process, and in debug mode an OScriptDebugTarget is added on top of it.
 */
package com.weldero.oclipse.debug;

import com.weldero.cside.cs.CSFileUtil;
import com.weldero.cside.hsystem.HProcess;
import com.weldero.cside.hsystem.SystemManager;
import com.weldero.cside.util.CSService;
import com.weldero.cside.util.FileUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.legacy.fileprefs.Fileprefs;
import com.weldero.legacy.fileprefs.FileprefsNoKeyException;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.rmi.OclipseRMIRegistry;
import com.weldero.oclipse.security.SecurityUtils;
import com.weldero.oclipse.security.VMOptions;
import com.weldero.oclipse.vm.process.RemoteOScriptVMProcess;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Eclipse需要实现一个 LaunchConfigurationDelegate
 */
public final class OScriptLaunchConfigurationDelegate extends LaunchConfigurationDelegate {
    public OScriptLaunchConfigurationDelegate() {
    }
    /**
     * 启动一个本地的OScript server，或连接远程调试的进程
     */
    @Override
    @SuppressWarnings("unchecked")
    public void launch(ILaunchConfiguration configuration, final String mode, final ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // launchExists compares only configuration names and skips this launch object itself, so a
        // second session of the same configuration is refused before anything is bound.
        if (launchExists(launch)) {
            throw new OclipseCoreException(MessageFormat.format("The \"{0}\" launch session has already started.", new Object[]{configuration.getName()}));
        } else {
            // Kept outside the try so the catch block can unbind it; it is set to null after an
            // explicit unbind or once the process owns it, so it is never unbound twice.
            VMProcessListener listener = null;
            try {
                // Null here means the "project" attribute was empty or missing.
                final IProject project = getProjectFromLaunchConfiguration(configuration);
                if (project == null) {
                    throw new OclipseCoreException("Invalid project specified in launch configuration");
                }

                final LivelinkProjectProperties props = LivelinkProjectProperties.getInstance(project);
                final boolean isRemoteDebugProject = props.isRemoteDebugProject();
                String debugObjectName = project.getName();
                // Bound before any process exists because its name is passed to the child JVM as
                // oclipse.remoteObject further down.
                listener = new VMProcessListener(launch, project, isRemoteDebugProject, debugObjectName);
                listener.bind();
                monitor.subTask(Messages.getString("Creating_Process"));
                IOScriptProcess oscriptProcess = null;
                if (!isRemoteDebugProject) {
                    final ArrayList<String> commandList = new ArrayList<>();
                    final String otHome = props.getOTHomeLocation();
                    // The JVM is taken from the jre folder under the home location, e.g. home /ot
                    // gives /ot/jre/bin/java on non-Windows systems.
                    final String jrePath = otHome  + File.separator + "jre";
                    // 选择运行在jre中的javaw还是java
                    String javaCmd;
                    if (OclipseUtils.isWindows()) {
                        javaCmd = MessageFormat.format("{0}{1}bin{1}javaw", jrePath, File.separator);
                    } else {
                        javaCmd = MessageFormat.format("{0}{1}bin{1}java", jrePath, File.separator);
                    }
                    commandList.add(javaCmd);

                    // Filled by AddVerifyVmOption while reading the ini options, then queried by
                    // the DEBUG block to see whether a remote debugging option was already
                    // configured.
                    VMOptions vmoption = new VMOptions();
                    /**检查配置文件
                     */
                    Path opentextIni = Paths.get(otHome,"config", "opentext.ini");
                    Fileprefs fileprefs = Fileprefs.getInstance(opentextIni.toString());
                    // A missing NTSERVICENAME key falls back to the empty string instead of
                    // throwing.
                    String serviceName = fileprefs.getPref("general", "NTSERVICENAME", "");
                    CSService.CSStartResult startResult = CSService.checkAndStop(opentextIni, serviceName);
                    // When checkAndStop says the server must not start, the launch is cancelled
                    // and the listener unbound here, and the method returns without creating any
                    // process.
                    if(!startResult.isStartCS()) {
                        HLogger.getLogger().info("Check service results not to start Content Server instance ! Stopping the launch");
                        monitor.setCanceled(true);
                        listener.unbind();
                        listener = null;
                        return;
                    }
                    SystemManager.getSystemManager().flushDNS();
                    // 依次读取JavaVMOption_1、JavaVMOption_2 ...，直到没有对应的键
                    for (int i = 1; ; i++) {
                        try {
                            String key = String.format("JavaVMOption_%d", i);
                            String command = fileprefs.getPref("javaserver", key);
                            StringBuffer scommand = new StringBuffer();
                            // On acceptance, the text written into scommand, not the raw ini
                            // value, is what goes onto the command line.
                            if (SecurityUtils.AddVerifyVmOption(jrePath, command, vmoption, scommand)) {
                                commandList.add(scommand.toString());
                                HLogger.getLogger().debug("key %s: Add JavaVMOption %s", key, scommand.toString());
                            } else {
                                HLogger.getLogger().error("Invalid JAVA_OPTION key %s: JavaVMOption %s", key, command);
                            }
                        } catch (FileprefsNoKeyException e) {
                            break;
                        }
                    }
                    // 接上面，配置之后加入以下选项
                    commandList.add(MessageFormat.format("-D{0}={1}", "com.weldero.classpath", OclipseUtils.getClassRoot()));
                    // 设置了DEBUG系统属性时，加入调试选项
                    if (System.getProperty("DEBUG") != null) {
                        commandList.add("-Xdebug");
                        commandList.add("-Xnoagent");
                        commandList.add("-Djava.compiler=NONE");
                        commandList.add("-DDEBUG");
                        // The JDWP agent on port 5006 is added only when none of the configured
                        // ini options already supplied a remote debugging option.
                        if(!vmoption.containsRemoteJavaOption()) {
                            commandList.add("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5006");
                        }
                    }
                    // 设置jvm 内存
                    commandList.add("-Xms64m");
                    // These come after the ini options; with the HotSpot JVM the last -Xms/-Xmx on
                    // the line wins, so they take precedence over any heap size given in the ini.
                    commandList.add("-Xmx2g");
                    // 设置rmi端口
                    final String rmiPort = String.valueOf(OclipseRMIRegistry.getRMIRegistryPort(configuration));
                    // Falls back to ide_startup.lxe when the configuration has no startupScript
                    // attribute.
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.startupScript", configuration.getAttribute("startupScript", "ide_startup.lxe")));

                    // 检查并修复ide_startup
                    CSFileUtil.checkAndFixIDEStartup(otHome);
                    // 设置config文件
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.configFile", configuration.getAttribute("configurationFile", OclipseConstants.DEFAULT_CONFIGURATION_FILE)));
                    // MessageFormat writes booleans as true/false, e.g.
                    // -Doclipse.breakAtStartup=false when the attribute is absent.
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.breakAtStartup", configuration.getAttribute("breakAtStartup", false)));
                    // True only for the "debug" launch mode; a run launch passes false.
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.debugMode", mode.equals("debug")));
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.rmiPort", rmiPort));
                    // The child is told the IDE is on the loopback address, so the local case
                    // always has both sides on one machine.
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.eclipseHost", InetAddress.getLoopbackAddress().getHostAddress()));
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.startByEclipse", true));
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.remoteObject", listener.getName()));
                    // The read-only flag comes from the same checkAndStop result that allowed the
                    // start.
                    commandList.add(MessageFormat.format("-D{0}={1}", "oclipse.remotestart.readonly.mode", startResult.isReadonly()));
                    //setting for the log
                    //"${workspace_loc}/.metadata/.plugins/com.weldero.cside/vm", var for HLOGGERDIR
                    StringBuilder sb = new StringBuilder();
                    // With a workspace at /ws, this gives
                    // /ws/.metadata/.plugins/com.weldero.cside/vm.
                    sb.append(ResourcesPlugin.getWorkspace().getRoot().getLocation().toString()).append("/")
                            .append(".metadata")
                            .append("/")
                            .append(".plugins")
                            .append("/")
                            .append("com.weldero.cside")
                            .append("/")
                            .append("vm");
                    System.out.println(sb.toString());
                    // The child's logger writes under the workspace metadata and is given this
                    // plug-in's console and file log levels as enum names.
                    commandList.add(MessageFormat.format("-D{0}={1}", "HLOGGERDIR", sb.toString()));
                    commandList.add(MessageFormat.format("-D{0}={1}", "CONSOLELOGLEVELPROPERTY", HLogger.getConsoleLogLevel().name()));
                    commandList.add(MessageFormat.format("-D{0}={1}", "FILELOGLEVELPROPERTY", HLogger.getFileLogLevel().name()));
                    // Long.toString avoids MessageFormat's grouping, so a limit of 1000000 is
                    // passed as 1000000 and not 1,000,000.
                    commandList.add(MessageFormat.format("-D{0}={1}", "FILELOGMAX", Long.toString(HLogger.getFileLimit())));

                    //添加用于启动的主类
                    commandList.add(RemoteOScriptVMProcess.class.getName());
                    //添加可能需要解锁的OSpace文件夹名，作为参数传递
                    List<String> potentialOSpaces = findPotentialOSpacesToUnlock(project);
                    commandList.addAll(potentialOSpaces);

                    //开始运行进程
                    ProcessBuilder pb = new ProcessBuilder(commandList);
                    File homeDir = new File(otHome);
                    // 设置进程的工作目录
                    pb.directory(homeDir);

                    // Add bin directory of the working directory to PATH env variable
                    OclipsePlugin.trace("home dir: " + homeDir);
                    // A mutable copy of the IDE's environment; changes affect only the child
                    // process.
                    Map<String, String> env = pb.environment();
                    if (OclipseUtils.isWindows()) {
                        String pathKey = null;
                        // Windows environment names are case-insensitive, so the existing key is
                        // found in any case and reused; putting "Path" next to an existing "PATH"
                        // would create a second, conflicting entry.
                        for(String s : env.keySet()) {
                            if(s.equalsIgnoreCase("Path")) {
                                pathKey = s;
                                if(!s.equals("Path")){//trace why the Key is not same
                                    OclipsePlugin.logWarning("Unexpected case for Path key " + s);
                                }
                                break;
                            }
                        }
                        if(pathKey == null) {
                            //如果系统环境变量不包括Path,添加
                            OclipsePlugin.logWarning("No path defined in the passed environment, create our own ");
                            // With no inherited path, "." is used as the base value that the
                            // directories below are prepended to.
                            pathKey = "Path";
                            env.put(pathKey, ".");
                        }
                        String path = env.get(pathKey);
                        String propsPath = props.getPath();
                        String binDir = MessageFormat.format("{0}{1}bin",
                                homeDir.getCanonicalPath(),
                                File. separator);
                        if(propsPath != null && !propsPath.isEmpty()) {
                            path = propsPath + File.pathSeparator +path;
                        }
                        // The resulting order is home bin, then the project's path, then the
                        // inherited path, e.g. C:\ot\bin;D:\extra;C:\Windows\system32.
                        path = binDir + File.pathSeparator + path;
                        // Replacing an existing key leaves the map size unchanged, so a size
                        // change after the put is logged as a warning.
                        int envsize = env.size();
                        env.put(pathKey, path);
                        if(envsize != env.size()) {
                            OclipsePlugin.logWarning("Env mismatch occurred");
                        }
                    } else {
                        // 不是windows系统，设置LD_LIBRARY_PATH和NLS_LANG环境变量
                        String varexp;
                        String oracleHome, odbcHome;
                        // Each home is read from the ini general section first and falls back to
                        // the inherited environment variable; either may end up null and is then
                        // left out.
                        try {
                            oracleHome = fileprefs.getPref("general", "ORACLE_HOME");
                            HLogger.getLogger().debug("oracle Home from ini %s",oracleHome);
                        } catch(FileprefsNoKeyException e) {
                            oracleHome = env.get("ORACLE_HOME");
                            if(oracleHome != null) {
                                HLogger.getLogger().debug("oracle Home from env %s",oracleHome);
                            }
                        }
                        try {
                            odbcHome = fileprefs.getPref("general", "ODBC_HOME");
                            HLogger.getLogger().debug("ODBC Home from ini %s",odbcHome);
                        } catch(FileprefsNoKeyException e) {
                            odbcHome = env.get("ODBC_HOME");
                            if (odbcHome != null) {
                                HLogger.getLogger().debug("odbc Home from env %s",odbcHome);
                            }
                        }
                        // The first home gets /lib appended, the ODBC home is used as is, and the
                        // home location's lib is always added last, e.g. /ora/lib:/odbc:/ot/lib.
                        final StringBuilder ldsb = new StringBuilder();
                        if(oracleHome != null) {
                            ldsb.append(oracleHome);
                            ldsb.append(File.separator).append("lib");
                        }
                        if(odbcHome != null) {
                            if (ldsb.length() > 0)
                                ldsb.append(File.pathSeparator);
                            ldsb.append(odbcHome);
                        }
                        if(ldsb.length() > 0) {
                            ldsb.append(File.pathSeparator);
                        }
                        ldsb.append(otHome)
                                .append(File.separator) .append("lib");
                        String oldldpath = env.get("LD_LIBRARY_PATH");
                        // ldsb always holds at least the home lib here, so only a missing
                        // inherited LD_LIBRARY_PATH reaches the else branch; otherwise the old
                        // value is appended after the new entries.
                        if(oldldpath != null && ldsb.length() > 0) {
                            ldsb.append(File.pathSeparator);
                            ldsb.append(oldldpath);
                        } else {
                            HLogger.getLogger().debug("LD_LIBRARY_PATH was not defined !");
                        }
                        if(ldsb.length() > 0) {
                            env.put("LD_LIBRARY_PATH", ldsb.toString());
                            HLogger.getLogger().debug("Set LD_LIBRARY_PATH to %s ", ldsb.toString());
                        }
                        final String opentextini = otHome + "/config/opentext.ini";
                        String envvar = null;
                        varexp = "NLS_LANG";
                        // Returns a map from variable name to every definition found in the ini,
                        // or null when none was found.
                        Map<String, ArrayList<String>> vardef = FileUtils.findVarDefintion(varexp, opentextini);
                        if(vardef == null)
                        {
                            HLogger.getLogger().warn("No variable defintion for %s in %s", varexp, opentextini);
                        } else {
                            HLogger.getLogger().debug("found %d variables matching %s = %s", vardef.size(), varexp, HLoggerUtils.arrayToString(vardef.keySet().toArray()));
                            ArrayList<String> lst = vardef.get(varexp);
                            if(lst != null) {
                                if (lst.size() > 1) {
                                    //Possible issue
                                    HLogger.getLogger().warn("found number of defintions for %s = %s", varexp, HLoggerUtils.ListToString(lst));
                                }
                                // With several definitions only the first is used; the rest are
                                // just logged.
                                envvar = lst.get(0);

                            } else {
                                HLogger.getLogger().warn(" the key %s can not be found in file %s", varexp, opentextini);
                            }
                        }
                        if(envvar == null) {
                            // Used when the ini has no usable NLS_LANG definition.
                            envvar = "american_america.us7ascii";
                            HLogger.getLogger().debug("use Default value for %s = %s", varexp, envvar);
                        }
                        HLogger.getLogger().debug("Defining Variable %s = %s", varexp,envvar);
                        env.put(varexp, envvar);
                    }
                    HLogger.getLogger().info("Allow loading legacy OLL format");
                    // Set on every platform, after the platform-specific variables.
                    env.put("ALLOW_LEGACY_FORMAT_LOAD", "1");
                    // 启动程序
                    OclipsePlugin.trace("Starting process: " + commandList);
                    HProcess hprocess = new HProcess(pb.start());
                    // DebugPlugin.newProcess builds the IProcess through the launch's process
                    // factory; the cast only succeeds when that factory yields an IOScriptProcess,
                    // such as OScriptProcess from OScriptProcessFactory, and a ClassCastException
                    // is rethrown by the catch below.
                    oscriptProcess = (IOScriptProcess) DebugPlugin.newProcess(launch, hprocess, homeDir.getAbsolutePath());
                    // For an OScriptProcess this clears the project's termination flag and fires
                    // the creation event.
                    oscriptProcess.initialize(project);
                }
                else{
                    // No local process is spawned for a remote-debug project; this process object
                    // is registered with the launch directly.
                    oscriptProcess = new RemoteDebugOScriptProcess(launch, mode);
                    launch.addProcess(oscriptProcess);

                }

                // From here the process owns the listener and unbinds it in terminate, so the
                // local reference is cleared to keep the catch block from unbinding it as well.
                oscriptProcess.setProcessListener(listener);
                listener = null;
                if (mode.equals("debug")) {
                    monitor.subTask(Messages.getString("Creating_Debugger"));
                    launch.addDebugTarget(new OScriptDebugTarget(oscriptProcess, isRemoteDebugProject));
                }
            } catch (Exception ex) {
                // A failed unbind is only logged so that the original exception is still the one
                // rethrown.
                if (listener != null) {
                    try {
                        listener.unbind();
                    } catch (Exception unbindEx) {
                        HLogger.getLogger().warn("Could not unbind listener %s", listener.getName());
                    }
                }
                throw new OclipseCoreException(ex);
            }
        }
    }

    /**
     * Walks each source folder of the project's server two levels down and collects the names of
     * the second-level folders, e.g. src/mymodule/myospace contributes "myospace"; files at either
     * level are skipped, and a name found under two modules is added twice.
     */
    private List<String> findPotentialOSpacesToUnlock(IProject project) throws CoreException
    {
        List<String> result = new ArrayList<String>();
        IOScriptModel model = OScriptModelManager.getOScriptModel();
        IOScriptServer server = model.getServer(project);
        for(ISourceFolder sourceFolder : model.getSourceFolders(server))
        {
            IFolder sourceFolderFolder = sourceFolder.getFolder();
            for(IResource potentialModuleFolder : sourceFolderFolder.members())
            {
                if(potentialModuleFolder instanceof IFolder)
                {
                    for(IResource potentialOSpaceFolder : ((IFolder)potentialModuleFolder).members())
                    {
                        if(potentialOSpaceFolder instanceof IFolder)
                        {
                            result.add(potentialOSpaceFolder.getName());
                        }
                    }
                }
            }
        }
        HLogger.getLogger().trace("findPotentialOSpacesToUnlock(%s)-->%s", project, HLoggerUtils.ListToString(result));
        return result;
    }

    /**
     * Returns a workspace handle for the "project" attribute, or null when the attribute is empty
     * or missing; the handle is returned whether or not such a project exists in the workspace.
     */
    private IProject getProjectFromLaunchConfiguration(final ILaunchConfiguration configuration) throws CoreException {
        IProject retval = null;

        final String projectName = configuration.getAttribute("project", "");
        if (projectName.length() > 0) {
            retval = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        }

        return retval;
    }

    private boolean launchExists(final ILaunch launch) {
        final ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
        boolean exists = false;
        // With a single registered launch, which is normally this one, the scan is skipped.
        if (launches.length > 1) {
            final String myName = launch.getLaunchConfiguration().getName();
            for (final ILaunch ln : launches) {
                if (ln != launch && ln.getLaunchConfiguration().getName().equals(myName)) {
                    return true;
                }
            }
        }
        return exists;
    }

    /**
     * The standard pre-launch check runs only when the plug-in is interactive; otherwise this
     * returns true without it.
     */
    @Override
    public boolean preLaunchCheck(final ILaunchConfiguration configuration, final String mode, final IProgressMonitor monitor) throws CoreException {
        boolean retval = true;

        if (OclipsePlugin.getDefault().isInteractive()) {
            retval = super.preLaunchCheck(configuration, mode, monitor);
        }

        return retval;
    }
}
