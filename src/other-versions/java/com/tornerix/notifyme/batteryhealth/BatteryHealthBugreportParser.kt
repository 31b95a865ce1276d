/*
 * Pulls the battery's design capacity and full-charge capacity out of bugreport text and converts
 * both to mAh. Each trimmed line first goes through cheap label checks, and only a line with a
 * label reaches the matching regex pair, which accepts the number either after or before the
 * label. Scanning stops once both values are known. Otherwise the result holds whatever was found,
 * plus MISSING_VALUES and, when a labelled line yielded no number, MALFORMED_VALUES.
 */
package com.tornerix.notifyme.batteryhealth

import kotlin.math.abs

object BatteryHealthBugreportParser {
    /**
     * The two patterns match the same labels in two orders: label then number, and number then
     * label. Group 1 is a signed number that may contain commas and a decimal part, and group 2 is
     * an optional unit. \D* allows any non-digit text between them, so "charge_full_design:
     * 5000000" gives group 1 "5000000" and no unit.
     */
    private val designRegexes = listOf(
        Regex(
            pattern = """(?i)\b(?:battery_)?(?:charge_full_design|design(?:\s*charge)?\s*capacity|design_charge_capacity|mdesigncapacity|battery_design_capacity)\b\D*([-+]?\d[\d,]*(?:\.\d+)?)\s*(m?ah|uah|µah|ah)?"""
        ),
        Regex(
            pattern = """(?i)([-+]?\d[\d,]*(?:\.\d+)?)\s*(m?ah|uah|µah|ah)?\D*\b(?:battery_)?(?:charge_full_design|design(?:\s*charge)?\s*capacity|design_charge_capacity|mdesigncapacity|battery_design_capacity)\b"""
        )
    )

    /**
     * The (?!_design) lookahead stops plain charge_full from also matching charge_full_design
     * lines, so a design value never lands in the full-charge slot.
     */
    private val fullChargeRegexes = listOf(
        Regex(
            pattern = """(?i)\b(?:battery_)?(?:charge_full(?!_design)|full(?:\s*charge)?\s*capacity|full_charge_capacity|mfullchargecapacity|battery_full_charge_capacity)\b\D*([-+]?\d[\d,]*(?:\.\d+)?)\s*(m?ah|uah|µah|ah)?"""
        ),
        Regex(
            pattern = """(?i)([-+]?\d[\d,]*(?:\.\d+)?)\s*(m?ah|uah|µah|ah)?\D*\b(?:battery_)?(?:charge_full(?!_design)|full(?:\s*charge)?\s*capacity|full_charge_capacity|mfullchargecapacity|battery_full_charge_capacity)\b"""
        )
    )

    fun parse(content: String): BatteryHealthParsedBugreport {
        return parse(content.lineSequence())
    }

    fun parse(lines: Sequence<String>): BatteryHealthParsedBugreport {
        var designCapacity: Double? = null
        var fullCapacity: Double? = null
        var sawMalformedCapacity = false
        var sawRelevantLabel = false

        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // The first value found for each kind is kept. A labelled line that yields no number
            // leaves the slot null, so later lines can still fill it, but the malformed flag is
            // never cleared.
            val hadPreviousDesign = designCapacity != null
            if (!hadPreviousDesign && containsDesignLabel(trimmed)) {
                sawRelevantLabel = true
                designCapacity = extractCapacity(trimmed, designRegexes)
                if (designCapacity == null) {
                    sawMalformedCapacity = true
                }
            }

            val hadPreviousFullCharge = fullCapacity != null
            if (!hadPreviousFullCharge && containsFullChargeLabel(trimmed)) {
                sawRelevantLabel = true
                fullCapacity = extractCapacity(trimmed, fullChargeRegexes)
                if (fullCapacity == null) {
                    sawMalformedCapacity = true
                }
            }

            // Returning here skips the rest of the sequence, so an earlier malformed line is not
            // reported once both values are found.
            if (designCapacity != null && fullCapacity != null) {
                return BatteryHealthParsedBugreport(
                    designCapacityMah = designCapacity,
                    fullChargeCapacityMah = fullCapacity
                )
            }
        }

        val issues = mutableSetOf<BatteryHealthParseIssue>()
        if (designCapacity == null || fullCapacity == null) {
            issues += BatteryHealthParseIssue.MISSING_VALUES
        }
        if (sawRelevantLabel && sawMalformedCapacity) {
            issues += BatteryHealthParseIssue.MALFORMED_VALUES
        }

        return BatteryHealthParsedBugreport(
            designCapacityMah = designCapacity,
            fullChargeCapacityMah = fullCapacity,
            parseIssues = issues
        )
    }

    private fun containsDesignLabel(line: String): Boolean {
        val lower = line.lowercase()
        return lower.contains("charge_full_design") ||
            lower.contains("battery_charge_full_design") ||
            lower.contains("design capacity") ||
            lower.contains("design_charge_capacity") ||
            lower.contains("mdesigncapacity") ||
            lower.contains("battery_design_capacity")
    }

    private fun containsFullChargeLabel(line: String): Boolean {
        val lower = line.lowercase()
        val hasExactChargeFull = Regex(
            pattern = """\b(?:battery_)?charge_full(?!_design)\b""",
            option = RegexOption.IGNORE_CASE
        ).containsMatchIn(line)
        return hasExactChargeFull ||
            lower.contains("full charge capacity") ||
            lower.contains("full_charge_capacity") ||
            lower.contains("fullchargecapacity") ||
            lower.contains("mfullchargecapacity") ||
            lower.contains("battery_full_charge_capacity")
    }

    /**
     * The regexes are tried in order. One that matches nothing, or captures text that will not
     * parse as a number, falls through to the next, so a labelled line ending in "1,234.5 mAh"
     * gives 1234.5.
     */
    private fun extractCapacity(line: String, regexes: List<Regex>): Double? {
        for (regex in regexes) {
            val match = regex.find(line) ?: continue
            val value = match.groupValues.getOrNull(1)?.normalizeNumber() ?: continue
            return convertToMah(value, match.groupValues.getOrNull(2))
        }
        return null
    }

    /**
     * Commas are dropped as grouping marks, so "4,500" becomes 4500.0. Text that still fails to
     * parse gives null.
     */
    private fun String.normalizeNumber(): Double? = replace(",", "").toDoubleOrNull()

    /**
     * Units are compared case-insensitively: "5 Ah" gives 5000.0, "4500 mAh" stays 4500.0 and
     * "4500000 uAh" gives 4500.0.
     */
    private fun convertToMah(numeric: Double, unit: String?): Double {
        return when (unit?.lowercase()) {
            "ah" -> numeric * 1000.0
            "mah" -> numeric
            "uah", "µah" -> numeric / 1000.0
            else -> {
                // Values without a unit at 10000 or above are taken as µAh. So 4500000 becomes
                // 4500.0, while 4500 stays 4500.0.
                val shouldTreatAsMicroampHours = abs(numeric) >= 10_000.0
                if (shouldTreatAsMicroampHours) numeric / 1000.0 else numeric
            }
        }
    }
}
