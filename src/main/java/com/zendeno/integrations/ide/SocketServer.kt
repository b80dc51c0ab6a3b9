package com.zendeno.integrations.ide

/**
 * A serializer whose IDE side listens on a server socket for ZendeNo to connect.
 */
interface SocketServer {
    fun isMultiplexed(): Boolean
}
