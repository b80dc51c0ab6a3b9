package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo's frontend diagnostics, sent in test mode.
 */
@Serializable
@SerialName("frontendDiagnostics")
class FrontendDiagnosticsResponseCommand : Command()
