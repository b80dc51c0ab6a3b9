package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An error message that ZendeNo shows in the window of the session.
 */
@Serializable
@SerialName("showError")
class ShowErrorCommand(@Serialize val message: String = "") : Command(), NeedsWindowActivation {
    constructor(message: String, sessionId: String) : this(message) {
        this.sessionId = sessionId
    }
}
