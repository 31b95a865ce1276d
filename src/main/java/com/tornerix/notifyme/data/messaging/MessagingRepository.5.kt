package com.tornerix.notifyme.data.messaging

import kotlinx.serialization.Serializable

class MessagingRepository {
    private companion object

    /**
     * Every field defaults to null, so payloads missing any key still decode.
     */
    @Serializable
    private data class EncryptedPayloadDto(
        val cipherText: String? = null,
        val iv: String? = null,
        val algorithm: String? = null,
        val senderPublicKey: String? = null,
        val senderKeyFingerprint: String? = null,
        val version: Int? = null
    )

    /**
     * A missing conversation key decodes to null.
     */
    @Serializable
    private data class MessagingConversationContainerResponse(
        val conversation: MessagingConversationDto? = null
    )

}
