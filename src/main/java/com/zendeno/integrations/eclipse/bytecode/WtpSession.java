package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.data.FilePath;
import com.zendeno.integrations.util.CommandFactory;
import com.zendeno.integrations.util.PortUtil;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * <p>A session for a WTP server.</p>
 */
public class WtpSession extends BaseSession {

	private int port;

	/**
	 * <p>Create a new <code>WtpSession</code> object.</p>
	 */
	public WtpSession() {
		setResolver(new SessionResolver(new IJavaProject[0]));
		port = PortUtil.findFreePort();
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	protected AbstractProfilingCommand createProfilingCommand(boolean newWindow) {
		IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		String projectId = "eclipse_wtp";
		String projectName = "Eclipse WTP Session";
		try {
			IJavaProject[] javaProjects = javaModel.getJavaProjects();
			if (javaProjects != null && javaProjects.length > 0) {
				projectId = javaProjects[0].getHandleIdentifier();
			}
		}
		catch (JavaModelException ignored) {
		}
		return CommandFactory.createLaunchCommand(newWindow, projectName, new FilePath[0], new FilePath[0], projectId, null, port, false, false);

	}

	/**
	 * <p>Launch ZendeNo for the server that is being started; the server is profiled only if it was launched.</p>
	 *
	 * @return true if the profiling command for this session's port was dispatched.
	 */
	public boolean isEnabled() {
		return launch();
	}

	/**
	 * @return the port that is passed with the profiling command of this session.
	 */
	public int getPort() {
		return port;
	}
}
