package com.zendeno.integrations.eclipse;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * <p>The activator of the ZendeNo plug-in: it holds the session manager that talks to ZendeNo.</p>
 */
public class EclipsePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";

	/**
	 * <p>The preference that makes each session open a new ZendeNo window.</p>
	 */
	public static final String NEW_WINDOW = "newWindow";

	private static EclipsePlugin plugin;

	private SessionManager sessionManager;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		getPreferenceStore().setDefault(NEW_WINDOW, false);
		sessionManager = new SessionManager();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static EclipsePlugin getDefault() {
		return plugin;
	}

	public static SessionManager getSessionManager() {
		return plugin.sessionManager;
	}

	public Display getDisplay() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/**
	 * <p>Bring the workbench window to the front. Must be called on the display thread.</p>
	 */
	public void showMainWindow() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		if (window != null) {
			Shell shell = window.getShell();
			if (shell.getMinimized()) {
				shell.setMinimized(false);
			}
			shell.forceActive();
		}
	}
}
