/*
 * A serializable history entry that pairs a timestamp string with a health percent.
 */
package com.tornerix.notifyme.batteryhealth

import kotlinx.serialization.Serializable

@Serializable
data class BatteryHealthHistoryItem(
    val timestamp: String,
    val healthPercent: Double
)
