// Stand-in for the X11 window activation, which these machines do not have:
// it logs the window it was asked to activate.
package com.zendeno.integrations.util

import com.zendeno.integrations.ide.IdeEnvironment

object XWindowActivation {
    @JvmStatic
    fun setActive(windowId: Long, display: DisplayInfo) {
        IdeEnvironment.logSink { "Activate X window $windowId on $display" }
    }
}
