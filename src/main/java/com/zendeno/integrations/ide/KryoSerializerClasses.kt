/*
 * Groups the factory and descriptor classes to use, with DescriptorSerializerFactory,
 * ClassDescriptor and MethodDescriptor as defaults that each instance can override.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

data class KryoSerializerClasses(
    val factory: Class<out DescriptorSerializerFactory> = DescriptorSerializerFactory::class.java,
    val classDesc: Class<*> = ClassDescriptor::class.java,
    val methodDesc: Class<*> = MethodDescriptor::class.java
)
