/*
 * Gathers the app's settings and saved state into one immutable value. Every field has a default,
 * so AppSettings() gives a complete starting state, and a change means building a new instance,
 * for example with copy.
 */
package com.tornerix.notifyme.data.model

/**
 * Text summaries and timestamps default to null, but the token and API key fields default to empty
 * strings. As a data class, equality compares every field, including the full history,
 * conversation and message lists.
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val notificationsEnabled: Boolean = true,
    val lastMainDestination: String? = null,
    val fcmToken: String = "",
    val deviceApiKey: String = "",
    val deviceApiKeys: List<DeviceApiKeyEntry> = emptyList(),
    val lastNotificationSummary: String? = null,
    val lastNotificationReceivedAt: String? = null,
    val lastUpdateSummary: String? = null,
    val lastUpdateCheckedAt: String? = null,
    val lastWebhookStatus: String? = null,
    val notificationHistory: List<NotificationHistoryItem> = emptyList(),
    val notificationPermissionRequested: Boolean = false,
    val batteryTempBatteryOptimizationPrompted: Boolean = false,
    val batteryTempExactAlarmPrompted: Boolean = false,
    val batteryTempOemGuidancePrompted: Boolean = false,
    val messagingProfile: MessagingProfile = MessagingProfile(),
    val pinnedMessagingConversationIds: List<String> = emptyList(),
    val messagingConversations: List<MessagingConversation> = emptyList(),
    val messagingMessages: List<MessagingMessage> = emptyList()
)
