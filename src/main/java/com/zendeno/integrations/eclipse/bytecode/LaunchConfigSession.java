package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.util.AgentArguments;
import com.zendeno.integrations.util.CommandFactory;
import com.zendeno.integrations.util.FilePaths;
import com.zendeno.integrations.util.PortUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaProjectSourceContainer;
import org.eclipse.pde.internal.launching.launcher.VMHelper;
import org.eclipse.pde.launching.AbstractPDELaunchConfiguration;

/**
 * <p>A profiling session that was started through an Eclipse launch configuration.</p>
 */
public class LaunchConfigSession extends BaseSession {

	private int port;
    private ILaunchConfiguration configuration;
	private ILaunch debugLaunch;
	private File[] sourceDirs;
	private File[] classpathFiles;
	private String javaHome;
	private String jvmCommand = null;
    private boolean autoStart;

	/**
	 * <p>Create a new <code>LaunchConfigSession</code> object.</p>
	 *
	 * @param launchConfigurationDelegate the delegate of the launch configuration
	 * @param launchConfig the launch configuration
	 * @param launch the {@link ILaunch} object associated with the launched {@link org.eclipse.debug.core.model.IProcess}
	 * @param referencedProjects the references projects for the Java launch delegate - sometimes they are not configured in the classpath
	 * @param port the port number with which the agent should be started up
	 * @param autoStart true if the profiling session should start immediately
	 * @throws CoreException if the Java project of the launch configuration could not be determined, for instance.
	 */
	LaunchConfigSession(ILaunchConfigurationDelegate launchConfigurationDelegate, ILaunchConfiguration launchConfig, ILaunch launch, IProject[] referencedProjects, int port, boolean autoStart) throws CoreException {
		this.configuration = launchConfig;
		this.debugLaunch = launch;
		this.port = port;
		this.autoStart = autoStart;

		if (this.port == 0) {
			this.port = PortUtil.findFreePort();
		}

		List<IJavaProject> projectList = new ArrayList<>();
		if (referencedProjects != null) {
			IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
			for (IProject referencedProject : referencedProjects) {
				IJavaProject javaProject = javaModel.getJavaProject(referencedProject.getName());
				if (javaProject != null) {
					projectList.add(javaProject);
				}
			}
		}

		if (launchConfigurationDelegate instanceof AbstractJavaLaunchConfigurationDelegate) {
			AbstractJavaLaunchConfigurationDelegate jlcd = (AbstractJavaLaunchConfigurationDelegate) launchConfigurationDelegate;
			IJavaProject javaProject = jlcd.getJavaProject(launchConfig);
			if (javaProject != null) {
				projectList.clear();
				projectList.add(javaProject);
				sourceDirs = collectSourceDirs();
				classpathFiles = collectClasspathFiles(jlcd);
			}
		}
		else if (launchConfigurationDelegate instanceof AbstractPDELaunchConfiguration) {
			IVMInstall launcher = VMHelper.createLauncher(launchConfig);
			if (launcher != null) {
				File installLocation = launcher.getInstallLocation();
				if (installLocation != null) {
					javaHome = installLocation.getAbsolutePath();
				}
			}
		}
		setResolver(new SessionResolver(projectList.toArray(new IJavaProject[0])));
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	protected AbstractProfilingCommand createProfilingCommand(boolean newWindow) {
		jvmCommand = AgentArguments.createJvmCommand(getJavaHome(), true);

		return CommandFactory.createLaunchCommand(newWindow, configuration.getName(), FilePaths.toFilePaths(sourceDirs),
				FilePaths.toFilePaths(classpathFiles), configuration.getName(), null, port, false, autoStart);
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public void stop() {
		super.stop();
		for (final IProcess p : DebugPlugin.getDefault().getLaunchManager().getProcesses()) {
			if ((p.getLaunch() == debugLaunch) && p.canTerminate()) {
				try {
					p.terminate();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <p>Get the Java home location of the launched JVM.</p>
	 *
	 * @return the Java home location, or the "java.home" system property of this JVM when it could not be determined.
	 */
	private String getJavaHome() {
		if (javaHome != null) return javaHome;
		return System.getProperty("java.home");
	}

	/**
	 * <p>Add the agent libraries to the VM's boot class path. The attribute set to is either
	 * {@link IJavaLaunchConfigurationConstants#ATTR_BOOTPATH} or
	 * {@link IJavaLaunchConfigurationConstants#ATTR_BOOTPATH_PREPEND}, depending what atribute is present. The former
	 * is the full list, whereas the latter is a list of entries to be prepended.</p>
	 *
	 * @param attributes the map for the launch configuration working copy.
	 * @return the modified map.
	 */
	public Map addBootClasspath(Map attributes) {
		if (attributes == null) {
			attributes = new HashMap(1);
		}

		List<String> bootClasspathList = new ArrayList<>();
		bootClasspathList.add(getAgentJarPath());
		String[] bootPath = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH);
		if (bootPath != null && bootPath.length > 0) {
			bootClasspathList.addAll(Arrays.asList(bootPath));
			attributes.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH, bootClasspathList.toArray(new String[0]));
		}
		else {
			bootPath = (String[]) attributes.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
			if (bootPath != null) {
				bootClasspathList.addAll(Arrays.asList(bootPath));
			}
			attributes.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND, bootClasspathList.toArray(new String[0]));
		}
		return attributes;
	}

	/**
	 * <p>Create a working copy for a launch configuration. The VM arguments of the working copy are prefixed with
	 * the JVM arguments required by our profiling agent.</p>
	 *
	 * @param launchConfiguration the launch configuration
	 * @return a working copy for the original launch configuration.
	 * @throws CoreException if the modified launch configuration could not be created.
	 */
	public ILaunchConfiguration copyWithVmArgs(ILaunchConfiguration launchConfiguration) throws CoreException {
		ILaunchConfigurationWorkingCopy workingCopy = launchConfiguration.copy("working copy");
		applyVmArgs(launchConfiguration, workingCopy, false);

		return workingCopy;
	}

	/**
	 * <p>Create a working copy for a launch configuration. The VM arguments of the working copy are prefixed with
	 * the JVM arguments required by our profiling agent, and the agent jar is additionally appended to the boot
	 * class path with <code>-Xbootclasspath/a</code>.</p>
	 *
	 * @param launchConfiguration the launch configuration
	 * @return a working copy for the original launch configuration.
	 * @throws CoreException if the modified launch configuration could not be created.
	 */
	public ILaunchConfiguration copyWithAgentVmArgs(ILaunchConfiguration launchConfiguration) throws CoreException {
		ILaunchConfigurationWorkingCopy workingCopy = launchConfiguration.copy("working copy");
		applyVmArgs(launchConfiguration, workingCopy, true);

		return workingCopy;
	}

	private void applyVmArgs(ILaunchConfiguration launchConfiguration, ILaunchConfigurationWorkingCopy workingCopy, boolean addAgentBootClasspath) throws CoreException {
		String vmArgs = launchConfiguration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
		vmArgs = buildVmArgs(addAgentBootClasspath, vmArgs);
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgs);
	}

	/**
	 * <p>Prefix the given VM arguments with the agent's JVM arguments, optionally appending the agent jar to the
	 * boot class path.</p>
	 */
	public String buildVmArgs(boolean addAgentBootClasspath, String vmArgs) {
		if (!vmArgs.isEmpty()) {
			vmArgs = " " + vmArgs;
		}
		vmArgs = getJvmArgs() + vmArgs;
		if (addAgentBootClasspath) {
			vmArgs += " \"-Xbootclasspath/a:" + getAgentJarPath() + "\"";
		}
		return vmArgs;
	}

	/**
	 * <p>Get the JVM arguments that should be added to the launch configuration.</p>
	 *
	 * @return the JVM arguments that should be added to the launch configuration.
	 */
	private String getJvmArgs() {
        return AgentArguments.createVmArguments(jvmCommand, port);
	}

	/**
	 * <p>Get the path to the agent jar in the session manager's agent directory.</p>
	 *
	 * @return the path to the agent jar.
	 */
	private String getAgentJarPath() {
		return EclipsePlugin.getSessionManager().getAgentDirectory() + File.separator + "agent.jar";
	}

	/**
	 * @return the source directories, or <code>null</code> if the source containers could not be read.
	 */
	private File[] collectSourceDirs() {
		try {
			ArrayList<File> result = new ArrayList<>();
			ISourceLookupDirector director;
			try {
				director = new JavaSourceLookupDirector();
				ISourcePathComputer sourcePathComputer = DebugPlugin
						.getDefault().getLaunchManager()
						.getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer");
				director.setSourcePathComputer(sourcePathComputer);
				director.initializeDefaults(configuration);
			}
			catch (Exception ex) {
				// ignore, no source dirs could be found
				return new File[0];
			}

			collectSourceFolders(director.getSourceContainers(), result);
			return result.toArray(new File[0]);
		}
		catch (CoreException e) {
			return null;
		}
	}

	private void collectSourceFolders(ISourceContainer[] sourceContainers, ArrayList<File> result) throws CoreException {
		for (ISourceContainer s : sourceContainers) {

			if ((s instanceof JavaProjectSourceContainer) || (s instanceof DefaultSourceContainer)) {
				collectSourceFolders(s.getSourceContainers(), result);
			}

			if (s instanceof FolderSourceContainer) {
				FolderSourceContainer fsc = (FolderSourceContainer) s;
				IContainer container = fsc.getContainer();
				if (container != null && container.getLocation() != null) {
					String path = container.getLocation().toOSString();
					if (path != null) {
						result.add(new File(path));
					}
				}
			}
		}
	}

	private File[] collectClasspathFiles(AbstractJavaLaunchConfigurationDelegate jlcd) {
		try {
			String[] classPath = jlcd.getClasspath(configuration);
			IVMInstall vmInstall = jlcd.getVMInstall(configuration);
			File installLocation = vmInstall.getInstallLocation();
			if (installLocation != null) {
				javaHome = installLocation.getAbsolutePath();
			}
			LibraryLocation[] defaultLibraryLocations = vmInstall.getVMInstallType().getDefaultLibraryLocations(installLocation);
			if (defaultLibraryLocations == null) {
				defaultLibraryLocations = new LibraryLocation[0];
			}
			File[] files = new File[classPath.length + defaultLibraryLocations.length];
			for (int i = 0; i < classPath.length; i++) {
					files[i] = new File(classPath[i]);
			}
			for (int i = 0; i < defaultLibraryLocations.length; i++) {
				LibraryLocation ll = defaultLibraryLocations[i];
				files[classPath.length + i] = new File(ll.getSystemLibraryPath().toOSString());
			}

			return files;
		}
		catch (Exception e) {
			return null;
		}
	}
}
