package com.tornerix.notifyme.data.messaging

import kotlinx.serialization.Serializable

class MessagingRepository {

    private companion object

    /**
     * Every field has a default, so decoding tolerates omitted fields; absent items become an
     * empty list.
     */
    @Serializable
    private data class MessagingConversationsResponse(
        val username: String? = null,
        val publicKey: String? = null,
        val keyFingerprint: String? = null,
        val items: List<MessagingConversationDto> = emptyList(),
    )

    /**
     * Missing fields decode as a null mode and false.
     */
    @Serializable
    private data class MessagingEncryptionDto(
        val mode: String? = null,
        val secureConversationMetadata: Boolean = false,
    )

}
