/*
 * Serializable conversation record holding a peer username, timestamps stored as strings from
 * Instant.now(), last-message preview fields and security metadata.
 */
package com.tornerix.notifyme.data.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class MessagingConversation(
    val id: String = UUID.randomUUID().toString(),
    val participantUsername: String,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = createdAt,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val security: ConversationSecurityMetadata = ConversationSecurityMetadata()
)
