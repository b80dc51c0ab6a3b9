/*
 * Value that pairs a command's argument list with an environment map.
 */
package com.zendeno.integrations.ide

data class WindowsBatchLaunch(
    val command: List<String>,
    val environment: Map<String, String>
)
