// Stand-in for the ZendeNo UI, which these machines cannot run. Started by stubs/zendeno/bin/zendeno as
// `zendeno -ide <port> <version> <minVersion>`, it speaks the transport that its install's release file names,
// through the project's own peer-side code, and plays ZendeNo's part of a session:
// it prints the profiling command it receives, sends ConnectedCommand and PidCommand for that command's session,
// then each command listed (one JSON line each) in the file that ZENDENO_STANDIN_COMMANDS names, answers the
// IDE's data requests from what they ask for, prints everything else the IDE sends, and once the IDE has been
// quiet for a second sends ShutdownCommand and exits.
package com.zendeno.standin

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.ConnectedCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.FrontendDiagnosticsResponseCommand
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.TestModeCommand
import com.zendeno.integrations.currentPid
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.ide.ByteStreamChannel
import com.zendeno.integrations.ide.ChannelTransport
import com.zendeno.integrations.ide.Connection
import com.zendeno.integrations.ide.IDE_NAME
import com.zendeno.integrations.ide.IdeSerializationSender
import com.zendeno.integrations.ide.IdeSerializer
import com.zendeno.integrations.ide.KryoSocketConnection
import com.zendeno.integrations.ide.Message
import com.zendeno.integrations.ide.SocketConnection
import com.zendeno.integrations.ide.TransportType
import com.zendeno.integrations.ide.ZendeNoConfig
import com.zendeno.integrations.ide.listen
import com.zendeno.integrations.util.CommandFactory
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.io.File
import java.net.InetAddress
import java.net.Socket
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/**
 * The main loop ends once this many milliseconds pass with no command read from the IDE and none
 * sent from the command file; the check works in nanoseconds, so the value is multiplied by
 * 1_000_000.
 */
private const val QUIET_MILLIS = 1000L

/**
 * Unknown keys are dropped, so a line in the command file may carry fields that the Command
 * classes do not declare. The same instance encodes commands for printing.
 */
private val json = Json { ignoreUnknownKeys = true }

/** Signals each message written, so that commands go out in the order they are sent. */
private class SequencedChannel(private val inner: ByteStreamChannel) : ByteStreamChannel by inner {
    /**
     * Unlimited capacity means write never suspends on the signal, even if no one is waiting for
     * it yet.
     */
    val written = Channel<Unit>(Channel.UNLIMITED)

    override suspend fun write(bytes: ByteArray) {
        inner.write(bytes)
        written.send(Unit)
    }
}

/**
 * Carries the messages that the WebSocket route fills and drains. It counts as connected until
 * close closes the send channel.
 */
private class WebSocketChannel(outgoing: Channel<Message>, incoming: Channel<Message>) : ChannelTransport(outgoing, incoming) {
    override fun isConnected() = !sendChannel.isClosedForSend

    override suspend fun close() {
        sendChannel.close()
    }
}

fun main(args: Array<String>): Unit = runBlocking {
    // Only args[1] (the port) and args[3] (the minimum version) are read. A missing argument
    // throws before anything connects.
    val port = args[1].toInt()
    val minVersion = args[3].toInt()
    val config = ZendeNoConfig(File(System.getProperty("zendeno.home"), "bin/zendeno").path)
    val serializer: IdeSerializer = if (config.isLegacy) {
        KryoSocketConnection()
    } else {
        IdeSerializationSender(commandLineVersion = config.protocolVersion, commandLineMinVersion = minVersion)
    }
    println("ZendeNo speaks ${serializer.connectionType} (IDE arguments ${args.toList()})")
    // Connecting must finish within 30 seconds, or a TimeoutCancellationException ends
    // runBlocking. The legacy transport connects out with retries, while the WebSocket transport
    // serves on loopback.
    val connection: Connection = withTimeout(30_000) {
        when (serializer.connectionType) {
            TransportType.LEGACY_SOCKET -> SocketConnection(connectSocket(port))
            TransportType.FRAMED_SOCKET -> SequencedChannel(listen(port))
            TransportType.WEBSOCKET -> SequencedChannel(serveWebSocket(port))
        }
    }
    println("ZendeNo received capabilities: ${serializer.initCapabilities(connection)}")
    val sequenced = connection as? SequencedChannel
    // Drops the write signals left over from the capability exchange, so that each later send
    // waits for its own write and not an earlier one. On a legacy socket `sequenced` is null, and
    // send does not wait.
    while (sequenced?.written?.tryReceive()?.isSuccess == true) Unit
    // Waits for one write signal per command, so it counts on each command being written in a
    // single write.
    suspend fun send(command: Command) {
        serializer.sendCommand(command)
        sequenced?.written?.receive()
    }

    // Only the first profiling command completes this; later complete calls return false, so the
    // session id comes from the first one.
    val profilingCommand = CompletableDeferred<AbstractProfilingCommand>()
    // Shared by the reader coroutine and the quiet loop below; both reading a command and sending
    // a file command reset it.
    var lastActivity = System.nanoTime()
    val reader = launch(Dispatchers.IO) {
        while (true) {
            // A null from readCommand ends the loop. The reader then becomes inactive, which stops
            // the quiet loop, and no shutdown is sent.
            val command = serializer.readCommand() ?: break
            lastActivity = System.nanoTime()
            when (command) {
                is AbstractProfilingCommand -> {
                    println("ZendeNo received profiling command: ${describe(command)}")
                    profilingCommand.complete(command)
                }
                is DataRequestCommand -> {
                    println("ZendeNo received: ${describe(command)}")
                    send(answer(command))
                }
                is TestModeCommand -> send(FrontendDiagnosticsResponseCommand())
                else -> println("ZendeNo received: ${describe(command)}")
            }
        }
    }

    // Everything sent from here on goes to this session, and the IDE has 30 seconds to send its
    // profiling command.
    val sessionId = withTimeout(30_000) { profilingCommand.await() }.sessionId
    // Only an empty session id is filled in, so a file command that names its own session keeps
    // it.
    fun forSession(command: Command) = command.also { if (it.sessionId.isEmpty()) CommandFactory.setSessionId(it, sessionId) }
    send(forSession(ConnectedCommand()))
    send(forSession(PidCommand(currentPid())))
    // Without the variable, no file commands are sent, and blank lines are skipped. A line that
    // does not decode as a Command throws and ends main.
    System.getenv("ZENDENO_STANDIN_COMMANDS")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach { line ->
        send(forSession(json.decodeFromString<Command>(line)))
        lastActivity = System.nanoTime()
    }
    // Polls every 100 ms. For example, with the last activity 700 ms ago it keeps waiting; at 1000
    // ms it stops.
    while (reader.isActive && System.nanoTime() - lastActivity < QUIET_MILLIS * 1_000_000) {
        delay(100)
    }
    // Shutdown is sent only while the IDE is still connected. The 200 ms delay comes before the
    // connection closes.
    if (reader.isActive) {
        send(forSession(ShutdownCommand()))
        println("ZendeNo sent shutdown")
        delay(200)
    }
    connection.close()
    // Ending the JVM also stops the reader coroutine and the embedded server.
    exitProcess(0)
}

private fun describe(command: Command) = json.encodeToString(command)

/**
 * Retries every 100 ms while the connection is refused, and the caller's timeout bounds this
 * because delay is cancellable. Any other IOException propagates.
 */
private suspend fun connectSocket(port: Int): Socket {
    while (true) {
        try {
            return Socket(InetAddress.getLoopbackAddress(), port)
        } catch (_: java.net.ConnectException) {
            delay(100)
        }
    }
}

/**
 * Returns the channel of the first client on /socket that offers the IDE_NAME subprotocol. A later
 * session's complete has no effect, so its channel never reaches the caller. Because the server
 * starts without waiting, this call returns as soon as a client connects.
 */
private suspend fun serveWebSocket(port: Int): ByteStreamChannel {
    val channel = CompletableDeferred<ByteStreamChannel>()
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/socket", protocol = IDE_NAME) {
                val outgoing = Channel<Message>(Channel.UNLIMITED)
                val incoming = Channel<Message>(Channel.UNLIMITED)
                channel.complete(WebSocketChannel(outgoing, incoming))
                launch {
                    for (message in outgoing) send(Frame.Binary(true, message.data))
                }
                // Binary and text frames both reach the IDE side as raw bytes, and control frames
                // are ignored.
                for (frame in this.incoming) {
                    when (frame) {
                        is Frame.Binary, is Frame.Text -> incoming.send(Message(frame.readBytes()))
                        else -> {}
                    }
                }
                // When the client closes, closing incoming ends the reads, and closing outgoing
                // ends the forwarding loop and makes isConnected false.
                incoming.close()
                outgoing.close()
            }
        }
    }.start(wait = false)
    return channel.await()
}

/**
 * Both maps live for the whole process and hand out ids 1, 2, 3 in the order names are first seen.
 */
private val classIds = HashMap<String, Long>()
private val methodIds = HashMap<String, Long>()

/** The descriptors of the requested methods, each `class.name#method(signature)`, with ids kept for the run. */
private fun answer(request: DataRequestCommand): DataCommand {
    // For example, "a.B#run(I)V" gives class "a.B", name "run" and signature "(I)V". With no '#',
    // the class name and the name-and-signature are both the whole string.
    val descriptors = request.methods.map { method ->
        val className = method.substringBefore('#')
        val nameAndSignature = method.substringAfter('#')
        val classDescriptor = ClassDescriptor(classIds.getOrPut(className) { classIds.size + 1L }, className, -1, true, false)
        // Keyed by the full string, so a repeated method keeps its id. For example, a request for
        // [a.B#run()V, a.B#stop()V] gives class 1 and methods 1 and 2; a later request for
        // a.C#run()V gives class 2 and method 3.
        val id = methodIds.getOrPut(method) { methodIds.size + 1L }
        MethodDescriptor(id, nameAndSignature.substringBefore('('), "(" + nameAndSignature.substringAfter('('), classDescriptor)
    }
    // The reply carries the request's id, so the IDE can match it to its request.
    return DataCommand(request.requestId, ArrayList(descriptors))
}
