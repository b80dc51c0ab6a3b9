package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo opened an HPROF heap dump as a new session.
 */
@Serializable
@SerialName("createHprofSession")
class CreateHprofSessionCommand : Command()
