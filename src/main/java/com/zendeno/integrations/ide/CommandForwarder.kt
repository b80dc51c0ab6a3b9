/*
 * Passes a command to a waiting coroutine by storing it in the shared reference and then
 * signalling the channel.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.DataCommand
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel

internal class CommandForwarder(
    private val result: AtomicReference<DataCommand?>,
    private val channel: Channel<Unit>,
) : suspend (DataCommand) -> Unit {
    override suspend fun invoke(command: DataCommand) {
        // Stored before the send, so a receiver woken by the signal finds the command already set.
        result.set(command)
        channel.send(Unit)
    }

    /** Ends the wait for a command that will not come. */
    fun close() {
        channel.close()
    }
}
