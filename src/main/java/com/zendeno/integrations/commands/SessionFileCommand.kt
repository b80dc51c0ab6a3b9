package com.zendeno.integrations.commands

import com.zendeno.integrations.data.FilePath
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZendeNo opens a saved session file.
 */
@Serializable
@SerialName("sessionFile")
class SessionFileCommand(@Serialize val file: FilePath = FilePath("")) : AbstractProfilingCommand()
