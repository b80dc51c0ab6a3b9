/*
 * A retry step that suspends the caller for 500 milliseconds and ignores the given scope.
 */
package com.zendeno.integrations.ide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayRetry : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(500)
    }
}
