package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * Only ever sets true; nothing here clears the flag again.
 */
private fun markBatteryTempExactAlarmPrompted(preferences: MutablePreferences) {
    preferences[Keys.batteryTempExactAlarmPrompted] = true
}
