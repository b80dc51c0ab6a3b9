package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The native handle of ZendeNo's window for the session.
 */
@Serializable
@SerialName("windowHandle")
class WindowHandleCommand(@Serialize val windowHandle: Long = 0) : Command()
