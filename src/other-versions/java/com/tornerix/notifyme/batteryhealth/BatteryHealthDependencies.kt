/*
 * Builds a SettingsRepository with the shared appJson() configuration. The object is private, so
 * only this file can reach it.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.Context
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.preferences.SettingsRepository

private object BatteryHealthDependencies {
    fun settingsRepository(context: Context): SettingsRepository {
        return SettingsRepository(context, appJson())
    }
}
