package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * <p>Profile mode of Java application launch configurations: ZendeNo is launched for a {@link LaunchConfigSession},
 * then the application runs with the agent's VM arguments and the agent jar appended to its boot class path
 * (on Java 8 VMs also prepended through the VM specific attributes).</p>
 */
public class ProfileJavaLaunchDelegate extends JavaLaunchDelegate {

	private LaunchConfigSession session;

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		session = new LaunchConfigSession(this, configuration, launch, null, 0, true);
		EclipsePlugin.getSessionManager().addSession(session);
		if (session.launch()) {
			super.launch(session.copyWithAgentVmArgs(configuration), ILaunchManager.RUN_MODE, launch, monitor);
		}
	}

	@Override
	public Map<String, Object> getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
		return session.addBootClasspath(super.getVMSpecificAttributesMap(configuration));
	}
}
