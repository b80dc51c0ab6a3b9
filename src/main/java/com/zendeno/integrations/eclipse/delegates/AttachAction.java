package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.bytecode.BaseSession;
import com.zendeno.integrations.eclipse.bytecode.LocalAttachSession;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * <p>Attach ZendeNo to a JVM that runs on this machine.</p>
 */
public class AttachAction extends SessionAction {

	@Override
	protected BaseSession createSession(IWorkbenchWindow window) {
		return new LocalAttachSession();
	}
}
