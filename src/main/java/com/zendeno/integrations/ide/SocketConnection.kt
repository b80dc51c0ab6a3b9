/*
 * Connection backed by a socket. Java's Socket.isConnected stays true after close once the socket
 * has connected.
 */
package com.zendeno.integrations.ide

import java.io.IOException
import java.net.Socket

class SocketConnection(val socket: Socket): Connection {
    override fun isConnected(): Boolean = socket.isConnected

    @Throws(IOException::class)
    override suspend fun close() {
        socket.close()
    }
}
