/*
 * Replaces the stored conversation list within one preferences edit, drops messages whose
 * conversation is no longer present, and rebuilds the summaries from the messages that remain.
 */
package com.tornerix.notifyme.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.preferences.SettingsRepository.Keys

private fun replaceMessagingConversations(
    preferences: MutablePreferences,
    conversations: List<MessagingConversation>,
    repository: SettingsRepository,
) {
    // Any conversation that normalizeConversation maps to null is dropped.
    val normalizedConversations = conversations.mapNotNull(repository::normalizeConversation)
    // A set keeps the membership check in the filter below cheap.
    val conversationIds = normalizedConversations.map { it.id }.toSet()
    // Keep only messages that still belong to one of the replacement conversations.
    val messages = repository
        .decodeMessagingMessages(preferences[Keys.messagingMessages])
        .filter { it.conversationId in conversationIds }
    // The summaries come from the filtered messages, so they describe only the messages that are
    // kept.
    val rebuiltConversations = repository.rebuildConversationSummaries(normalizedConversations, messages)
    // Messages and conversations are both written into the same MutablePreferences the caller
    // passed in.
    with(repository) { preferences.storeMessagingMessages(messages) }
    with(repository) { preferences.storeMessagingConversations(rebuiltConversations) }
}
