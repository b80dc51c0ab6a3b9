package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

import kotlinx.serialization.KeepGeneratedSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Metadata for a class.
 * @param id The id of the class
 * @param name The name of the class.
 * @param lambdaStart The index of the first lambda expression.
 * @param lambdaContiguous Whether all lambda expressions are contiguous.
 * @param lambdaCounterPerMethod Whether the lambda counter starts per method.
 */
@KeepGeneratedSerializer
@Serializable(ClassDescriptorSerializer::class)
class ClassDescriptor(
    @Serialize
    @ProtoNumber(1)
    override val id: Long,

    @Serialize
    @ProtoNumber(2)
    @SerialName("n")
    val name: String,

    @Serialize
    @ProtoNumber(3)
    @SerialName("ls")
    val lambdaStart: Int,

    @Serialize(2)
    @ProtoNumber(4)
    @SerialName("lc")
    val lambdaContiguous: Boolean,

    @ProtoNumber(5)
    @SerialName("lm")
    val lambdaCounterPerMethod: Boolean = true
) : IdObject() {

    private constructor() : this(0, "", 0, true, false)

    override fun toString(): String {
        return "ClassDescriptor(id='$id', name='$name')"
    }

    companion object {

        val UNKNOWN: ClassDescriptor = ClassDescriptor(
            id = 0,
            name = "unknown",
            lambdaStart = -1,
            lambdaContiguous = true,
            lambdaCounterPerMethod = false
        )
    }
}
