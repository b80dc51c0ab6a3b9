package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo asks for the packages of the session's projects.
 */
@Serializable
@SerialName("profiledPackagesRequest")
class ProfiledPackagesRequestCommand(@Serialize val requestId: Int = 0) : Command()
