package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.FilePath

/**
 * A [Serializer] implementation for [FilePath] instances.
 *
 * The path is written as a string and read back into a new [FilePath].
 *
 * This serializer is immutable.
 */
class FilePathSerializer : Serializer<FilePath>(true, true) {

    override fun read(kryo: Kryo, input: Input, type: Class<FilePath>): FilePath = FilePath(input.readString())

    override fun write(kryo: Kryo, output: Output, path: FilePath) {
        output.writeString(path.path)
    }
}
