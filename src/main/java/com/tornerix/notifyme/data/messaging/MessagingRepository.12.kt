package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.WrappedMessagingIdentity
import kotlinx.serialization.Serializable

class MessagingRepository {

    /**
     * Property names become the serialized field names, so renaming one changes the wire format.
     */
    @Serializable
    private data class TransferClaimResponse(
        val username: String,
        val transferSecret: String,
        val wrappedIdentity: WrappedMessagingIdentity,
    )

    /**
     * Carries the same secret and wrapped identity fields that a claim response returns.
     */
    @Serializable
    private data class TransferSessionCreateRequest(
        val transferSecret: String,
        val wrappedIdentity: WrappedMessagingIdentity,
    )

    @Serializable
    private data class TransferSessionResponse(
        val username: String,
        val expiresAt: String,
    )
}
