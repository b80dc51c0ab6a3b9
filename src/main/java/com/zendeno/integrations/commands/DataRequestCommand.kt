package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The IDE asks ZendeNo for the descriptors of [methods], each given as `class.name#method(signature)`.
 * ZendeNo answers with a [DataCommand] of the same [requestId].
 */
@Serializable
@SerialName("dataRequest")
class DataRequestCommand(
    @Serialize val requestId: Int = 0,
    @Serialize val methods: ArrayList<String> = ArrayList()
) : Command()
