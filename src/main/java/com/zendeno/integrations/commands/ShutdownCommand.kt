package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo is shutting down and closes the connection.
 */
@Serializable
@SerialName("shutdown")
class ShutdownCommand : Command()
