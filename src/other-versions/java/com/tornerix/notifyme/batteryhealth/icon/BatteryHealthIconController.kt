/*
 * Returns a user-facing status message when icon percentage is enabled and null when it is
 * disabled, without changing any icon.
 */
package com.tornerix.notifyme.batteryhealth.icon

import android.content.Context
import android.util.Log

class BatteryHealthIconController(
    private val context: Context,
) {
    fun apply(
        enabled: Boolean,
        healthPercent: Double?,
    ): String? {
        if (!enabled) {
            return null
        }

        // The requested percentage is only logged here, and a null percent is logged as is.
        Log.i(
            TAG,
            "Experimental app icon percentage requested for $healthPercent. No cross-launcher safe implementation is available yet.",
        )
        return "Experimental icon percentage is enabled, but launcher-safe support is not available yet on most Android launchers."
    }

    private companion object {
        const val TAG = "BatteryHealthIcon"
    }
}
