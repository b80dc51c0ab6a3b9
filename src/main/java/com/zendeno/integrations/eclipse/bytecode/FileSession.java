package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.util.CommandFactory;

import java.io.File;

import org.eclipse.jdt.core.IJavaProject;

/**
 * <p>A profiling session that was started by opening a session file.</p>
 */
public class FileSession extends BaseSession {

	private File file;

	/**
	 * <p>Create a new <code>FileSession</code> object.</p>
	 *
	 * @param file the session file.
	 */
	public FileSession(final File file) {
		this.file = file;
		setResolver(new SessionResolver(new IJavaProject[0]));
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	protected AbstractProfilingCommand createProfilingCommand(boolean newWindow) {
		return CommandFactory.createSessionFileCommand(file, newWindow);
	}
}
