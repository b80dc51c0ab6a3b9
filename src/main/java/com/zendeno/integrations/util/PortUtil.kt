package com.zendeno.integrations.util

import com.zendeno.integrations.ide.ProfilerConnection
import kotlinx.coroutines.runBlocking

object PortUtil {
    /** A free local port for a profiling agent, from ProfilerConnection's port search; -1 if none was found. */
    @JvmStatic
    fun findFreePort(): Int = runBlocking { ProfilerConnection.findFreePort() }
}
