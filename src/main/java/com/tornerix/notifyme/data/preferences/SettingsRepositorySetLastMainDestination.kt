package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * The string is stored as given, with no check that it is valid.
 */
internal fun SettingsRepository.setLastMainDestination(preferences: MutablePreferences, destination: String) {
        preferences[Keys.lastMainDestination] = destination
}
