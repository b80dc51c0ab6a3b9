package com.zendeno.integrations.util

import com.zendeno.integrations.isWindows
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The JVM arguments that load the ZendeNo agent (agent.jar of the ZendeNo install) into a profiled JVM,
 * listening on the port that the profiling command names.
 */
object AgentArguments {
    const val AGENT_JAR = "agent.jar"

    /**
     * The Java launcher of [javaHome]; on Windows `javaw.exe` unless a [console] is wanted.
     */
    @JvmStatic
    fun createJvmCommand(javaHome: String, console: Boolean): String =
        File(File(javaHome, "bin"), if (!isWindows()) "java" else if (console) "java.exe" else "javaw.exe").path

    /**
     * The agent arguments as one command-line string; the agent starts its helper processes with [jvmCommand].
     */
    @JvmStatic
    fun createVmArguments(jvmCommand: String?, port: Int): String =
        vmArguments(jvmCommand, port).joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }

    /**
     * The agent arguments for a JVM of [javaHome].
     */
    @JvmStatic
    fun getVmArguments(javaHome: String, port: Int): List<String> = vmArguments(createJvmCommand(javaHome, true), port)

    private fun vmArguments(jvmCommand: String?, port: Int): List<String> {
        val agentJar = File(runBlocking { ZendeNoLocator.getZendeNoInstallDirectory() }.toString(), AGENT_JAR)
        return listOf("-javaagent:${agentJar.path}=port=$port" + (jvmCommand?.let { ",jvm=$it" } ?: ""))
    }
}
