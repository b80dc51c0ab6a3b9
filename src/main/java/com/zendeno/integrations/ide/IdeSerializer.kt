package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import kotlinx.coroutines.CoroutineScope

/**
 * One connection's encoding of the IDE protocol, with the handshake that opens it.
 */
interface IdeSerializer {
    /**
     * The defaults describe the legacy socket transport: ready at once and not a web socket. Other
     * transports override them.
     */
    val connectionType: TransportType
        get() = TransportType.LEGACY_SOCKET

    fun isReady(): Boolean = true

    /**
     * No default here, so every implementation must state whether it runs asynchronously.
     */
    fun isAsync(): Boolean

    fun isWebSocket(): Boolean = false

    /** The arguments that tell ZendeNo how to reach the IDE on [portNumber]. */
    fun buildArguments(portNumber: Int): List<String>

    /** The IDE's side of the handshake: opens the connection and sends [caps]. */
    suspend fun connect(
        caps: Capabilities,
        port: Int,
        scope: CoroutineScope,
        onErrorReported: (String, Throwable) -> Unit,
        onClosed: () -> Unit
    ): Connection?

    /** ZendeNo's side of the handshake on an open [connection]: returns the IDE's capabilities. */
    suspend fun initCapabilities(connection: Connection): Capabilities?

    fun sendCommand(command: Command)

    /** The next command, or null when the connection has ended. */
    suspend fun readCommand(): Command?

    /** Makes the descriptors with these ids go whole again. */
    fun invalidateIds(ids: Collection<Long>)
}
