package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo has disconnected from the profiled JVM of the session.
 */
@Serializable
@SerialName("disconnected")
class DisconnectedCommand : Command()
