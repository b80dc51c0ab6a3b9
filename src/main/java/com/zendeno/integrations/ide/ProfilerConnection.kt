/*
 * Starts an external profiler executable and keeps a command connection to it. When a profiling
 * command is sent, an open connection is reused; otherwise a free local port is chosen, the
 * executable is started, and a communication coroutine connects through an IdeSerializer. That
 * coroutine sends the command and then reads incoming commands in a loop, passing each to the
 * optional handler given to the constructor. The connection, serializer, pending data handlers,
 * cleanup actions and window handles are shared between the caller's coroutines and that loop.
 * resetConnection clears them together, so a later send starts a fresh launch.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.activateWindow as platformActivateWindow
import com.zendeno.integrations.createSerializer as platformCreateSerializer
import com.zendeno.integrations.findFreePort as platformFindFreePort
import com.zendeno.integrations.finishBuilder
import com.zendeno.integrations.getSystemProperty
import com.zendeno.integrations.isMac
import com.zendeno.integrations.isTestMode
import com.zendeno.integrations.isWindows
import com.zendeno.integrations.prepareBuilder
import com.zendeno.integrations.currentPid
import com.zendeno.integrations.getenv as getEnv
import com.zendeno.integrations.isDirectory
import com.zendeno.integrations.exists
import com.zendeno.integrations.createDirectories
import com.zendeno.integrations.writeText
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.CancelCommand
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.CleanupCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.ConnectedCommand
import com.zendeno.integrations.commands.CreateHprofSessionCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.DisconnectedCommand
import com.zendeno.integrations.commands.FrontendDiagnosticsResponseCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.NeedsWindowActivation
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.commands.ProfiledPackagesRequestCommand
import com.zendeno.integrations.commands.ProfiledPackagesResponseCommand
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.commands.SyncRecordingsCommand
import com.zendeno.integrations.commands.TestModeCommand
import com.zendeno.integrations.commands.WindowHandleCommand

import io.ktor.util.collections.ConcurrentMap
import io.matthewnelson.kmp.process.Process
import io.matthewnelson.kmp.process.Stdio
import io.matthewnelson.kmp.process.changeDir

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.job
import kotlinx.io.files.Path

/**
 * Each handler is optional. A missing navigation or data handler is reported as absent in the
 * Capabilities sent on connect, and other missing handlers turn their incoming commands into
 * no-ops. dispatcher runs the communication loop, and executableLaunchScope owns the coroutine
 * that follows the started process.
 */
open class ProfilerConnection(
    private val errorHandler: (String, Throwable) -> Unit,
    private val navigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val bytecodeNavigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val cancelHandler: (suspend (String) -> Unit)? = null,
    private val showIDEHandler: ((String) -> Unit)? = null,
    private val connectedHandler: (suspend (String) -> Unit)? = null,
    private val disconnectedHandler: (suspend (String) -> Unit)? = null,
    private val shutdownHandler: (() -> Unit)? = null,
    private val dataHandler: (suspend (DataCommand) -> Unit)? = null,
    private val syncRecordingsHandler: ((SyncRecordingsCommand) -> Unit)? = null,
    private val switchToSnapshotHandler: (suspend (String) -> Unit)? = null,
    private val createHprofSessionHandler: ((CreateHprofSessionCommand) -> Unit)? = null,
    private val profiledPackagesCalculator: (suspend (ProfiledPackagesRequestCommand) -> List<String>)? = null,
    private val frontendDiagnosticsHandler: (suspend (
        FrontendDiagnosticsResponseCommand
    ) -> Unit)? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val executableLaunchScope: CoroutineScope = GlobalScope
) {
    /**
     * Holds the job of the current communication loop. The loop clears it on exit only if it still
     * points at that same job, so a newer loop's job is never cleared by an older one.
     */
    @Volatile
    var communicationJob: Job? = null

    /**
     * Coroutine started with ProcessRunner for the most recently launched process, in
     * executableLaunchScope.
     */
    var processJob: Job? = null
        private set

    /**
     * Set while startMutex is held during process creation, and reset to null if the post-start
     * steps throw.
     */
    @Volatile
    var process: Process? = null
        internal set

    /**
     * Each assignment rebuilds session from the new path, so createSerializer sees the current
     * executable on the next launch.
     */
    var executablePath: String? = null
        set(value) {
            field = value
            session = ZendeNoConfig(field)
        }

    /**
     * Starts with a config built from null and is replaced only through the executablePath setter.
     */
    var session = ZendeNoConfig(null)
        private set

    /**
     * Serialises process creation, so process, onStarted and processJob are set as one step for
     * each launch.
     */
    internal val startMutex = Mutex()

    /**
     * Maps a request id to a one-shot reply handler. It is guarded by dataRequestMutex and emptied
     * on reset, and a second request with the same id replaces the first handler.
     */
    private val pendingDataHandlers = HashMap<Int, suspend (DataCommand) -> Unit>()
    private val dataRequestMutex = Mutex()

    /**
     * Guarded by synchronizing on the list itself; actions run once and are then dropped by
     * runCleanupActions.
     */
    private val cleanupActions = ArrayList<() -> Unit>()

    private var connection: Connection? = null

    /**
     * Replaced by a new instance on every launch and every reset, so readers must not keep a
     * reference across those calls.
     */
    @Volatile
    private var serializer: IdeSerializer? = null

    /**
     * Window handle per session id. Filled by WindowHandleCommand, removed on DisconnectedCommand,
     * and cleared on reset.
     */
    private val windowHandles = ConcurrentMap<String, Long>()

    val connectionType: TransportType?
        get() = serializer?.connectionType

    val isSocketSerializer: Boolean
        get() = serializer is IdeSerializationSender

    /**
     * Null unless the current serializer is a Handshake, in which case its initialVersion is
     * returned.
     */
    val idePid: Int?
        get() = (serializer as? Handshake)?.initialVersion

    /**
     * False before the first launch, because no serializer exists yet.
     */
    val isSerializerReady: Boolean
        get() = serializer?.isReady() ?: false

    /**
     * Actions are not run here; they run on the next command that triggers runCleanupActions, such
     * as connected, cancel, disconnected or a window handle.
     */
    fun addCleanupAction(action: () -> Unit) {
        synchronized(cleanupActions) { cleanupActions.add(action) }
    }

    /**
     * Process id reported by the profiler through PidCommand. It is 0 until that command arrives
     * and is used for window activation.
     */
    var pid = 0
        private set

    /**
     * With the default connectedCheck, the wait loop never gives up early. A failed first send is
     * retried once on a new connection.
     */
    suspend fun sendProfilingCommand(command: AbstractProfilingCommand,
                                     connectedCheck: () -> Boolean = { false }): Boolean {
        return sendProfilingCommandInternal(command, true, connectedCheck)
    }

    /**
     * Suspends until the CommandForwarder signals on the received channel. It returns false if the
     * request could not be sent or the channel was closed, which resetConnection causes by closing
     * pending forwarders. The callback runs only when a reply was stored.
     */
    suspend fun requestData(command: DataRequestCommand, callback: (DataCommand) -> Unit): Boolean {
        val received = Channel<Unit>()
        val result = AtomicReference<DataCommand?>(null)
        if (!sendDataRequest(command, CommandForwarder(result, received))) {
            return false
        }
        // receiveCatching reports a closed channel instead of throwing, so a reset turns into a
        // false result rather than an exception.
        if (received.receiveCatching().isClosed) {
            return false
        }
        result.get()?.let { callback(it) }
        return true
    }

    /**
     * Returns false at once when there is no connection. A reply then comes through
     * runCommandLoop, which removes the handler by requestId.
     */
    private suspend fun sendDataRequest(command: DataRequestCommand,
                                        handler: (suspend (DataCommand) -> Unit)? = null): Boolean {
        connection ?: return false
        dataRequestMutex.withLock {
            try {
                // The handler is registered before the command is sent, so a reply that arrives
                // quickly already finds it. If sending throws, it is removed again.
                handler?.let { pendingDataHandlers[command.requestId] = it }
                dispatchCommand(command)
                return true
            } catch (ex: Throwable) {
                pendingDataHandlers.remove(command.requestId)
            }
        }
        return false
    }

    /**
     * waitForConnection is true only on the first attempt, and sendOrRetry passes false when it
     * retries. This limits the retries to one.
     */
    private suspend fun sendProfilingCommandInternal(command: AbstractProfilingCommand, waitForConnection: Boolean,
                                                     connectedCheck: () -> Boolean): Boolean {
        IdeEnvironment.log { "Sending profiling command"}
        // Loops in 500 ms steps for as long as waitForConnectionTimeout reports no result.
        // connectedCheck is the only way for the caller to abort the wait, and it does so by
        // returning false.
        while (waitForConnectionTimeout()) {
            IdeEnvironment.log { "Waiting for connection"}
            if (connectedCheck()) {
                return false
            }
        }
        IdeEnvironment.log { "Profiling command sent"}
        // Only a connection that reports itself connected is reused. An existing but disconnected
        // one falls through to a fresh launch on a new port.
        connection?.let { oldConnection ->
            if (oldConnection.isConnected()) {
                IdeEnvironment.log { "Socket already open" }
                activateWindow(command.sessionId)
                if (sendOrRetry(command, oldConnection, waitForConnection, connectedCheck)) {
                    // launchApplication acts only in test mode, where it brings the already
                    // running application forward.
                    launchApplication(requireNotNull(executablePath))
                    return true
                }
                return false
            }
        }
        IdeEnvironment.log { "Searching for free port"}
        // Uses the primary range; the public findFreePort uses the secondary range, so the two
        // callers never pick the same port.
        val port = searchFreePort(false)
        IdeEnvironment.log { "Connecting on port $port"}
        if (port == -1) {
            reportError("Could not find an unused local port", Exception())
            clearConnectionQueue()
        } else {
            // The communication loop is started from the onStarted callback. It therefore begins
            // only after the process object exists, while startMutex is held.
            if (launchProfiler(port) {
                startCommunication(command, waitForConnection, connectedCheck, port)
                }) {
                return true
            } else {
                clearConnectionQueue()
            }
        }
        return false
    }

    /**
     * Uses a fresh scope per call, so each launch gets its own loop whose failures go through
     * ExceptionLogger instead of cancelling the caller.
     */
    private fun startCommunication(command: AbstractProfilingCommand, waitForConnection: Boolean,
                                   connectedCheck: () -> Boolean, port: Int) {
        val scope = CoroutineScope(dispatcher +
                ExceptionLogger(CoroutineExceptionHandler))

        // Created lazily so that communicationJob is assigned before the body runs. The identity
        // check in the finally block depends on that order.
        val job = scope.launch(CoroutineName("Communication [port $port]"), start =
                    CoroutineStart.LAZY) {
            val connectionRef = AtomicReference<Connection?>()
            val currentJob = coroutineContext.job
            IdeEnvironment.log { "Starting communication loop" }
            try {
                // The IDE pid system property, if it parses as an int, takes precedence over the
                // current process id. The capability flags tell the profiler which handler-backed
                // features exist.
                val idePid = (getSystemProperty(IdeEnvironment.IDE_PID_PROPERTY)?.toIntOrNull() ?: currentPid())
                val capabilities = Capabilities(idePid, navigationHandler != null,
                    bytecodeNavigationHandler != null, dataHandler != null, profiledPackagesCalculator != null)
                IdeEnvironment.log { "Capabilities are $capabilities" }
                // The callback passed to connect cancels this loop's own job, so an abnormal end
                // of the transport runs the same finally cleanup as a normal exit.
                val connection = requireSerializer().connect(capabilities, port, this, errorHandler) {
                    currentJob.cancel("Abnormal termination")
                }
                if (connection != null) {
                    connectionRef.set(connection)
                    this@ProfilerConnection.connection = connection

                    IdeEnvironment.log { "Connected to ZendeNo" }
                    // TestModeCommand is sent only when a diagnostics handler exists to receive
                    // the responses.
                    if (frontendDiagnosticsHandler != null) {
                        sendCommand(TestModeCommand())
                    }
                    // after a retry, the retry's own communication serves the new connection
                    if (sendOrRetry(command, connection, waitForConnection, connectedCheck)
                        && this@ProfilerConnection.connection === connection) {
                        IdeEnvironment.log { "Waiting for ZendeNo requests" }
                        runCommandLoop(this)
                    }
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                reportError("Could not connect to ZendeNo", ex)
            } finally {
                // NonCancellable lets the ProcessCleanup block run to the end even when the loop
                // ends through cancellation.
                withContext(NonCancellable, ProcessCleanup(connectionRef, this@ProfilerConnection))
                IdeEnvironment.log { "Shutdown communication" }
                if (communicationJob === currentJob) {
                    communicationJob = null
                }
            }
        }

        // Assigned before start; see the lazy launch above.
        communicationJob = job
        job.start()
    }

    /**
     * Reports through errorHandler and returns false for a null path or a path that does not
     * exist.
     */
    private fun isExecutableValid(): Boolean {
        val executable = executablePath ?: run {
            reportError("ZendeNo executable is null", NullPointerException())
            return false
        }

        val exists = Path(executable).exists()
        if (!exists) {
            reportError("ZendeNo executable not found.", FileNotFoundException(executable))
            return false
        }
        return true
    }

    /**
     * Returns false without starting anything when the executable is invalid. A new serializer is
     * created for every launch, so arguments and later reads use a fresh instance.
     */
    internal suspend fun launchProfiler(port: Int, onStarted: () -> Unit): Boolean {
        IdeEnvironment.log { "Starting ZendeNo" }
        val executable = executablePath
        if (!isExecutableValid() || executable == null) {
            IdeEnvironment.log { "ZendeNo executable not valid" }
            return false
        }
        // Must come before buildArguments, because requireSerializer throws while no serializer
        // has been created.
        initSerializer()
        val arguments = mutableListOf<String>()

        arguments.addAll(requireSerializer().buildArguments(port))

        // Debug options are added only off macOS, and only when the matching IdeEnvironment flags
        // are set.
        if (!isMac()) {
            if (IdeEnvironment.isDebug) {
                arguments.add("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=9044")
            }

            if (IdeEnvironment.isDebugIde) {
                arguments.add("-J-Djprofiler.debugIde=true")
                arguments.add("-J-Djprofiler.debugArgs=true")
            }
        }
        IdeEnvironment.log { "Using parameters $arguments" }
        return startExecutable(executable, arguments, "ZendeNo", errorHandler, onStarted)
    }

    /**
     * Chooses how to start the executable, starts it with the executable's parent as working
     * directory, and returns true once the process is created. An IOException is reported through
     * onError and gives false; other exceptions propagate.
     */
    private suspend fun startExecutable(
        executable: String,
        params: List<String>,
        name: String,
        onError: (String, Throwable) -> Unit,
        onStarted: () -> Unit
    ): Boolean {
        // A macOS bundle is a directory. If the app is already running, the parameters are handed
        // over through a command file and no new process is started; onStarted still runs so
        // communication can begin.
        val bundle = isMac() && Path(executable).isDirectory()
        if (bundle && launchWithCommandFile(executable, params)) {
            onStarted()
            return true
        }
        // On Windows, .cmd and .bat files get a command and environment from
        // IdeEnvironment.buildCommand instead of being run directly.
        val environmentCommand = if (isWindows() && (executable.endsWith(".cmd", ignoreCase = true)
                || executable.endsWith(".bat", ignoreCase = true))) {
            IdeEnvironment.buildCommand(executable, params)
        } else null
        // The cases are checked in order, so .exe wins over everything. A bundle becomes, for
        // example, open -n -W /Apps/Tool.app --args a b for params [a, b], with --args left out
        // when params is empty. Anything else is run through /bin/sh.
        val arguments = when {
            executable.endsWith(".exe", ignoreCase = true) -> listOf(executable) + params
            environmentCommand != null -> environmentCommand.command
            bundle -> listOf("open", "-n", "-W", executable) +
                    (if (params.isNotEmpty()) listOf("--args") + params else emptyList())
            else -> {
                val shell = "/bin/sh"

                if (!Path(shell).exists()) {
                    onError("Shell executable not found.", FileNotFoundException(shell))
                    return false
                }

                listOf(shell, executable) + params
            }
        }
        IdeEnvironment.log { "Executing $arguments" }
        // Throws if the path has no parent, so a bare file name without a directory is not
        // accepted here.
        val startupDir = requireNotNull(Path(executable).parent)

        try {
            val builder = Process.Builder(arguments[0])
                .args(arguments.drop(1))
                .changeDir(File(startupDir.toString()))
                .stdout(Stdio.Pipe)
                .stderr(Stdio.Pipe)
                .onError {
                    onError("Internal error when starting $name", it)
                }
            // The environment from buildCommand is applied after finishBuilder and before
            // prepareBuilder.
            if (environmentCommand != null) {
                builder.finishBuilder()
                environmentCommand.environment.forEach {
                    builder.environment(it.key, it.value)
                }
            }
            builder.prepareBuilder()
            if (getEnv(IdeEnvironment.IDE_TEST_ENV) == "true") {
                builder.environment(IdeEnvironment.IDE_TEST_ENV, "true")
            }

            // Holding startMutex keeps process, the onStarted side effects and processJob
            // consistent for a concurrent reader that takes the same lock.
            startMutex.withLock {

                val process = builder.createProcessAsync()
                    try {
                        this.process = process
                        onStarted()
                        processJob = executableLaunchScope.launch(block = ProcessRunner(process, this@ProfilerConnection))
                        IdeEnvironment.log { process.toString() }
                    }
                    catch (e: Throwable) {
                        // The process field is cleared only if it still refers to this process,
                        // and the process is destroyed so no orphan outlives a failed setup.
                        if (this.process === process) {
                            this.process = null
                        }
                        runCatching { process.destroy() }
                        throw e
                    }
            }
            return true
        } catch (ex: IOException) {
            onError("Could not start $name", ex)
            return false
        }
    }

    // Passes the parameters to an already running instance through a command file
    private fun launchWithCommandFile(executable: String, params: List<String>): Boolean {
        // Returns false when no instance is found or TMPDIR is unset, so the caller falls back to
        // starting the bundle normally. The file is named with the running app's pid and holds the
        // parameters joined by single spaces.
        findRunningAppPid(executable)?.let { appPid ->
            IdeEnvironment.log { "ZendeNo is already running" }
            val tmp = getEnv("TMPDIR")
            if (tmp != null) {
                val dir = Path(tmp, IdeEnvironment.commandFilesDir)
                if (!dir.exists()) {
                    dir.createDirectories()
                }
                // Any existing file for that pid is overwritten by writeText.
                val file = Path(dir, IdeEnvironment.COMMAND_PREFIX + appPid)
                IdeEnvironment.log { "Command file $file" }
                val parameters = params.joinToString(" ")
                IdeEnvironment.log { "Command file parameters: $parameters" }
                file.writeText(parameters)
            } else {
                IdeEnvironment.log { "TMPDIR not set" }
                return false
            }
            launchApplication(executable)
            return true
        } ?: run {
            IdeEnvironment.log { "ZendeNo is not running" }
            return false
        }
    }

    /**
     * Does nothing outside test mode and on platforms other than macOS and Windows. Each started
     * command is given a 1000 ms timeout.
     */
    private fun launchApplication(executable: String) {
        if (isTestMode) {
            if (isMac()) {
                Process.Builder("open").args("-a", executable).createOutput { timeoutMillis = 1000 }
            } else if (isWindows()) {
                val environmentCommand = if (executable.endsWith(".cmd", ignoreCase = true)
                    || executable.endsWith(".bat", ignoreCase = true)) {
                    IdeEnvironment.buildCommand(executable, emptyList())
                } else null
                val builder = when (environmentCommand) {
                    null -> Process.Builder(executable)
                    else -> Process.Builder(environmentCommand.command.first())
                        .args(environmentCommand.command.drop(1))
                        .finishBuilder()
                        .also { builder ->
                            environmentCommand.environment.forEach { (name, value) ->
                                builder.environment(name, value)
                            }
                        }
                }
                builder.createOutput { timeoutMillis = 1000 }
            }
        }
    }

    /**
     * Open so that a subclass can supply a different serializer; the default builds one from
     * session.
     */
    open fun createSerializer(): IdeSerializer = platformCreateSerializer(session)

    private fun initSerializer() {
        serializer = createSerializer()
    }

    private fun requireSerializer(): IdeSerializer =
        serializer ?: error("IDE serializer is not initialized yet")

    /**
     * If sending fails, only the given connection is reset, so a newer connection is left alone.
     * With waitForConnection set, the whole send path runs once more without waiting; otherwise
     * the error is reported and false is returned.
     */
    private suspend fun sendOrRetry(command: AbstractProfilingCommand, connection: Connection,
                                    waitForConnection: Boolean, connectedCheck: () -> Boolean): Boolean {
        try {
            dispatchCommand(command)
            return true
        } catch (ex: Exception) {
            logException(ex)
            resetConnection(connection)
            if (waitForConnection) {
                return sendProfilingCommandInternal(command, false, connectedCheck)
            } else {
                reportError("Could not connect to ZendeNo", ex)
            }
        }
        return false
    }

    /**
     * Errors are only logged, and only in IDE debug mode, so callers get no signal that the send
     * failed.
     */
    fun sendCommand(command: Command) {
        try {
            dispatchCommand(command)
        } catch (ex: Throwable) {
            logException(ex)
        }
    }

    /**
     * Commands that need window activation bring the profiler window forward first, using the pid
     * and the window handle of the command's session.
     */
    private fun dispatchCommand(command: Command) {
        IdeEnvironment.eventLog { "Send command" to command }
        if (command is NeedsWindowActivation) {
            activateWindow(command.sessionId)
        }
        requireSerializer().sendCommand(command)
    }

    /**
     * Returns true, meaning keep waiting, whenever the ChannelSender block does not produce true
     * within 500 ms on the default dispatcher.
     */
    internal suspend fun waitForConnectionTimeout(): Boolean {
        return withContext(Dispatchers.Default) {
            withTimeoutOrNull(500L, ChannelSender(this@ProfilerConnection)) != true
        }
    }

    /**
     * Closes the connection and discards everything bound to it: a new serializer, no window
     * handles, and no pending data handlers. Errors from close are ignored.
     */
    internal suspend fun resetConnection(c: Connection? = null) {
        val con = connection
        // A caller that passes a connection that is no longer current is stale, and returns
        // without touching the newer connection.
        if (c != null && con !== c) {
            IdeEnvironment.log { "Different connection found"}
            return
        }
        clearConnectionQueue()
        if (con == null) {
            IdeEnvironment.log { "Connection was already closed"}
            return
        }
        runCatching { con.close() }
        connection = null
        initSerializer()
        windowHandles.clear()
        // Only CommandForwarder handlers are closed, which ends a waiting requestData; other
        // pending handlers are dropped without being called.
        dataRequestMutex.withLock {
            pendingDataHandlers.values.forEach { (it as? CommandForwarder)?.close() }
            pendingDataHandlers.clear()
        }
    }

    /**
     * Runs until readCommand returns null, a ShutdownCommand arrives, or an exception occurs.
     * Non-cancellation exceptions are only logged, and the loop then ends.
     */
    private suspend fun runCommandLoop(scope: CoroutineScope) {
        try {
            while (true) {
                // Each handler runs on this loop before the next command is read, so a slow
                // handler delays all later commands. DataCommand is the exception, since it is
                // launched separately.
                val command = requireSerializer().readCommand() ?: break
                IdeEnvironment.eventLog { "Processing command" to command }
                when (command) {
                    is ShowIDECommand -> {
                        handleShowIde(command)
                    }
                    is NavigationCommand -> {
                        val success = if (command.isBytecode) {
                            handleBytecodeNavigation(command)
                        } else {
                            handleNavigation(command)
                        }
                        if (!success) {
                            dispatchCommand(ShowErrorCommand("The IDE could not locate the selected class.", command.sessionId))
                        }
                    }
                    is CleanupCommand -> {
                        runCleanupActions()
                    }
                    is ShutdownCommand -> {
                        // The connection is reset before shutdownHandler runs, so the handler
                        // already sees no connection.
                        onConnectionClosed()
                        return
                    }
                    is ConnectedCommand -> {
                        handleConnected(command)
                    }
                    is CancelCommand -> {
                        handleCancel(command)
                    }
                    is SwitchToSnapshotCommand -> {
                        handleSwitchToSnapshot(command)
                    }
                    is DisconnectedCommand -> {
                        handleDisconnected(command)
                    }
                    is PidCommand -> {
                        pid = command.pid
                    }
                    is DataCommand -> {
                        dataRequestMutex.withLock {
                            // A handler registered for the request id is used once and removed.
                            // Replies with no registered id go to the general dataHandler, if
                            // there is one.
                            val handler = pendingDataHandlers.remove(command.requestId) ?: dataHandler
                            handler?.let {
                                // Launched in the communication scope, so a slow data handler does
                                // not block reading further commands.
                                scope.launch(block = CommandRunner(it, command))
                            }
                        }
                    }
                    is SyncRecordingsCommand -> {
                        handleSyncRecordings(command)
                    }
                    is WindowHandleCommand -> {
                        handleWindowHandle(command)
                    }
                    is CreateHprofSessionCommand -> {
                        handleCreateHprofSession(command)
                    }
                    is ProfiledPackagesRequestCommand -> {
                        handleProfiledPackagesRequest(command)
                    }
                    is FrontendDiagnosticsResponseCommand -> {
                        handleFrontendDiagnostics(command)
                    }
                    else -> {}
                }
            }
            IdeEnvironment.log { "Exiting request loop" }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            logException(ex)
        }
    }

    /**
     * Copies and clears the list under the lock, then runs the copy outside it. Each action runs
     * at most once, and an action may register new ones without deadlocking. A failing action is
     * reported and the rest still run.
     */
    private fun runCleanupActions() {
        val actions = synchronized(cleanupActions) { cleanupActions.toList().also { cleanupActions.clear() } }
        actions.forEach {
            try {
                it()
            } catch (ex: Throwable) {
                reportError("Internal error", ex)
            }
        }
    }

    private suspend fun onConnectionClosed() {
        resetConnection()

        shutdownHandler?.invoke()
    }

    private suspend fun handleNavigation(command: NavigationCommand): Boolean {
        try {
            // A missing handler counts as success, so no error is shown. A throwing handler counts
            // as failure, which makes the loop send a ShowErrorCommand.
            return navigationHandler?.invoke(command) ?: true
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
            return false
        }
    }

    private suspend fun handleBytecodeNavigation(command: NavigationCommand): Boolean {
        try {
            return bytecodeNavigationHandler?.invoke(command) ?: true
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
            return false
        }
    }

    private fun handleShowIde(command: ShowIDECommand) {
        try {
            showIDEHandler?.invoke(command.sessionId)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    /**
     * The cancel, connected, hprof, sync, snapshot, disconnect and window-handle handlers all run
     * pending cleanup actions before their own work, and report errors instead of ending the
     * command loop.
     */
    private suspend fun handleCancel(command: CancelCommand) {
        try {
            clearConnectionQueue()
            runCleanupActions()
            cancelHandler?.invoke(command.sessionId)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        try {
            runCleanupActions()
            createHprofSessionHandler?.invoke(command)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        try {
            runCleanupActions()
            syncRecordingsHandler?.invoke(command)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private suspend fun handleFrontendDiagnostics(command: FrontendDiagnosticsResponseCommand) {
        try {
            frontendDiagnosticsHandler?.invoke(command)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private suspend fun handleConnected(command: ConnectedCommand) {
        try {
            clearConnectionQueue()
            runCleanupActions()
            connectedHandler?.invoke(command.sessionId)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private suspend fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        try {
            runCleanupActions()
            switchToSnapshotHandler?.invoke(command.sessionId)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private suspend fun handleDisconnected(command: DisconnectedCommand) {
        try {
            runCleanupActions()
            windowHandles.remove(command.sessionId)
            disconnectedHandler?.invoke(command.sessionId)
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    private fun handleWindowHandle(command: WindowHandleCommand) {
        try {
            runCleanupActions()
            windowHandles[command.sessionId] = command.windowHandle
        } catch (ex: Throwable) {
            reportError("Internal error", ex)
        }
    }

    /**
     * A reply is always sent. It holds an empty list when there is no calculator or when the
     * calculator throws.
     */
    private suspend fun handleProfiledPackagesRequest(command: ProfiledPackagesRequestCommand) {
        var packages = emptyList<String>()
        if (profiledPackagesCalculator != null) {
            try {
                IdeEnvironment.log { "Profiled packages cleanup" }
                runCleanupActions()

                packages = profiledPackagesCalculator.invoke(command)
            } catch (ex: Throwable) {
                reportError("Internal error", ex)
            }
        }

        // The list is copied into an ArrayList for the response command.
        sendProfiledPackages(packages, command)
    }

    private fun sendProfiledPackages(packages: List<String>, command: ProfiledPackagesRequestCommand) {
        sendCommand(ProfiledPackagesResponseCommand(
            command.requestId,
            ArrayList(packages)
        ))
    }

    /**
     * Uses the pid from PidCommand, which is 0 before it arrives. The handle is null for sessions
     * that have not reported one.
     */
    private fun activateWindow(sessionId: String) {
        platformActivateWindow(pid, windowHandles[sessionId])
    }

    /**
     * Capacity 1, so at most one element can wait here and a single tryReceive empties it.
     */
    internal val connectionQueue = Channel<Unit>(1)

    /**
     * Called on a reset, a cancel, a connected command and a failed launch, so a stale element
     * left over from an earlier attempt does not carry into the next wait.
     */
    internal fun clearConnectionQueue() {
        IdeEnvironment.log { "Clearing connection queue" }
        // Drain the pending element, if any
        if (connectionQueue.tryReceive().isFailure) {
            IdeEnvironment.log { "Connection queue was already cleared" }
        }

        IdeEnvironment.log { "Connection cleared" }
    }

    /**
     * Exceptions thrown by errorHandler itself are swallowed, so reporting never breaks the
     * caller's flow.
     */
    private fun reportError(
        message: String, error: Throwable
    ) = try {
        errorHandler(message, error)
    } catch (ignored: Exception) { }

    /**
     * Holds static helpers for ports, debug logging and finding a running macOS app instance.
     */
    companion object SystemProbe {
        /**
         * The two ranges do not overlap; connections launched here take ports from the primary
         * range.
         */
        private val primaryPortRange = 31000..32999
        private val secondaryPortRange = 33000..34999

        suspend fun findFreePort(): Int = searchFreePort(true)

        /**
         * Makes 100 random attempts and returns the port given back by platformFindFreePort, which
         * may differ from the candidate. It returns -1 when every attempt fails.
         */
        private suspend fun searchFreePort(secondary: Boolean): Int {
            val range = if (secondary) secondaryPortRange else primaryPortRange
            repeat(100) {
                // The offset falls in [0, 1999) for both ranges, so range.last is never picked.
                // For example, 0.5 gives 999.5, then 999, then port 31999 in the primary range.
                val offset = Random.nextFloat() * (range.last - range.first)
                val port = offset.toInt() + range.first
                platformFindFreePort(port)?.let {
                    return it
                }
            }

            return -1 /* not found */
        }

        fun logException(ex: Throwable) {
            if (IdeEnvironment.isDebugIde) {
                IdeEnvironment.exceptionHandler(ex)
            }
        }

        /**
         * Lists every process the user runs as pid and command through /bin/ps with a 1000 ms
         * timeout, then looks for one inside the given bundle.
         */
        fun findRunningAppPid(appPath: String): String? {
            return findAppPidInList(appPath, Process.Builder("/bin/ps").args("xo", "pid,comm")
                .createOutput { timeoutMillis = 1000 }
                .stdout)
        }

        /**
         * Returns the pid text of the first ps line whose command starts with the bundle's
         * Contents/MacOS/ path, or null.
         */
        fun findAppPidInList(appPath: String, psOutput: String): String? {
            val processStart = "${appPath.trimEnd('/')}/Contents/MacOS/"
            // Each trimmed line is split at its first space into pid and the rest. For example,
            // "123 /Apps/Tool.app/Contents/MacOS/Tool" becomes 123 mapped to that path, and the
            // header line is mapped the same way.
            val psList = psOutput.lines().map { it.trim() }.associate { line ->
                line.substringBefore(" ") to line.substringAfter(" ").trim()
            }

            // For appPath "/Apps/Tool.app/", the trailing slash is trimmed, the prefix becomes
            // "/Apps/Tool.app/Contents/MacOS/", and the example line above yields "123".
            return psList.entries.find {
                it.value.startsWith(processStart)
            }?.key
        }
    }
}
