/*
 * Picks a Kryo serializer for each type. File and FilePath get a path serializer, class and method
 * descriptors get id-based serializers, and every other type gets a field-based one. The id sets
 * and descriptor caches belong to the factory, so all serializers it creates for one descriptor
 * type share a single record of what has been sent and received.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet
import java.io.File

open class DescriptorSerializerFactory(protected val context: SerializerConfig) : SerializerFactory {
    /**
     * These record the ids already written in full, one set per descriptor kind; subclasses can
     * reach them.
     */
    protected val classIds = TLongHashSet()
    protected val methodIds = TLongHashSet()

    private val classDescriptors = TLongObjectHashMap<ClassDescriptor>()
    private val methodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> =
        when (type) {
            File::class.java, FilePath::class.java -> FilePathSerializer()

            ClassDescriptor::class.java -> IdObjectSerializer(
                kryo, type as Class<ClassDescriptor>, context, classIds, classDescriptors, ClassDescriptor.UNKNOWN
            )

            MethodDescriptor::class.java -> MethodDescriptorSerializer(
                kryo, context, methodIds, methodDescriptors, MethodDescriptor.UNKNOWN
            )

            else -> AnnotatedFieldSerializer<Any>(kryo, type, context)
        }
}
