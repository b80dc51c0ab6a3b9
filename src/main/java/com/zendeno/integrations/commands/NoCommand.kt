package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A command that implies that no specific
 * command needs to be executed.
 */
@Serializable
@SerialName("none")
internal class NoCommand : Command()
