/*
 * Suspending callable that either clears the profiler's connection queue or resets the profiler
 * with the current connection.
 */
package com.zendeno.integrations.ide

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ProcessCleanup(
    private val connection: AtomicReference<Connection?>,
    private val profiler: ProfilerConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The reference is read once, so the check and the reset act on the same value even if
        // another thread swaps it.
        val current = connection.get()
        when {
            current == null -> profiler.clearConnectionQueue()
            else -> profiler.resetConnection(current)
        }
    }
}
