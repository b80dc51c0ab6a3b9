/*
 * Adapts a Ktor socket and its read and write channels to ByteStream, passing reads, writes and
 * flushes straight to the channels. Closing shuts the socket, then the selector if this connection
 * owns it, and finally cancels both channels.
 */
package com.zendeno.integrations.ide

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.isClosed
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException

internal class KtorSocketConnection(
    private val socket: Socket,
    private val selector: SelectorManager,
    private val input: ByteReadChannel,
    private val output: ByteWriteChannel,
    private var ownsSelector: Boolean
) : ByteStream {

    /**
     * After this call, close also shuts the selector.
     */
    fun takeSelectorOwnership() {
        ownsSelector = true
    }

    override suspend fun read(b: ByteArray, off: Int, len: Int) = input.readAvailable(b, off, len)

    override suspend fun write(b: ByteArray, off: Int, len: Int) {
        // writeFully takes a start index and an end index, so the end is off + len.
        output.writeFully(b, off, off + len)
    }

    override suspend fun flush() {
        output.flush()
    }

    override val isOpen get() = !socket.isClosed

    override suspend fun close() {
        try {
            try {
                socket.close()
            } finally {
                if (ownsSelector) {
                    selector.close()
                }
            }
        } finally {
            // The channels are cancelled even when a close above throws, which ends any read or
            // write still suspended on them.
            val e = CancellationException("Connection closed")
            output.cancel(e)
            input.cancel(e)
        }
    }
}
