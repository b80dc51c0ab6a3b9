/*
 * Checks the command serializers. IdeSerializationSender runs over in-memory channels: small
 * commands are sent as JSON, while DataCommand uses a binary form. In that form a class descriptor
 * is sent in full once and then referred to by id until invalidateIds is called.
 * KryoSocketConnection runs over a real loopback socket between an IDE side that connects and a
 * peer that answers with initCapabilities. Those tests check version negotiation and which command
 * fields survive each protocol version.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SerializationTest {
    /**
     * Reads and writes go through the same channel, so whatever is sent is what is received. The
     * pipe always reports itself connected, and close does nothing.
     */
    private class Pipe(val channel: Channel<Message>) : ChannelTransport(channel, channel) {
        override fun isConnected() = true
        override suspend fun close() {}
    }

    /**
     * Every method built by method() shares this descriptor with id 7, so caching by id can be
     * seen across messages.
     */
    private val classDescriptor = ClassDescriptor(7, "com.example.Worker", 3, true, false)
    private fun method(id: Long) = MethodDescriptor(id, "run$id", "()V", classDescriptor)

    @Test
    fun kotlinxSendsSmallCommandsAsJsonAndDataAsProtobufWithDescriptorsById() = runBlocking {
        // The sender writes to wire and the receiver reads from receiverWire, so transfer can look
        // at the raw bytes between the two.
        val wire = Channel<Message>(Channel.UNLIMITED)
        val sender = IdeSerializationSender().apply { attachConnection(Pipe(wire)) }
        val receiverWire = Channel<Message>(Channel.UNLIMITED)
        val receiver = IdeSerializationSender().apply { attachConnection(Pipe(receiverWire)) }
        // Starts with id 7 invalidated, and the first DataCommand below is expected to carry the
        // class name in full.
        sender.invalidateIds(listOf(classDescriptor.id))
        suspend fun transfer(command: com.zendeno.integrations.commands.Command): Pair<String, Any?> {
            sender.sendCommand(command)
            val bytes = withTimeout(5000) { wire.receive() }.data
            receiverWire.send(Message(bytes))
            // ISO-8859-1 maps each byte to exactly one char, so binary data can be searched for
            // the class name without decoding errors.
            return String(bytes, Charsets.ISO_8859_1) to receiver.readCommand()
        }

        val (json, pid) = transfer(PidCommand(42))
        assertTrue(json.startsWith("{"), json)
        assertEquals(42, (pid as PidCommand).pid)

        val (first, firstData) = transfer(DataCommand(1, arrayListOf(method(1))))
        // The data is not JSON, yet the class name is readable inside it.
        assertFalse(first.startsWith("{"))
        assertTrue(first.contains("com.example.Worker"))
        val firstClass = (firstData as DataCommand).methodDescriptors.single().classDescriptor
        assertEquals("com.example.Worker", firstClass.name)

        val (second, secondData) = transfer(DataCommand(2, arrayListOf(method(2))))
        // The second time, the class goes by id only, and the receiver resolves it to the very
        // instance it built before.
        assertFalse(second.contains("com.example.Worker"))
        val secondMethod = (secondData as DataCommand).methodDescriptors.single()
        assertEquals("run2", secondMethod.name)
        assertSame(firstClass, secondMethod.classDescriptor)

        // After invalidation, the class is sent in full again and the receiver builds a new
        // instance.
        sender.invalidateIds(listOf(classDescriptor.id))
        val (third, thirdData) = transfer(DataCommand(3, arrayListOf(method(3))))
        assertTrue(third.contains("com.example.Worker"))
        assertNotSame(firstClass, (thirdData as DataCommand).methodDescriptors.single().classDescriptor)
    }

    /**
     * Compared whole after the handshake: initCapabilities must return capabilities equal to
     * these.
     */
    private val caps = Capabilities(11, true, false, true, true)
    private val navigation = NavigationCommand("com.example", "Worker", 0, false, false, "run", arrayOf("I"), "(I)V", "s1", false)

    /** Starts the IDE side's [Handshake.connect] over loopback and returns it with ZendeNo's socket to it. */
    private suspend fun CoroutineScope.connectKryo(ide: KryoSocketConnection): Pair<Deferred<Connection?>, Socket> {
        val port = ServerSocket(0).use { it.localPort }
        // ide.connect listens on the port. Its error handler throws, so any error reported on the
        // IDE side fails the test.
        val ideSide = async(Dispatchers.IO) { ide.connect(caps, port, this, { m, t -> throw AssertionError(m, t) }) {} }
        val socket = withTimeout(5000) {
            var connected: Socket? = null
            while (connected == null) {
                // A refused connection becomes null and waits 20 ms, so the loop retries until the
                // IDE side is listening.
                connected = runCatching { Socket(InetAddress.getLoopbackAddress(), port) }.getOrNull() ?: null.also { delay(20) }
            }
            connected
        }
        // The 5 s read timeout makes a stuck read fail instead of hanging the test.
        return ideSide to socket.apply { soTimeout = 5000 }
    }

    @Test
    fun handshakeRefusesAPeerWithoutACommonVersion() = runBlocking {
        val (ideSide, socket) = connectKryo(KryoSocketConnection())
        // Requiring version 6 leaves no version in common. The peer then throws
        // TransportException, the IDE side yields null, and the socket is closed.
        val zendeno = KryoSocketConnection(knownRequiredVersion = 6)
        assertInstanceOf(TransportException::class.java, runCatching { zendeno.initCapabilities(SocketConnection(socket)) }.exceptionOrNull())
        assertNull(ideSide.await())
        assertEquals(-1, socket.getInputStream().read())
    }

    @Test
    fun kryoPeerOnProtocolOneGetsOnlyTheVersionOneFields() = runBlocking {
        val ide = KryoSocketConnection()
        val (ideSide, socket) = connectKryo(ide)
        // A peer that supports only protocol 1 still gets the capabilities. But lambdaContiguous
        // arrives as true although false was sent, so only the version-one fields, such as
        // methodName and sessionId, carry over.
        val zendeno = KryoSocketConnection(knownSupportedVersion = 1)
        assertEquals(caps, zendeno.initCapabilities(SocketConnection(socket)))
        val connection = ideSide.await()!!
        ide.sendCommand(navigation)
        val received = zendeno.readCommand() as NavigationCommand
        assertTrue(received.lambdaContiguous)
        assertEquals("run", received.methodName)
        assertEquals("s1", received.sessionId)
        connection.close()
    }

    @Test
    fun kryoKeepsNewerFieldsAfterNegotiationAndSendsDescriptorsById() = runBlocking {
        val ide = KryoSocketConnection()
        val zendeno = KryoSocketConnection()
        val (ideSide, socket) = connectKryo(ide)
        assertEquals(caps, zendeno.initCapabilities(SocketConnection(socket)))
        val connection = ideSide.await()!!

        ide.sendCommand(navigation)
        val received = zendeno.readCommand() as NavigationCommand
        // At the newest version, lambdaContiguous keeps the false that was sent, and
        // parameterTypes survive.
        assertFalse(received.lambdaContiguous)
        assertEquals(listOf("I"), received.parameterTypes.toList())
        assertEquals("s1", received.sessionId)

        ide.sendCommand(DataCommand(1, arrayListOf(method(1))))
        val first = (zendeno.readCommand() as DataCommand).methodDescriptors.single()
        // Method 1, sent again, resolves to the same instance, and method 2 shares its class
        // descriptor instance.
        ide.sendCommand(DataCommand(2, arrayListOf(method(1), method(2))))
        val (again, other) = (zendeno.readCommand() as DataCommand).methodDescriptors
        assertSame(first, again)
        assertSame(first.classDescriptor, other.classDescriptor)
        assertEquals("com.example.Worker", other.classDescriptor.name)

        // After id 7 is invalidated, the class arrives as a new instance with the same name.
        ide.invalidateIds(listOf(classDescriptor.id))
        ide.sendCommand(DataCommand(3, arrayListOf(method(3))))
        val third = (zendeno.readCommand() as DataCommand).methodDescriptors.single()
        assertNotSame(first.classDescriptor, third.classDescriptor)
        assertEquals("com.example.Worker", third.classDescriptor.name)
        connection.close()
    }
}
