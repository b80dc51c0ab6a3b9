/*
 * Checks that buildVmArgs derives the -javaagent option from the path that ZendeNoLocator's
 * executable provider returns. The option points at agent.jar in the same bin directory, carries
 * the session's port, and is followed by the user's own VM arguments.
 */
package com.zendeno.integrations.eclipse.bytecode

import com.zendeno.integrations.util.ZendeNoLocator
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LaunchConfigSessionTest {
    @AfterEach
    fun restoreLocator() {
        // The provider is global state, and clearing it keeps the fake path out of other tests.
        ZendeNoLocator.setExecutableProvider(null)
    }

    @Test
    fun vmArgumentsLoadTheInstallsAgentOnThePort() {
        val session = LaunchConfigSession(null, null, null, null, 8849, true)
        ZendeNoLocator.setExecutableProvider { "/opt/zendeno/bin/zendeno" }
        assertEquals("-javaagent:/opt/zendeno/bin/agent.jar=port=8849 -Xmx1g", session.buildVmArgs(false, "-Xmx1g"))
        ZendeNoLocator.setExecutableProvider { "/opt/zende no/bin/zendeno" }
        // A space in the path wraps the whole option in double quotes, and empty user arguments
        // add nothing after it.
        assertEquals("\"-javaagent:/opt/zende no/bin/agent.jar=port=8849\"", session.buildVmArgs(false, ""))
    }
}
