/*
 * Derives install properties, a legacy flag and an IDE protocol version from a "release" file of
 * key=value lines located relative to an executable path. Construction calls
 * loadInstallProperties, which uses resolveInstallDir (and resolveBundleRoot for macOS .app
 * bundles) to find the install directory, then loadReleaseFile on its parent. The isLegacy and
 * protocolVersion initializers read properties, so they must stay declared after it.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.isDirectory
import com.zendeno.integrations.isMac
import com.zendeno.integrations.isRegularFile
import com.zendeno.integrations.readLines
import kotlinx.io.files.Path

class ZendeNoConfig(zendenoExecutable: String?) {
    companion object {
        private const val VERSION_KEY = "zendenoVersion"
        private const val PROTOCOL_VERSION_KEY = "ideProtocolVersion"

        const val RELEASE_FILE_NAME = "release"

        /**
         * Uses Contents/Resources/app/bin only when it exists and a release file sits in app.
         * Otherwise it falls back to the executable's parent if that is named "bin" and its own
         * parent holds a release file. Failing both, it returns the bundle bin path even if it
         * does not exist.
         */
        fun resolveBundleRoot(zendenoExecutable: String): Path {
            val binDir = Path(zendenoExecutable, "Contents/Resources/app/bin")
            val binRelease = Path(zendenoExecutable, "Contents/Resources/app/$RELEASE_FILE_NAME")
            return if (binDir.isDirectory() && binRelease.isRegularFile()) {
                binDir
            } else {
                val legacyBinDir = Path(zendenoExecutable).parent
                if (legacyBinDir != null && legacyBinDir.name == "bin" && legacyBinDir.parent?.let { Path(it, RELEASE_FILE_NAME) }?.isRegularFile() == true)
                    legacyBinDir
                else
                    binDir
            }
        }

        /**
         * Each line is split at its first '=', so "a=b=c" stores key "a" with value "b=c". Lines
         * without '=' are skipped, repeated keys keep the last value, and a missing file leaves
         * the map unchanged.
         */
        fun loadReleaseFile(installDir: Path, properties: MutableMap<String, String>) {
            val releaseFile = Path(installDir, RELEASE_FILE_NAME)
            if (releaseFile.isRegularFile()) {
                for (line in releaseFile.readLines()) {
                    val index = line.indexOf("=")
                    if (index > -1)
                        properties[line.substring(0, index)] = line.substring(index + 1)
                }
            }
        }
    }

    /**
     * A null executable gives an empty map. Any throwable is printed and swallowed, keeping
     * whatever entries were added before it.
     */
    val properties = buildMap {
        try {
            zendenoExecutable?.let {
                loadInstallProperties(zendenoExecutable, this)
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * A missing key gives 0.0, which counts as legacy. "14.8" is legacy, while "14_9" and "15.0"
     * are not.
     */
    val isLegacy = run {
        val versionElements = properties[VERSION_KEY]?.trim()?.split(".", "_")
        val majorVersion = versionElements?.getOrNull(0)?.tryParseInt() ?: 0
        val minorVersion = versionElements?.getOrNull(1)?.tryParseInt() ?: 0
        (majorVersion == 14 && minorVersion < 9) || (majorVersion < 14)
    }

    /**
     * Values that are missing, unparsable or below 100 become 100. For example, "50" gives 100 and
     * "120" stays 120.
     */
    val protocolVersion = properties[PROTOCOL_VERSION_KEY].tryParseInt().let {
        if (it == null || it < 100) 100 else it
    }

    /**
     * On macOS, ".../macos/tool" resolves to the directory above "macos". A bare name like "tool"
     * has no parent and falls back to ".".
     */
    fun resolveInstallDir(zendenoExecutable: String): Path {
        val basePath = if (isMac()) {
            if (zendenoExecutable.endsWith(".app")) {
                resolveBundleRoot(zendenoExecutable)
            } else {
                val baseDir = Path(zendenoExecutable).parent
                if (baseDir != null && baseDir.name == "macos")
                    baseDir.parent ?: Path(zendenoExecutable).parent
                else
                    Path(zendenoExecutable).parent
            }
        } else {
            Path(zendenoExecutable).parent
        }
        return basePath ?: Path(".")
    }

    /**
     * The release file is read from the install directory's parent. For example, ".../app/bin"
     * reads ".../app/release", which matches the file resolveBundleRoot checks.
     */
    private fun loadInstallProperties(zendenoExecutable: String, properties: MutableMap<String, String>) {
        val installDir = resolveInstallDir(zendenoExecutable)
        val rootDir = installDir.parent ?: return
        if (installDir.isDirectory() && rootDir.isDirectory()) {
            loadReleaseFile(rootDir, properties)
        }
    }
}
