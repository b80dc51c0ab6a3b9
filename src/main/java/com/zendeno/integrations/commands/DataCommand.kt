package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo's answer to the [DataRequestCommand] with the same [requestId]: the requested methods' descriptors.
 */
@Serializable
@SerialName("data")
class DataCommand(
    @Serialize val requestId: Int = 0,
    @Serialize val methodDescriptors: ArrayList<MethodDescriptor> = ArrayList()
) : Command()
