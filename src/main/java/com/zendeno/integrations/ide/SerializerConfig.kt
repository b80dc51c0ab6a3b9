/*
 * Groups a protocol version, writable across threads through @Volatile, with two class references.
 */
package com.zendeno.integrations.ide

data class SerializerConfig(
    @Volatile var protocolVersion: Int,
    val methodDescClass: Class<*>,
    val classDescClass: Class<*>,
)
