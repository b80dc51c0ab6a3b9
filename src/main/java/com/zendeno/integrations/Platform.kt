/*
 * Collects JVM platform services: OS detection, stderr logging, free-port probing, user
 * preferences, locating the application's code on disk, window activation per OS, serializer
 * choice and a Java-engine HTTP client. All OS checks share one lowercased osName, and
 * findFreePort and activateWindow branch on them. getAppDirectory asks getClassLocation for
 * ZendeNoLocator's class resource URL, and toFilePath strips that URL down to a jar path or a
 * classes-directory path.
 */
package com.zendeno.integrations

import com.zendeno.agent.AgentConfig
import com.zendeno.agent.AgentInstance
import com.zendeno.integrations.ide.IdeEnvironment
import com.zendeno.integrations.ide.IdeSerializationSender
import com.zendeno.integrations.ide.IdeSerializer
import com.zendeno.integrations.ide.ZendeNoConfig
import com.zendeno.integrations.ide.KryoSocketConnection
import com.zendeno.integrations.util.DisplayInfo
import com.zendeno.integrations.util.ZendeNoLocator
import com.zendeno.integrations.util.MacWindowHelper
import com.zendeno.integrations.util.WindowsWindowHelper
import com.zendeno.integrations.util.XWindowActivation
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.Java
import io.matthewnelson.kmp.process.Process
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale
import java.util.prefs.Preferences
import kotlinx.io.files.Path

fun isWindows() = osName.startsWith("win")

fun isMac() = osName.startsWith("mac")

fun isLinux(): Boolean = osName.startsWith("linux")

fun logMessage(message: () -> String) {
    System.err.println(message())
}

fun logKeyValue(pair: () -> Pair<String, Any?>) {
    System.err.println(pair().let { (key, value) -> "$key $value" })
}

fun getSystemProperty(name: String) = System.getProperty(name)

fun setSystemProperty(name: String, value: String) {
    System.setProperty(name, value)
}

/**
 * Binding to basePort at this moment returns that port, and any IOException returns null. The
 * socket is closed before returning, so the port is only known to be free at the time of the
 * check.
 */
suspend fun findFreePort(basePort: Int): Int? = try {
    if (isWindows() || isMac()) {
        // On Windows and Mac, bind to the loopback address when checking the port.
        ServerSocket().use { s ->
            s.bind(InetSocketAddress("127.0.0.1", basePort))
            s.reuseAddress = true
            s.localPort
        }
    } else {
        ServerSocket(basePort).use { s -> basePort }
    }
} catch (e: IOException) {
    null
}

fun convertPath(path: String) = WindowsWindowHelper.instance.toWindowsPath(path)

/**
 * Obtain the user Preferences node for the given name, limited to its last [Preferences.MAX_NAME_LENGTH] characters.
 */
private fun userPreferencesNode(node: String): Preferences =
    Preferences.userRoot().node(node.takeLast(Preferences.MAX_NAME_LENGTH))

/**
 * A key counts as present only when get, given a null default, returns a non-null value.
 */
suspend fun hasPreference(node: String, key: String) = userPreferencesNode(node).get(key, null) != null

suspend fun getPreferenceString(node: String, key: String, default: String) =
    userPreferencesNode(node).get(key, default)

suspend fun getPreferenceBoolean(node: String, key: String, default: Boolean) =
    userPreferencesNode(node).getBoolean(key, default)

suspend fun setPreferenceBoolean(node: String, key: String, value: Boolean) =
    userPreferencesNode(node).putBoolean(key, value)

fun getAppDirectory(): Path {
    val file = getClassLocation(ZendeNoLocator::class.java)
    // A class loaded from a directory gives that directory, and a class loaded from a jar gives
    // the jar's parent directory.
    val path = if (file.isDirectory) file.path else file.parentFile.path
    return Path(path)
}

fun getClassLocation(clazz: Class<*>): File {
    val name = clazz.name
    val resourceName = "/" + name.replace('.', '/') + ".class"
    val resource = clazz.getResource(resourceName) ?: error("Resource $resourceName not found")
    val url = resource.toString()
    return File(toFilePath(url, resourceName).replace("%20", " "))
}

/**
 * Strips the scheme and the class-resource suffix. For example,
 * jar:file:/opt/app/z.jar!/com/x/A.class becomes /opt/app/z.jar, and
 * file:/opt/app/classes/com/x/A.class becomes /opt/app/classes.
 */
private fun toFilePath(url: String, resourceName: String): String = when {
    url.startsWith(jarFileProtocolPrefix) -> url.substring(jarFileProtocolPrefix.length, url.lastIndexOf('!'))
    url.startsWith(fileProtocolPrefix) -> url.substring(fileProtocolPrefix.length, url.length - resourceName.length)
    url.startsWith(codeSourceProtocolPrefix) -> url.substring(codeSourceProtocolPrefix.length, url.length - resourceName.length)
    else -> url
}

/**
 * Windows and Mac activate by id and ignore xWindowId, while other platforms do nothing when
 * xWindowId is null.
 */
fun activateWindow(id: Int, xWindowId: Long?) {
    if (isWindows()) {
        WindowsWindowHelper.instance.activate(id, DisplayInfo.current())
    } else if (isMac()) {
        MacWindowHelper.instance.activate(id, DisplayInfo.current())
    } else if (xWindowId != null) {
        XWindowActivation.setActive(xWindowId, DisplayInfo.current())
    }
}

fun createSerializer(config: ZendeNoConfig): IdeSerializer =
    if (!config.isLegacy && System.getProperty("zendeno.useKryo") != "true") {
        IdeEnvironment.logSink(::kotlinLogMessage)
        IdeSerializationSender(
            commandLineVersion = minOf(IdeSerializationSender.LATEST_VERSION, config.protocolVersion),
        )
    } else {
        IdeEnvironment.logSink(::kryoLogMessage)
        KryoSocketConnection()
    }

/**
 * The cast throws ClassCastException if the agent instance is not an AgentConfig.
 */
fun getAgentInstance(): AgentConfig = AgentInstance.get() as AgentConfig

val isTestMode: Boolean
    get() = false

fun Process.Builder.prepareBuilder() = this

fun Process.Builder.finishBuilder() = this

fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(Java, block)

private fun kryoLogMessage() = "Using Kryo serializer"

private fun kotlinLogMessage() = "Using Kotlin serializer"

/**
 * This value is computed once when the file's properties initialise, so every OS check sees the
 * same name.
 */
private val osName = System.getProperty("os.name").lowercase(Locale.getDefault())

private const val fileProtocolPrefix = "file:"

private const val jarFileProtocolPrefix = "jar:$fileProtocolPrefix"

private const val codeSourceProtocolPrefix = "code-source:"
