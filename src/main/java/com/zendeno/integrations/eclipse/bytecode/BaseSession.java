package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.util.CommandFactory;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * <p>This is a base class for different session types.</p>
 */
public abstract class BaseSession {

	private String sessionId = String.valueOf(System.currentTimeMillis());
	private SessionResolver resolver;

	/**
	 * <p>Create a new <code>BaseSession</code> object.</p>
	 */
	protected BaseSession() {
	}

	/**
	 * <p>Get the session ID.</p>
	 *
	 * @return the session ID, which is set on the profiling command to be able to identify our session.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * <p>Stop intermediate objects (like launched processes) associated with this session.</p>
	 */
	public void stop() {
	}

	/**
	 * <p>Navigate to a source location with the help of the {@link SessionResolver}.</p>
	 *
	 * @see com.zendeno.integrations.util.CommandFactory.SourceLocation
	 * @param navigationCommand the command contains the source location as a fully qualified class name, method
	 * name and method signature
	 * @return true if the source location was found.
	 */
	public boolean navigateTo(NavigationCommand navigationCommand) {
		if (resolver != null) {
			return resolver.openLocation(CommandFactory.toSourceLocation(navigationCommand));
		}
		return false;
	}

	/**
	 * <p>Get the list of package names for which we found compilation units in the session's Java projects.</p>
	 *
	 * @return a list of package names.
	 */
	public List<String> getPackageNames() {
		if (resolver != null) {
			return resolver.getPackageNames();
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * <p>Launch ZendeNo through an implementation specific profiling command while a busy cursor is shown.</p>
	 *
	 * @return true if the profiling command was dispatched, false if the session manager was not ready or the
	 * launch failed.
	 */
	public boolean launch() {
		if (!EclipsePlugin.getSessionManager().isAgentReady()) {
			return false;
		}

		boolean newWindow = isNewWindow();

		final boolean[] success = new boolean[]{true};
		EclipsePlugin.getDefault().getDisplay().syncExec(() -> {
			IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
			try {
				progressService.busyCursorWhile(monitor -> {
					monitor.beginTask("Launching ZendeNo", IProgressMonitor.UNKNOWN);

					AbstractProfilingCommand profilingCommand = createProfilingCommand(newWindow);
					CommandFactory.setSessionId(profilingCommand, getSessionId());
					EclipsePlugin.getSessionManager().sendCommand(profilingCommand);

					monitor.done();
				});
			}
			catch (Exception ex) {
				ex.printStackTrace();
				success[0] = false;
			}
		});

		return success[0];
	}

	/**
	 * <p>Create the appropriate profiling command object so that ZendeNo can launch.</p>
	 *
	 * @see com.zendeno.integrations.util.CommandFactory
	 * @param newWindow true if ZendeNo should be opened in a new window
	 * @return a profiling command object for this session type.
	 */
	protected abstract AbstractProfilingCommand createProfilingCommand(boolean newWindow);

	/**
	 * <p>Set the session resolver for this session.</p>
	 *
	 * @param resolver the session resolver for this session.
	 */
	protected void setResolver(SessionResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * <p>Get an indication whether the selected ZendeNo instance should be reused or a new ZendeNo window should
	 * be opened.</p>
	 *
	 * @return true if a new ZendeNo window should be opened.
	 */
	protected static boolean isNewWindow() {
		return EclipsePlugin.getDefault().getPreferenceStore().getBoolean("newWindow");
	}
}
