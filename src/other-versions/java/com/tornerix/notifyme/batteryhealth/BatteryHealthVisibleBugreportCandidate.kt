/*
 * Describes one visible bug report file: its name, source, readability, last change time, whether
 * it can be imported for today or as recent, and why not.
 */
package com.tornerix.notifyme.batteryhealth

data class BatteryHealthVisibleBugreportCandidate(
    val displayName: String,
    val sourceLabel: String,
    val readable: Boolean,
    val lastModifiedAt: String? = null,
    val eligibleForTodayImport: Boolean = false,
    val eligibleForRecentImport: Boolean = false,
    val ineligibilityReason: String? = null
)
