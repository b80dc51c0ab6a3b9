/*
 * Wraps one byte array as the unit sent through transport channels.
 */
package com.zendeno.integrations.ide

class Message(
    val data: ByteArray,
)
