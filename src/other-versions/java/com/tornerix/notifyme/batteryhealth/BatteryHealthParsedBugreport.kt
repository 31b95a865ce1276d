/*
 * Parsed design and full-charge capacities in mAh, null when not found, plus any parse issues.
 */
package com.tornerix.notifyme.batteryhealth

data class BatteryHealthParsedBugreport(
    val designCapacityMah: Double? = null,
    val fullChargeCapacityMah: Double? = null,
    val issues: Set<BatteryHealthParseIssue> = emptySet(),
)
