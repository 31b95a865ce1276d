/*
 * Serializable refresh interval choices, each with a display label and a length in days.
 */
package com.tornerix.notifyme.batteryhealth

import kotlinx.serialization.Serializable

@Serializable
enum class BatteryHealthRefreshCycle(
    val displayLabel: String,
    val intervalDays: Long,
) {
    WEEKLY("1 week", 7L),
    MONTHLY("1 month", 30L),
    ;

    companion object {
        /**
         * Matches the stored text against enum names exactly, so null, blank or unknown text falls
         * back to WEEKLY.
         */
        fun fromStoredValue(value: String?): BatteryHealthRefreshCycle =
            entries.firstOrNull { it.name == value } ?: WEEKLY
    }
}
