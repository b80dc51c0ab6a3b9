/*
 * Reports whether java.version lacks the "1." prefix, so 17 counts as modern and 1.8 does not; the
 * result is computed once.
 */
package com.zendeno.integrations.ide

object JavaVersionCheck {
    private val modern = !System.getProperty("java.version", "").startsWith("1.")

    fun isModern() = modern
}
