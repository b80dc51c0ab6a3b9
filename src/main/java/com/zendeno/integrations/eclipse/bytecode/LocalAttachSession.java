/*
 * Builds the profiling command that attaches to an already running local process instead of
 * launching a JVM. The session's resolver starts with no projects, and each command request reads
 * the current workspace's Java projects to choose an identifier for the attach command.
 */
package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.data.FilePath;
import com.zendeno.integrations.util.CommandFactory;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * <p>A session for attaching ZendeNo to a local process instead of starting a new JVM.</p>
 */
public class LocalAttachSession extends BaseSession {

	/**
	 * <p>Create a new <code>LocalAttachSession</code> object.</p>
	 */
	public LocalAttachSession() {
		setResolver(new SessionResolver(new IJavaProject[0]));
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	protected AbstractProfilingCommand createProfilingCommand(boolean newWindow) {
		IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		String projectId = "eclipse_attach";
		String projectName = "Eclipse Local Attach";
		try {
			// With at least one Java project, the first one's handle identifier replaces
			// "eclipse_attach"; with none, or if the lookup throws JavaModelException, the default
			// stays.
			IJavaProject[] javaProjects = javaModel.getJavaProjects();
			if (javaProjects != null && javaProjects.length > 0) {
				projectId = javaProjects[0].getHandleIdentifier();
			}
		}
		catch (JavaModelException ignored) {
		}
		// Both path arrays passed here are empty, and the project name is always the fixed label.
		return CommandFactory.createAttachCommand(newWindow, projectName, new FilePath[0], new FilePath[0], projectId);
	}
}
