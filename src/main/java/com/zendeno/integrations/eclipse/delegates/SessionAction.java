package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.bytecode.BaseSession;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <p>A menu action that starts a session: it registers the session with the session manager and launches it.</p>
 */
public abstract class SessionAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	@Override
	public void run(IAction action) {
		BaseSession session = createSession(window);
		if (session != null) {
			EclipsePlugin.getSessionManager().addSession(session);
			session.launch();
		}
	}

	/**
	 * @return the session to launch, or <code>null</code> if the user cancelled.
	 */
	protected abstract BaseSession createSession(IWorkbenchWindow window);

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void dispose() {
	}
}
