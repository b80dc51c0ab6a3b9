/*
 * Holds names of IDE-integration properties and environment variables, boolean flags read from
 * system properties, replaceable logging and error hooks, and a builder for cmd.exe launches. The
 * default log and event sinks only output when the debugIde property is true. buildCommand rejects
 * unsafe values, then places them in an environment map that the command line references only by
 * variable name.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.getenv as getEnv
import com.zendeno.integrations.getSystemProperty
import com.zendeno.integrations.isWindows
import com.zendeno.integrations.logKeyValue
import com.zendeno.integrations.logMessage

object IdeEnvironment {
    const val IDE_PID_PROPERTY: String = "zendeno.idePid"
    const val IDE_TEST_PROPERTY: String = "zendeno.ideTest"
    const val IDE_TEST_ENV: String = "ZENDENO_IDE_INTEGRATION_TEST"

    const val COMMAND_PREFIX: String = "zendeno_command_"
    const val DEBUG_PROPERTY: String = "zendeno.debug"

    const val DEBUG_IDE_PROPERTY: String = "zendeno.debugIde"

    const val TEST_MARKER: String = "#test#"

    const val IDE_TEST_PROCESS_NAME: String = "IdeTestProcess"

    /**
     * Computed once when the object initialises, from USERNAME on Windows and from USER elsewhere.
     */
    val commandFilesDir: String =
        "zendeno_command_files_" + getEnv(if (isWindows()) "USERNAME" else "USER")

    /**
     * These getters re-read the system property on every access, so a change at runtime takes
     * effect on the next read.
     */
    val isDebug: Boolean
        get() = readBooleanProperty(DEBUG_PROPERTY)

    val isDebugIde: Boolean
        get() = readBooleanProperty(DEBUG_IDE_PROPERTY)

    val isIdeTest: Boolean
        get() = readBooleanProperty(IDE_TEST_PROPERTY)

    var exceptionHandler: (Throwable) -> Unit = { it.printStackTrace() }
    /**
     * Sinks receive lambdas so message text is only built if the sink calls them.
     */
    var logSink: (() -> String) -> Unit = { logDebug(it) }
    var eventSink: (() -> Pair<String, Any?>) -> Unit = { logDebugIde(it) }

    fun log(message: () -> String) = logSink(message)

    fun eventLog(data: () -> Pair<String, Any?>) = eventSink(data)

    private const val EXECUTABLE_ENV = "ZENDENO_IDE_EXECUTABLE"
    private const val ARGUMENT_ENV_PREFIX = "ZENDENO_IDE_ARGUMENT_"

    // The executable and its arguments are handed over in environment variables that cmd.exe expands,
    // so their values never appear literally on the command line.
    fun buildCommand(
        executable: String,
        args: List<String>,
    ): WindowsBatchLaunch {
        // Validation runs before anything is built, so a rejected value never reaches the map;
        // require throws IllegalArgumentException.
        executable.requireSafeBatchValue()
        args.forEach { arg -> arg.requireSafeBatchValue() }

        val environment =
            buildMap {
                put(EXECUTABLE_ENV, executable)
                args.forEachIndexed { index, arg ->
                    put(ARGUMENT_ENV_PREFIX + index, arg)
                }
            }

        val commandLine =
            buildString {
                // With two args this yields ""%ZENDENO_IDE_EXECUTABLE%" "%ZENDENO_IDE_ARGUMENT_0%"
                // "%ZENDENO_IDE_ARGUMENT_1%"", and /s makes cmd.exe strip only the outermost pair
                // of quotes.
                append("\"\"%")
                append(EXECUTABLE_ENV)
                append("%\"")
                args.indices.forEach { index ->
                    append(" \"%")
                    append(ARGUMENT_ENV_PREFIX)
                    append(index)
                    append("%\"")
                }
                append('"')
            }

        // /d skips AutoRun commands, and /v:off turns off delayed expansion so '!' in expanded
        // values stays literal.
        return WindowsBatchLaunch(
            command = listOf("cmd.exe", "/d", "/v:off", "/s", "/c", commandLine),
            environment = environment,
        )
    }

    /**
     * Case-insensitive, so "TRUE" counts; an unset property or any other value gives false.
     */
    private fun readBooleanProperty(property: String): Boolean = getSystemProperty(property)?.lowercase() == "true"

    private fun String.requireSafeBatchValue() {
        // Each value is expanded inside double quotes, so an embedded quote would end that
        // quoting; NUL, CR and LF are refused as well.
        require(none { it == '"' || it == '\u0000' || it == '\r' || it == '\n' }) {
            "Windows batch command values cannot contain quotes or control characters"
        }
    }

    private fun logDebug(message: () -> String) {
        // Gated on debugIde rather than debug, and checked on every call.
        if (isDebugIde) {
            logMessage(message)
        }
    }

    private fun logDebugIde(data: () -> Pair<String, Any?>) {
        if (isDebugIde) {
            logKeyValue(data)
        }
    }
}
