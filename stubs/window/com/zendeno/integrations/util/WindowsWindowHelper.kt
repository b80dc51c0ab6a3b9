// Stand-in for the Windows window manager access, which these machines do not have:
// it logs the window it was asked to activate.
package com.zendeno.integrations.util

import com.zendeno.integrations.ide.IdeEnvironment

class WindowsWindowHelper {
    fun activate(pid: Int, display: DisplayInfo) {
        IdeEnvironment.logSink { "Activate the window of process $pid on $display" }
    }

    fun toWindowsPath(path: String): String = path.replace('/', '\\')

    companion object {
        @JvmStatic
        val instance = WindowsWindowHelper()
    }
}
