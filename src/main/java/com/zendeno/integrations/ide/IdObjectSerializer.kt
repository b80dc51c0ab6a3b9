/*
 * Serializes objects that carry a long id so that each one is written in full only once until its
 * id is cleared, and afterwards as a bare id. A boolean flag before each record tells the reader
 * which form follows. The reader caches full objects by id and looks up bare ids in that cache.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.integrations.data.IdObject
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

open class IdObjectSerializer<T : IdObject>(
    kryo: Kryo,
    type: Class<T>,
    config: SerializerConfig,
    private val sentIds: TLongHashSet,
    private val cache: TLongObjectHashMap<T>,
    private val unknown: T
) : AnnotatedFieldSerializer<T>(kryo, type, config) {

    /**
     * Kryo treats immutable objects as their own copies.
     */
    init {
        isImmutable = true
    }

    // The full object is written only the first time its id is seen; later writes send just the id.
    fun writeObject(kryo: Kryo, output: Output, obj: T) {
        if (sentIds.add(obj.id)) {
            output.writeBoolean(true)
            super.write(kryo, output, obj)
        } else {
            output.writeBoolean(false)
            output.writeLong(obj.id)
        }
    }

    fun readObject(kryo: Kryo, input: Input, type: Class<T>): T =
        if (input.readBoolean()) {
            // resolve runs before caching, so later bare-id reads return the resolved instance.
            resolve(super.read(kryo, input, type)).also { cache.put(it.id, it) }
        } else {
            // An id with no cached object yields the unknown placeholder rather than null.
            cache.get(input.readLong()) ?: unknown
        }

    /**
     * The next write of a cleared id sends the full object again; the read-side cache is not
     * touched.
     */
    fun removeIds(ids: Collection<Long>) {
        for (id in ids) {
            sentIds.remove(id)
        }
    }

    protected open fun resolve(obj: T) = obj
    override fun write(kryo: Kryo, output: Output, obj: T) = writeObject(kryo, output, obj)
    override fun read(kryo: Kryo, input: Input, type: Class<T>) = readObject(kryo, input, type)
}
