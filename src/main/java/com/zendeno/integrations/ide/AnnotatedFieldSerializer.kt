/*
 * Kryo field serializer that accepts only classes carrying the kotlinx Serializable annotation and
 * prunes or rewrites their fields by annotation for the configured protocol version. The rules run
 * at the end of construction and again on each later rebuildCachedFields call. While the
 * superclass constructor runs, config is not yet set, so the initialized flag skips the rules
 * then.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.zendeno.integrations.commands.ClassDescField
import com.zendeno.integrations.commands.DefaultValue
import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.Serialize
import java.io.NotSerializableException
import kotlinx.serialization.Serializable

open class AnnotatedFieldSerializer<T>(
    kryo: Kryo,
    type: Class<*>,
    val config: SerializerConfig,
) : FieldSerializer<T>(kryo, type) {

    // The superclass constructor already calls rebuildCachedFields before the config is set
    private val initialized = true

    init {
        if (getType().annotations.none { it.annotationClass == Serializable::class }) {
            throw NotSerializableException("only classes marked with " + Serializable::class.java.name + " can be used: " + getType().name)
        }
        applyAnnotations()
    }

    final override fun getType(): Class<*> = super.getType()

    override fun rebuildCachedFields() {
        super.rebuildCachedFields()
        // This is false during the superclass constructor, because the field keeps its JVM default
        // until its initializer runs.
        if (initialized) {
            applyAnnotations()
        }
    }

    private fun applyAnnotations() {
        for (cachedField in fields) {
            val field = cachedField.field

            // The desc-field annotations swap in the concrete class from config, and
            // MethodDescField wins if a field has both.
            if (field.annotations.any { it.annotationClass == MethodDescField::class }) {
                cachedField.setClass(config.methodDescClass, null)
            } else if (field.annotations.any { it.annotationClass == ClassDescField::class }) {
                cachedField.setClass(config.classDescClass, null)
            }

            val result = field.annotations.firstOrNull { it.annotationClass == Serialize::class } as? Serialize
            // A field without Serialize is never written. For example, a field marked Serialize(3)
            // with protocolVersion 2 is too new: with DefaultValue it writes that default, and
            // without it the field is dropped. A field marked Serialize(2) is kept unchanged.
            if (result == null) {
                removeField(field.name)
            } else if (result.value > config.protocolVersion) {
                val defaultValueAnnotation = field.annotations.firstOrNull { it.annotationClass == DefaultValue::class } as? DefaultValue
                if (defaultValueAnnotation != null) {
                    cachedField.setSerializer(DefaultValueSerializer(field.type, defaultValueAnnotation.value))
                } else {
                    removeField(field.name)
                }
            }
        }
    }
}
