package com.tornerix.notifyme.batteryhealth

import java.time.Instant
import java.time.ZoneId

internal const val BATTERY_HEALTH_RECENT_BUGREPORT_LOOKBACK_DAYS = 7L

internal fun startOfTodayIso(
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): String =
    now.atZone(zoneId).toLocalDate()
        .atStartOfDay(zoneId)
        .toInstant()
        .toString()

internal fun startOfRecentBugreportWindowIso(
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
    lookbackDays: Long = BATTERY_HEALTH_RECENT_BUGREPORT_LOOKBACK_DAYS,
): String =
    now.atZone(zoneId).toLocalDate()
        .minusDays(lookbackDays)
        .atStartOfDay(zoneId)
        .toInstant()
        .toString()

internal fun isBatteryHealthReadingUpdatedToday(
    snapshot: BatteryHealthSnapshot?,
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): Boolean {
    if (snapshot?.status != BatteryHealthStatus.UPDATED) return false
    val updatedAt = runCatching { Instant.parse(snapshot.timestamp) }.getOrNull() ?: return false
    val dayStart = now.atZone(zoneId).toLocalDate()
    val updatedDate = updatedAt.atZone(zoneId).toLocalDate()
    return updatedDate == dayStart
}

internal fun isSuccessfulBatteryHealthImport(result: BatteryHealthImportResult?): Boolean =
    result?.snapshot?.status == BatteryHealthStatus.UPDATED &&
        result.snapshot.healthPercent?.isFinite() == true
