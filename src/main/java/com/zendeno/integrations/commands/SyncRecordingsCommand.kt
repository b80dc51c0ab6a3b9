package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo asks the IDE to synchronize its recording settings.
 */
@Serializable
@SerialName("syncRecordings")
class SyncRecordingsCommand : Command()
