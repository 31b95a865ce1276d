/*
 * Replaces a generic messaging notification body with the latest text from another user, fetched
 * for the conversation named in the payload's custom route. A missing route, non-generic body,
 * failed fetch or blank text returns the payload unchanged.
 */
package com.tornerix.notifyme.data.notification

import com.tornerix.notifyme.data.messaging.MessagingThreadResult
import com.tornerix.notifyme.data.model.MessageDirection
import com.tornerix.notifyme.data.model.MessagingMessage
import com.tornerix.notifyme.data.model.NotificationPayload

suspend fun resolveMessagingNotificationPayload(
    payload: NotificationPayload,
    fetchConversation: suspend (String) -> MessagingThreadResult,
    onFailure: (Throwable) -> Unit = {}
): NotificationPayload {
    val conversationId = payload.messagingConversationIdOrNull()
        ?: return payload
    if (!NotificationPayloadParser.isGenericMessagingNotificationBody(payload.body)) {
        return payload
    }

    // Any exception from the fetch is passed to onFailure, and the original payload is returned.
    val result = runCatching { fetchConversation(conversationId) }
        .onFailure(onFailure)
        .getOrNull()
        ?: return payload

    val resolvedBody = resolveMessagingNotificationPreviewBody(
        currentUsername = result.profile.username,
        messages = result.messages
    ) ?: return payload

    return payload.copy(body = resolvedBody)
}

/**
 * Example: "messages//abc/" gives "abc"; "messages/" or "messages///" gives null.
 */
fun NotificationPayload.messagingConversationIdOrNull(): String? {
    return customRoute
        ?.takeIf { it.startsWith("messages/") }
        ?.substringAfter("messages/")
        ?.trim('/')
        ?.takeIf(String::isNotBlank)
}

fun resolveMessagingNotificationPreviewBody(
    currentUsername: String,
    messages: List<MessagingMessage>
): String? {
    // The last message in list order that is INCOMING, or whose sender differs from
    // currentUsername ignoring case, is picked.
    return messages.lastOrNull {
        it.direction == MessageDirection.INCOMING ||
            !it.senderUsername.equals(currentUsername, ignoreCase = true)
    }?.payload?.text
        ?.trim()
        ?.takeIf(String::isNotBlank)
}
