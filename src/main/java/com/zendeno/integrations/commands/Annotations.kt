package com.zendeno.integrations.commands

/**
 * The protocol version since which a field is sent over the legacy Kryo connection; fields without it are not sent.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Serialize(val value: Int = 1)

/**
 * The value a field takes when the negotiated protocol version is older than its [Serialize] version.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultValue(val value: String)

/**
 * A field that holds a method descriptor.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class MethodDescField

/**
 * A field that holds a class descriptor.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ClassDescField
