package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * Replaces the previous status; only the latest webhook result is kept.
 */
private fun recordWebhookStatus(preferences: MutablePreferences, status: String) {
    preferences[Keys.lastWebhookStatus] = status
}
