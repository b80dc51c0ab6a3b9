package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.bytecode.FileSession;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * <p>Open a saved ZendeNo session file that the user picks.</p>
 */
public class OpenSessionFileAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	@Override
	public void run(IAction action) {
		FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
		String path = dialog.open();
		if (path != null) {
			FileSession session = new FileSession(new File(path));
			EclipsePlugin.getSessionManager().addSession(session);
			session.launch();
		}
	}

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
