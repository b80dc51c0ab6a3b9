/*
 * Checks how ZendeNoLocator finds the executable from a properties file in the app directory and
 * from a node of the user Preferences. It also checks its helpers for search paths, Java homes,
 * argument splitting and executable names. Before each test, the user's own preference node is
 * exported and removed; afterwards it is imported back, and the properties file is deleted.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.getAppDirectory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ZendeNoLocatorTest {
    @TempDir
    lateinit var dir: Path

    private lateinit var preferences: Preferences
    /**
     * Holds the exported subtree of the user's node, or null when no node existed.
     */
    private var userPreferences: ByteArray? = null
    private val propertiesFile = File(getAppDirectory().toString(), ZendeNoLocator.PROPERTIES_FILE)

    @BeforeEach
    fun keepUserPreferencesAside() {
        // exportSubtree writes XML that importPreferences in cleanUp reads back.
        if (Preferences.userRoot().nodeExists(ZendeNoLocator.INSTALLATION_PATH)) {
            val node = Preferences.userRoot().node(ZendeNoLocator.INSTALLATION_PATH)
            userPreferences = ByteArrayOutputStream().also { node.exportSubtree(it) }.toByteArray()
            node.removeNode()
        }
        preferences = Preferences.userRoot().node(ZendeNoLocator.INSTALLATION_PATH)
    }

    @AfterEach
    fun cleanUp() {
        preferences.removeNode()
        userPreferences?.let { Preferences.importPreferences(ByteArrayInputStream(it)) }
        // flush writes the removal and the import to the backing store.
        Preferences.userRoot().flush()
        propertiesFile.delete()
    }

    @Test
    fun propertiesFileAndPreferencesSelectTheExecutable() = runBlocking {
        // With neither source set, no executable is found.
        assertNull(ZendeNoLocator.getZendeNoExecutable())

        ZendeNoLocator.setZendeNoExecutable("/from/properties/zendeno")
        assertEquals("/from/properties/zendeno", ZendeNoLocator.getZendeNoExecutable())

        // A preference on its own does not override the properties file.
        preferences.put(ZendeNoLocator.EXECUTABLE_NAME_KEY, "/from/preferences/zendeno")
        assertEquals("/from/properties/zendeno", ZendeNoLocator.getZendeNoExecutable())

        // With FORCE_UPDATE set, the preference wins, is copied into the properties under
        // EXECUTABLE_KEY, and the flag is reset to false.
        preferences.putBoolean(ZendeNoLocator.FORCE_UPDATE_KEY, true)
        assertEquals("/from/preferences/zendeno", ZendeNoLocator.getZendeNoExecutable())
        assertFalse(preferences.getBoolean(ZendeNoLocator.FORCE_UPDATE_KEY, true))
        assertEquals("/from/preferences/zendeno", ZendeNoLocator.getProperty(ZendeNoLocator.EXECUTABLE_KEY))

        // An empty value in the properties file does not hide the preference.
        propertiesFile.writeText("${ZendeNoLocator.EXECUTABLE_KEY}=\n")
        assertEquals("/from/preferences/zendeno", ZendeNoLocator.getZendeNoExecutable())
        // substringBeforeLast returns the whole string when /preferences is absent, so this
        // accepts /from as the parent, or a parent that ends in /preferences under /from.
        assertEquals("/from", ZendeNoLocator.getZendeNoInstallDirectory().parent.toString().substringBeforeLast("/preferences"))
    }

    @Test
    fun searchPathsJavaHomeAndArguments() {
        // The lambda supplies environment variables. Here /opt comes first, then the PATH entries,
        // with the empty entry dropped and the quotes removed.
        assertEquals(listOf("/opt", "/usr/bin", "/x y"), ZendeNoLocator.collectSearchPaths(false, false) {
            if (it == "PATH") "/usr/bin::\"/x y\"" else null
        })
        // With the second flag set, the paths are /Applications and the Applications folder under
        // HOME.
        assertEquals(listOf("/Applications", "/Users/me/Applications"), ZendeNoLocator.collectSearchPaths(false, true) {
            if (it == "HOME") "/Users/me" else null
        })
        val windowsEnv = mapOf("PROGRAMFILES" to "C:\\Program Files", "LOCALAPPDATA" to "L", "PATH" to "C:\\a; C:\\b")
        // With the first flag set, the paths are PROGRAMFILES, LOCALAPPDATA plus /Programs, then
        // PATH split on ';' with spaces trimmed.
        assertEquals(listOf("C:\\Program Files", "L/Programs", "C:\\a", "C:\\b"), ZendeNoLocator.collectSearchPaths(true, false, windowsEnv::get))

        // A Java home needs bin/java. An empty directory fails, a bin directory alone fails, and
        // an empty path fails too.
        assertFalse(ZendeNoLocator.isJavaHome(dir.toString()))
        File(dir.toFile(), "bin").mkdirs()
        assertFalse(ZendeNoLocator.isJavaHome(dir.toString()))
        File(dir.toFile(), "bin/java").writeText("")
        assertTrue(ZendeNoLocator.isJavaHome(dir.toString()))
        assertFalse(ZendeNoLocator.isJavaHome(""))

        val arguments = ArrayList<String>()
        // Runs of spaces separate arguments, while double quotes group "b c" and are dropped.
        ZendeNoLocator.splitArguments(arguments, "-a  \"b c\" d")
        assertEquals(listOf("-a", "b c", "d"), arguments)
        assertEquals("zendeno.exe", ZendeNoLocator.chooseExecutableName(true, false))
        assertEquals("ZendeNo.app", ZendeNoLocator.chooseExecutableName(false, true))
        // The install path is the directory that holds the executable.
        assertEquals("/opt/z/bin", ZendeNoLocator.getZendeNoInstallPath("/opt/z/bin/zendeno"))
    }
}
