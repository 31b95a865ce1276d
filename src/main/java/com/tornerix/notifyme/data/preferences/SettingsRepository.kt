/*
 * Persists app settings, device API keys, notification history and local messaging data in one
 * preferences DataStore, storing each list as a JSON string. Each write runs in DataStore.edit: it
 * decodes the current JSON, changes it and writes it back through an update or store helper, all
 * within that one transaction. Decoders turn blank or unparseable JSON into defaults and normalize
 * entries. The write helpers normalize again, sort, and remove a key whose list ends up empty.
 * History, dismissed identities and the clear timestamp keep deleted or cleared notifications from
 * returning. Conversation writes rebuild summaries from stored messages and prune pins, so
 * messages are written first.
 */
package com.tornerix.notifyme.data.preferences

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.model.DeviceApiKeyEntry
import com.tornerix.notifyme.data.model.MessageDeliveryState
import com.tornerix.notifyme.data.model.MessagePayload
import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingMessage
import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.model.NotificationHistoryItem
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.ThemeMode
import com.tornerix.notifyme.data.model.previewText
import com.tornerix.notifyme.data.model.resolvedActionButtons
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The one preferences DataStore of the app. The delegate keeps a single instance per process.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "notifyme_settings")

/**
 * Holds a Context to reach the process-wide DataStore and a Json instance used for every encode
 * and decode here. Each suspend method that writes is one separate edit. The private
 * MutablePreferences helpers assume they run inside such an edit.
 */
class SettingsRepository(
    private val context: Context,
    internal val json: Json
) {
    // Preference keys. List-valued entries are JSON strings rather than native sets, so their
    // order is kept and the codecs below own their format.
    internal object Keys {
        val themeMode = stringPreferencesKey("theme_mode")
        val notificationsEnabled = booleanPreferencesKey("notifications_enabled")
        val lastMainDestination = stringPreferencesKey("last_main_destination")
        val fcmToken = stringPreferencesKey("fcm_token")
        /**
         * Single-key form kept beside the list. updateDeviceApiKeys mirrors the first entry's
         * value here, and decodeApiKeys reads it only when the list is absent or blank.
         */
        val deviceApiKey = stringPreferencesKey("device_api_key")
        val deviceApiKeys = stringPreferencesKey("device_api_keys")
        val installationId = stringPreferencesKey("installation_id")
        /**
         * Derived by updateNotificationHistory from the first history entry and removed together
         * with the history. Nothing else here writes it.
         */
        val lastNotificationSummary = stringPreferencesKey("last_notification_summary")
        val lastNotificationReceivedAt = stringPreferencesKey("last_notification_received_at")
        val lastUpdateSummary = stringPreferencesKey("last_update_summary")
        val lastUpdateCheckedAt = stringPreferencesKey("last_update_checked_at")
        val lastWebhookStatus = stringPreferencesKey("last_webhook_status")
        val notificationHistory = stringPreferencesKey("notification_history")
        /**
         * Time of the last full clear, which mergeSyncedNotifications compares against payload
         * times. It is never removed here, so a later clear just overwrites it.
         */
        val notificationHistoryClearedAt = stringPreferencesKey("notification_history_cleared_at")
        /**
         * JSON list of identities that recordNotification and syncs must not re-add. An identity
         * is the notification id, or the row id when that is blank. The list is capped at 5,000 on
         * write.
         */
        val dismissedNotificationIds = stringPreferencesKey("dismissed_notification_ids")
        val notificationPermissionRequested = booleanPreferencesKey("notification_permission_requested")
        val batteryTempBatteryOptimizationPrompted = booleanPreferencesKey("battery_temp_battery_optimization_prompted")
        val batteryTempExactAlarmPrompted = booleanPreferencesKey("battery_temp_exact_alarm_prompted")
        val batteryTempOemGuidancePrompted = booleanPreferencesKey("battery_temp_oem_guidance_prompted")
        val messagingProfile = stringPreferencesKey("messaging_profile")
        /**
         * Holds at most MAX_PINNED_MESSAGING_CONVERSATIONS ids. It is pruned to existing
         * conversations whenever conversations are written.
         */
        val pinnedMessagingConversationIds = stringPreferencesKey("pinned_messaging_conversation_ids")
        val messagingConversations = stringPreferencesKey("messaging_conversations")
        val messagingMessages = stringPreferencesKey("messaging_messages")
    }
    // Read errors from the store go through emitEmptyOnIoFailure before
    // SettingsRepositorySettingsFlow turns preferences into AppSettings. Most other reads below
    // take raw preferences with data.first() instead.
    val settings: Flow<AppSettings> = SettingsRepositorySettingsFlow(
        context.dataStore.data
            .catch { exception -> emitEmptyOnIoFailure(exception) },
        this
    )

    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore
            .edit { preferences -> preferences[Keys.themeMode] = mode.name }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.dataStore
            .edit { preferences -> preferences[Keys.notificationsEnabled] = enabled }
    }

    suspend fun setLastMainDestination(destination: String) {
        context.dataStore
            .edit { preferences -> preferences[Keys.lastMainDestination] = destination }
    }

    // Compares with the stored token only to decide whether to log. The token itself is not
    // logged, and it is written on every call, even when unchanged.
    suspend fun saveFcmToken(token: String) {
        val previousToken = settings.first().fcmToken
        if (previousToken != token) {
            Log.i("SettingsRepository", "FCM token updated")
        }
        context.dataStore
            .edit { preferences -> preferences[Keys.fcmToken] = token }
    }

    // The primary key is whichever entry sits first, since addDeviceApiKey appends. On an empty
    // list this creates one named "Primary API Key"; otherwise it adds nothing.
    suspend fun getOrCreatePrimaryDeviceApiKey(): DeviceApiKeyEntry {
        val existing = getDeviceApiKeys().firstOrNull()
        if (existing != null) return existing
        return addDeviceApiKey("Primary API Key")
    }

    // Reads one snapshot of preferences, so the list and the legacy value come from the same
    // state.
    suspend fun getDeviceApiKeys(): List<DeviceApiKeyEntry> {
        val preferences = context.dataStore.data.first()
        return decodeApiKeys(
            keysJson = preferences[Keys.deviceApiKeys],
            legacyValue = preferences[Keys.deviceApiKey]
        )
    }

    // The name is trimmed and capped at 48 characters. A name that trims to blank is stored blank
    // and reads back as "API Key n" through decodeApiKeys. The new entry goes last, so the primary
    // key and the legacy mirror change only when the list was empty.
    suspend fun addDeviceApiKey(name: String): DeviceApiKeyEntry {
        val entry = DeviceApiKeyEntry(
            name = normalizeApiKeyName(name),
            value = generateDeviceApiKey()
        )
        // Decoding inside the edit, not from an earlier read, makes the append work on the latest
        // stored list.
        context.dataStore.edit { preferences ->
            val keys = decodeApiKeys(
                keysJson = preferences[Keys.deviceApiKeys],
                legacyValue = preferences[Keys.deviceApiKey]
            ) + entry
            preferences.updateDeviceApiKeys(keys)
        }
        return entry
    }

    // Gives the key with this id a fresh value and keeps its name. It returns the old entry and
    // the new one. With no match, the first element is null and the returned key is the one built
    // before the edit without a name argument. existingKey and newKey are vars because the edit
    // lambda assigns them.
    suspend fun replaceDeviceApiKey(id: String): Pair<DeviceApiKeyEntry?, DeviceApiKeyEntry> {
        var newKey = DeviceApiKeyEntry(
            value = generateDeviceApiKey()
        )
        var existingKey: DeviceApiKeyEntry? = null
        context.dataStore.edit { preferences ->
            val keys = decodeApiKeys(
                keysJson = preferences[Keys.deviceApiKeys],
                legacyValue = preferences[Keys.deviceApiKey]
            )
            // map records the match through existingKey as a side effect. If several entries share
            // the id, each gets a new value, and the returned pair holds the last of them.
            val replaced = keys.map { key ->
                if (key.id == id) {
                    existingKey = key
                    newKey = DeviceApiKeyEntry(
                        name = key.name,
                        value = generateDeviceApiKey()
                    )
                    newKey
                } else {
                    key
                }
            }
            // An unknown id adds the fresh key instead of replacing one.
            preferences.updateDeviceApiKeys(
                if (existingKey == null) keys + newKey else replaced
            )
        }
        return existingKey to newKey
    }

    // Returns the renamed entry, or null when no key has this id. The list is rewritten either
    // way, which also stores the names as decodeApiKeys normalized them. Example: renaming the
    // second key to spaces stores a blank name, which reads back as "API Key 2".
    suspend fun renameDeviceApiKey(id: String, name: String): DeviceApiKeyEntry? {
        val normalizedName = normalizeApiKeyName(name)
        var renamedKey: DeviceApiKeyEntry? = null
        context.dataStore.edit { preferences ->
            val keys = decodeApiKeys(
                keysJson = preferences[Keys.deviceApiKeys],
                legacyValue = preferences[Keys.deviceApiKey]
            ).map { key ->
                if (key.id == id) {
                    key.copy(name = normalizedName).also { renamedKey = it }
                } else {
                    key
                }
            }
            preferences.updateDeviceApiKeys(keys)
        }
        return renamedKey
    }

    // Removing the first entry promotes the next one to primary, and updateDeviceApiKeys mirrors
    // its value into the legacy key. Removing the only entry deletes both keys. Returns null when
    // the id is not present.
    suspend fun removeDeviceApiKey(id: String): DeviceApiKeyEntry? {
        var removedKey: DeviceApiKeyEntry? = null
        context.dataStore.edit { preferences ->
            val keys = decodeApiKeys(
                keysJson = preferences[Keys.deviceApiKeys],
                legacyValue = preferences[Keys.deviceApiKey]
            )
            val remainingKeys = keys.filterNot { key ->
                if (key.id == id) {
                    removedKey = key
                    true
                } else {
                    false
                }
            }
            preferences.updateDeviceApiKeys(remainingKeys)
        }
        return removedKey
    }

    // A stored blank id counts as missing and is replaced by a random UUID, which is then
    // returned.
    suspend fun getOrCreateInstallationId(): String {
        val existing = context.dataStore.data.first()[Keys.installationId].orEmpty()
        if (existing.isNotBlank()) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        context.dataStore.edit { preferences -> preferences[Keys.installationId] = created }
        return created
    }

    // One-way flag; nothing in this class sets it back to false.
    suspend fun markNotificationPermissionRequested() {
        context.dataStore
            .edit { preferences -> preferences[Keys.notificationPermissionRequested] = true }
    }

    // Like the two methods below, this sets a prompt flag that this class never clears.
    suspend fun markBatteryTempBatteryOptimizationPrompted() {
        context.dataStore.edit { preferences -> preferences[Keys.batteryTempBatteryOptimizationPrompted] = true }
    }

    suspend fun markBatteryTempExactAlarmPrompted() {
        context.dataStore.edit { preferences -> preferences[Keys.batteryTempExactAlarmPrompted] = true }
    }

    suspend fun markBatteryTempOemGuidancePrompted() {
        context.dataStore.edit { preferences -> preferences[Keys.batteryTempOemGuidancePrompted] = true }
    }

    // Adds a delivered notification at the front of history, so the newest entry stays first and
    // drives the summary keys. Nothing is stored when the payload id is in the dismissed list,
    // which keeps deleted or cleared notifications out. Unlike mergeSyncedNotifications, it
    // neither checks the clear timestamp nor merges with a row of the same id.
    suspend fun recordNotification(payload: NotificationPayload) {
        context.dataStore.edit { preferences ->
            if (historyIdentity(payload) in decodeDismissedNotificationIds(preferences[Keys.dismissedNotificationIds]).toSet()) {
                return@edit
            }

            val existingHistory = decodeHistory(preferences[Keys.notificationHistory]).toMutableList()
            val actionButtons = payload.resolvedActionButtons()
            // The first resolved button is copied into actionButtonLabel and actionButtonAction.
            // Both stay null when there are no buttons.
            val primaryActionButton = actionButtons.firstOrNull()

            // The source is trimmed, and a blank one is stored as "unknown". The source label is
            // trimmed, capped at 64 characters and set to null when empty.
            existingHistory.add(
                0,
                NotificationHistoryItem(
                    id = UUID.randomUUID().toString(),
                    notificationId = payload.id,
                    title = payload.title,
                    body = payload.body,
                    actionType = payload.actionType,
                    receivedAt = payload.receivedAt,
                    source = payload.source.trim().ifBlank { "unknown" },
                    actionButtons = actionButtons,
                    actionButtonLabel = primaryActionButton?.label,
                    actionButtonAction = primaryActionButton?.action,
                    textReplyEnabled = payload.textReplyEnabled,
                    textReplyLabel = payload.textReplyLabel,
                    sourceLabel = normalizeNotificationSourceLabel(payload.sourceLabel)
                )
            )
            preferences.updateNotificationHistory(existingHistory)
        }
    }

    // Finds the row by identity, the same way historyIdentity does: the notification id when
    // non-blank, otherwise the row's own id. Only the first match is updated. Returns false when
    // no row matches, and history is then left as is. A response text that trims to empty is
    // stored as null. respondedAt defaults to the current instant in ISO-8601 form.
    suspend fun recordNotificationResponse(
        notificationId: String,
        action: String,
        responseText: String? = null,
        respondedAt: String = Instant.now().toString()
    ): Boolean {
        var updated = false
        context.dataStore.edit { preferences ->
            val updatedHistory = decodeHistory(preferences[Keys.notificationHistory]).toMutableList()
            val index = updatedHistory.indexOfFirst {
                (it.notificationId?.takeIf(String::isNotBlank) ?: it.id) == notificationId
            }
            if (index == -1) return@edit

            updatedHistory[index] = updatedHistory[index].copy(
                respondedAt = respondedAt,
                responseAction = action,
                responseText = responseText?.trim()?.takeIf { it.isNotEmpty() }
            )
            preferences.updateNotificationHistory(updatedHistory)
            updated = true
        }
        return updated
    }

    // Merges history pulled from a sync: rows with the same identity are updated, new ones are
    // appended. inserted counts only appended rows. The flag reports whether every payload
    // predates the last local clear. Example: with a clear at 10:00 and payloads received at 09:00
    // and 09:30, nothing is merged and the flag is true. Add a payload received at 10:30 and that
    // one is merged and the flag turns false. An empty list returns
    // NotificationHistoryMergeResult() without opening an edit.
    internal suspend fun mergeSyncedNotifications(payloads: List<NotificationPayload>): NotificationHistoryMergeResult {
        if (payloads.isEmpty()) return NotificationHistoryMergeResult()

        var inserted = 0
        var reachedLocalClearMarker = false
        context.dataStore.edit { preferences ->
            val dismissedNotificationIds = decodeDismissedNotificationIds(preferences[Keys.dismissedNotificationIds]).toSet()
            val clearedAt = preferences[Keys.notificationHistoryClearedAt]
            // The flag needs a recorded clear and every payload strictly older than it. One
            // unparseable timestamp makes it false, since wasHistoryClearedAfterPayload treats
            // that payload as newer.
            reachedLocalClearMarker = clearedAt != null && payloads.all { payload ->
                wasHistoryClearedAfterPayload(clearedAt, payload.receivedAt)
            }
            val mergedHistory = decodeHistory(preferences[Keys.notificationHistory]).toMutableList()

            payloads.forEach { payload ->
                if (shouldSkipSyncedHistoryPayload(payload, dismissedNotificationIds, clearedAt)) {
                    return@forEach
                }

                // Uses the same identity lookup as recordNotificationResponse. Only the first
                // matching row is updated, even when several share the identity.
                val existingIndex = mergedHistory.indexOfFirst { (it.notificationId?.takeIf(String::isNotBlank) ?: it.id) == payload.id }
                val payloadActionButtons = payload.resolvedActionButtons()
                val payloadSourceLabel = normalizeNotificationSourceLabel(payload.sourceLabel)

                if (existingIndex >= 0) {
                    val existing = mergedHistory[existingIndex]
                    // A payload without buttons keeps the row's existing buttons instead of wiping
                    // them. The flattened primary-button fields follow whichever list is used.
                    val actionButtons = if (payloadActionButtons.isNotEmpty()) payloadActionButtons else existing.resolvedActionButtons()
                    val primaryActionButton = actionButtons.firstOrNull()
                    // The payload wins for title, action type and time. The stored source wins
                    // when it is non-blank. Text reply stays enabled if either side enabled it.
                    // Label fields fall back to stored values when the payload has none. The row
                    // keeps its local id, so ids held for deleteNotifications stay valid.
                    mergedHistory[existingIndex] = existing.copy(
                        notificationId = payload.id,
                        title = payload.title,
                        body = NotificationPayloadParser.resolveNotificationBody(
                            payload.body,
                            existing.body,
                            existing.body
                        ),
                        actionType = payload.actionType,
                        receivedAt = payload.receivedAt,
                        source = existing.source.takeIf { it.isNotBlank() } ?: payload.source,
                        actionButtons = actionButtons,
                        actionButtonLabel = primaryActionButton?.label,
                        actionButtonAction = primaryActionButton?.action,
                        textReplyEnabled = payload.textReplyEnabled || existing.textReplyEnabled,
                        textReplyLabel = payload.textReplyLabel ?: existing.textReplyLabel,
                        sourceLabel = payloadSourceLabel ?: existing.sourceLabel
                    )
                } else {
                    val primaryActionButton = payloadActionButtons.firstOrNull()
                    mergedHistory += NotificationHistoryItem(
                        id = UUID.randomUUID().toString(),
                        notificationId = payload.id,
                        title = payload.title,
                        body = payload.body,
                        actionType = payload.actionType,
                        receivedAt = payload.receivedAt,
                        source = payload.source.trim().ifBlank { "unknown" },
                        actionButtons = payloadActionButtons,
                        actionButtonLabel = primaryActionButton?.label,
                        actionButtonAction = primaryActionButton?.action,
                        textReplyEnabled = payload.textReplyEnabled,
                        textReplyLabel = payload.textReplyLabel,
                        sourceLabel = payloadSourceLabel
                    )
                    inserted++
                }
            }

            // Appended rows land at the end, so this sort restores newest-first order before
            // updateNotificationHistory takes the summary from the first entry. receivedAt is
            // compared as a string.
            preferences.updateNotificationHistory(mergedHistory.sortedByDescending { it.receivedAt })
        }
        return NotificationHistoryMergeResult(
            inserted,
            reachedLocalClearMarker
        )
    }

    // Takes local row ids, not notification ids. Each removed row's identity goes into the
    // dismissed list, so a redelivery or later sync of the same notification is skipped. Ids with
    // no matching row remove nothing.
    suspend fun deleteNotifications(ids: Set<String>) {
        if (ids.isEmpty()) return

        context.dataStore.edit { preferences ->
            val history = decodeHistory(preferences[Keys.notificationHistory])
            val removedIdentities = history
                .filter { it.id in ids }
                .map(::historyIdentity)
            val updatedHistory = history.filterNot { it.id in ids }
            val dismissedNotificationIds = decodeDismissedNotificationIds(preferences[Keys.dismissedNotificationIds]) + removedIdentities
            preferences.updateDismissedNotificationIds(dismissedNotificationIds)
            preferences.updateNotificationHistory(updatedHistory)
        }
    }

    // Dismisses every current identity, records the clear time for mergeSyncedNotifications, and
    // empties history. Emptying history also removes the summary keys. All three changes commit
    // together in one edit.
    suspend fun clearNotificationHistory(clearedAt: String = Instant.now().toString()) {
        context.dataStore.edit { preferences ->
            val history = decodeHistory(preferences[Keys.notificationHistory])
            val existingDismissed = decodeDismissedNotificationIds(preferences[Keys.dismissedNotificationIds])
            val additionalDismissed = history.map(::historyIdentity)
            preferences.updateDismissedNotificationIds(existingDismissed + additionalDismissed)
            preferences[Keys.notificationHistoryClearedAt] = clearedAt
            preferences.updateNotificationHistory(emptyList())
        }
    }

    // Both values are written in one edit, so the summary and its check time are stored together.
    suspend fun recordUpdateCheck(summary: String, checkedAt: String = Instant.now().toString()) {
        context.dataStore.edit { preferences ->
            preferences[Keys.lastUpdateSummary] = summary
            preferences[Keys.lastUpdateCheckedAt] = checkedAt
        }
    }

    suspend fun recordWebhookStatus(status: String) {
        context.dataStore.edit { preferences -> preferences[Keys.lastWebhookStatus] = status }
    }

    // Sets the username and stamps updatedAt with now. It keeps the stored createdAt when there is
    // one, and keeps the other profile fields. The username is trimmed and capped at 24 characters
    // but not otherwise checked, so a blank name is stored too. The profile built here is replaced
    // inside the edit by the merged one.
    suspend fun saveMessagingUsername(username: String): MessagingProfile {
        val normalizedUsername = normalizeMessagingUsername(username)
        val now = Instant.now().toString()
        var profile = MessagingProfile(
            username = normalizedUsername,
            createdAt = now,
            updatedAt = now
        )

        // Reading the current profile inside the edit makes createdAt come from the latest stored
        // state.
        context.dataStore.edit { preferences ->
            val current = decodeMessagingProfile(preferences[Keys.messagingProfile])
            profile = current.copy(
                username = normalizedUsername,
                createdAt = current.createdAt ?: now,
                updatedAt = now
            )
            preferences[Keys.messagingProfile] = json.encodeToString(MessagingProfile.serializer(), profile)
        }

        return profile
    }

    // The lookup ignores case and surrounding spaces, so "Alice" finds a conversation stored as
    // "alice". A match is returned unchanged and nothing is written. A new conversation keeps the
    // caller's casing and takes its security value from the conversation built above. It is
    // written through updateMessagingConversations, which rebuilds summaries and re-sorts by
    // updatedAt.
    suspend fun getOrCreateMessagingConversation(participantUsername: String): MessagingConversation {
        val normalizedUsername = normalizeMessagingUsername(participantUsername)
        val now = Instant.now().toString()
        var conversation = MessagingConversation(
            participantUsername = normalizedUsername,
            createdAt = now,
            updatedAt = now
        )

        context.dataStore.edit { preferences ->
            val conversations = decodeMessagingConversations(preferences[Keys.messagingConversations]).toMutableList()
            val existing = conversations.firstOrNull {
                conversationLookupKey(it.participantUsername) == conversationLookupKey(normalizedUsername)
            }
            if (existing != null) {
                conversation = existing
                return@edit
            }

            conversation = MessagingConversation(
                participantUsername = normalizedUsername,
                createdAt = now,
                updatedAt = now,
                security = conversation.security
            )
            conversations.add(0, conversation)
            preferences.updateMessagingConversations(conversations)
        }

        return conversation
    }

    // Stores an outgoing text as PENDING_SYNC and returns it. It returns null when the trimmed
    // body is empty, no profile username is set, or the conversation id is unknown. The body is
    // trimmed and cut to 4,000 characters, so a 4,100-character text keeps its first 4,000.
    suspend fun sendMessagingMessage(conversationId: String, body: String): MessagingMessage? {
        val cleanBody = body.trim().take(MESSAGE_TEXT_LIMIT)
        if (cleanBody.isEmpty()) return null

        var stored: MessagingMessage? = null
        context.dataStore.edit { preferences ->
            val senderUsername = decodeMessagingProfile(preferences[Keys.messagingProfile]).username.trim()
            if (senderUsername.isBlank()) return@edit

            val conversations = decodeMessagingConversations(preferences[Keys.messagingConversations]).toMutableList()
            val conversationIndex = conversations.indexOfFirst { it.id == conversationId }
            if (conversationIndex == -1) return@edit

            val conversation = conversations[conversationIndex]
            val now = Instant.now().toString()
            val message = MessagingMessage(
                conversationId = conversation.id,
                senderUsername = senderUsername,
                recipientUsername = conversation.participantUsername,
                sentAt = now,
                deliveryState = MessageDeliveryState.PENDING_SYNC,
                payload = MessagePayload(text = cleanBody)
            )
            stored = message

            val messages = decodeMessagingMessages(preferences[Keys.messagingMessages]).toMutableList()
            messages.add(message)
            // Messages are stored before the conversation because updateMessagingConversations
            // reads them back from these preferences to rebuild summaries. In the other order the
            // new message would not count.
            preferences.updateMessagingMessages(messages)

            // The preview and times set here are recomputed from the latest stored message by
            // rebuildConversationSummaries inside updateMessagingConversations.
            conversations[conversationIndex] = conversation.copy(
                lastMessagePreview = cleanBody,
                lastMessageAt = now,
                updatedAt = now
            )
            preferences.updateMessagingConversations(conversations)
        }
        return stored
    }

    // An id that is blank after trimming is ignored. Every message with a matching id gets the new
    // state. Conversations are then rewritten through updateMessagingConversations, so their
    // summaries are rebuilt from the stored messages.
    suspend fun updateMessagingMessageDeliveryState(
        messageId: String,
        deliveryState: MessageDeliveryState
    ) {
        val targetId = messageId.trim()
        if (targetId.isEmpty()) return

        context.dataStore.edit { preferences ->
            val updatedMessages = decodeMessagingMessages(preferences[Keys.messagingMessages]).map { message ->
                if (message.id == targetId) {
                    message.copy(deliveryState = deliveryState)
                } else {
                    message
                }
            }
            preferences.storeMessagingMessages(updatedMessages)
            preferences.updateMessagingConversations(
                decodeMessagingConversations(preferences[Keys.messagingConversations])
            )
        }
    }

    // Replaces the whole stored profile with the normalized copy and returns that copy.
    // saveMessagingUsername, by contrast, merges into the stored profile.
    suspend fun saveMessagingProfile(profile: MessagingProfile): MessagingProfile {
        val normalized = normalizeMessagingProfile(profile)

        context.dataStore.edit { preferences ->
            preferences[Keys.messagingProfile] = json.encodeToString(MessagingProfile.serializer(), normalized)
        }
        return normalized
    }

    // Keeps only ids of stored conversations, in the caller's order. It then trims them, removes
    // duplicates and keeps the first three. Example: [x, gone, y, x, z, w] stores [x, y, z]. An
    // empty result removes the key.
    suspend fun savePinnedMessagingConversationIds(conversationIds: Collection<String>) {
        context.dataStore.edit { preferences ->
            val knownIds = decodeMessagingConversations(preferences[Keys.messagingConversations])
                .mapTo(mutableSetOf()) { it.id }
            preferences.updatePinnedMessagingConversationIds(
                conversationIds
                    .filter { it in knownIds }
            )
        }
    }

    // Overwrites the stored conversations. Summaries are rebuilt from stored messages, and pins to
    // dropped conversations are pruned.
    suspend fun replaceMessagingConversations(conversations: List<MessagingConversation>) {
        context.dataStore.edit { preferences -> preferences.updateMessagingConversations(conversations) }
    }

    // Applies a server snapshot of one conversation in a single edit: first the profile, then that
    // conversation's messages, then the conversation list. A profile with a blank username and no
    // timestamps removes the stored one. Otherwise a missing createdAt falls back to the stored
    // value and a missing updatedAt to now.
    suspend fun mergeMessagingConversationSnapshot(
        profile: MessagingProfile,
        conversation: MessagingConversation,
        messages: List<MessagingMessage>
    ) {
        context.dataStore.edit { preferences ->
            val normalizedProfile = normalizeMessagingProfile(profile)
            if (normalizedProfile.username.isBlank() &&
                normalizedProfile.createdAt == null &&
                normalizedProfile.updatedAt == null
            ) {
                preferences.remove(Keys.messagingProfile)
            } else {
                val current = decodeMessagingProfile(preferences[Keys.messagingProfile])
                preferences[Keys.messagingProfile] = json.encodeToString(
                    MessagingProfile.serializer(),
                    normalizedProfile.copy(
                        createdAt = normalizedProfile.createdAt ?: current.createdAt,
                        updatedAt = normalizedProfile.updatedAt ?: Instant.now().toString()
                    )
                )
            }

            // A conversation whose participant is blank ends the edit here. The profile change
            // made above is still in the preferences and is committed.
            val normalizedConversation = normalizeConversation(conversation) ?: return@edit
            // Stored messages are already normalized, so filtering by the normalized conversation
            // id matches them.
            val existingMessagesInConversation = decodeMessagingMessages(preferences[Keys.messagingMessages])
                .filter { it.conversationId == normalizedConversation.id }
            val snapshotMessages = messages.mapNotNull(::normalizeMessage)
            // Other conversations' messages are kept as they are; only this conversation's
            // messages are replaced by the merge result.
            val mergedMessages = decodeMessagingMessages(preferences[Keys.messagingMessages])
                .filterNot { it.conversationId == normalizedConversation.id }
                .plus(mergeConversationSnapshotMessages(existingMessagesInConversation, snapshotMessages))
                .sortedBy { it.sentAt }
            preferences.storeMessagingMessages(mergedMessages)

            // The snapshot conversation replaces any stored one with the same id. Summaries are
            // rebuilt here from mergedMessages because storeMessagingConversations does not
            // rebuild them.
            val mergedConversations = decodeMessagingConversations(preferences[Keys.messagingConversations])
                .filterNot { it.id == normalizedConversation.id }
                .plus(normalizedConversation)
            preferences.storeMessagingConversations(
                rebuildConversationSummaries(mergedConversations, mergedMessages)
            )
        }
    }

    // Blank or unparseable JSON gives an empty list rather than an error, so the next write
    // replaces a value that did not parse. Ids are made unique on every decode.
    internal fun decodeHistory(historyJson: String?): List<NotificationHistoryItem> {
        if (historyJson.isNullOrBlank()) {
            return emptyList()
        }

        return runCatching {
            json.decodeFromString(ListSerializer(NotificationHistoryItem.serializer()), historyJson)
        }.getOrDefault(emptyList()).normalizeHistoryIds()
    }

    private fun encodeHistory(items: List<NotificationHistoryItem>): String {
        return json.encodeToString(ListSerializer(NotificationHistoryItem.serializer()), items)
    }

    // Uses the same fallback as history. Entries are trimmed, blanks removed, and duplicates
    // dropped, keeping the first position.
    private fun decodeDismissedNotificationIds(idsJson: String?): List<String> {
        if (idsJson.isNullOrBlank()) {
            return emptyList()
        }

        return runCatching {
            json.decodeFromString(ListSerializer(String.serializer()), idsJson)
        }.getOrDefault(emptyList())
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }

    // Keys with blank names get a name from their position, so the third one becomes "API Key 3".
    // Other names are trimmed and capped. When the list is present but fails to parse, the result
    // is empty and the legacy value is not consulted.
    internal fun decodeApiKeys(keysJson: String?, legacyValue: String?): List<DeviceApiKeyEntry> {
        if (!keysJson.isNullOrBlank()) {
            return runCatching {
                json.decodeFromString(ListSerializer(DeviceApiKeyEntry.serializer()), keysJson)
            }.getOrDefault(emptyList()).mapIndexed { index, key ->
                if (key.name.isBlank()) {
                    key.copy(name = "API Key ${index + 1}")
                } else {
                    key.copy(name = normalizeApiKeyName(key.name))
                }
            }
        }

        // Older installs stored a single key without the JSON list.
        return legacyValue
            .takeIf { !it.isNullOrBlank() }
            ?.let {
                // The migrated entry exists only in memory until an add, replace, rename or remove
                // writes the list back through updateDeviceApiKeys.
                listOf(
                    DeviceApiKeyEntry(
                        name = "API Key 1",
                        value = it
                    )
                )
            }
            .orEmpty()
    }

    private fun encodeApiKeys(items: List<DeviceApiKeyEntry>): String {
        return json.encodeToString(ListSerializer(DeviceApiKeyEntry.serializer()), items)
    }

    // A missing or unparseable profile becomes MessagingProfile(), so callers always get a value
    // and check its fields.
    internal fun decodeMessagingProfile(profileJson: String?): MessagingProfile {
        if (profileJson.isNullOrBlank()) {
            return MessagingProfile()
        }

        return runCatching {
            json.decodeFromString(MessagingProfile.serializer(), profileJson)
        }.getOrDefault(MessagingProfile())
    }

    // Entries with a blank participant are dropped. The rest are sorted newest first by the
    // updatedAt string.
    internal fun decodeMessagingConversations(conversationsJson: String?): List<MessagingConversation> {
        if (conversationsJson.isNullOrBlank()) {
            return emptyList()
        }

        return runCatching {
            json.decodeFromString(ListSerializer(MessagingConversation.serializer()), conversationsJson)
        }.getOrDefault(emptyList())
            .mapNotNull(::normalizeConversation)
            .sortedByDescending { it.updatedAt }
    }

    // Invalid messages are dropped by normalizeMessage. The rest are sorted oldest first by the
    // sentAt string.
    internal fun decodeMessagingMessages(messagesJson: String?): List<MessagingMessage> {
        if (messagesJson.isNullOrBlank()) {
            return emptyList()
        }

        return runCatching {
            json.decodeFromString(ListSerializer(MessagingMessage.serializer()), messagesJson)
        }.getOrDefault(emptyList())
            .mapNotNull(::normalizeMessage)
            .sortedBy { it.sentAt }
    }

    // Normalizes ids, then derives the summary keys from the first entry, so callers must pass the
    // list newest first. Example: a latest entry titled "Build" with body "Done" gives the summary
    // "Build: Done". An empty list removes the history and both summary keys.
    private fun MutablePreferences.updateNotificationHistory(history: List<NotificationHistoryItem>) {
        val normalizedHistory = history.normalizeHistoryIds()
        if (normalizedHistory.isEmpty()) {
            remove(Keys.notificationHistory)
            remove(Keys.lastNotificationSummary)
            remove(Keys.lastNotificationReceivedAt)
            return
        }

        val latest = normalizedHistory.first()
        this[Keys.lastNotificationSummary] = "${latest.title}: ${latest.body}"
        this[Keys.lastNotificationReceivedAt] = latest.receivedAt
        this[Keys.notificationHistory] = encodeHistory(normalizedHistory)
    }

    // Callers append new identities at the end, so keeping the last 5,000 drops the oldest.
    // distinct keeps a repeated id at its first position: adding [b, c] to [a, b] gives [a, b, c].
    private fun MutablePreferences.updateDismissedNotificationIds(ids: List<String>) {
        // Only the most recent dismissed identities are kept.
        val normalizedIds = ids
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .takeLast(5_000)

        if (normalizedIds.isEmpty()) {
            remove(Keys.dismissedNotificationIds)
            return
        }

        this[Keys.dismissedNotificationIds] = json.encodeToString(
            ListSerializer(String.serializer()),
            normalizedIds
        )
    }

    // Rebuilds summaries from messages already in these preferences, so within one edit messages
    // must be written first. Pins whose conversation no longer exists are dropped. Pins are
    // updated before an empty list removes the key.
    private fun MutablePreferences.updateMessagingConversations(conversations: List<MessagingConversation>) {
        val messages = decodeMessagingMessages(this[Keys.messagingMessages])
        val updatedConversations = rebuildConversationSummaries(conversations, messages)
        val pinnedConversationIds = decodePinnedMessagingConversationIds(this[Keys.pinnedMessagingConversationIds])
            .filter { pinnedId ->
                updatedConversations.any { conversation -> conversation.id == pinnedId }
            }
        updatePinnedMessagingConversationIds(pinnedConversationIds)

        if (updatedConversations.isEmpty()) {
            remove(Keys.messagingConversations)
            return
        }

        this[Keys.messagingConversations] = json.encodeToString(
            ListSerializer(MessagingConversation.serializer()),
            updatedConversations
        )
    }

    // Delegates to storeMessagingMessages and leaves the conversation list untouched.
    private fun MutablePreferences.updateMessagingMessages(messages: List<MessagingMessage>) {
        storeMessagingMessages(messages)
    }

    // Duplicate ids get a "#n" suffix so every history entry stays unique.
    private fun List<NotificationHistoryItem>.normalizeHistoryIds(): List<NotificationHistoryItem> {
        // Counts each base id as it goes, so ids [a, a, b, a] become [a, a#2, b, a#3]. A blank id
        // gets a fresh UUID, a blank notification id becomes null, and the source label is
        // normalized again.
        val seenIds = mutableMapOf<String, Int>()
        return map { item ->
            val baseId = item.id.ifBlank { UUID.randomUUID().toString() }
            val duplicateIndex = (seenIds[baseId] ?: 0) + 1
            seenIds[baseId] = duplicateIndex
            item.copy(
                id = if (duplicateIndex == 1) baseId else "$baseId#$duplicateIndex",
                notificationId = item.notificationId?.takeIf(String::isNotBlank),
                sourceLabel = normalizeNotificationSourceLabel(item.sourceLabel)
            )
        }
    }

    // Used for dismissal and matching. It must agree with the payload overload below, because a
    // row's notificationId is set from payload.id.
    private fun historyIdentity(item: NotificationHistoryItem): String {
        return item.notificationId?.takeIf { it.isNotBlank() } ?: item.id
    }

    // A payload's identity is its id, compared against dismissed identities taken from rows.
    private fun historyIdentity(item: NotificationPayload): String {
        return item.id
    }

    /**
     * True when the clear happened strictly after the payload was received. Both values are
     * parsed as ISO-8601 instants; when either does not parse, the payload counts as newer.
     */
    private fun wasHistoryClearedAfterPayload(clearedAt: String, receivedAt: String): Boolean {
        // Example: clearedAt 10:00Z and receivedAt 09:00Z on the same day give true; equal
        // instants give false.
        return runCatching { Instant.parse(clearedAt).isAfter(Instant.parse(receivedAt)) }
            .getOrDefault(false)
    }

    /**
     * A synced payload is skipped when its identity was dismissed, or when it predates the last
     * local clear.
     */
    private fun shouldSkipSyncedHistoryPayload(
        payload: NotificationPayload,
        dismissedNotificationIds: Set<String>,
        clearedAt: String?
    ): Boolean {
        return historyIdentity(payload) in dismissedNotificationIds ||
            (clearedAt != null && wasHistoryClearedAfterPayload(clearedAt, payload.receivedAt))
    }

    /**
     * The snapshot is the server's state of the conversation, so it replaces every stored message
     * the server knows. Stored messages that never reached the server (LOCAL_ONLY or FAILED) and
     * whose id is not in the snapshot are kept. A PENDING_SYNC copy is dropped, because a sent
     * message comes back in the snapshot under the server's id.
     */
    private fun mergeConversationSnapshotMessages(
        existingMessages: List<MessagingMessage>,
        snapshotMessages: List<MessagingMessage>
    ): List<MessagingMessage> {
        // Example: stored m1 FAILED and m2 PENDING_SYNC, merged with a snapshot holding s1, yield
        // s1 and m1 ordered by sentAt. A stored FAILED message whose id appears in the snapshot is
        // replaced by the snapshot copy.
        val snapshotIds = snapshotMessages.mapTo(mutableSetOf()) { it.id }
        val localOnlyMessages = existingMessages.filter { message ->
            message.id !in snapshotIds &&
                (message.deliveryState == MessageDeliveryState.LOCAL_ONLY ||
                    message.deliveryState == MessageDeliveryState.FAILED)
        }
        return (snapshotMessages + localOnlyMessages).sortedBy { it.sentAt }
    }

    // When the list is non-empty, the legacy key mirrors the first entry, so the primary key is
    // readable in the single-key form too. An empty list clears both keys.
    private fun MutablePreferences.updateDeviceApiKeys(apiKeys: List<DeviceApiKeyEntry>) {
        if (apiKeys.isEmpty()) {
            remove(Keys.deviceApiKeys)
            remove(Keys.deviceApiKey)
            return
        }

        this[Keys.deviceApiKeys] = encodeApiKeys(apiKeys)
        this[Keys.deviceApiKey] = apiKeys.first().value
    }

    // Decoded ids are trimmed, deduplicated and capped at three. Unparseable JSON gives no pins.
    internal fun decodePinnedMessagingConversationIds(idsJson: String?): List<String> {
        if (idsJson.isNullOrBlank()) return emptyList()

        return runCatching {
            json.decodeFromString(ListSerializer(String.serializer()), idsJson)
        }.getOrDefault(emptyList())
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .take(MAX_PINNED_MESSAGING_CONVERSATIONS)
    }

    // Order is kept, so the first three distinct ids win. An empty result removes the key instead
    // of storing an empty JSON array.
    private fun MutablePreferences.updatePinnedMessagingConversationIds(conversationIds: Collection<String>) {
        val normalizedIds = conversationIds
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .take(MAX_PINNED_MESSAGING_CONVERSATIONS)

        if (normalizedIds.isEmpty()) {
            remove(Keys.pinnedMessagingConversationIds)
            return
        }

        this[Keys.pinnedMessagingConversationIds] = json.encodeToString(ListSerializer(String.serializer()), normalizedIds)
    }

    // Normalizes and sorts newest first without rebuilding summaries, so the list passed in must
    // already carry current summaries, as in mergeMessagingConversationSnapshot. Pins are pruned
    // to the written conversations.
    internal fun MutablePreferences.storeMessagingConversations(conversations: List<MessagingConversation>) {
        val normalizedConversations = conversations
            .mapNotNull(::normalizeConversation)
            .sortedByDescending { it.updatedAt }
        val pinnedConversationIds = decodePinnedMessagingConversationIds(this[Keys.pinnedMessagingConversationIds])
            .filter { pinnedId ->
                normalizedConversations.any { conversation -> conversation.id == pinnedId }
            }
        updatePinnedMessagingConversationIds(pinnedConversationIds)
        if (normalizedConversations.isEmpty()) {
            remove(Keys.messagingConversations)
            return
        }

        this[Keys.messagingConversations] = json.encodeToString(
            ListSerializer(MessagingConversation.serializer()),
            normalizedConversations
        )
    }

    // Drops invalid messages, sorts the rest oldest first by sentAt, and removes the key when
    // nothing is left.
    internal fun MutablePreferences.storeMessagingMessages(messages: List<MessagingMessage>) {
        val normalizedMessages = messages
            .mapNotNull(::normalizeMessage)
            .sortedBy { it.sentAt }
        if (normalizedMessages.isEmpty()) {
            remove(Keys.messagingMessages)
            return
        }

        this[Keys.messagingMessages] = json.encodeToString(
            ListSerializer(MessagingMessage.serializer()),
            normalizedMessages
        )
    }

    // Trims every text field and turns empty ones into null. The username is the exception: it
    // stays a possibly empty string, capped at 24 characters.
    private fun normalizeMessagingProfile(profile: MessagingProfile): MessagingProfile {
        return profile.copy(
            username = normalizeMessagingUsername(profile.username),
            publicKey = profile.publicKey?.trim()?.takeIf { it.isNotEmpty() },
            keyFingerprint = profile.keyFingerprint?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = profile.createdAt?.trim()?.takeIf { it.isNotEmpty() },
            updatedAt = profile.updatedAt?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    // Returns null for a blank participant, so callers drop the row with mapNotNull. A blank
    // createdAt becomes now, and a blank updatedAt falls back to createdAt. A blank id gets a
    // random UUID, which differs on each call until the result is stored.
    internal fun normalizeConversation(conversation: MessagingConversation): MessagingConversation? {
        val participant = normalizeMessagingUsername(conversation.participantUsername)
        if (participant.isBlank()) return null
        val createdAt = conversation.createdAt.takeIf { it.isNotBlank() } ?: Instant.now().toString()
        val updatedAt = conversation.updatedAt.takeIf { it.isNotBlank() } ?: createdAt
        return conversation.copy(
            id = conversation.id.ifBlank { UUID.randomUUID().toString() },
            participantUsername = participant,
            createdAt = createdAt,
            updatedAt = updatedAt,
            lastMessagePreview = conversation.lastMessagePreview?.trim()?.takeIf { it.isNotEmpty() },
            lastMessageAt = conversation.lastMessageAt?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    // Rejects a message that lacks a conversation id, sender, recipient or content. Text is
    // trimmed and cut to 4,000 characters. An encrypted part counts as content even when its
    // trimmed fields are null. A blank id or sentAt is filled with a UUID or the current instant.
    private fun normalizeMessage(message: MessagingMessage): MessagingMessage? {
        val conversationId = message.conversationId.trim().takeIf { it.isNotEmpty() } ?: return null
        val sender = normalizeMessagingUsername(message.senderUsername)
        val recipient = normalizeMessagingUsername(message.recipientUsername)
        if (sender.isBlank() || recipient.isBlank()) return null
        val text = message.payload.text?.trim()?.take(MESSAGE_TEXT_LIMIT)?.takeIf { it.isNotEmpty() }
        val encrypted = message.payload.encrypted?.copy(
            cipherText = message.payload.encrypted.cipherText?.trim()?.takeIf { it.isNotEmpty() },
            algorithm = message.payload.encrypted.algorithm?.trim()?.takeIf { it.isNotEmpty() }
        )
        if (text == null && encrypted == null) return null

        return message.copy(
            id = message.id.ifBlank { UUID.randomUUID().toString() },
            conversationId = conversationId,
            senderUsername = sender,
            recipientUsername = recipient,
            sentAt = message.sentAt.ifBlank { Instant.now().toString() },
            payload = MessagePayload(text = text, encrypted = encrypted)
        )
    }

    // Picks each conversation's latest message by the largest sentAt string. From it, the preview
    // is set and updatedAt moves to the later of the two times. Conversations without messages
    // keep their stored preview. The result is normalized and sorted newest first.
    internal fun rebuildConversationSummaries(
        conversations: List<MessagingConversation>,
        messages: List<MessagingMessage>
    ): List<MessagingConversation> {
        val latestByConversation = messages.groupBy(MessagingMessage::conversationId)
            .mapValues { (_, items) -> items.maxByOrNull(MessagingMessage::sentAt) }

        return conversations
            .mapNotNull(::normalizeConversation)
            .map { conversation ->
                val latest = latestByConversation[conversation.id]
                if (latest != null) {
                    conversation.copy(
                        updatedAt = laterTimestamp(conversation.updatedAt, latest.sentAt),
                        lastMessagePreview = latest.previewText(),
                        lastMessageAt = latest.sentAt
                    )
                } else {
                    conversation
                }
            }
            .sortedByDescending { it.updatedAt }
    }

    // Compares ISO-8601 strings lexically, which matches time order when both use the same form.
    // Blanks are ignored, and two blanks give now.
    private fun laterTimestamp(first: String, second: String): String {
        return listOf(first, second)
            .filter { it.isNotBlank() }
            .maxOrNull()
            ?: Instant.now().toString()
    }

    // " Alice " and "alice" give the same key. Locale.ROOT makes the lowercasing independent of
    // the device language.
    private fun conversationLookupKey(username: String): String {
        return username.trim().lowercase(Locale.ROOT)
    }

    // Trims, caps at 64 characters, and turns an empty label into null.
    private fun normalizeNotificationSourceLabel(sourceLabel: String?): String? {
        return sourceLabel
            ?.trim()
            ?.take(NOTIFICATION_SOURCE_LABEL_LIMIT)
            ?.takeIf { it.isNotEmpty() }
    }

    // 24 random bytes encode to 32 URL-safe Base64 characters without padding, so every key is the
    // fixed prefix plus 32 characters.
    private fun generateDeviceApiKey(): String {
        val buffer = ByteArray(24)
        SecureRandom().nextBytes(buffer)
        val suffix = Base64.getUrlEncoder().withoutPadding().encodeToString(buffer)
        return "nm_live_$suffix"
    }

    // Trims and cuts to 48 characters; a blank name stays blank.
    private fun normalizeApiKeyName(name: String): String {
        return name.trim().take(API_KEY_NAME_LIMIT)
    }

    // Trims and cuts to 24 characters; each caller decides what a blank result means.
    private fun normalizeMessagingUsername(username: String): String {
        return username.trim().take(MESSAGING_USERNAME_LIMIT)
    }

    // Length and count limits shared by the normalizers and write helpers above.
    private companion object {
        const val MESSAGING_USERNAME_LIMIT = 24
        const val MESSAGE_TEXT_LIMIT = 4_000
        const val API_KEY_NAME_LIMIT = 48
        const val NOTIFICATION_SOURCE_LABEL_LIMIT = 64
        const val MAX_PINNED_MESSAGING_CONVERSATIONS = 3
    }

}
