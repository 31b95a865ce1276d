/*
 * Scan status: a refreshing flag, the last scan time and error as text, and the visible
 * candidates.
 */
package com.tornerix.notifyme.batteryhealth

data class BatteryHealthScanDiagnosticsState(
    val isRefreshing: Boolean = false,
    val lastScannedAt: String? = null,
    val error: String? = null,
    val visibleBugreportCandidates: List<BatteryHealthVisibleBugreportCandidate> = emptyList(),
)
