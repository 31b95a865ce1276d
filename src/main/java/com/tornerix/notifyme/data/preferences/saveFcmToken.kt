package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * Overwrites any earlier token; only the most recent one is kept.
 */
private fun saveFcmToken(preferences: MutablePreferences, token: String) {
    preferences[Keys.fcmToken] = token
}
