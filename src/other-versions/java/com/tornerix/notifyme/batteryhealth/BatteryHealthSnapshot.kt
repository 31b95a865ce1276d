/*
 * One stored battery health reading: capacities and percent stay null until known, and the status
 * defaults to needing a manual refresh.
 */
package com.tornerix.notifyme.batteryhealth

import kotlinx.serialization.Serializable

@Serializable
data class BatteryHealthSnapshot(
    val timestamp: String,
    val healthPercent: Double? = null,
    val designCapacityMah: Double? = null,
    val fullChargeCapacityMah: Double? = null,
    val status: BatteryHealthStatus = BatteryHealthStatus.MANUAL_REFRESH_REQUIRED,
    val message: String? = null,
)
