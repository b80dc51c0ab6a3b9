/*
 * Exposes an IdeWebSocketClient's channels as a ChannelTransport, with connection state and
 * shutdown taken from the client's session and jobs.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.ide.IdeEnvironment.logSink
import kotlinx.coroutines.channels.Channel

internal class ChannelConnection(
    private val client: IdeWebSocketClient,
    outgoingMessages: Channel<Message>,
    incomingMessages: Channel<Message>
) : ChannelTransport(outgoingMessages, incomingMessages) {
    /**
     * closeReason stays active until the session ends, and a missing session counts as
     * disconnected.
     */
    override fun isConnected(): Boolean = client.session?.closeReason?.isActive ?: false

    override suspend fun close() {
        logSink(::closingMessage)

        client.receiverJob?.cancel()
        client.client?.close()

        // Waits for the cancelled receiver to finish before its channels are closed.
        client.receiverJob?.join()

        client.outgoing.close()
        client.incoming.close()
    }

    private fun closingMessage(): String = "Closing WebSocket session"
}
