/*
 * Outcomes a battery health reading can carry, from a successful update to specific failure,
 * capture and import states.
 */
package com.tornerix.notifyme.batteryhealth

import kotlinx.serialization.Serializable

@Serializable
enum class BatteryHealthStatus {
    UPDATED,
    MISSING_VALUES,
    MALFORMED_VALUES,
    DIVIDE_BY_ZERO,
    IMPOSSIBLE_VALUES,
    BUGREPORT_CAPTURE_STARTED,
    MANUAL_REFRESH_REQUIRED,
    STALE,
    IMPORT_CANCELLED,
}
