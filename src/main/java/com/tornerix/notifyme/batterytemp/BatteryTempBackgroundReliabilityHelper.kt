/*
 * Reports whether the app's background work is likely to be held back by the system, and builds
 * the Settings intents that let the user lift those limits. The two need-checks ask a system
 * service and answer false when the service is missing or the setting does not apply, so a false
 * means no prompt is needed. The intent builders pair with those checks, and oemBackgroundGuideUrl
 * picks a maker-specific guide page from the device build fields.
 */
package com.tornerix.notifyme.batterytemp

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.tornerix.notifyme.systemwidgets.SystemWidgetRefreshCoordinator
import java.util.Locale

class BatteryTempBackgroundReliabilityHelper(context: Context) {
    /**
     * Keeps the application context so every check and intent uses this app's package name and
     * outlives any screen that created the helper.
     */
    private val appContext: Context = context.applicationContext

    fun hasTemperatureWidget(): Boolean = SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)

    fun needsBatteryOptimizationExemption(): Boolean {
        // With no PowerManager the answer is false, so callers skip the exemption prompt.
        val powerManager = appContext.getSystemService(PowerManager::class.java) ?: return false
        return !powerManager.isIgnoringBatteryOptimizations(appContext.packageName)
    }

    fun needsExactAlarmAccess(): Boolean {
        // Below Android 12 exact alarms need no user grant, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return false
        return !alarmManager.canScheduleExactAlarms()
    }

    fun buildBatteryOptimizationRequestIntent(): Intent {
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package URI targets this app, so the system shows the per-app exemption dialog
            // instead of the full list.
            data = Uri.parse("package:${appContext.packageName}")
        }
    }

    /**
     * Opens the full list with no data, for use when the per-app request cannot be shown.
     */
    fun buildBatteryOptimizationSettingsIntent(): Intent {
        return Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }

    fun buildExactAlarmRequestIntent(): Intent {
        // Exact-alarm access can only be granted from Android 12 on, so use this only when
        // needsExactAlarmAccess returns true.
        return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:${appContext.packageName}")
        }
    }

    fun oemBackgroundGuideUrl(): String {
        // Locale.ROOT keeps the lowercasing independent of the device language, so substring
        // matches behave the same everywhere.
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.ROOT)
        // Joining both fields lets a match in either one select a guide.
        val token = "$manufacturer $brand"
        // Branches are tested in order and the first hit wins, so a token matching two entries
        // gets the earlier one. The shortest substrings can also match unrelated names that
        // contain them.
        return when {
            "xiaomi" in token || "redmi" in token || "poco" in token -> {
                "https://dontkillmyapp.com/xiaomi"
            }
            "samsung" in token -> "https://dontkillmyapp.com/samsung"
            "oneplus" in token -> "https://dontkillmyapp.com/oneplus"
            "oppo" in token -> "https://dontkillmyapp.com/oppo"
            "vivo" in token -> "https://dontkillmyapp.com/vivo"
            "realme" in token -> "https://dontkillmyapp.com/oppo"
            "huawei" in token || "honor" in token -> "https://dontkillmyapp.com/huawei"
            "motorola" in token || "moto" in token -> "https://dontkillmyapp.com/motorola"
            "nokia" in token -> "https://dontkillmyapp.com/nokia"
            "sony" in token -> "https://dontkillmyapp.com/sony"
            "asus" in token -> "https://dontkillmyapp.com/asus"
            else -> DEFAULT_OEM_GUIDE_URL
        }
    }

    companion object {
        /**
         * Returned when no maker substring matched.
         */
        private const val DEFAULT_OEM_GUIDE_URL: String = "https://dontkillmyapp.com/"
    }
}
