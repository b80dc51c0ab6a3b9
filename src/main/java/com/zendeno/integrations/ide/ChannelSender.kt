/*
 * Suspending callable that pushes one Unit signal into the profiler's connection queue and always
 * reports true.
 */
package com.zendeno.integrations.ide

import kotlinx.coroutines.CoroutineScope

internal class ChannelSender(
    private val profiler: ProfilerConnection,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        profiler.connectionQueue.send(Unit)
        return true
    }
}
