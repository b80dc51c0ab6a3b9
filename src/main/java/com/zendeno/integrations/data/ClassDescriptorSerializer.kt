/*
 * Keeps one set of written ids and one map of read descriptors inside the object, so that state
 * spans every encoder and decoder that uses it. A reader that never received a descriptor whole
 * gets UNKNOWN for its id.
 */
package com.zendeno.integrations.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Writes a [ClassDescriptor] whole the first time its id is written, and only its id after that,
 * until [invalidateWrittenIds] forgets the id. Reading resolves an id to the descriptor read whole before,
 * or to [ClassDescriptor.UNKNOWN].
 */
object ClassDescriptorSerializer : KSerializer<ClassDescriptor> {
    private val wholeSerializer = ClassDescriptor.generatedSerializer()
    /**
     * add on this concurrent set tells serialize whether an id is new.
     */
    private val writtenIds = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Never cleared here; a later whole descriptor with the same id replaces the earlier one.
     */
    private val readDescriptors = ConcurrentHashMap<Long, ClassDescriptor>()

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ClassDescriptorRef") {
        element<Long>("id")
        // Optional, so a record may carry only the id.
        element("whole", wholeSerializer.descriptor, isOptional = true)
    }

    fun invalidateWrittenIds(ids: Collection<Long>) {
        writtenIds.removeAll(ids)
    }

    override fun serialize(encoder: Encoder, value: ClassDescriptor) = encoder.encodeStructure(descriptor) {
        encodeLongElement(descriptor, 0, value.id)
        // add returns true only on the first write since the id was last invalidated. Writing id 7
        // twice emits the whole descriptor, then the bare id; after
        // invalidateWrittenIds(listOf(7L)), the whole descriptor is written again.
        if (writtenIds.add(value.id)) {
            encodeSerializableElement(descriptor, 1, wholeSerializer, value)
        }
    }

    override fun deserialize(decoder: Decoder): ClassDescriptor = decoder.decodeStructure(descriptor) {
        // Stays 0 if the id element is absent.
        var id = 0L
        var whole: ClassDescriptor? = null
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                0 -> id = decodeLongElement(descriptor, 0)
                1 -> whole = decodeSerializableElement(descriptor, 1, wholeSerializer)
                CompositeDecoder.DECODE_DONE -> break
                else -> throw SerializationException("Unexpected index $index")
            }
        }
        // A whole descriptor wins and is cached under its own id; otherwise the id is looked up,
        // then UNKNOWN.
        whole?.also { readDescriptors[it.id] = it } ?: readDescriptors[id] ?: ClassDescriptor.UNKNOWN
    }
}
