package com.zendeno.integrations.data

import kotlinx.serialization.Serializable

/**
 * A path to a file.
 */
@Serializable
open class FilePath(val path: String)
