/*
 * Keeps battery health history newest-first. A snapshot's percent is prepended unless it is null
 * or within the noise threshold of the newest entry, and the list is then capped at
 * MAX_HISTORY_ENTRIES.
 */
package com.tornerix.notifyme.batteryhealth

import kotlin.math.abs

object BatteryHealthHistoryPolicy {
    const val MAX_HISTORY_ENTRIES = 120
    const val NOISE_THRESHOLD_PERCENT = 0.5

    fun recordMeasurement(
        history: List<BatteryHealthHistoryItem>,
        snapshot: BatteryHealthSnapshot
    ): BatteryHealthHistoryUpdate {
        // Failed snapshots carry no percent, so the input list is returned unchanged.
        val healthPercent = snapshot.healthPercent ?: return BatteryHealthHistoryUpdate(history, inserted = false)
        val latest = history.firstOrNull()
        // Skip measurements that differ from the newest entry by less than the noise threshold.
        if (latest != null && abs(latest.healthPercent - healthPercent) < NOISE_THRESHOLD_PERCENT) {
            return BatteryHealthHistoryUpdate(history, inserted = false)
        }

        val updated = buildList {
            add(BatteryHealthHistoryItem(snapshot.timestamp, healthPercent))
            addAll(history)
        }.take(MAX_HISTORY_ENTRIES)
        return BatteryHealthHistoryUpdate(updated, inserted = true)
    }
}
