/*
 * Bundles the result of an import: a snapshot, a message, and whether history changed.
 */
package com.tornerix.notifyme.batteryhealth

data class BatteryHealthImportResult(
    val snapshot: BatteryHealthSnapshot,
    val message: String,
    val historyUpdated: Boolean,
)
