/*
 * Watches a launched process until it exits. Its stderr and stdout lines go to the log sink with
 * prefixes, and its exit code is logged. The host's process slot is then cleared under the start
 * mutex, and the process is destroyed.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.ide.IdeEnvironment.logSink
import io.matthewnelson.kmp.process.Process
import kotlinx.coroutines.CoroutineScope

internal class ProcessRunner(
    private val process: Process,
    private val host: ProfilerConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        process.stderrFeed(::forwardStderr)
        process.stdoutFeed(::forwardStdout)
        val exitCode = process.waitForAsync()
        logSink { exitMessage(process, exitCode) }
        val startMutex = host.startMutex
        startMutex.lock()
        try {
            // The slot is cleared only if it still holds this process, so a newer process started
            // meanwhile is kept.
            if (host.process == process) {
                host.process = null
            }
        } finally {
            startMutex.unlock()
        }
        process.destroy()
    }
}

private fun exitMessage(
    process: Process,
    exitCode: Int,
): String {
    return "Process ${process.pid()} exited with exit code $exitCode"
}

private fun forwardStderr(line: String?) {
    // Null lines are dropped, so only real output is logged.
    if (line != null) {
        logSink { prefixStderr(line) }
    }
}

private fun forwardStdout(line: String?) {
    if (line != null) {
        logSink { prefixStdout(line) }
    }
}

private fun prefixStderr(line: String): String {
    return "STDERR: $line"
}

private fun prefixStdout(line: String): String {
    return "STDOUT: $line"
}
