package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The IDE asks ZendeNo to answer with frontend diagnostics.
 */
@Serializable
@SerialName("testMode")
class TestModeCommand : Command()
