/*
 * Pairs the resulting history list with whether a new entry was prepended.
 */
package com.tornerix.notifyme.batteryhealth

data class BatteryHealthHistoryUpdate(
    val items: List<BatteryHealthHistoryItem>,
    val inserted: Boolean
)
