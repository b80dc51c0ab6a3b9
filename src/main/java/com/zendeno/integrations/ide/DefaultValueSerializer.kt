package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

/**
 * A kryo [Serializer] that always returns the same default value, and writes nothing.
 *
 * The value is parsed from a string: primitive types and [String] directly,
 * any other type through its constructor taking a single [String].
 *
 * This serializer is immutable.
 */
class DefaultValueSerializer(type: Class<*>, defaultValue: String) : Serializer<Any>(true, true) {

    private val parsedValue: Any = when (type) {
        Int::class.javaPrimitiveType -> defaultValue.toInt()
        Long::class.javaPrimitiveType -> defaultValue.toLong()
        Double::class.javaPrimitiveType -> defaultValue.toDouble()
        Float::class.javaPrimitiveType -> defaultValue.toFloat()
        Byte::class.javaPrimitiveType -> defaultValue.toByte()
        Boolean::class.javaPrimitiveType -> defaultValue.toBoolean()
        Short::class.javaPrimitiveType -> defaultValue.toShort()
        Char::class.javaPrimitiveType -> defaultValue[0]
        String::class.java -> defaultValue
        else -> type.getConstructor(String::class.java).newInstance(defaultValue)
    }!!

    override fun read(kryo: Kryo?, input: Input?, type: Class<Any>?): Any = parsedValue

    override fun write(kryo: Kryo?, output: Output?, value: Any): Unit = Unit
}
