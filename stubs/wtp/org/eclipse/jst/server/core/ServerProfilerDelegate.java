// Stand-in for Eclipse WTP's org.eclipse.jst.server.core.ServerProfilerDelegate, which no registry here serves:
// the one member the plug-in overrides. Compiled against only, it stays out of the jar; WTP supplies the real one.
package org.eclipse.jst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public abstract class ServerProfilerDelegate {
	/**
	 * Adds the profiler's arguments to the configuration of a server JVM that is launched in profile mode.
	 */
	public abstract void process(ILaunch launch, IVMInstall vmInstall, VMRunnerConfiguration vmConfig,
			IProgressMonitor monitor) throws CoreException;
}
