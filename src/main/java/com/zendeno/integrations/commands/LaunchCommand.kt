package com.zendeno.integrations.commands

import com.zendeno.integrations.data.FilePath
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo profiles a JVM that the IDE launches with the agent listening on [port].
 *
 * @param projectName the name ZendeNo shows for the session
 * @param sourcePath the source directories of the launched code
 * @param classPath the class path of the launched JVM
 * @param projectId identifies the IDE project across sessions
 * @param sessionSettings the name of saved session settings to apply, or null for the defaults
 * @param port the port of the profiling agent
 * @param offline whether the agent records without ZendeNo attached
 * @param autoStart whether recording starts immediately
 */
@Serializable
@SerialName("launch")
class LaunchCommand(
    @Serialize val projectName: String = "",
    @Serialize val sourcePath: Array<FilePath> = emptyArray(),
    @Serialize val classPath: Array<FilePath> = emptyArray(),
    @Serialize val projectId: String = "",
    @Serialize val sessionSettings: String? = null,
    @Serialize val port: Int = 0,
    @Serialize val offline: Boolean = false,
    @Serialize val autoStart: Boolean = false
) : AbstractProfilingCommand()
