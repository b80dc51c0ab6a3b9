// Stand-in for the macOS window manager access, which these machines do not have:
// it logs the window it was asked to activate.
package com.zendeno.integrations.util

import com.zendeno.integrations.ide.IdeEnvironment

class MacWindowHelper {
    fun activate(pid: Int, display: DisplayInfo) {
        IdeEnvironment.logSink { "Activate the application of process $pid on $display" }
    }

    companion object {
        @JvmStatic
        val instance = MacWindowHelper()
    }
}
