/*
 * Writes the given installation id into preferences and replaces any earlier value under that key.
 */
package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

private fun storeInstallationId(preferences: MutablePreferences, createdId: String) {
    preferences[Keys.installationId] = createdId
}
