/*
 * Sends each message from the client's outgoing channel to the session as a single final binary
 * frame, and finishes once that channel is closed.
 */
package com.zendeno.integrations.ide

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

internal class SessionSender(
    private val client: IdeWebSocketClient,
    private val session: DefaultClientWebSocketSession
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = client.outgoing.consumeEach {
        val frame = Frame.Binary(fin = true, data = it.data)
        session.send(frame)
    }
}
