package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * Only ever sets true; nothing here clears the flag again.
 */
private fun markBatteryTempOemGuidancePrompted(preferences: MutablePreferences) {
    preferences[Keys.batteryTempOemGuidancePrompted] = true
}
