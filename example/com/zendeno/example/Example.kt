/*
 * Acts as the IDE side of a ZendeNo connection: it builds a ProfilerConnection whose handlers
 * print what they receive, points it at the executable, and sends a launch command tagged with a
 * session id. Two deferreds tie the handlers to the main coroutine, which waits for the connected
 * handler before it requests data and then for the shutdown handler before it returns.
 */
package com.zendeno.example

import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.ide.IdeEnvironment
import com.zendeno.integrations.ide.ProfilerConnection
import com.zendeno.integrations.util.CommandFactory
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Plays an IDE plug-in's part: launches ZendeNo (the executable given as the argument) with a profiling command,
 * prints what its handlers get, requests data once connected and waits for ZendeNo to shut down.
 */
fun main(args: Array<String>) = runBlocking {
    // Only messages that begin with "STDOUT: " are printed, with that prefix swapped for
    // "[ZendeNo] ". Every message lambda is still evaluated, and all other messages are dropped.
    IdeEnvironment.logSink = { message ->
        message().takeIf { it.startsWith("STDOUT: ") }?.let { println("[ZendeNo] " + it.removePrefix("STDOUT: ")) }
    }
    // Completed by connectedHandler, so the data request waits until a session has connected.
    val connected = CompletableDeferred<Unit>()
    val shutdown = CompletableDeferred<Unit>()
    val connection = ProfilerConnection(
        errorHandler = { message, cause -> println("Error: $message ($cause)") },
        navigationHandler = { println("Navigate to ${it.packageName}.${it.className}.${it.methodName}${it.methodSignature}"); true },
        cancelHandler = { println("Cancelled session $it") },
        showIDEHandler = { println("Show the IDE for session $it") },
        connectedHandler = { println("Connected session $it"); connected.complete(Unit) },
        disconnectedHandler = { println("Disconnected session $it") },
        shutdownHandler = { println("ZendeNo shut down"); shutdown.complete(Unit) },
        dataHandler = { println("Data: ${it.methodDescriptors}") },
        profiledPackagesCalculator = { listOf("com.example", "com.example.util") },
    )
    // Needs a first argument, or args[0] throws. Making the path absolute resolves a relative
    // argument against the current directory.
    connection.executablePath = File(args[0]).absolutePath
    // Positional arguments: no new window, project "Example", one source and one class path,
    // project id "example", no session settings, port 8849, not offline, auto start.
    val command = CommandFactory.createLaunchCommand(
        false, "Example", arrayOf(FilePath("src/main/java")), arrayOf(FilePath("target/classes")), "example", null, 8849, false, true
    )
    // Set before sending, so the requests ZendeNo sends back carry this id.
    CommandFactory.setSessionId(command, "example-session")
    connection.sendProfilingCommand(command)
    // Throws TimeoutCancellationException and ends main if no connection arrives within 60
    // seconds.
    withTimeout(60_000) { connected.await() }
    // Request id 1 asks for two methods written as class#name(JVM signature), and the callback
    // prints the reply.
    connection.requestData(DataRequestCommand(1, arrayListOf("com.example.Worker#run(I)V", "com.example.Worker#stop()V"))) {
        println("Requested data ${it.requestId}: ${it.methodDescriptors}")
    }
    withTimeout(60_000) { shutdown.await() }
}
