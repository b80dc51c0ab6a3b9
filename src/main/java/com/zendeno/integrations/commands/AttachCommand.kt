package com.zendeno.integrations.commands

import com.zendeno.integrations.data.FilePath
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo attaches to a JVM that is already running on this machine; the user picks it in ZendeNo.
 */
@Serializable
@SerialName("attach")
class AttachCommand(
    @Serialize val projectName: String = "",
    @Serialize val sourcePath: Array<FilePath> = emptyArray(),
    @Serialize val classPath: Array<FilePath> = emptyArray(),
    @Serialize val projectId: String = ""
) : AbstractProfilingCommand()
