package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo switched the session from live data to a snapshot.
 */
@Serializable
@SerialName("switchToSnapshot")
class SwitchToSnapshotCommand : Command()
