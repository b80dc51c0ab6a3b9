package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo asks the IDE to bring its window to the front.
 */
@Serializable
@SerialName("showIde")
class ShowIDECommand : Command()
