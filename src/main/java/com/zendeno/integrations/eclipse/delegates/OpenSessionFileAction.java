/*
 * Lets the user pick a file in an open dialog and wraps it in a FileSession, which SessionAction
 * registers and launches.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.bytecode.BaseSession;
import com.zendeno.integrations.eclipse.bytecode.FileSession;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * <p>Open a saved ZendeNo session file that the user picks.</p>
 */
public class OpenSessionFileAction extends SessionAction {

	@Override
	protected BaseSession createSession(IWorkbenchWindow window) {
		String path = new FileDialog(window.getShell(), SWT.OPEN).open();
		// FileDialog.open returns null on cancel; SessionAction then skips the session.
		return path != null ? new FileSession(new File(path)) : null;
	}
}
