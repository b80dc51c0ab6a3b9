/*
 * Runs a version and capabilities handshake over a transport whose framing and connection setup
 * subclasses supply. One side calls initCapabilities: it attaches the connection, writes an
 * InitData carrying the chosen version, then reads the peer's Capabilities. The other side calls
 * connect: it opens a connection through negotiate, reads that InitData and answers with its own
 * Capabilities. Both paths store the agreed version in negotiatedProtocolVersion. Afterwards,
 * commands travel wrapped in CommandData through sendCommand and readCommand.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.CommandData
import com.zendeno.integrations.commands.InitData
import com.zendeno.integrations.commands.SerializationData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.reflect.KClass

abstract class Handshake(
    private val commandLineVersion: Int,
    private val commandLineMinVersion: Int,
) : IdeSerializer {

    /**
     * Holds currentVersion until a handshake path that succeeds overwrites it.
     */
    private var negotiatedVersion: Int = currentVersion

    protected val supportedVersion: Int
        get() = commandLineVersion

    protected val minSupportedVersion: Int
        get() = commandLineMinVersion

    // Highest protocol version this side can speak
    protected abstract val currentVersion: Int

    protected abstract val requiredVersion: Int

    protected open val defaultVersion: Int
        get() = currentVersion

    protected open var negotiatedProtocolVersion: Int
        get() = negotiatedVersion
        set(value) {
            negotiatedVersion = value
        }

    val initialVersion: Int
        get() = defaultVersion

    abstract fun attachConnection(connection: Connection)

    protected abstract suspend fun writeData(data: SerializationData)

    protected abstract fun sendData(data: SerializationData)

    protected abstract suspend fun <R : SerializationData> readData(kClass: KClass<R>): R?

    protected abstract suspend fun negotiate(
        port: Int,
        scope: CoroutineScope,
        onErrorReported: (String, Throwable) -> Unit,
        onClosed: () -> Unit
    ): Connection?

    override suspend fun initCapabilities(connection: Connection): Capabilities? {
        attachConnection(connection = connection)
        return readCapabilities()
    }

    protected suspend fun readCapabilities(): Capabilities? {
        // Takes the lower of the two versions and turns it into 0 if it falls below either floor.
        // For example, supported 5 with current 3 gives 3 when both floors are 2, but gives 0 if
        // requiredVersion is 4.
        val usedVersion = minOf(supportedVersion, currentVersion)
            .takeIf { it >= requiredVersion && it >= minSupportedVersion } ?: 0
        IdeEnvironment.logSink { "Used version $usedVersion" }
        val res = InitData(protocolVersion = usedVersion)
        // The InitData goes out before the zero check, so the peer still receives version 0 before
        // TransportException ends this side.
        writeData(data = res)
        IdeEnvironment.eventSink { "Written Init data" to res }
        if (usedVersion == 0) {
            throw TransportException()
        }
        negotiatedProtocolVersion = usedVersion

        //get capabilities
        return this.readData(Capabilities::class)
            ?: throw IOException("could not read capabilities")
    }

    protected suspend fun validateCapabilities(caps: Capabilities): Boolean {
        // A missing InitData counts as version 0, which fails the check whenever requiredVersion
        // is positive.
        val peerVersion = readData(InitData::class)?.protocolVersion ?: 0
        IdeEnvironment.logSink { "Used version $peerVersion" }
        // On rejection no capabilities are written and the stored version is left unchanged.
        if (peerVersion < requiredVersion) return false
        negotiatedProtocolVersion = peerVersion

        writeData(data = caps)
        IdeEnvironment.logSink { "Written capabilities" }
        return true
    }

    override fun sendCommand(command: Command) {
        sendData(data = CommandData(command))
    }

    override suspend fun connect(
        caps: Capabilities,
        port: Int,
        scope: CoroutineScope,
        onErrorReported: (String, Throwable) -> Unit,
        onClosed: () -> Unit
    ): Connection? {
        val client = negotiate(
            port = port,
            scope = scope,
            onErrorReported = onErrorReported,
            onClosed = onClosed
        ) ?: return null
        try {
            if (!validateCapabilities(caps)) {
                // NonCancellable lets close finish even if the caller is cancelled. runCatching
                // keeps a close failure from escaping in place of the null result.
                withContext(NonCancellable) { runCatching { client.close() } }
                return null
            }
            return client
        } catch (t: Throwable) {
            // Same cleanup as the rejection path, then the original throwable is rethrown.
            withContext(NonCancellable) { runCatching { client.close() } }
            throw t
        }
    }

    override suspend fun readCommand(): Command? {
        return readData(CommandData::class)?.command
    }

    /**
     * The arguments are positional: flag, port, default version, then required version.
     */
    override fun buildArguments(portNumber: Int): List<String> = listOf(
        IDE_FLAG,
        portNumber.toString(),
        "$defaultVersion",
        "$requiredVersion"
    )

    companion object {
        const val IDE_FLAG = "-ide"
    }
}
