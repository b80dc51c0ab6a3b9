package com.zendeno.integrations.util

import com.zendeno.integrations.data.FilePath
import java.io.File

object FilePaths {
    /** The paths of [files]; none where the files are not known. */
    @JvmStatic
    fun toFilePaths(files: Array<File?>?): Array<FilePath> = files.orEmpty().filterNotNull().map { FilePath(it.path) }.toTypedArray()
}
