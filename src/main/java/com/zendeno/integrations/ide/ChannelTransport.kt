/*
 * Adapts a pair of coroutine channels to a byte stream by wrapping each array in a Message. read
 * returns null once the receive channel is closed or failed.
 */
package com.zendeno.integrations.ide

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

abstract class ChannelTransport(
    val sendChannel: SendChannel<Message>,
    val receiveChannel: ReceiveChannel<Message>,
) : ByteStreamChannel {
    override suspend fun write(bytes: ByteArray) {
        sendChannel.send(Message(bytes))
    }

    override suspend fun read(): ByteArray? {
        return receiveChannel.receiveCatching().getOrNull()?.data
    }
}
