package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The IDE's answer to a [ProfiledPackagesRequestCommand] with the same [requestId].
 */
@Serializable
@SerialName("profiledPackagesResponse")
class ProfiledPackagesResponseCommand(
    @Serialize val requestId: Int = 0,
    @Serialize val packages: ArrayList<String> = ArrayList()
) : Command()
