/*
 * Rebuilds each fully read method descriptor so that equal name and signature strings share one
 * String instance, using an intern map kept by this serializer.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

class MethodDescriptorSerializer(
    kryo: Kryo,
    context: SerializerConfig,
    sentIds: TLongHashSet,
    cache: TLongObjectHashMap<MethodDescriptor>,
    unknownDescriptor: MethodDescriptor
) : IdObjectSerializer<MethodDescriptor>(
    kryo, MethodDescriptor::class.java, context, sentIds, cache, unknownDescriptor
) {
    private val interned = HashMap<String, String>()

    override fun resolve(obj: MethodDescriptor): MethodDescriptor =
        MethodDescriptor(obj.id, intern(obj.name), intern(obj.signature), obj.classDescriptor)

    /**
     * The first time a string appears, it is stored as its own canonical copy. Later equal strings
     * return that stored copy.
     */
    private fun intern(s: String): String {
        val i = interned[s]
        return if (i == null) {
            interned[s] = s
            s
        } else i
    }
}
