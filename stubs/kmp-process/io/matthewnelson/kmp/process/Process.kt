// Stand-in for the kmp-process library (io.matthewnelson.kmp-process), which no registry here serves.
// It holds only the members this project calls, and does their work with java.lang.ProcessBuilder.
package io.matthewnelson.kmp.process

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Where a child's output goes. */
sealed class Stdio {
    /** To a pipe that the parent reads. */
    data object Pipe : Stdio()
}

/** What a finished process printed. */
class Output internal constructor(val stdout: String) {
    class Options {
        var timeoutMillis: Int = 250
    }
}

/** A started child process. */
class Process internal constructor(private val process: java.lang.Process, private val onError: (Throwable) -> Unit) {

    fun pid(): Int = process.pid().toInt()

    /** Ends the process; its pipes stay open, so that the feeds read all it printed to the end. */
    fun destroy() {
        process.toHandle().destroy()
    }

    suspend fun waitForAsync(): Int = runInterruptible(Dispatchers.IO) { process.waitFor() }

    /** Hands each line of standard output to [feed], then null at its end. */
    fun stdoutFeed(feed: (String?) -> Unit): Process = apply { feedLines(process.inputStream, feed) }

    /** Hands each line of standard error to [feed], then null at its end. */
    fun stderrFeed(feed: (String?) -> Unit): Process = apply { feedLines(process.errorStream, feed) }

    private fun feedLines(stream: InputStream, feed: (String?) -> Unit) {
        thread(isDaemon = true, name = "Process ${pid()} output") {
            try {
                stream.bufferedReader().forEachLine(feed)
                feed(null)
            } catch (t: Throwable) {
                onError(t)
            }
        }
    }

    override fun toString(): String = "Process(pid=${pid()})"

    /** This JVM's own process. */
    object Current {
        fun pid(): Int = ProcessHandle.current().pid().toInt()

        fun environment(): Map<String, String> = System.getenv()
    }

    class Builder(private val command: String) {
        private val arguments = ArrayList<String>()
        private val environment = LinkedHashMap<String, String>()
        private var stdout: Stdio = Stdio.Pipe
        private var stderr: Stdio = Stdio.Pipe
        private var onError: (Throwable) -> Unit = {}
        internal var directory: File? = null

        fun args(vararg args: String): Builder = apply { arguments.addAll(args) }

        fun args(args: List<String>): Builder = apply { arguments.addAll(args) }

        fun environment(key: String, value: String): Builder = apply { environment[key] = value }

        fun stdout(destination: Stdio): Builder = apply { stdout = destination }

        fun stderr(destination: Stdio): Builder = apply { stderr = destination }

        /** Receives the errors of the output feeds. */
        fun onError(handler: (Throwable) -> Unit): Builder = apply { onError = handler }

        suspend fun createProcessAsync(): Process = withContext(Dispatchers.IO) { Process(start(), onError) }

        /** Runs the process to its end, or until the timeout, and returns its standard output. */
        fun createOutput(options: Output.Options.() -> Unit): Output {
            val timeout = Output.Options().apply(options).timeoutMillis
            val process = start()
            process.outputStream.close()
            val stdout = StringBuilder()
            val reader = thread(isDaemon = true) { stdout.append(process.inputStream.bufferedReader().readText()) }
            if (!process.waitFor(timeout.toLong(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
            }
            reader.join(timeout.toLong())
            return Output(stdout.toString())
        }

        private fun start(): java.lang.Process {
            val builder = ProcessBuilder(listOf(command) + arguments).directory(directory)
            builder.environment().putAll(environment)
            if (stdout == Stdio.Pipe) builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
            if (stderr == Stdio.Pipe) builder.redirectError(ProcessBuilder.Redirect.PIPE)
            return builder.start()
        }
    }
}

/** Starts the process in [directory]. */
fun Process.Builder.changeDir(directory: File?): Process.Builder = apply { this.directory = directory }
