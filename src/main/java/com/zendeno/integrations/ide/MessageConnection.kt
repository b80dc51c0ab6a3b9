/*
 * Frames messages over a byte stream: a write sends a length header and then the payload, and a
 * read takes a four-byte header, checks the size and reads exactly that many bytes. Separate send
 * and receive mutexes keep concurrent writers, or concurrent readers, from interleaving frames. A
 * stream failure inside a frame closes the connection before the error is rethrown.
 */
package com.zendeno.integrations.ide

import java.io.IOException
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MessageConnection(
    private val stream: ByteStream,
    private val maxMessageSize: Int = MAX_MESSAGE_SIZE
) : ByteStreamChannel {
    private val sendMutex = Mutex()
    private val receiveMutex = Mutex()
    private val closed = atomic(false)

    init {
        require(maxMessageSize > 0) { "Maximum message size must be positive" }
    }

    override suspend fun write(data: ByteArray) {
        // Checked before locking and outside runCatching, so an oversized outgoing message fails
        // without closing the connection.
        if (data.size > maxMessageSize) {
            throw IOException("Message size ${data.size} exceeds the maximum of $maxMessageSize bytes")
        }
        sendMutex.withLock {
            check(!closed.value) { "Connection is closed" }
            runCatching {
                val header = data.size.intToBytes()
                stream.write(header, 0, header.size)
                stream.write(data, 0, data.size)
                stream.flush()
            }.getOrElse { cause ->
                closeQuietly()
                throw cause
            }
        }
    }

    override suspend fun read(): ByteArray? {
        // Hold the receive lock across the header and payload reads so frames do not interleave.
        return receiveMutex.withLock {
            runCatching {
                val header = ByteArray(4)
                if (!stream.readFully(header, true, "frame header")) {
                    closeQuietly()
                    return@runCatching null
                }
                val size = header.bytesToLong()
                // Unlike the write-side limit, an oversized incoming frame throws inside
                // runCatching and so closes the connection.
                if (size > maxMessageSize) {
                    throw IOException("Frame size $size exceeds the maximum of $maxMessageSize bytes")
                }
                val data = ByteArray(size.toInt())
                stream.readFully(data, false, "frame payload: expected $size bytes")
                data
            }.getOrElse { cause ->
                closeQuietly()
                throw cause
            }
        }
    }

    override fun isConnected(): Boolean = !closed.value && stream.isOpen

    override suspend fun close() {
        // Only the first caller flips the flag and closes the stream; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            stream.close()
        }
    }

    private suspend fun closeQuietly() {
        // NonCancellable lets the close finish in a cancelled coroutine, and runCatching drops
        // close errors so the original cause is rethrown.
        withContext(NonCancellable) {
            runCatching { close() }
        }
    }
}
