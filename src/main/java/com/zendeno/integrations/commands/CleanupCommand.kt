package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo asks the IDE to run its pending cleanup actions.
 */
@Serializable
@SerialName("cleanup")
class CleanupCommand : Command()
