// Stand-in for the ZendeNo agent's entry point; no agent is loaded in the IDE's JVM, so there is no instance.
// Compiled against only, it stays out of the library jar.
package com.zendeno.agent

object AgentInstance {
    @JvmStatic
    fun get(): Any? = null
}
