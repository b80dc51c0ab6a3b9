/*
 * Checks how ZendeNoConfig reads the release file that sits above the executable's bin directory,
 * and how createSerializer turns that configuration into a transport type and launch arguments.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.createSerializer
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ZendeNoConfigTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes an empty executable under bin and the release file one level up. Passing null deletes
     * the release file so that content from an earlier call does not carry over.
     */
    private fun install(release: String?): ZendeNoConfig {
        val bin = File(dir.toFile(), "bin").apply { mkdirs() }
        val executable = File(bin, "zendeno").apply { writeText("") }
        val releaseFile = File(dir.toFile(), "release")
        if (release == null) releaseFile.delete() else releaseFile.writeText(release)
        return ZendeNoConfig(executable.path)
    }

    @Test
    fun releaseFileChoosesTheTransport() {
        val framed = install("zendenoVersion=15.0\nideProtocolVersion=101\n")
        assertFalse(framed.isLegacy)
        assertEquals(101, framed.protocolVersion)
        assertEquals(TransportType.FRAMED_SOCKET, createSerializer(framed).connectionType)
        // For port 4711, the arguments are the -ide flag, the port, then protocol versions 101 and
        // 100.
        assertEquals(listOf("-ide", "4711", "101", "100"), createSerializer(framed).buildArguments(4711))

        // Version 14.9 without a protocol version reads as protocol 100 and selects the WebSocket
        // transport.
        val webSocket = install("zendenoVersion=14.9\n")
        assertFalse(webSocket.isLegacy)
        assertEquals(100, webSocket.protocolVersion)
        assertEquals(TransportType.WEBSOCKET, createSerializer(webSocket).connectionType)

        // 14.8_2 counts as legacy even with ideProtocolVersion=101, and 13.1 does too.
        val legacy = install("zendenoVersion=14.8_2\nideProtocolVersion=101\n")
        assertTrue(legacy.isLegacy)
        assertEquals(TransportType.LEGACY_SOCKET, createSerializer(legacy).connectionType)
        assertTrue(install("zendenoVersion=13.1\n").isLegacy)
        // properties exposes the raw values, but a protocol version of 99 reads as 100.
        assertEquals(mapOf("ideProtocolVersion" to "99"), install("ideProtocolVersion=99").properties)
        assertEquals(100, install("ideProtocolVersion=99").protocolVersion)

        // The zendeno.useKryo system property forces the legacy socket even for a framed release,
        // and finally clears it so that other tests see the default.
        System.setProperty("zendeno.useKryo", "true")
        try {
            assertEquals(TransportType.LEGACY_SOCKET, createSerializer(framed).connectionType)
        } finally {
            System.clearProperty("zendeno.useKryo")
        }
    }

    @Test
    fun noReleaseFileMeansNoProperties() {
        val config = install(null)
        assertTrue(config.properties.isEmpty())
        assertTrue(config.isLegacy)
        // resolveInstallDir returns the directory that holds the executable.
        assertEquals(File(dir.toFile(), "bin").path, config.resolveInstallDir(File(dir.toFile(), "bin/zendeno").path).toString())
    }
}
