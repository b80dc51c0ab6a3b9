package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What goes over the IDE connection: the handshake's [InitData] and [Capabilities], then [CommandData].
 */
@Serializable
sealed class SerializationData {
    /** Large payloads are sent as protobuf instead of JSON. */
    open val isLarge: Boolean
        get() = false
}

/**
 * The protocol version the sender chose, 0 if none fits.
 */
@Serializable
@SerialName("init")
class InitData(@Serialize val protocolVersion: Int = 0) : SerializationData()

/**
 * What the IDE can do for ZendeNo.
 */
@Serializable
@SerialName("capabilities")
data class Capabilities(
    @Serialize val idePid: Int = 0,
    @Serialize val navigation: Boolean = false,
    @Serialize val bytecodeNavigation: Boolean = false,
    @Serialize val data: Boolean = false,
    @Serialize val profiledPackages: Boolean = false
) : SerializationData()

/**
 * A [Command] on its way.
 */
@Serializable
@SerialName("command")
class CommandData(@Serialize val command: Command = NoCommand()) : SerializationData() {
    override val isLarge: Boolean
        get() = command is DataCommand
}
