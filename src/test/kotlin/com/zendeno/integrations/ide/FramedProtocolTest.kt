/*
 * Exercises the framed socket protocol's listen and connect over loopback. Each side first sends a
 * preface line, and a peer whose preface is wrong is dropped. After the handshake, messages travel
 * as frames, and the maxMessageSize limit is enforced both when reading and when writing.
 */
package com.zendeno.integrations.ide

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FramedProtocolTest {
    /**
     * Binds port 0 so the OS picks a free port, then releases it for listen to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Retries until the other side is listening. Only ConnectException is retried, so callers
     * bound the wait with withTimeout.
     */
    private suspend fun <T> retry(block: suspend () -> T): T {
        while (true) {
            try {
                return block()
            } catch (_: java.net.ConnectException) {
                delay(20)
            }
        }
    }

    @Test
    fun listenDropsAClientWithAWrongPrefaceAndFramesMessagesForTheNext() = runBlocking {
        val port = freePort()
        val server = async(Dispatchers.IO) { listen(port, maxMessageSize = 8) }
        val intruder = withTimeout(5000) { retry { Socket(InetAddress.getLoopbackAddress(), port) } }
        // Expects the server to refuse a preface naming version 999 by closing the socket, so that
        // read sees end of stream (-1).
        intruder.getOutputStream().write("ZendeNo IDE client 999\n".toByteArray())
        assert(intruder.getInputStream().read() == -1) { "a wrong preface must be refused" }

        val client = withTimeout(5000) { retry { connect(port) } }
        // listen returns only the connection whose preface it accepted, not the intruder's.
        val serverSide = server.await()
        client.write("hello".toByteArray())
        assertArrayEquals("hello".toByteArray(), serverSide.read())

        // Nine bytes exceed the limit of 8 set above, so read throws, and write refuses a frame of
        // the same size.
        client.write(ByteArray(9))
        assertThrows<IOException> { runBlocking { serverSide.read() } }
        assertThrows<IOException> { runBlocking { serverSide.write(ByteArray(9)) } }
        client.close()
    }

    @Test
    fun connectRefusesAWrongServerPrefaceAndReadEndsWithNull() = runBlocking {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { fake ->
            val accepted = async(Dispatchers.IO) { fake.accept().apply { getOutputStream().write("ZendeNo IDE server 100\n".toByteArray()) } }
            // Expects connect to throw when the server's preface names version 100.
            assertThrows<IOException> { runBlocking { connect(fake.localPort) } }
            accepted.await().close()
        }
        val port = freePort()
        val server = async(Dispatchers.IO) { listen(port) }
        val client = withTimeout(5000) { retry { connect(port) } }
        server.await().close()
        // Once the server side closes, read returns null at end of stream instead of throwing.
        assertNull(client.read())
    }
}
