/*
 * Wraps `connect` as a suspending function object that takes a port number and returns a
 * `Connection`.
 */
package com.zendeno.integrations.ide

internal object PortConnector : suspend (Int) -> Connection {
    override suspend fun invoke(port: Int): Connection = connect(port)
}
