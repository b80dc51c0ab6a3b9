package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.eclipse.bytecode.BaseSession;
import com.zendeno.integrations.eclipse.bytecode.WtpSession;
import com.zendeno.integrations.ide.ProfilerConnection;
import com.zendeno.integrations.util.ZendeNoLocator;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * <p>Starts ZendeNo for the plug-in's sessions through one {@link ProfilerConnection} and routes ZendeNo's
 * requests to the session whose id they carry.</p>
 */
public class SessionManager {

	private final Map<String, BaseSession> sessions = new ConcurrentHashMap<>();
	private final ProfilerConnection connection;

	SessionManager() {
		connection = new ProfilerConnection(
				(message, cause) -> {
					reportError(message, cause);
					return Unit.INSTANCE;
				},
				(command, continuation) -> {
					BaseSession session = sessions.get(command.getSessionId());
					return session != null && session.navigateTo(command);
				},
				null,
				(sessionId, continuation) -> {
					BaseSession session = sessions.remove(sessionId);
					if (session != null) {
						session.stop();
					}
					return Unit.INSTANCE;
				},
				sessionId -> {
					EclipsePlugin.getDefault().getDisplay().asyncExec(() -> EclipsePlugin.getDefault().showMainWindow());
					return Unit.INSTANCE;
				},
				null, null, null, null, null, null, null,
				(request, continuation) -> {
					BaseSession session = sessions.get(request.getSessionId());
					return session != null ? session.getPackageNames() : Collections.emptyList();
				},
				null,
				Dispatchers.getDefault(),
				GlobalScope.INSTANCE);
	}

	/**
	 * <p>Register a session, so that ZendeNo's requests for its id reach it.</p>
	 */
	public void addSession(BaseSession session) {
		sessions.put(session.getSessionId(), session);
	}

	/**
	 * @return true if the ZendeNo executable was found; it is then the one that the sessions start.
	 */
	public boolean isAgentReady() {
		try {
			String executable = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
					(scope, continuation) -> ZendeNoLocator.getZendeNoExecutable(continuation));
			if (executable == null || !new File(executable).exists()) {
				reportError("ZendeNo executable not found. Set it in " + ZendeNoLocator.PROPERTIES_FILE + ".", null);
				return false;
			}
			connection.setExecutablePath(executable);
			return true;
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * <p>Launch ZendeNo, or reuse the running one, and hand it the profiling command.</p>
	 *
	 * @throws IllegalStateException if ZendeNo did not take the command; the error handler has reported why.
	 */
	public void sendCommand(AbstractProfilingCommand command) throws InterruptedException {
		if (!Boolean.TRUE.equals(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
				(scope, continuation) -> connection.sendProfilingCommand(command, () -> false, continuation)))) {
			throw new IllegalStateException("ZendeNo did not take the profiling command");
		}
	}

	/**
	 * @return the folder of the ZendeNo install that holds agent.jar.
	 */
	public String getAgentDirectory() {
		return ZendeNoLocator.getZendeNoInstallPath(connection.getExecutablePath());
	}

	/**
	 * @return a new, registered session for a WTP server that is started in profile mode.
	 */
	public WtpSession getWtpSession() {
		WtpSession session = new WtpSession();
		addSession(session);
		return session;
	}

	private static void reportError(String message, Throwable cause) {
		StatusManager.getManager().handle(new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, message, cause),
				StatusManager.SHOW | StatusManager.LOG);
	}
}
