package com.zendeno.integrations.data

import com.zendeno.integrations.commands.ClassDescField
import com.zendeno.integrations.commands.Serialize
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Metadata for a method.
 * @param id The id of the method
 * @param name The name of the method.
 * @param signature The JVM signature of the method.
 * @param classDescriptor The class that declares the method.
 */
@Serializable
class MethodDescriptor(
    @Serialize
    @ProtoNumber(1)
    override val id: Long,

    @Serialize
    @ProtoNumber(2)
    val name: String,

    @Serialize
    @ProtoNumber(3)
    val signature: String,

    @Serialize
    @ClassDescField
    @ProtoNumber(4)
    val classDescriptor: ClassDescriptor
) : IdObject() {

    private constructor() : this(0, "", "", ClassDescriptor.UNKNOWN)

    override fun toString(): String {
        return "MethodDescriptor(id='$id', name='$name', signature='$signature', class=${classDescriptor.name})"
    }

    companion object {

        val UNKNOWN: MethodDescriptor = MethodDescriptor(0, "unknown", "", ClassDescriptor.UNKNOWN)
    }
}
