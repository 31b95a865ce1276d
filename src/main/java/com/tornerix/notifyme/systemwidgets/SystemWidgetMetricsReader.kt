/*
 * Gathers a one-shot snapshot of battery and CPU readings into a SystemWidgetMetrics value and
 * keeps no state between calls. read takes the sticky battery-changed broadcast and the
 * BatteryManager service once, then passes them to small readers that each return null when a
 * source is missing or its value is implausible, so any metric in the snapshot may be null. The
 * current's sign is forced to match the charge status before current and voltage are multiplied
 * into watts, which happens only when both are known. CPU temperature tries three sources in turn
 * and stops at the first non-null result, while CPU frequency is averaged over the cores that
 * could be read.
 */
package com.tornerix.notifyme.systemwidgets

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.HardwarePropertiesManager
import android.os.SystemClock
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object SystemWidgetMetricsReader {
    fun read(context: Context): SystemWidgetMetrics {
        val appContext = context.applicationContext
        // Registering a null receiver for ACTION_BATTERY_CHANGED only returns the last sticky
        // broadcast, so nothing has to be unregistered; the result may be null, which every reader
        // below accepts.
        val batteryIntent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryManager = appContext.getSystemService(BatteryManager::class.java)
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            ?: BatteryManager.BATTERY_STATUS_UNKNOWN
        // FULL counts as charging, so a plugged-in, topped-off battery still reports isCharging
        // true.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

        val batteryPercent = readBatteryPercent(batteryIntent)
        val batteryTemperatureCelsius = readBatteryTemperatureCelsius(batteryIntent)
        // The sign is aligned before the wattage product below, so the sign of the wattage follows
        // the charge status as well.
        val currentMilliamps = alignCurrentSign(readCurrentMilliamps(batteryManager), status)
        val voltageMillivolts = readVoltageMillivolts(batteryManager, batteryIntent)
        // Milliamps times millivolts gives microwatts, and dividing by 1,000,000 yields watts. For
        // example, 1500 mA × 4000 mV = 6,000,000, which gives 6.0 W. A discharging, negative
        // current gives negative watts.
        val computedWattage = if (currentMilliamps != null && voltageMillivolts != null) {
            (currentMilliamps * voltageMillivolts) / 1_000_000f
        } else {
            null
        }
        val chargingStatusLabel = batteryStatusLabel(status)
        val cpuTemperatureCelsius = readCpuTemperatureCelsius(appContext)
        val cpuFrequencyMhz = readCpuFrequencyMegahertz()

        return SystemWidgetMetrics(
            batteryPercent = batteryPercent,
            batteryTemperatureCelsius = batteryTemperatureCelsius,
            batteryVoltageMillivolts = voltageMillivolts,
            batteryCurrentMilliamps = currentMilliamps,
            chargingWattageWatts = computedWattage,
            batteryStatus = status,
            batteryStatusLabel = chargingStatusLabel,
            isCharging = isCharging,
            cpuTemperatureCelsius = cpuTemperatureCelsius,
            cpuFrequencyMegahertz = cpuFrequencyMhz,
            uptimeMillis = SystemClock.elapsedRealtime()
        )
    }

    private fun readBatteryPercent(batteryIntent: Intent?): Int? {
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        // Int.MIN_VALUE is the default for a missing extra, so it fails here along with any
        // negative level, and a zero scale is rejected before it can be a divisor.
        if (level < 0 || scale <= 0) return null
        // For example, level 37 on scale 50 gives 74; coerceIn caps a level reported above its
        // scale at 100.
        return ((level * 100f) / scale.toFloat()).roundToInt().coerceIn(0, 100)
    }

    private fun readBatteryTemperatureCelsius(batteryIntent: Intent?): Float? {
        val rawTemp = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        if (rawTemp == Int.MIN_VALUE) return null
        // The extra is in tenths of a degree, so 315 becomes 31.5 °C.
        return (rawTemp / 10f).takeIf { it.isFinite() }
    }

    private fun readCurrentMilliamps(batteryManager: BatteryManager?): Float? {
        // CURRENT_NOW is in microamps. A missing manager maps to Long.MIN_VALUE, which
        // BatteryManager also returns for an unsupported property, and the check below turns it
        // into null.
        val rawMicroAmps = batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?: Long.MIN_VALUE
        if (rawMicroAmps == Long.MIN_VALUE) return null
        // For example, -450,000 µA becomes -450.0 mA.
        return (rawMicroAmps / 1000f).takeIf { it.isFinite() }
    }

    // Positive while charging or full, negative while discharging or not charging.
    private fun alignCurrentSign(currentMilliamps: Float?, status: Int): Float? {
        val value = currentMilliamps?.takeIf { it.isFinite() } ?: return null
        // Zero is returned directly, so the discharging branch cannot turn it into -0f.
        if (value == 0f) return 0f
        // For an unknown status the reported sign is kept as it is.
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL -> abs(value)
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> -abs(value)
            else -> value
        }
    }

    private fun readVoltageMillivolts(batteryManager: BatteryManager?, batteryIntent: Intent?): Int? {
        // The property reading is preferred. A failed reflection lookup, a non-positive value, or
        // a normalized result outside 1,000–25,000 mV falls through to EXTRA_VOLTAGE, which is
        // checked against the same range without any scaling.
        val propertyVoltage = batteryManager
            ?.readVoltagePropertyId()
            ?.let { voltageProperty -> batteryManager.getLongProperty(voltageProperty).normalizeVoltagePropertyToMillivolts() }
            ?.takeIf { it in 1_000..25_000 }
        if (propertyVoltage != null) return propertyVoltage

        val intentVoltage = batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        return intentVoltage.takeIf { it in 1_000..25_000 }
    }

    // Looked up by reflection; null when the constant is not available.
    private fun BatteryManager.readVoltagePropertyId(): Int? {
        // Any exception from the field lookup or read, such as a missing field, becomes null.
        return runCatching {
            BatteryManager::class.java
                .getField("BATTERY_PROPERTY_VOLTAGE")
                .getInt(null)
        }.getOrNull()
    }

    // Scales microvolt-sized or volt-sized readings to millivolts.
    private fun Long.normalizeVoltagePropertyToMillivolts(): Int? {
        if (this <= 0L) return null
        return when {
            // Large values are taken as microvolts: 3,850,000 becomes 3850 mV.
            this >= 100_000L -> (this / 1000L).toInt()
            // Values from 1 to 25 are taken as volts: 4 becomes 4000 mV. Values from 26 to 99,999
            // pass through unchanged and are left to the caller's range check.
            this in 1L..25L -> (this * 1000L).toInt()
            else -> toInt()
        }
    }

    private fun readCpuTemperatureCelsius(context: Context): Float? {
        // The elvis chain reads a later source only when every earlier one produced null.
        return readCpuTemperatureFromHardwareProperties(context)
            ?: readCpuTemperatureFromThermalZones()
            ?: readCpuTemperatureFromKnownFallbackPaths()
    }

    private fun readCpuTemperatureFromHardwareProperties(context: Context): Float? {
        // The safe cast yields null when the service is unavailable, and runCatching below turns
        // any exception from the query into null.
        val manager = context.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE) as? HardwarePropertiesManager
            ?: return null
        val values = runCatching {
            manager.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_CURRENT
            )
        }.getOrNull() ?: return null

        // Use only plausible normalized readings and return the hottest one.
        return values
            .asSequence()
            .mapNotNull { raw -> raw.toDouble().normalizeTemperatureCelsius() }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.maxOrNull()
    }

    private fun readCpuTemperatureFromThermalZones(): Float? {
        val thermalRoot = File("/sys/class/thermal")
        // listFiles returns null when the directory is missing or cannot be listed, which ends the
        // search for this source.
        val zones = thermalRoot.listFiles { file ->
            file.isDirectory && file.name.startsWith("thermal_zone")
        } ?: return null

        val cpuLikeTemps = mutableListOf<Float>()
        val genericTemps = mutableListOf<Float>()

        // When the type cannot be read, it becomes blank, so that zone can only count as generic.
        // A temperature that cannot be read, parsed or normalized skips the zone through
        // return@forEach, which acts like continue.
        zones.forEach { zoneDir ->
            val type = runCatching { File(zoneDir, "type").readText().trim().lowercase(Locale.US) }
                .getOrDefault("")
            val tempValue = runCatching { File(zoneDir, "temp").readText().trim() }
                .getOrNull()
                ?.toDoubleOrNull()
                ?.normalizeTemperatureCelsius()
                ?: return@forEach

            // CPU-like zones are kept across the whole normalized range of -20 to 150 °C, while
            // other zones must fall between 20 and 120 °C.
            when {
                isLikelyCpuThermalZone(type) -> cpuLikeTemps.add(tempValue)
                tempValue in 20f..120f -> genericTemps.add(tempValue)
            }
        }

        // Generic zones are used only when no CPU-like zone gave a reading.
        return cpuLikeTemps.maxOrNull() ?: genericTemps.maxOrNull()
    }

    private fun readCpuTemperatureFromKnownFallbackPaths(): Float? {
        val candidates = listOf(
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/class/hwmon/hwmon0/temp1_input",
            "/sys/class/hwmon/hwmon1/temp1_input"
        )

        // The sequence is lazy, so files after the first path that gives a plausible reading are
        // never read.
        return candidates.asSequence().mapNotNull { path ->
            runCatching { File(path).readText().trim() }.getOrNull()
                ?.toDoubleOrNull()
                ?.normalizeTemperatureCelsius()
        }.firstOrNull()
    }

    // Scales milli- and deci-degree readings to degrees Celsius.
    private fun Double.normalizeTemperatureCelsius(): Float? {
        if (!isFinite()) return null
        val normalized = when {
            // For example, 45000 becomes 45.0, 452 becomes 45.2, and 45 stays 45.0.
            abs(this) >= 1000.0 -> this / 1000.0
            abs(this) >= 200.0 -> this / 10.0
            else -> this
        }
        if (!normalized.isFinite()) return null
        val normalizedFloat = normalized.toFloat()
        // Results outside -20 to 150 °C become null.
        return normalizedFloat.takeIf { it in -20f..150f }
    }

    private fun isLikelyCpuThermalZone(type: String): Boolean {
        if (type.isBlank()) return false
        // Tokens match anywhere in the type, so "cpu-1-0-usr" qualifies, and short tokens such as
        // "ap" also match inside longer words.
        return listOf("cpu", "soc", "ap", "cluster", "big", "little", "gold", "silver", "prime", "tsens")
            .any { token -> type.contains(token) }
    }

    private fun readCpuFrequencyMegahertz(): Float? {
        val cpuRoot = File("/sys/devices/system/cpu")
        // The pattern accepts cpu0 or cpu12 but not sibling directories such as cpufreq or
        // cpuidle.
        val cpuDirs = cpuRoot.listFiles { file ->
            file.isDirectory && file.name.matches(Regex("cpu\\d+"))
        } ?: return null

        // Cores without a readable frequency drop out, so the average covers only the cores that
        // reported a value.
        val frequenciesMhz = cpuDirs.mapNotNull { cpuDir ->
            readCpuFrequencyForCore(cpuDir)
        }
        if (frequenciesMhz.isEmpty()) return null
        return frequenciesMhz.average().toFloat()
    }

    private fun readCpuFrequencyForCore(cpuDir: File): Float? {
        val freqPaths = listOf(
            File(cpuDir, "cpufreq/scaling_cur_freq"),
            File(cpuDir, "cpufreq/cpuinfo_cur_freq")
        )

        // cpuinfo_cur_freq is tried only when scaling_cur_freq is missing, cannot be parsed, or is
        // rejected by normalization.
        for (path in freqPaths) {
            val raw = runCatching { path.readText().trim() }.getOrNull()?.toLongOrNull() ?: continue
            normalizeFrequencyMegahertz(raw)?.let { return it }
        }
        return null
    }

    private fun normalizeFrequencyMegahertz(rawValue: Long): Float? {
        if (rawValue <= 0L) return null
        val mhz = when {
            // Large values are taken as kHz: 1,804,800 becomes 1804.8 MHz. Values from 100 to
            // 9,999 are taken as MHz, values from 1 to 10 as GHz, and values from 11 to 99 are
            // rejected as null.
            rawValue >= 10_000L -> rawValue / 1000f
            rawValue in 100L..9_999L -> rawValue.toFloat()
            rawValue in 1L..10L -> rawValue * 1000f
            else -> return null
        }
        return mhz
    }

    /**
     * The labels are fixed English strings, and any status code not listed maps to "Unknown".
     */
    private fun batteryStatusLabel(status: Int): String {
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not charging"
            BatteryManager.BATTERY_STATUS_FULL -> "Full"
            else -> "Unknown"
        }
    }
}
