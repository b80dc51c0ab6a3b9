/*
 * Opens loopback TCP links for a framed IDE protocol, either dialing out with connect or accepting
 * with listen, and returns a MessageConnection only after a fixed-preface handshake succeeds. The
 * client writes its preface and then waits for the server's. The server reads the client's preface
 * before answering. Each side runs under its own timeout. On failure, cleanup closes the wrapped
 * connection once one exists, and otherwise the raw socket and selector. Shared helpers read exact
 * byte counts and convert 4-byte big-endian values.
 */
package com.zendeno.integrations.ide

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import java.io.IOException
import kotlin.coroutines.coroutineContext

/**
 * Default cap passed to MessageConnection; 256 * 1024 * 1024 = 268,435,456, which still fits in an
 * Int.
 */
const val MAX_MESSAGE_SIZE = 256 * 1024 * 1024

private const val RETRY_COUNT = 4
private const val CLIENT_HANDSHAKE_TIMEOUT_MS = 5_000L
private const val SERVER_HANDSHAKE_TIMEOUT_MS = 2_000L
private const val LOOPBACK_HOST = "127.0.0.1"
private val CLIENT_PREFACE = "ZendeNo IDE client 101\n".encodeToByteArray()
private val SERVER_PREFACE = "ZendeNo IDE server 101\n".encodeToByteArray()

suspend fun connect(port: Int, maxMessageSize: Int = MAX_MESSAGE_SIZE): ByteStreamChannel {
    require(maxMessageSize > 0) { "Maximum message size must be positive" }
    val selectorManager = SelectorManager(Dispatchers.Default)
    var socket: Socket? = null
    var stream: KtorSocketConnection? = null
    try {
        socket = aSocket(selectorManager).tcp().connect(LOOPBACK_HOST, port)
        stream = socket.wrapSocket(selectorManager, ownsSelector = true)
        stream.clientHandshake()
        return MessageConnection(stream, maxMessageSize)
    } catch (t: Throwable) {
        // Cleanup runs under NonCancellable so a cancelled caller still releases resources before
        // the original throwable is rethrown.
        withContext(NonCancellable) {
            val connection = stream
            if (connection != null) {
                // The connection owns the selector and releases it on close.
                runCatching { connection.close() }
            } else {
                try {
                    socket?.close()
                } finally {
                    selectorManager.close()
                }
            }
        }
        throw t
    }
}

suspend fun listen(port: Int, maxMessageSize: Int = MAX_MESSAGE_SIZE): ByteStreamChannel {
    require(maxMessageSize > 0) { "Maximum message size must be positive" }
    val selectorManager = SelectorManager(Dispatchers.Default)
    val serverSocket = try {
        aSocket(selectorManager).tcp().bind(LOOPBACK_HOST, port)
    } catch (t: Throwable) {
        selectorManager.close()
        throw t
    }
    // Set only after the selector is handed to the returned connection, so the finally block below
    // leaves it open in that case.
    var ownsSelector = false
    try {
        // Clients that fail the handshake are dropped and the next one is accepted.
        while (true) {
            val socket = serverSocket.accept()
            val stream = try {
                socket.wrapSocket(selectorManager, ownsSelector = false)
            } catch (t: Throwable) {
                socket.close()
                throw t
            }
            try {
                stream.serverHandshake()
                stream.takeSelectorOwnership()
                ownsSelector = true
                return MessageConnection(stream, maxMessageSize)
            } catch (_: TimeoutCancellationException) {
                stream.closeQuietly()
                coroutineContext.ensureActive()
            } catch (cause: CancellationException) {
                stream.closeQuietly()
                throw cause
            } catch (_: Exception) {
                stream.closeQuietly()
                coroutineContext.ensureActive()
            } catch (t: Throwable) {
                stream.closeQuietly()
                throw t
            }
        }
    } finally {
        serverSocket.close()
        if (!ownsSelector) {
            selectorManager.close()
        }
    }
}

private fun Socket.wrapSocket(
    selectorManager: SelectorManager,
    ownsSelector: Boolean,
): KtorSocketConnection = KtorSocketConnection(
    socket = this,
    selector = selectorManager,
    input = openReadChannel(),
    output = openWriteChannel(autoFlush = false),
    ownsSelector = ownsSelector,
)

/**
 * NonCancellable lets close suspend even when the caller is already cancelled, and runCatching
 * swallows any failure from close.
 */
private suspend fun ByteStream.closeQuietly() {
    withContext(NonCancellable) {
        runCatching { close() }
    }
}

internal val clientPreface: ByteArray get() = CLIENT_PREFACE

internal val serverPreface: ByteArray get() = SERVER_PREFACE

internal suspend fun ByteStream.clientHandshake() {
    withTimeout(CLIENT_HANDSHAKE_TIMEOUT_MS) {
        write(clientPreface, 0, clientPreface.size)
        flush()
        readPreface(serverPreface, "server preface")
    }
}

/**
 * The server reads first, so a peer that sends the wrong bytes never receives the server preface.
 */
internal suspend fun ByteStream.serverHandshake() {
    withTimeout(SERVER_HANDSHAKE_TIMEOUT_MS) {
        readPreface(clientPreface, "client preface")
        write(serverPreface, 0, serverPreface.size)
        flush()
    }
}

internal suspend fun ByteStream.closeSession() {
    closeQuietly()
}

internal suspend fun ByteStream.readPreface(expected: ByteArray, name: String) {
    val actual = ByteArray(expected.size)
    // With allowEof false, a stream that ends before all expected.size bytes arrive throws instead
    // of returning.
    readFully(actual, false, name)
    if (!actual.contentEquals(expected)) {
        throw IOException("Unexpected framed IDE protocol $name")
    }
}

/** Returns false only when [allowEof] is set and the stream ends before any byte was read. */
internal suspend fun ByteStream.readFully(buffer: ByteArray, allowEof: Boolean, name: String): Boolean {
    var offset = 0
    while (offset < buffer.size) {
        // A negative count is treated as end of stream. A zero count yields so other coroutines
        // can run before the read is retried.
        val read = read(buffer, offset, buffer.size - offset)
        if (read < 0) {
            if (allowEof && offset == 0) {
                return false
            }
            throw IOException("Unexpected EOF in $name")
        }
        if (read == 0) {
            yield()
            continue
        }
        offset += read
    }
    return true
}

/**
 * Big-endian, highest byte first: 0x01020304 becomes [1, 2, 3, 4].
 */
private fun Int.toBytes(): ByteArray = byteArrayOf(
    (this ushr 24).toByte(),
    (this ushr 16).toByte(),
    (this ushr 8).toByte(),
    this.toByte(),
)

/**
 * Masking each byte with 0xff stops sign extension, and building a Long keeps values above
 * Int.MAX_VALUE positive: [0xFF, 0, 0, 0] gives 4278190080.
 */
private fun ByteArray.toLong(): Long =
    ((this[0].toLong() and 0xff) shl 24) or
        ((this[1].toLong() and 0xff) shl 16) or
        ((this[2].toLong() and 0xff) shl 8) or
        (this[3].toLong() and 0xff)

internal fun Int.intToBytes(): ByteArray = toBytes()

internal fun ByteArray.bytesToLong(): Long = toLong()
