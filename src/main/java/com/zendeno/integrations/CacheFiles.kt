/*
 * Wraps the kotlinx-io system file system in small path helpers and resolves the directory used
 * for cached files. Each helper exists as a top-level function and as a Path extension that
 * delegates to it. getCacheDir reads the OS flags and the current process environment and passes
 * them to resolveCacheDir. Because resolveCacheDir takes the lookup as an env function, it can run
 * against any name-to-value mapping.
 */
package com.zendeno.integrations

import io.ktor.utils.io.readText
import io.ktor.utils.io.core.writeText
import io.matthewnelson.kmp.process.Process
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * Name of the environment variable that overrides the cache directory.
 * When it is set to a non-blank value, the [getCacheDir] function uses its value directly as the cache directory,
 * bypassing the `<platform cache dir>/zendeno` resolution.
 */
const val CACHE_DIR_ENV = "ZENDENO_CACHE_DIR"

/**
 * A path with no metadata, such as a missing file, counts as not a regular file instead of
 * throwing.
 */
fun isRegularFile(path: Path) = SystemFileSystem.metadataOrNull(path)?.isRegularFile ?: false

fun isDirectory(path: Path) = SystemFileSystem.metadataOrNull(path)?.isDirectory ?: false

fun createDirectories(path: Path) {
    SystemFileSystem.createDirectories(path)
}

fun exists(path: Path) = SystemFileSystem.exists(path)

fun deleteFile(path: Path) {
    SystemFileSystem.delete(path, false)
}

fun readText(path: Path) = SystemFileSystem.source(path).buffered().use { it.readText() }

// The same helpers in the extension form that other callers use
@JvmName("pathIsRegularFile") fun Path.isRegularFile() = isRegularFile(this)
@JvmName("pathIsDirectory") fun Path.isDirectory() = isDirectory(this)
@JvmName("pathCreateDirectories") fun Path.createDirectories() = createDirectories(this)
@JvmName("pathExists") fun Path.exists() = exists(this)
@JvmName("pathReadLines") fun Path.readLines() = readLines(this)
@JvmName("pathWriteText") fun Path.writeText(text: String) = writeText(this, text)

/**
 * The whole file is read before it is split, so a trailing newline yields a final empty string.
 */
fun readLines(path: Path) = readText(path).lines()

fun resolvePath(path: Path) = SystemFileSystem.resolve(path)

fun writeText(path: Path, text: String) {
    SystemFileSystem.sink(path).buffered().use {
        it.writeText(text)
        it.flush()
        it.close()
    }
}

fun currentPid() = Process.Current.pid()

fun getenv(name: String) = Process.Current.environment()[name]

fun getCacheDir(): Path = resolveCacheDir(
    isWindows = isWindows(),
    isMac = isMac(),
    env = ::getenv,
)

/**
 * A non-blank override wins, then the platform base. For example, on Linux with XDG_CACHE_HOME
 * unset and HOME=/home/u, the result is /home/u/.cache/zendeno.
 */
internal fun resolveCacheDir(isWindows: Boolean, isMac: Boolean, env: (String) -> String?): Path {
    val override = env(CACHE_DIR_ENV)?.takeIf { it.isNotBlank() }
    if (override != null) return Path(override)
    val base = when {
        isWindows -> env("LOCALAPPDATA")
        isMac -> env("HOME")?.takeIf { it.isNotBlank() }?.let { Path(Path(it, "Library"), "Caches").toString() }
        else -> env("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }
            ?: env("HOME")?.takeIf { it.isNotBlank() }?.let { Path(it, ".cache").toString() }
    }
    // When no base is found, the cache becomes a zendeno directory relative to the working
    // directory.
    return Path(base ?: ".", "zendeno")
}
