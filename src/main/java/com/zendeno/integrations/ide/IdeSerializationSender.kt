/*
 * Sends and receives IDE protocol messages over a byte stream channel using kotlinx.serialization,
 * as JSON or protobuf. negotiate chooses a transport from the command-line version, opens the
 * connection and stores it through attachConnection. After that, writeData and sendData serialize
 * outgoing messages and readData decodes incoming ones. messageConnection is a lateinit field, so
 * any read or write before a successful attach throws. sendData runs writes in its own
 * supervisor-job scope, and one failed write cancels that job and closes the connection.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.SerializationData
import com.zendeno.integrations.data.ClassDescriptorSerializer
import com.zendeno.integrations.ide.IdeEnvironment.eventSink
import com.zendeno.integrations.ide.IdeEnvironment.logSink
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlin.reflect.full.cast
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.protobuf.ProtoBuf

@Suppress("RedundantVisibilityModifier")
class IdeSerializationSender(
  private val includedSerializersModule: SerializersModule = SerializersModule {},
  commandLineVersion: Int = DEFAULT_VERSION,
  commandLineMinVersion: Int = DEFAULT_MIN_VERSION
): Handshake(commandLineVersion, commandLineMinVersion) {

  companion object {
    const val DEFAULT_VERSION = 101
    const val DEFAULT_MIN_VERSION = 100
    const val LATEST_VERSION = DEFAULT_VERSION
    private const val FALLBACK_MIN_VERSION = 100
    private const val MAX_CONNECT_ATTEMPTS = 100
    private const val RETRY_DELAY_MS = 500L

    private fun closedMessage(): String {
      return "Command receiver was closed"
    }

    private fun castErrorMessage(data: SerializationData, clazz: KClass<*>): String {
      return "Cannot cast value of class ${data::class} to class: $clazz"
    }
  }

  // Parent of every launched send; doClose completes and joins it, and a send failure cancels it.
  internal val sendJob = SupervisorJob()
  private val scope = CoroutineScope(sendJob + CoroutineName("IDE serialize sender"))
  private val mutex = Mutex()
  // ignoreUnknownKeys lets incoming JSON carry fields this side does not declare without failing
  // to decode.
  private val json = Json {
    ignoreUnknownKeys = true
    serializersModule = SerializersModule { include(includedSerializersModule) }
  }
  private val protoBuf = ProtoBuf {
    serializersModule = SerializersModule { include(this@IdeSerializationSender.includedSerializersModule) }
  }
  internal lateinit var messageConnection: ByteStreamChannel
  // Fixed at construction: a command-line version of 100 is below 101 and picks WEBSOCKET, while
  // 101 or higher picks FRAMED_SOCKET.
  override val connectionType = if (commandLineVersion < LATEST_VERSION) {
    TransportType.WEBSOCKET
  } else {
    TransportType.FRAMED_SOCKET
  }

  override fun isWebSocket(): Boolean {
    return connectionType == TransportType.WEBSOCKET
  }

  override val defaultVersion: Int
    get() = DEFAULT_VERSION
  // Never exceeds 101, even when supportedVersion is higher.
  override val currentVersion: Int
    get() = minOf(supportedVersion, defaultVersion)
  override val requiredVersion: Int
    get() = FALLBACK_MIN_VERSION

  override suspend fun negotiate(
    port: Int,
    scope: CoroutineScope,
    onErrorReported: (String, Throwable) -> Unit,
    onClosed: () -> Unit
  ): Connection? {
    // Callers of onErrorReported always get a Throwable; a null cause is replaced by an
    // IOException carrying the same message.
    val onError: (String, Throwable?) -> Unit = { message, cause -> onErrorReported(message, cause ?: IOException(message)) }
    try {
      val connection = when (connectionType) {
        TransportType.WEBSOCKET -> IdeWebSocketClient().open(port, scope, onError, onClosed)
        TransportType.FRAMED_SOCKET -> withContext(Dispatchers.Default) { connectWithRetry(port, onError) }
        // connectionType never holds this value, but the when must cover it.
        TransportType.LEGACY_SOCKET -> {
          throw IllegalStateException("Kotlin serialization does not support legacy sockets")
        }
      }
      if (connection != null) {
        attachConnection(connection)
      }
      return connection
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      e.printStackTrace()
      onErrorReported("Could not connect to the ZendeNo UI", e)
      return null
    }
  }

  override fun attachConnection(c: Connection) {
    // Any other Connection type is rejected with an IllegalArgumentException.
    messageConnection = c as? ByteStreamChannel ?: throw IllegalArgumentException("Kotlin serialization requires a message connection")
  }

  suspend fun connectWithRetry(
    port: Int,
    onError: (String, Throwable?) -> Unit,
    connector: suspend (Int) -> ByteStreamChannel? = { connect(it) },
  ): ByteStreamChannel? {
    var lastException: Throwable? = null
    // Up to 100 attempts, with 99 pauses of 500 ms, about 49.5 s of waiting plus the time each
    // connector call takes.
    for (i in 0 until MAX_CONNECT_ATTEMPTS) {
      try {
        return connector(port)
      } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so it must be caught first.
        // ensureActive rethrows only if this coroutine itself was cancelled; a connector timeout
        // just counts as a failed attempt.
        currentCoroutineContext().ensureActive()
        lastException = e
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        lastException = e
      }
      // No pause after the last attempt, since the loop ends there.
      if (i < MAX_CONNECT_ATTEMPTS - 1) {
        delay(RETRY_DELAY_MS)
      }
    }
    onError("Could not connect to the ZendeNo UI", lastException)
    return null
  }

  suspend fun doClose() {
    // complete lets sends already launched finish instead of cancelling them; join suspends until
    // they have.
    sendJob.complete()
    sendJob.join()
  }

  override suspend fun writeData(data: SerializationData) {
    // The mutex keeps concurrent writes from interleaving their bytes on the channel.
    mutex.withLock {
      messageConnection.write(encode(data))
    }
  }

  // Large payloads go out as protobuf, everything else as JSON text
  private fun encode(data: SerializationData): ByteArray {
    return if (data.isLarge) {
      protoBuf.encodeToByteArray(data)
    } else {
      json.encodeToString(data).encodeToByteArray()
    }
  }

  override fun sendData(data: SerializationData) {
    // Fire-and-forget: the caller gets no result, and failures surface only through the handling
    // below.
    scope.launch {
      try {
        writeData(data)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logSink { "Closing IDE connection after send failure: $e" }
        // Cancelling the shared job also stops pending sends. The close below runs under
        // NonCancellable because this coroutine is now cancelled.
        sendJob.cancel("IDE connection send failed", e)
        withContext(NonCancellable, ConnectionCloser(this@IdeSerializationSender))
      }
    }
  }

  override suspend fun <R: SerializationData> readData(clazz: KClass<R>): R? {
    val buffer = messageConnection.read()
    // A null read is treated as the receiver closing, not as an error.
    if (buffer == null) {
      logSink {
        closedMessage()
      }
      return null
    }
    // Rejected here because the format check below reads the first byte.
    if (buffer.isEmpty()) {
      throw IOException("Received an empty IDE protocol message")
    }
    // JSON messages start with '{', anything else is protobuf
    val wrapper = if (buffer[0] == '{'.toByte()) {
      json.decodeFromString<SerializationData>(buffer.decodeToString())
    } else {
      protoBuf.decodeFromByteArray<SerializationData>(buffer)
    }
    try {
      // A message of another subclass is logged and emitted as an event, then the cast exception
      // is rethrown.
      return clazz.cast(wrapper)
    } catch (e: Throwable) {
      logSink {
        castErrorMessage(wrapper, clazz)
      }
      eventSink {
        "Object:" to wrapper
      }
      throw e
    }
  }

  override fun isAsync(): Boolean {
    return true
  }

  override fun invalidateIds(ids: Collection<Long>) {
    ClassDescriptorSerializer.invalidateWrittenIds(ids)
  }

  val currentSerializersModule: SerializersModule
    get() = includedSerializersModule
}
