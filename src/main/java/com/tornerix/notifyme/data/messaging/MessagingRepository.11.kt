package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.EncryptedMessagePayload
import kotlinx.serialization.Serializable
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class MessagingRepository {

    private companion object {
        /**
         * Parsed once and shared by every request; toMediaType throws on a malformed string, so a
         * fixed constant keeps that failure out of each call.
         */
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    // Request bodies sent to the messaging API.
    @Serializable
    private data class SendMessageRequest(
        val encrypted: EncryptedMessagePayload? = null,
    )

    @Serializable
    private data class StartConversationRequest(
        val username: String,
    )

    @Serializable
    private data class TransferClaimRequest(
        val username: String,
        val otp: String,
    )
}
