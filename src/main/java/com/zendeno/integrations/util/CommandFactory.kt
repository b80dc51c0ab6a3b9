package com.zendeno.integrations.util

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.AttachCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.LaunchCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.SessionFileCommand
import com.zendeno.integrations.data.FilePath
import java.io.File

/**
 * Builds the commands that IDE plug-ins send, and reads the ones they receive.
 */
object CommandFactory {

    private const val LAMBDA_CLASS_MARKER = "\$\$Lambda"

    /**
     * A place in the source code: a class, and optionally one of its methods.
     * Nested classes keep their binary name, such as `Outer$Inner` or `Outer$1`.
     */
    data class SourceLocation(
        val packageName: String,
        val className: String,
        val methodName: String?,
        val methodSignature: String
    )

    @JvmStatic
    fun setSessionId(command: Command, sessionId: String) {
        command.sessionId = sessionId
    }

    /**
     * The source location of a navigation target. A lambda's runtime class, such as `Outer$$Lambda$14/0x...`,
     * stands for the class that declares the lambda.
     */
    @JvmStatic
    fun toSourceLocation(command: NavigationCommand): SourceLocation {
        val lambdaIndex = command.className.indexOf(LAMBDA_CLASS_MARKER)
        val className = if (lambdaIndex > 0) command.className.substring(0, lambdaIndex) else command.className
        return SourceLocation(command.packageName, className, command.methodName, command.methodSignature)
    }

    @JvmStatic
    fun createSessionFileCommand(file: File, newWindow: Boolean): AbstractProfilingCommand =
        SessionFileCommand(FilePath(file.path)).also { it.newWindow = newWindow }

    @JvmStatic
    fun createLaunchCommand(
        newWindow: Boolean,
        projectName: String,
        sourcePath: Array<FilePath>,
        classPath: Array<FilePath>,
        projectId: String,
        sessionSettings: String?,
        port: Int,
        offline: Boolean,
        autoStart: Boolean
    ): AbstractProfilingCommand =
        LaunchCommand(projectName, sourcePath, classPath, projectId, sessionSettings, port, offline, autoStart)
            .also { it.newWindow = newWindow }

    @JvmStatic
    fun createAttachCommand(
        newWindow: Boolean,
        projectName: String,
        sourcePath: Array<FilePath>,
        classPath: Array<FilePath>,
        projectId: String
    ): AbstractProfilingCommand =
        AttachCommand(projectName, sourcePath, classPath, projectId).also { it.newWindow = newWindow }
}
