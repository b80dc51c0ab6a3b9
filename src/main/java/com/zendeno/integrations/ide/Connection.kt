/*
 * Contract for a link that reports its connection state and can close, possibly with an
 * IOException.
 */
package com.zendeno.integrations.ide

import java.io.IOException

interface Connection {
    fun isConnected(): Boolean

    @Throws(IOException::class)
    suspend fun close()
}
