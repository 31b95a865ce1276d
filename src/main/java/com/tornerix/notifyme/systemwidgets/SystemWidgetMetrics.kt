/*
 * Holds one snapshot of battery, CPU and uptime readings for the widgets; the CPU widget reads
 * only cpuTemperatureCelsius and shows null as unavailable.
 */
package com.tornerix.notifyme.systemwidgets

data class SystemWidgetMetrics(
    val batteryPercent: Int?,
    val batteryTemperatureCelsius: Float?,
    val batteryVoltageMillivolts: Int?,
    val batteryCurrentMilliamps: Float?,
    val chargingWattageWatts: Float?,
    val batteryStatus: Int,
    val batteryStatusLabel: String,
    val isCharging: Boolean,
    val cpuTemperatureCelsius: Float?,
    val cpuFrequencyMegahertz: Float?,
    val uptimeMillis: Long
)
