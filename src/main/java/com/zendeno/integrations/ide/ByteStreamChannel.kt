/*
 * Declares a connection that exchanges whole byte arrays through suspending writes and reads.
 */
package com.zendeno.integrations.ide

interface ByteStreamChannel : Connection {
    suspend fun write(bytes: ByteArray)

    suspend fun read(): ByteArray?
}
