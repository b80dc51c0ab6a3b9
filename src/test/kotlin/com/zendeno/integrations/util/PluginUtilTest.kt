package com.zendeno.integrations.util

import com.zendeno.integrations.commands.NavigationCommand
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginUtilTest {
    @AfterEach
    fun restoreLocator() {
        ZendeNoLocator.setExecutableProvider(null)
    }

    @Test
    fun agentArgumentsLoadTheInstallsAgentOnThePort() {
        ZendeNoLocator.setExecutableProvider { "/opt/zende no/bin/zendeno" }
        assertEquals("/jdk/bin/java", AgentArguments.createJvmCommand("/jdk", true))
        assertEquals(listOf("-javaagent:/opt/zende no/bin/agent.jar=port=8849,jvm=/jdk/bin/java"), AgentArguments.getVmArguments("/jdk", 8849))
        assertEquals("\"-javaagent:/opt/zende no/bin/agent.jar=port=31000,jvm=/jre/bin/java\"", AgentArguments.createVmArguments("/jre/bin/java", 31000))
        ZendeNoLocator.setExecutableProvider { "/opt/zendeno/bin/zendeno" }
        assertEquals("-javaagent:/opt/zendeno/bin/agent.jar=port=1", AgentArguments.createVmArguments(null, 1))
    }

    @Test
    fun packageNamesLeaveOutIgnoredPackagesAndComeSorted() {
        assertTrue(PackageNames.isIgnored(""))
        assertTrue(PackageNames.isIgnored("java"))
        assertTrue(PackageNames.isIgnored("javax.swing"))
        assertTrue(PackageNames.isIgnored("com.sun.net"))
        assertFalse(PackageNames.isIgnored("javafx.scene"))
        assertFalse(PackageNames.isIgnored("com.example"))
        assertEquals(listOf("com.a", "com.a.x", "com.ab", "org.z"), PackageNames.toList(setOf("org.z", "com.ab", "com.a.x", "com.a")))
    }

    @Test
    fun sourceLocationOfNestedAndLambdaClasses() {
        fun navigation(className: String, method: String) =
            NavigationCommand("com.example", className, -1, true, false, method, arrayOf("I"), "(I)V", "s", false)
        assertEquals(CommandFactory.SourceLocation("com.example", "Outer\$Inner\$1", "run", "(I)V"),
            CommandFactory.toSourceLocation(navigation("Outer\$Inner\$1", "run")))
        assertEquals(CommandFactory.SourceLocation("com.example", "Outer", "lambda\$main\$0", "(I)V"),
            CommandFactory.toSourceLocation(navigation("Outer\$\$Lambda\$14/0x0000000800c03000", "lambda\$main\$0")))
        assertEquals("Outer", CommandFactory.toSourceLocation(navigation("Outer\$\$Lambda/0x0000000800c03000", "run")).className)
    }
}
