/*
 * Turns parsed bugreport capacities into a battery health snapshot by running checks in a fixed
 * order: missing values, then negative values, then a zero design capacity, then an implausible
 * ratio. The first failing check returns a snapshot with a null healthPercent and a status naming
 * the failure. Only when every check passes is the status UPDATED with the computed percent. The
 * timestamp defaults to the current instant in ISO-8601 form.
 */
package com.tornerix.notifyme.batteryhealth

import java.time.Instant

object BatteryHealthCalculator {
    /**
     * Upper bound on full/design as a percent. For example, design 4000 and full 10400 give 260%,
     * which is rejected as IMPOSSIBLE_VALUES.
     */
    private const val MAX_REASONABLE_HEALTH_PERCENT = 250.0

    fun calculate(
        parsed: BatteryHealthParsedBugreport,
        measuredAt: String = Instant.now().toString()
    ): BatteryHealthSnapshot {
        val design = parsed.designCapacityMah
        val full = parsed.fullChargeCapacityMah
        // If either value is null, both capacities are reported as null, even when one of them
        // parsed. A MALFORMED_VALUES issue takes precedence over plain MISSING_VALUES.
        if (design == null || full == null) {
            return BatteryHealthSnapshot(
                timestamp = measuredAt,
                healthPercent = null,
                designCapacityMah = null,
                fullChargeCapacityMah = null,
                status = if (BatteryHealthParseIssue.MALFORMED_VALUES in parsed.issues) {
                    BatteryHealthStatus.MALFORMED_VALUES
                } else {
                    BatteryHealthStatus.MISSING_VALUES
                },
                message = if (BatteryHealthParseIssue.MALFORMED_VALUES in parsed.issues) {
                    "Bugreport contains battery labels, but at least one capacity value could not be parsed."
                } else {
                    "Design and full charge capacity were not found in the bugreport."
                }
            )
        }

        if (design < 0.0 || full < 0.0) {
            return BatteryHealthSnapshot(
                timestamp = measuredAt,
                healthPercent = null,
                designCapacityMah = design,
                fullChargeCapacityMah = full,
                status = BatteryHealthStatus.IMPOSSIBLE_VALUES,
                message = "Capacities must be positive values."
            )
        }

        // Checked before dividing, because 0/0 gives NaN and x/0 gives Infinity. A zero design
        // capacity gets its own status rather than IMPOSSIBLE_VALUES.
        if (design == 0.0) {
            return BatteryHealthSnapshot(
                timestamp = measuredAt,
                healthPercent = null,
                designCapacityMah = design,
                fullChargeCapacityMah = full,
                status = BatteryHealthStatus.DIVIDE_BY_ZERO,
                message = "Design capacity was zero, so battery health could not be calculated."
            )
        }

        // For example, full 3400 and design 4000 give 85.0. A full capacity of 0 gives 0.0, which
        // the check below rejects through the <= 0.0 test.
        val healthPercent = (full / design) * 100.0
        if (healthPercent.isNaN() ||
            healthPercent.isInfinite() ||
            healthPercent <= 0.0 ||
            healthPercent > MAX_REASONABLE_HEALTH_PERCENT
        ) {
            return BatteryHealthSnapshot(
                timestamp = measuredAt,
                healthPercent = null,
                designCapacityMah = design,
                fullChargeCapacityMah = full,
                status = BatteryHealthStatus.IMPOSSIBLE_VALUES,
                message = "Parsed capacities produced an implausible health value."
            )
        }

        return BatteryHealthSnapshot(
            timestamp = measuredAt,
            healthPercent = healthPercent,
            designCapacityMah = design,
            fullChargeCapacityMah = full,
            status = BatteryHealthStatus.UPDATED,
            message = "Battery health updated from the imported bugreport."
        )
    }
}
