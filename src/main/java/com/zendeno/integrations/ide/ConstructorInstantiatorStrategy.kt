/*
 * Supplies Objenesis instantiators that build each object through its no-argument constructor,
 * wrapping any lookup or call failure in a KryoException.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.util.Util
import java.lang.reflect.Constructor
import org.objenesis.instantiator.ObjectInstantiator
import org.objenesis.strategy.InstantiatorStrategy

internal class ConstructorInstantiatorStrategy : InstantiatorStrategy {
    override fun <T> newInstantiatorOf(type: Class<T>): ObjectInstantiator<T> {
        try {
            // A public no-argument constructor is tried first; if that lookup throws, a declared
            // one of any visibility is made accessible and used instead.
            val constructor = try {
                type.getConstructor()
            } catch (e: Exception) {
                type.getDeclaredConstructor().also { it.isAccessible = true }
            }
            // The lookup happens once here, and each later instantiation only calls the stored
            // constructor.
            return ObjectInstantiator { newInstance(constructor, type) }
        } catch (ex: Exception) {
            throw KryoException("Error constructing instance of class: " + Util.className(type), ex)
        }
    }

    private fun <T> newInstance(constructor: Constructor<T>, c: Class<T>): T =
        try {
            constructor.newInstance()
        } catch (ex: Exception) {
            throw KryoException("Error constructing instance of class: " + Util.className(c), ex)
        }
}
