package com.tornerix.notifyme.data.messaging

import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType

class MessagingRepository {
    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    @Serializable
    private data class MessagingParticipantDto(
        val id: String,
        val username: String? = null,
        val publicKeyBase64: String? = null,
    )

    /**
     * encryptedPayload has no default, so a message without it fails to decode.
     */
    @Serializable
    private data class MessagingMessageDto(
        val id: String,
        val conversationId: String,
        val senderId: String,
        val recipientId: String? = null,
        val encryptedPayload: String,
        val createdAt: String? = null,
    )

    @Serializable
    private data class MessagingEncryptionDto(
        val scheme: String = "end_to_end",
        val description: String? = null,
    )

    /**
     * Every field but id has a default, so a response that omits lists or timestamps still
     * decodes, and absent lists come back empty rather than null.
     */
    @Serializable
    private data class MessagingConversationDto(
        val id: String,
        val peerUsername: String? = null,
        val participants: List<MessagingParticipantDto> = emptyList(),
        val createdAt: String? = null,
        val updatedAt: String? = null,
        val lastMessageAt: String? = null,
        val lastMessagePreview: String? = null,
        val messages: List<MessagingMessageDto> = emptyList(),
        val encryption: MessagingEncryptionDto? = null,
    )

}
