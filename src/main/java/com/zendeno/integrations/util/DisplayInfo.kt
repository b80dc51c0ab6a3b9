package com.zendeno.integrations.util

import com.zendeno.integrations.getenv

/**
 * The display that the IDE's windows are shown on: the X display name where there is one.
 */
data class DisplayInfo(val display: String?) {
    companion object {
        @JvmStatic
        fun current() = DisplayInfo(getenv("DISPLAY"))
    }
}
