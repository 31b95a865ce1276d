package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.tornerix.notifyme.data.model.ThemeMode
import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

internal fun SettingsRepository.setThemeMode(preferences: MutablePreferences, mode: ThemeMode) {
        // The enum name is stored, so renaming an entry makes old values read back as SYSTEM.
        preferences[Keys.themeMode] = mode.name
}
