/*
 * Checks three platform helpers on fixed inputs passed in directly: cache directory resolution
 * from an environment lookup, the Windows batch launch built by IdeEnvironment, and finding a
 * running macOS app's PID in ps output.
 */
package com.zendeno.integrations

import com.zendeno.integrations.ide.IdeEnvironment
import com.zendeno.integrations.ide.ProfilerConnection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlatformTest {
    @Test
    fun cacheDirHonoursTheOverrideThenThePlatformBase() {
        val env = mapOf("ZENDENO_CACHE_DIR" to "/custom", "LOCALAPPDATA" to "C:/Local", "HOME" to "/home/me", "XDG_CACHE_HOME" to "/xdg")
        assertEquals("/custom", resolveCacheDir(false, false, env::get).toString())
        val noOverride = env - "ZENDENO_CACHE_DIR"
        // Without the override, the first flag selects LOCALAPPDATA and the second selects
        // HOME/Library/Caches, each with zendeno appended.
        assertEquals("C:/Local/zendeno", resolveCacheDir(true, false, noOverride::get).toString())
        assertEquals("/home/me/Library/Caches/zendeno", resolveCacheDir(false, true, noOverride::get).toString())
        assertEquals("/xdg/zendeno", resolveCacheDir(false, false, noOverride::get).toString())
        // A blank XDG_CACHE_HOME counts as unset, so HOME/.cache is used.
        val blankXdg = noOverride + ("XDG_CACHE_HOME" to " ")
        assertEquals("/home/me/.cache/zendeno", resolveCacheDir(false, false, blankXdg::get).toString())
        assertEquals("./zendeno", resolveCacheDir(false, false) { null }.toString())
    }

    @Test
    fun windowsBatchLaunchPassesValuesThroughTheEnvironment() {
        val launch = IdeEnvironment.buildCommand("C:\\ZendeNo\\bin\\zendeno.cmd", listOf("-ide", "a b&c"))
        // The executable and the arguments appear only as environment variables referenced from
        // the cmd.exe line.
        assertEquals(listOf("cmd.exe", "/d", "/v:off", "/s", "/c",
            "\"\"%ZENDENO_IDE_EXECUTABLE%\" \"%ZENDENO_IDE_ARGUMENT_0%\" \"%ZENDENO_IDE_ARGUMENT_1%\"\""), launch.command)
        assertEquals(mapOf("ZENDENO_IDE_EXECUTABLE" to "C:\\ZendeNo\\bin\\zendeno.cmd",
            "ZENDENO_IDE_ARGUMENT_0" to "-ide", "ZENDENO_IDE_ARGUMENT_1" to "a b&c"), launch.environment)
        // A quote in an argument or a line break in the executable is rejected.
        assertThrows<IllegalArgumentException> { IdeEnvironment.buildCommand("zendeno.cmd", listOf("a\"b")) }
        assertThrows<IllegalArgumentException> { IdeEnvironment.buildCommand("zendeno\n.cmd", emptyList()) }
    }

    @Test
    fun runningMacAppIsFoundInTheProcessList() {
        val ps = """
              PID COMM
              101 /usr/sbin/cfprefsd
              202 /Applications/ZendeNo.app/Contents/MacOS/zendeno
        """.trimIndent()
        // Returns the PID of the line whose command path lies under the app path, or null when
        // none does.
        assertEquals("202", ProfilerConnection.findAppPidInList("/Applications/ZendeNo.app/", ps))
        assertNull(ProfilerConnection.findAppPidInList("/Applications/Other.app", ps))
    }
}
