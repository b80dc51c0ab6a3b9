package com.zendeno.integrations.util

/**
 * The package names that an IDE reports to ZendeNo as the profiled packages of a session.
 */
object PackageNames {
    private val ignoredPrefixes = listOf("java.", "javax.", "jdk.", "sun.", "com.sun.")

    /** The default package and the JDK's packages are never reported. */
    @JvmStatic
    fun isIgnored(packageName: String): Boolean =
        packageName.isEmpty() || ignoredPrefixes.any { "$packageName.".startsWith(it) }

    /** The packages in order. */
    @JvmStatic
    fun toList(packageNames: Collection<String>): List<String> = packageNames.sorted()
}
