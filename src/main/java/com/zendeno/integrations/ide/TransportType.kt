/*
 * Names three transport kinds: legacy socket, websocket and framed socket.
 */
package com.zendeno.integrations.ide

enum class TransportType {
    LEGACY_SOCKET,
    WEBSOCKET,
    FRAMED_SOCKET
}
