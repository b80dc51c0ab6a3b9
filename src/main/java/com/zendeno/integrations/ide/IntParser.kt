/*
 * Parses a nullable string to Int, giving null for null input or for text that toInt rejects.
 */
package com.zendeno.integrations.ide

private fun parseIntOrNull(s: String?): Int? {
    return try {
        s?.toInt()
    } catch (_: NumberFormatException) {
        null
    }
}

fun String?.tryParseInt(): Int? = parseIntOrNull(this)
