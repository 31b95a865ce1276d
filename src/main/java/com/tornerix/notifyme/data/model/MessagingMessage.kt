/*
 * Serializable message record whose defaults describe a new outgoing message held only locally.
 */
package com.tornerix.notifyme.data.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated per construction, so each instance gets a fresh random UUID and the
 * current instant as ISO-8601 text unless the caller supplies them.
 */
@Serializable
data class MessagingMessage(
    val id: String = UUID.randomUUID().toString(),
    val conversationId: String,
    val senderUsername: String,
    val recipientUsername: String,
    val sentAt: String = Instant.now().toString(),
    val direction: MessageDirection = MessageDirection.OUTGOING,
    val deliveryState: MessageDeliveryState = MessageDeliveryState.LOCAL_ONLY,
    val payload: MessagePayload = MessagePayload()
)
