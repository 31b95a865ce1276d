package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

/**
 * Writes summary and timestamp together so they describe the same check.
 */
private fun recordUpdateCheck(preferences: MutablePreferences, summary: String, checkedAt: String) {
    preferences[Keys.lastUpdateSummary] = summary
    preferences[Keys.lastUpdateCheckedAt] = checkedAt
}
