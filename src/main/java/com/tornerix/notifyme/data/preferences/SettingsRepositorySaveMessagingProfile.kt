/*
 * Writes a messaging profile into mutable preferences and returns the stored value, filling in
 * missing timestamps from the profile already stored under the same key.
 */
package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys
import java.time.Instant

internal fun SettingsRepository.saveMessagingProfile(
    preferences: MutablePreferences,
    normalizedProfile: MessagingProfile
): MessagingProfile {
    // A blank username with no timestamps means clear: the key is removed and an empty default
    // profile is returned.
    if (normalizedProfile.username.isBlank() && normalizedProfile.createdAt == null && normalizedProfile.updatedAt == null) {
        preferences.remove(Keys.messagingProfile)
        return MessagingProfile()
    }

    val current = decodeMessagingProfile(preferences[Keys.messagingProfile])
    // An incoming createdAt wins; otherwise the stored one is carried over.
    val createdAt = normalizedProfile.createdAt ?: current.createdAt
    // Without an explicit timestamp, only a changed username counts as an update.
    val updatedAt = normalizedProfile.updatedAt ?: if (normalizedProfile.username != current.username) {
        // For example, renaming a stored "a" to "b" with no updatedAt stamps the current time as
        // an ISO-8601 string.
        Instant.now().toString()
    } else {
        current.updatedAt
    }
    val resolved = normalizedProfile.copy(createdAt = createdAt, updatedAt = updatedAt)
    // The resolved copy is encoded, not the input, so the caller gets back exactly what was
    // stored.
    preferences[Keys.messagingProfile] = json.encodeToString(MessagingProfile.serializer(), resolved)
    return resolved
}
