/*
 * Drives ProfilerConnection end to end. Each test writes a release file and a list of JSON
 * commands into a temporary home directory. It then points executablePath at a generated shell
 * script that runs stubs/zendeno/bin/zendeno with them, and watches handler calls and log lines.
 * Handlers append to events, and the replaced log sink collects messages, including the process's
 * STDOUT and STDERR lines; restoreLog puts the sink back. The connected and shutdown deferreds are
 * completed from handlers, so tests can await those points under timeouts.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.util.CommandFactory
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** Runs ProfilerConnection as an IDE plug-in does, against the ZendeNo stand-in in stubs/zendeno. */
class ProfilerConnectionTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Handlers and the log sink are called from other threads, so both queues are concurrent.
     */
    private val events = ConcurrentLinkedQueue<String>()
    private val log = ConcurrentLinkedQueue<String>()
    private val connected = CompletableDeferred<Unit>()
    private val shutdown = CompletableDeferred<Unit>()
    /**
     * Read when the test instance is built, before profiler() replaces the sink, so restoreLog can
     * put back the sink that was there before.
     */
    private val originalLogSink = IdeEnvironment.logSink

    /**
     * Returns the path of a wrapper script. ZENDENO_HOME points at the directory that holds the
     * release file, and each command string becomes one line of commands.jsonl.
     */
    private fun install(release: String, vararg commands: String): String {
        val home = dir.toFile()
        File(home, "release").writeText(release)
        File(home, "commands.jsonl").writeText(commands.joinToString("\n"))
        val standIn = File("stubs/zendeno/bin/zendeno").absolutePath
        return File(home, "bin/zendeno").apply {
            parentFile.mkdirs()
            // Single quotes keep the temporary paths literal for the shell, and "$@" forwards the
            // IDE's arguments unchanged.
            writeText("#!/bin/sh\nZENDENO_HOME='$home' ZENDENO_STANDIN_COMMANDS='$home/commands.jsonl' exec '$standIn' \"$@\"\n")
        }.path
    }

    /**
     * navigationResult is what the navigation handler reports back, and onNavigation runs inside
     * that handler so a test can act during a navigation. The also block swaps the global log sink
     * for one that evaluates each lazy message into log.
     */
    private fun profiler(navigationResult: Boolean = true, onNavigation: suspend () -> Unit = {}) = ProfilerConnection(
        errorHandler = { message, _ -> events.add("error: $message") },
        navigationHandler = { events.add("navigate: ${it.className}.${it.methodName}"); onNavigation(); navigationResult },
        cancelHandler = { events.add("cancel: $it") },
        showIDEHandler = { events.add("show IDE: $it") },
        connectedHandler = { events.add("connected: $it"); connected.complete(Unit) },
        disconnectedHandler = { events.add("disconnected: $it") },
        shutdownHandler = { events.add("shutdown"); shutdown.complete(Unit) },
        dataHandler = { events.add("data: ${it.requestId}") },
        profiledPackagesCalculator = { listOf("com.example") },
    ).also { IdeEnvironment.logSink = { message -> log.add(message()) } }

    /**
     * Session id s1 is the value that events such as "connected: s1" echo.
     */
    private fun launchCommand(): AbstractProfilingCommand =
        CommandFactory.createLaunchCommand(true, "Demo", arrayOf(FilePath("/src")), arrayOf(), "demo", null, 8849, false, true)
            .also { CommandFactory.setSessionId(it, "s1") }

    /**
     * Counts only lines the process wrote to standard output, which reach the log with a "STDOUT:
     * " prefix.
     */
    private fun zendenoPrinted(text: String) = log.any { it.startsWith("STDOUT: ") && it.contains(text) }

    @AfterEach
    fun restoreLog() {
        IdeEnvironment.logSink = originalLogSink
    }

    /**
     * The three release files differ in version and protocol fields, and the same launch, data
     * request and shutdown flow must work for each.
     */
    @ParameterizedTest
    @ValueSource(strings = ["zendenoVersion=15.0\nideProtocolVersion=101", "zendenoVersion=15.0", "zendenoVersion=14.8"])
    fun eachTransportDeliversTheProfilingCommandAndAnswersDataRequests(release: String) = runBlocking {
        val profiler = profiler()
        profiler.executablePath = install(release)
        assertTrue(profiler.sendProfilingCommand(launchCommand()))
        withTimeout(30_000) { connected.await() }
        val data = CompletableDeferred<DataCommand>()
        // Requests one method key in class#name(descriptor) form. The answer must come back with
        // request id 5 and that method parsed into name, signature and class.
        assertTrue(profiler.requestData(DataRequestCommand(5, arrayListOf("com.example.Worker#run(I)V"))) { data.complete(it) })
        val answer = withTimeout(10_000) { data.await() }
        assertEquals(5, answer.requestId)
        val method = answer.methodDescriptors.single()
        assertEquals(listOf("run", "(I)V", "com.example.Worker"), listOf(method.name, method.signature, method.classDescriptor.name))
        withTimeout(30_000) { shutdown.await() }
        // The process echoes what it received, so these checks confirm that the capabilities (with
        // this JVM's pid) and the launch command's JSON reached it.
        assertTrue(zendenoPrinted("capabilities: Capabilities(idePid=${ProcessHandle.current().pid()}, navigation=true, bytecodeNavigation=false, data=true, profiledPackages=true)"), "$log")
        assertTrue(zendenoPrinted("profiling command: {\"type\":\"launch\",\"sessionId\":\"s1\",\"newWindow\":true,\"projectName\":\"Demo\""), "$log")
        // No commands were queued, so only the connection and the shutdown reach the handlers.
        assertEquals(listOf("connected: s1", "shutdown"), events.toList())
    }

    @Test
    fun commandLoopHandsZendeNoCommandsToTheirHandlersAndAnswers() = runBlocking {
        val profiler = profiler(navigationResult = false)
        // The commands the process sends, in this order. The data command is checked apart, as the
        // existing comment below explains.
        profiler.executablePath = install("zendenoVersion=15.0\nideProtocolVersion=101",
            """{"type":"windowHandle","windowHandle":4711}""",
            """{"type":"showIde"}""",
            """{"type":"navigation","packageName":"com.example","className":"Worker","methodName":"run"}""",
            """{"type":"profiledPackagesRequest","requestId":3}""",
            """{"type":"data","requestId":99}""",
            """{"type":"cancel"}""",
            """{"type":"disconnected"}""")
        assertTrue(profiler.sendProfilingCommand(launchCommand()))
        withTimeout(30_000) { shutdown.await() }
        // the data handler runs in a coroutine of its own, the other handlers in ZendeNo's order
        assertEquals(listOf("connected: s1", "show IDE: s1", "navigate: Worker.run", "cancel: s1", "disconnected: s1", "shutdown"),
            events.filter { it != "data: 99" })
        assertTrue("data: 99" in events)
        // Because navigationResult is false, the IDE must answer the navigation with a showError
        // command for the session.
        assertTrue(zendenoPrinted("{\"type\":\"showError\",\"sessionId\":\"s1\",\"message\":\"The IDE could not locate the selected class.\"}"), "$log")
        // The profiledPackagesRequest is answered with the same request id and with the list from
        // profiledPackagesCalculator.
        assertTrue(zendenoPrinted("{\"type\":\"profiledPackagesResponse\",\"requestId\":3,\"packages\":[\"com.example\"]}"), "$log")
        assertTrue(profiler.pid > 0)
        // The windowHandle command shows up in the log as the activation of X window 4711.
        assertTrue(log.any { it.startsWith("Activate X window 4711 on") }, "$log")
    }

    @Test
    fun dataRequestEndsWhenZendeNoShutsDownBeforeAnswering() = runBlocking {
        val answered = CompletableDeferred<Boolean>()
        // lateinit lets the navigation callback refer to the ProfilerConnection it belongs to.
        lateinit var profiler: ProfilerConnection
        profiler = profiler(onNavigation = {
            launch { answered.complete(profiler.requestData(DataRequestCommand(7, arrayListOf("com.example.Worker#run(I)V"))) {}) }
            // ZendeNo has sent its shutdown right after the navigation, before it gets the request
            withTimeout(10_000) { while (!zendenoPrinted("\"requestId\":7")) delay(20) }
        })
        profiler.executablePath = install("zendenoVersion=15.0\nideProtocolVersion=101",
            """{"type":"navigation","className":"Worker","methodName":"run"}""", """{"type":"shutdown"}""")
        assertTrue(profiler.sendProfilingCommand(launchCommand()))
        // requestData must complete with false once the connection ends, rather than waiting for
        // an answer that never comes.
        assertFalse(withTimeout(30_000) { answered.await() })
    }

    @Test
    fun everyLineThatZendeNoPrintsBeforeItExitsReachesTheLog() = runBlocking {
        val profiler = profiler()
        // The script prints 3000 numbered lines to each stream and exits, so it never connects
        // back.
        profiler.executablePath = File(dir.toFile(), "zendeno").apply {
            writeText("i=0\nwhile [ \$i -lt 3000 ]; do echo \"out \$i\"; echo \"err \$i\" >&2; i=\$((i+1)); done\n")
        }.path
        profiler.sendProfilingCommand(launchCommand())
        fun printed(prefix: String) = log.count { it.startsWith(prefix) }
        withTimeout(30_000) {
            // Waits until all 6000 lines are logged, stopping early if any handler fires.
            while (events.isEmpty() && (printed("STDOUT: out ") < 3000 || printed("STDERR: err ") < 3000)) delay(20)
        }
        assertEquals(listOf<String>(), events.toList())
        // No handler may fire, and every line from both streams must reach the log even though the
        // process exits right after printing.
        assertEquals(listOf(3000, 3000), listOf(printed("STDOUT: out "), printed("STDERR: err ")))
        // ends the IDE's wait for the (legacy) connection, which would hold a thread of the default dispatcher
        val port = log.first { it.startsWith("Connecting on port ") }.substringAfterLast(' ').toInt()
        // Connects once to the port the IDE logged, retrying every 20 ms until it is listening.
        withTimeout(5000) { while (runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isFailure) delay(20) }
    }

    @Test
    fun missingExecutableIsReported() = runBlocking {
        val profiler = profiler()
        profiler.executablePath = File(dir.toFile(), "missing/zendeno").path
        // A path that does not exist makes sendProfilingCommand return false and report exactly
        // one error.
        assertFalse(profiler.sendProfilingCommand(launchCommand()))
        assertEquals(listOf("error: ZendeNo executable not found."), events.toList())
    }
}
