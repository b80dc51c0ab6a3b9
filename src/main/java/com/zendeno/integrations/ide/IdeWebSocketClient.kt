/*
 * Connects to a local UI over a WebSocket on a given port and bridges it to two message channels.
 * open starts a receiver coroutine that connects with retries, then launches a sender over the
 * session. The receiver turns each binary or text frame into a Message of its bytes on incoming.
 * When the frame loop ends or fails, incoming and the HTTP client are closed and onClose runs
 * before any caught error is rethrown. connect records the client and session in the shared
 * fields.
 */
package com.zendeno.integrations.ide

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.util.concurrent.CancellationException
import com.zendeno.integrations.createHttpClient
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IdeWebSocketClient {
    internal val outgoing = Channel<Message>()
    internal val incoming = Channel<Message>()
    internal var client: HttpClient? = null
    internal var session: DefaultClientWebSocketSession? = null
    internal var receiverJob: Job? = null

    fun open(
        port: Int,
        scope: CoroutineScope,
        onError: (String, Throwable?) -> Unit,
        onClose: () -> Unit,
    ): ChannelTransport {
        receiverJob =
            scope.launch(CoroutineName("IDE websocket receiver")) {
                var throwable: Throwable? = null
                try {
                    // A null session means every attempt failed and onError was already called;
                    // returning still runs the finally block, so onClose fires on this path too.
                    val webSocketSession = connect(port, onError) ?: return@launch
                    scope.launch(
                        CoroutineName("IDE websocket sender"),
                        block = SessionSender(this@IdeWebSocketClient, webSocketSession),
                    )
                    for (frame in webSocketSession.incoming) {
                        when (frame) {
                            is Frame.Binary -> incoming.send(Message(frame.data))
                            is Frame.Text -> incoming.send(Message(frame.readBytes()))
                            else -> { // Ignore non-binary, non-text frames.
                            }
                        }
                    }
                } catch (cause: Throwable) {
                    throwable = cause
                } finally {
                    // Closing incoming first lets readers see the end of the stream; client can
                    // still be null if creating the HTTP client threw.
                    incoming.close()
                    client?.close()
                    onClose()
                }
                // Rethrown only after cleanup, so the job still fails with the original cause,
                // cancellation included.
                throwable?.let { cause -> throw cause }
            }
        // Returned at once, before any connection exists; messages flow only after connect
        // succeeds in the receiver.
        return ChannelConnection(this, outgoing, incoming)
    }

    internal suspend fun connect(port: Int, onError: (String, Throwable?) -> Unit):
        DefaultClientWebSocketSession? {
        // The client is stored before the first attempt so the receiver's finally block can close
        // it even when all attempts fail.
        val httpClient = createHttpClient { installWebSockets { configurePing() } }.also { client = it }
        var lastError: Throwable? = null
        repeat(MAX_ATTEMPTS) {
            try {
                return httpClient
                    .webSocketSession(urlString = "ws://localhost:$port/socket") {
                        addProtocolHeader(this)
                    }
                    .also { createdSession -> session = createdSession }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops retrying instead of counting
                // as a failed attempt.
                throw cause
            } catch (cause: Exception) {
                lastError = cause
                // Pause before the next attempt, but not after the last one.
                if (it + 1 < MAX_ATTEMPTS) withContext(Dispatchers.Default, DelayRetry())
            }
        }
        onError("Could not connect to the ZendeNo UI", lastError)
        return null
    }

    private fun HttpClientConfig<*>.installWebSockets(block: WebSockets.Config.() -> Unit) {
        install(WebSockets, block)
    }

    private fun WebSockets.Config.configurePing() {
        // Pings are sent at an interval equal to the config's timeout.
        pingIntervalMillis = timeout.inWholeMilliseconds
    }

    private companion object {
        /**
         * Sends IDE_NAME as the requested subprotocol on every connection attempt.
         */
        private val addProtocolHeader: HttpRequestBuilder.() -> Unit = {
            headers.append(HttpHeaders.SecWebSocketProtocol, IDE_NAME)
        }

        private const val MAX_ATTEMPTS = 100
        private const val RETRY_DELAY_MILLIS = 500L
    }
}
