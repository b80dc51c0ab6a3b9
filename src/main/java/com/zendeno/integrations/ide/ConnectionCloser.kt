/*
 * Closes the sender's message connection when invoked, returning any exception as a failed Result
 * rather than throwing it.
 */
package com.zendeno.integrations.ide

import kotlinx.coroutines.CoroutineScope

internal class ConnectionCloser(private val sender: IdeSerializationSender) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        sender.messageConnection.close()
    }
}
