package com.zendeno.integrations.commands

import kotlinx.serialization.Serializable

/**
 * A message exchanged between the IDE and ZendeNo.
 * The [sessionId] identifies the IDE session a command belongs to.
 */
@Serializable
sealed class Command {
    @Serialize
    var sessionId: String = ""
        internal set
}

/**
 * Marks the commands that bring ZendeNo's window to the front of the session they name.
 */
interface NeedsWindowActivation

/**
 * A command that makes ZendeNo open a profiling session.
 */
@Serializable
sealed class AbstractProfilingCommand : Command(), NeedsWindowActivation {
    @Serialize
    var newWindow: Boolean = false
        internal set
}
