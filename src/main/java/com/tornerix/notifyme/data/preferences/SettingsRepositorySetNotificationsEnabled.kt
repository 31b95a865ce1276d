package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * An unset key reads back as true in the settings collector.
 */
internal fun SettingsRepository.setNotificationsEnabled(preferences: MutablePreferences, enabled: Boolean) {
        preferences[Keys.notificationsEnabled] = enabled
}
