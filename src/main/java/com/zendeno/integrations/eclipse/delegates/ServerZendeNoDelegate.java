/*
 * Adds agent VM arguments to the launch configuration just before a server launch runs under the
 * profiler. This happens only when a JVM install location is known and the WTP session is enabled.
 * Existing VM arguments are kept first, then AgentArguments supplies entries built from the
 * install path and the session port, and the merged array replaces the configuration's arguments.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.bytecode.WtpSession;
import com.zendeno.integrations.util.AgentArguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.core.ServerProfilerDelegate;

public class ServerZendeNoDelegate extends ServerProfilerDelegate {
    @Override
    public void process(ILaunch launch, IVMInstall install, VMRunnerConfiguration config,
                           IProgressMonitor monitor) throws CoreException {

        // Without an install location there is no path to build the agent arguments from, so the
        // launch is left unchanged.
        if (install == null || install.getInstallLocation() == null) {
            return;
        }

        WtpSession session = EclipsePlugin.getSessionManager().getWtpSession();
        if (!session.isEnabled()) {
            return;
        }

        List<String> args = new ArrayList<>();

        String[] initialVmArgs = config.getVMArguments();
        // A null argument array is treated as empty.
        if (initialVmArgs != null) {
            args.addAll(Arrays.asList(initialVmArgs));
        }
        // The agent arguments go after the original ones, which keep their order.
        args.addAll(AgentArguments.getVmArguments(install.getInstallLocation().getAbsolutePath(), session.getPort()));

        config.setVMArguments(args.toArray(new String[0]));

        // The final configuration and launch are printed to standard output.
        System.out.println(config);
        System.out.println(launch);
    }
}
