package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.bytecode.LocalAttachSession;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <p>Attach ZendeNo to a JVM that runs on this machine.</p>
 */
public class AttachAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {
		LocalAttachSession session = new LocalAttachSession();
		EclipsePlugin.getSessionManager().addSession(session);
		session.launch();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void dispose() {
	}
}
