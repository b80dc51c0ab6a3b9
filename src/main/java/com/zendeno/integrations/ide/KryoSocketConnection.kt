/*
 * Serves one loopback TCP peer and exchanges SerializationData objects with it through Kryo.
 * negotiate binds a listener on the loopback address, accepts a single client and wires that
 * socket's streams into the shared input and output fields, while attachConnection wires an
 * existing connection. Separate read and write Kryo instances share one SerializerConfig, and each
 * is locked on its own. Streams must be set up before sendData or readData, which otherwise fail
 * with an error.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.MapReferenceResolver
import com.zendeno.integrations.commands.SerializationData
import com.zendeno.integrations.data.ClassDescriptor
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

class KryoSocketConnection(
    private val factories: KryoSerializerClasses = KryoSerializerClasses(),
    knownSupportedVersion: Int = DEFAULT_VERSION,
    knownRequiredVersion: Int = DEFAULT_MIN_VERSION,
) : Handshake(knownSupportedVersion, knownRequiredVersion), SocketServer {
    /**
     * Both Kryo instances' default serializers receive this same config, so a change to
     * protocolVersion reaches reads and writes alike.
     */
    private val context = SerializerConfig(1, factories.methodDesc, factories.classDesc)
    private var output: Output? = null
    private var input: Input? = null

    /**
     * With two instances, a read blocked waiting on the socket holds only the read lock and never
     * stalls writers.
     */
    private val readKryo = createKryo()
    private val writeKryo = createKryo()

    override fun isAsync() = false
    override val currentVersion get() = DEFAULT_VERSION
    override val requiredVersion get() = DEFAULT_MIN_VERSION
    override var negotiatedProtocolVersion
        get() = super.negotiatedProtocolVersion
        set(value) {
            // Keeps the shared config in step, so serializers encode with the negotiated version.
            context.protocolVersion = value
            super.negotiatedProtocolVersion = value
        }

    override fun invalidateIds(ids: Collection<Long>) {
        synchronized(writeKryo) {
            // Only an IdObjectSerializer has ids to drop. Holding the write lock keeps removal
            // from racing a write in progress.
            val descriptorSerializer = writeKryo.getDefaultSerializer(ClassDescriptor::class.java)
            if (descriptorSerializer is IdObjectSerializer<*>) {
                descriptorSerializer.removeIds(ids)
            }
        }
    }

    override suspend fun writeData(data: SerializationData) {
        sendData(data)
    }

    override fun sendData(data: SerializationData) {
        val os = output ?: error("output not ready")
        synchronized(writeKryo) {
            try {
                writeKryo.writeObject(os, data)
                os.flush()
            } catch (ex: KryoException) {
                // Unwraps the Kryo wrapper so callers see the underlying failure, such as an
                // IOException, and rethrows the KryoException itself when it has no cause.
                throw ex.cause ?: ex
            }
        }
    }

    override suspend fun <R : SerializationData> readData(kc: KClass<R>): R {
        val inp = input ?: error("input not ready")
        return synchronized(readKryo) {
            try {
                readKryo.readObject(inp, kc.java)
            } catch (ex: KryoException) {
                throw ex.cause ?: ex
            }
        }
    }

    override suspend fun negotiate(
        port: Int,
        scope: CoroutineScope,
        onError: (String, Throwable) -> Unit,
        onClosed: () -> Unit
    ): Connection? {
        val socket = try {
            ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
        } catch (ex: IOException) {
            reportError("Could not create server socket on port $port", ex, onError)
            return null
        }
        return try {
            // use closes the listening socket after the first accept, so at most one client
            // connects and the port is released.
            SocketConnection(socket.use { it.accept() }).also(::initStreams)
        } catch (ex: IOException) {
            reportError("Error accepting socket", ex, onError)
            null
        }
    }

    override fun attachConnection(c: Connection) {
        initStreams(c as SocketConnection)
    }

    private fun initStreams(c: SocketConnection) {
        val socket = c.socket
        output = Output(socket.getOutputStream())
        input = Input(socket.getInputStream())
    }

    /**
     * Exceptions from the callback are dropped so that negotiate still returns null.
     */
    private fun reportError(message: String, cause: Throwable, onError: (String, Throwable) -> Unit) {
        try {
            onError(message, cause)
        } catch (ex: Exception) {
            // ignore
        }
    }

    override fun isMultiplexed() = false

    private fun createKryo(): Kryo {
        val kryo = Kryo(FileAwareClassResolver(), MapReferenceResolver())
        synchronized(kryo) {
            // The factory class needs a public constructor taking a SerializerConfig; otherwise
            // getConstructor throws NoSuchMethodException.
            val constructor = factories.factory.getConstructor(SerializerConfig::class.java)
            kryo.setDefaultSerializer(constructor.newInstance(context))
            kryo.instantiatorStrategy = ConstructorInstantiatorStrategy()
        }
        return kryo
    }

    companion object {
        private const val DEFAULT_VERSION = 5
        private const val DEFAULT_MIN_VERSION = 1
    }
}
