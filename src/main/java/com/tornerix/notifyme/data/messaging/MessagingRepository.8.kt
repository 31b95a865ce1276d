package com.tornerix.notifyme.data.messaging

import kotlinx.serialization.Serializable

class MessagingRepository {
    private companion object

    /**
     * Text and encrypted default to null, so incoming JSON may omit either key.
     */
    @Serializable
    private data class MessagingMessageDto(
        val id: String,
        val text: String? = null,
        val sentAt: String,
        val sender: MessagingParticipantDto,
        val encrypted: EncryptedPayloadDto? = null,
    )

}
