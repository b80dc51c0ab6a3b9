/*
 * Declares a suspending contract for reading, writing, flushing and closing a byte stream.
 */
package com.zendeno.integrations.ide

interface ByteStream {
    suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int
    suspend fun write(buffer: ByteArray, offset: Int, length: Int)
    suspend fun flush()
    suspend fun close()
    val isOpen: Boolean
}
