package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.model.ThemeMode
import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

@Suppress("KotlinConstantConditions")
internal class SettingsRepositorySettingsCollector(
    private val collector: FlowCollector<AppSettings>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    /**
     * Each stored Preferences becomes exactly one AppSettings, with defaults for unset keys.
     */
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Both the list key and the single-key entry are passed in. deviceApiKey is the first
        // decoded key, or empty when there are none.
        val apiKeys = repository.decodeApiKeys(prefs[Keys.deviceApiKeys], prefs[Keys.deviceApiKey])
        // Conversations are decoded first because the pinned-id filter below needs them.
        val messagingConversations = repository.decodeMessagingConversations(prefs[Keys.messagingConversations])
        val messagingMessages = repository.decodeMessagingMessages(prefs[Keys.messagingMessages])
        // Pinned ids with no matching conversation are dropped, and the remaining
        // ids keep their stored order. For example, pins [a, x, b] with
        // conversations {a, b} give [a, b].
        collector.emit(
            AppSettings(
                themeMode = ThemeMode.entries.firstOrNull { it.name == prefs[Keys.themeMode] }
                    ?: ThemeMode.SYSTEM,
                notificationsEnabled = prefs[Keys.notificationsEnabled] ?: true,
                lastMainDestination = prefs[Keys.lastMainDestination],
                fcmToken = prefs[Keys.fcmToken].orEmpty(),
                deviceApiKey = apiKeys.firstOrNull()?.value.orEmpty(),
                deviceApiKeys = apiKeys,
                lastNotificationSummary = prefs[Keys.lastNotificationSummary],
                lastNotificationReceivedAt = prefs[Keys.lastNotificationReceivedAt],
                lastUpdateSummary = prefs[Keys.lastUpdateSummary],
                lastUpdateCheckedAt = prefs[Keys.lastUpdateCheckedAt],
                lastWebhookStatus = prefs[Keys.lastWebhookStatus],
                notificationHistory = repository.decodeHistory(prefs[Keys.notificationHistory]),
                notificationPermissionRequested = prefs[Keys.notificationPermissionRequested] ?: false,
                batteryTempBatteryOptimizationPrompted = prefs[Keys.batteryTempBatteryOptimizationPrompted] ?: false,
                batteryTempExactAlarmPrompted = prefs[Keys.batteryTempExactAlarmPrompted] ?: false,
                batteryTempOemGuidancePrompted = prefs[Keys.batteryTempOemGuidancePrompted] ?: false,
                messagingProfile = repository.decodeMessagingProfile(prefs[Keys.messagingProfile]),
                pinnedMessagingConversationIds = repository.decodePinnedMessagingConversationIds(prefs[Keys.pinnedMessagingConversationIds])
                    .filter { pinnedId -> messagingConversations.any { it.id == pinnedId } },
                messagingConversations = messagingConversations,
                messagingMessages = messagingMessages
            )
        )
    }
}
