/*
 * Names the two ways a bugreport parse can fail: values missing or malformed.
 */
package com.tornerix.notifyme.batteryhealth

enum class BatteryHealthParseIssue {
    MISSING_VALUES,
    MALFORMED_VALUES,
}
