package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo has connected to the profiled JVM of the session.
 */
@Serializable
@SerialName("connected")
class ConnectedCommand : Command()
