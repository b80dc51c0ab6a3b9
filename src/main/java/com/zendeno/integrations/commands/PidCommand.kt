package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The process id of ZendeNo, used to activate its window.
 */
@Serializable
@SerialName("pid")
class PidCommand(@Serialize val pid: Int = 0) : Command()
