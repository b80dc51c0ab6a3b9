package com.zendeno.integrations.ide

import java.io.IOException

interface Connection {
    val isConnected: Boolean

    @Throws(IOException::class)
    suspend fun close()
}
