/*
 * Suspending callable that passes its stored command, cast to DataCommand, to the supplied
 * function when invoked.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import kotlinx.coroutines.CoroutineScope

internal class CommandRunner(
    private val function: suspend (DataCommand) -> Unit,
    private val command: Command,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any other Command subtype fails here with ClassCastException before the function runs.
        function(command as DataCommand)
    }
}
