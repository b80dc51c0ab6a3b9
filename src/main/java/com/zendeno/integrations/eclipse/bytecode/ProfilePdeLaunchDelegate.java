package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

/**
 * <p>Profile mode of Eclipse application (PDE) launch configurations: ZendeNo is launched for a
 * {@link LaunchConfigSession}, then the application runs with the agent's VM arguments, the agent jar appended
 * to its boot class path.</p>
 */
public class ProfilePdeLaunchDelegate extends EclipseApplicationLaunchConfiguration {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		LaunchConfigSession session = new LaunchConfigSession(this, configuration, launch, null, 0, true);
		EclipsePlugin.getSessionManager().addSession(session);
		if (session.launch()) {
			super.launch(session.copyWithAgentVmArgs(configuration), ILaunchManager.RUN_MODE, launch, monitor);
		}
	}
}
