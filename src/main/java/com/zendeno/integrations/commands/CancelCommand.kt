package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo cancelled the session: the IDE stops what it started for it.
 */
@Serializable
@SerialName("cancel")
class CancelCommand : Command()
