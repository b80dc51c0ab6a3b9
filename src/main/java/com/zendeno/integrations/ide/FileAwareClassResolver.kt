/*
 * writeClass swaps FilePath and FilePath arrays for their File types before encoding, and
 * replaceFileRegistration maps any resulting File registration back to FilePath, so streams carry
 * File ids while callers get FilePath registrations.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Registration
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.DefaultClassResolver
import com.zendeno.integrations.data.FilePath
import java.io.File

/**
 * A Kryo class resolver that writes [FilePath] types as [File] types
 * and resolves [File] registrations to the [FilePath] registrations.
 */
internal class FileAwareClassResolver : DefaultClassResolver() {

    /**
     * An entry decoded as File returns the FilePath registration, so Kryo reads it with FilePath's
     * serializer.
     */
    override fun readClass(input: Input): Registration = replaceFileRegistration(super.readClass(input)!!)

    override fun writeClass(output: Output, type: Class<*>): Registration =
        replaceFileRegistration(
            super.writeClass(
                output,
                when (type) {
                    FilePath::class.java -> File::class.java
                    Array<FilePath>::class.java -> Array<File>::class.java
                    else -> type
                })!!)

    /**
     * Requires FilePath and Array<FilePath> to be registered with kryo, or the non-null assertions
     * throw.
     */
    private fun replaceFileRegistration(registration: Registration): Registration = when (registration.type) {
        File::class.java -> kryo.getRegistration(FilePath::class.java)!!
        Array<File>::class.java -> kryo.getRegistration(Array<FilePath>::class.java)!!
        else -> registration
    }
}
