/*
 * Finds a ZendeNo executable and its install directory, and keeps the chosen path in a key=value
 * properties file found by walking up from the app directory. getZendeNoExecutable uses the
 * override provider if one is set. Otherwise it reads the stored path, reconciles it with the
 * platform preference store in selectExecutable, and writes back any changed choice.
 * findZendeNoExecutable searches platform roots, PATH entries and all their ancestors for an
 * installed binary or app bundle. The remaining helpers detect the OS, check Java homes and split
 * quoted argument strings.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.exists
import com.zendeno.integrations.getAppDirectory
import com.zendeno.integrations.getPreferenceBoolean
import com.zendeno.integrations.getPreferenceString
import com.zendeno.integrations.getenv
import com.zendeno.integrations.isDirectory
import com.zendeno.integrations.isMac
import com.zendeno.integrations.isRegularFile
import com.zendeno.integrations.readLines
import com.zendeno.integrations.setPreferenceBoolean
import com.zendeno.integrations.writeText
import java.io.IOException
import kotlinx.io.files.Path

object ZendeNoLocator {

    const val PROPERTIES_FILE = "zendeno.properties"
    const val EXECUTABLE_KEY = "zendenoExecutable"
    const val TIMESTAMP_KEY = "timestamp"

    const val INSTALLATION_PATH = "/com/zendeno/installation"
    const val FORCE_UPDATE_KEY = "forceUpdate"
    const val EXECUTABLE_NAME_KEY = "executable"

    /**
     * Volatile so that a provider set on one thread is seen by readers on others.
     * getZendeNoExecutable copies it into a local before the null check, so a concurrent reset
     * cannot change it between the check and the call.
     */
    @Volatile
    private var executableProvider: (() -> String?)? = null

    /**
     * Overrides how the executable path is resolved.
     * Pass null to restore the default lookup.
     */
    @JvmStatic
    fun setExecutableProvider(provider: (() -> String?)?) {
        executableProvider = provider
    }

    @JvmStatic
    fun getProperty(key: String): String? {
        // Null when neither the app directory nor any of its ancestors holds the file.
        val file = findBestPropertiesFile(PROPERTIES_FILE) ?: return null
        return readProperties(file)[key]
    }

    @JvmStatic
    fun setProperty(key: String, value: String) {
        // With no existing file, a new one is created in the app directory. The other entries
        // survive, but comments and blank lines do not, because readProperties drops them before
        // the rewrite.
        val file = findBestPropertiesFile(PROPERTIES_FILE) ?: Path(getAppDirectory(), PROPERTIES_FILE)
        val props = readProperties(file).toMutableMap()
        props[key] = value

        writeProperties(props, file)
    }

    @JvmStatic
    suspend fun getZendeNoExecutable(): String? {
        val provider = executableProvider
        if (provider != null) {
            // The provider's result is returned as is, with no preference lookup and nothing
            // persisted.
            return provider.invoke()
        }

        val executable = getProperty(EXECUTABLE_KEY)

        val selectedPath = selectExecutable(executable)

        // Writes only when the choice changed, so repeated calls don't rewrite the file. Example:
        // stored null, preference "/x/zendeno" gives selected "/x/zendeno", which is then saved.
        if (selectedPath != null && executable != selectedPath) {
            setZendeNoExecutable(selectedPath)
        }

        return selectedPath
    }

    /**
     * Selects a valid ZendeNo executable path, optionally treating the given
     * candidate path as the preferred choice.
     *
     * The decision is driven by:
     *  - `forceUpdate`   → Preferences flag; if set true, it is reset to false and
     *                      the preference value is preferred.
     *  - `preferenceValue` → ${INSTALLATION_PATH}/$EXECUTABLE_NAME_KEY; the executable
     *                      path stored in the platform preference store.
     *  - `candidate`     → the optional path passed to this function; preferred over
     *                      the stored preference unless `forceUpdate` is set.
     *
     * Selection rules (applied in order):
     *  1. forceUpdate = true  + preference non-empty  → preference
     *  2. preference non-empty + candidate non-empty  → candidate
     *  3. preference non-empty + candidate null/empty → preference
     *  4. preference empty     + candidate set        → candidate
     *  5. preference empty     + candidate absent     → null
     */
    @JvmStatic
    private suspend fun selectExecutable(candidate: String?): String? {
        val forceUpdate = getPreferenceBoolean(INSTALLATION_PATH, FORCE_UPDATE_KEY, false)
        // The flag is one-shot: it is cleared even when the preference is empty. In that case rule
        // 4 or 5 applies, and later calls go back to preferring the candidate.
        if(forceUpdate) setPreferenceBoolean(INSTALLATION_PATH, FORCE_UPDATE_KEY, false)
        val preferenceValue = getPreferenceString(INSTALLATION_PATH, EXECUTABLE_NAME_KEY, "")

        return when {
            preferenceValue.isNotEmpty() && forceUpdate                -> preferenceValue
            preferenceValue.isNotEmpty() && !candidate.isNullOrEmpty() -> candidate
            preferenceValue.isNotEmpty() && candidate.isNullOrEmpty()  -> preferenceValue
            preferenceValue.isEmpty()    && !candidate.isNullOrEmpty() -> candidate
            else                                                       -> null
        }
    }

    @JvmStatic
    fun setZendeNoExecutable(executablePath: String) {
        setProperty(EXECUTABLE_KEY, executablePath)
    }

    @JvmStatic
    fun isAlpine(): Boolean {
        // Alpine is recognised only by /etc/alpine-release existing as a regular file.
        return isLinux() && isRegularFile(Path("/etc/alpine-release"))
    }

    @JvmStatic
    fun getZendeNoInstallPath(zendenoExecutable: String): String {
        val path = if(isMacOs()) {
            when {
                // If a "macos" directory sits beside the executable, the executable's own
                // directory is the install path.
                isDirectory(Path(Path(zendenoExecutable).parent!!, "macos")) -> Path(zendenoExecutable).parent
                // Example: "/Apps/ZendeNo.app" gives
                // "/Apps/ZendeNo.app/Contents/Resources/app/bin".
                zendenoExecutable.endsWith(".app") ->
                    // Fallback: try to derive directory from .app bundle
                    Path(zendenoExecutable, "Contents/Resources/app/bin")
                else -> Path(zendenoExecutable).parent?.let {
                    // Only a parent named exactly "macos" is climbed past. For any other parent,
                    // the executable's own directory is used.
                    when(it.name){
                        "macos" -> it
                        else -> null
                    }
                }?.parent?: Path(zendenoExecutable).parent // .../ZendeNo.app/Contents/macos/zendeno -> .../ZendeNo.app/Contents
            }
        } else Path(zendenoExecutable).parent

        // "." when the executable path has no parent.
        return path?.toString() ?: "."
    }

    @JvmStatic
    fun isJavaHome(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val home = Path(path)
        // Each of home, home/bin and bin/java(.exe) must exist. Only existence is checked, not
        // whether java can be run.
        if (!exists(home)) return false
        val bin = Path(home, "bin")
        if (!exists(bin)) return false

        val javaExe = if (isWindows()) "java.exe" else "java"
        return exists(Path(bin, javaExe))
    }

    @JvmStatic
    fun isInstallExecutableName(name: String): Boolean {
        return name == getInstallExecutableName()
    }

    @JvmStatic
    fun findZendeNoExecutable(): String? {
        // Shared across all start directories. Once a climb reaches a directory that was already
        // checked, takeWhile stops, because all of that directory's ancestors were checked too.
        val visited = mutableSetOf<Path>()

        for (startDir in getSearchDirs()) {
            val dirs = generateSequence(Path(startDir)) { it.parent }

            for (dir in dirs.takeWhile { it !in visited }) {
                val executable = if(isMacOs()){
                    Path(dir, "ZendeNo.app")
                }else{
                    // Off macOS, the layout dir/.zendeno16/bin/<name> is expected. For example, on
                    // Linux the "/opt" root gives /opt/.zendeno16/bin/zendeno.
                    Path(Path(dir, ".zendeno16"), "bin").let { Path(it, getInstallExecutableName()) }
                }
                if (exists(executable)) {
                    return executable.toString()
                }
                visited += dir
            }
        }
        return null
    }

    @JvmStatic
    fun isWindows(): Boolean = com.zendeno.integrations.isWindows()

    @JvmStatic
    fun isMacOs(): Boolean = isMac()

    @JvmStatic
    fun isLinux(): Boolean = com.zendeno.integrations.isLinux()

    @JvmStatic
    fun getInstallExecutableName(): String = chooseExecutableName(
        isWindows(),
        isMacOs()
    )

    /**
     * Windows is tested first, so windows=true and mac=true give "zendeno.exe".
     */
    fun chooseExecutableName(windows: Boolean, mac: Boolean): String =
        if (windows) "zendeno.exe" else if (mac) "ZendeNo.app" else "zendeno"

    /**
     * Appends tokens to result without clearing it. Only spaces separate tokens, and quote
     * characters are never kept. Example: a "b c"d gives "a", "b c", "d". An empty pair "" adds
     * nothing. With an unclosed quote, the rest of the input becomes the last token.
     */
    @JvmStatic
    fun splitArguments(result: MutableList<String>, input: String) {
        var inQuotes = false
        val current = StringBuilder()
        var i = 0

        while (i < input.length) {
            when (val ch = input[i]) {
                ' ' -> {
                    if (inQuotes) {
                        current.append(' ')
                    } else if (current.isNotEmpty()) {
                        result.add(current.toString())
                        current.clear()
                    }
                }
                '"' -> {
                    // Toggle quote state
                    if (inQuotes && current.isNotEmpty()) {
                        result.add(current.toString())
                        current.clear()
                    }
                    inQuotes = !inQuotes
                }
                else -> current.append(ch)
            }
            i++
        }

        if (current.isNotEmpty()) {
            result.add(current.toString())
        }
    }

    private fun findBestPropertiesFile(fileName: String): Path? {
        // The nearest file wins, starting with the app directory itself.
        return generateSequence(getAppDirectory()) { it.parent }
            .map { Path(it, fileName) }
            .firstOrNull { exists(it) }
    }

    fun readProperties(file: Path): Map<String, String> =
        try {
            // Whole lines are trimmed, but keys and values are not, so "k = v" maps "k " to " v".
            // For a repeated key, associate keeps the last value.
            readLines(file)
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && it.contains("=") }
                .associate {
                    // limit = 2 splits on the first '=' only, so a value may itself contain '='.
                    val (k, v) = it.split("=", limit = 2)
                    k to v
                }
        } catch (_: IOException) {
            // Any read failure looks the same as an empty file.
            emptyMap()
        }

    private fun writeProperties(props: Map<String, String>, file: Path) {
        try {
            // Replaces the whole file with one k=v line per entry, in map order. An IOException is
            // caught and the method returns normally.
            writeText(
                file,
                props.entries.joinToString("\n") { (k, v) -> "$k=$v" }
            )
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    suspend fun getZendeNoInstallDirectory(): Path {
        val executable = getZendeNoExecutable()
        // Falls back to the relative path "." when no executable is chosen.
        return if (executable != null) Path(getZendeNoInstallPath(executable)) else Path(".")
    }

    private fun getSearchDirs(): List<String> {
        return collectSearchPaths(isWindows(), isMacOs(), ::getenv)
    }

    // Platform installation roots first, then the entries of PATH.
    fun collectSearchPaths(windows: Boolean, mac: Boolean, env: (String) -> String?): List<String> = buildList {
        if (windows) {
            env("PROGRAMFILES")?.takeIf { it.isNotBlank() }?.let { add(it) }
            env("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { add(Path(it, "Programs").toString()) }
        } else if (mac) {
            add("/Applications")
            env("HOME")?.takeIf { it.isNotBlank() }?.let { add(Path(it, "Applications").toString()) }
        } else {
            add("/opt")
        }
        // On Windows PATH is split on ';', elsewhere on ':'. Each entry loses surrounding quotes
        // and blank entries are dropped, and nothing is added if PATH is unset. Example on macOS
        // with HOME=/Users/u and PATH=/bin:"/x y": /Applications, /Users/u/Applications, /bin, /x
        // y.
        env("PATH")
            ?.split(if (windows) ';' else ':')
            ?.map { it.trim().removeSurrounding("\"") }
            ?.filter { it.isNotEmpty() }
            ?.let { addAll(it) }
    }

    @JvmStatic
    suspend fun zendenoExecutableExists(): Boolean {
        val executable = getZendeNoExecutable()
        // Selection never checks the disk, so this is the only place where the chosen path must
        // actually exist.
        return executable != null && exists(Path(executable))
    }

}
