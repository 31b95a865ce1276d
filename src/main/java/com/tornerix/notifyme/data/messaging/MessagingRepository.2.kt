package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingTransferSession
import com.tornerix.notifyme.data.preferences.SettingsRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.RequestBody.Companion.toRequestBody

class MessagingRepository(
    private val json: Json,
    private val settingsRepository: SettingsRepository,
    private val messagingCryptoRepository: MessagingCryptoRepository
) {
    suspend fun sendMessage(conversation: MessagingConversation, text: String): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        val payload = messagingCryptoRepository.encryptMessage(
            text = text,
            remotePublicKey = conversation.security.remotePublicKey ?: identity.publicKey
        )
        val response = json.decodeFromString(
            MessagingConversationContainerResponse.serializer(),
            executeRequest(
                authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/conversations/${conversation.id.trim()}/messages", apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(
                        SendMessageRequest(payload = payload).let { body ->
                            json.encodeToString(SendMessageRequest.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
                        }
                    )
                    .build()
            )
        )
        // A response without a conversation is treated as a failed send and throws
        // IllegalStateException.
        response.conversation?.let { container ->
            container.toThreadResult(identity = identity)
        } ?: error("Message could not be sent")
    }

    suspend fun deleteMessages(conversationId: String, messageIds: List<String>): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        // Ids are trimmed, blanks dropped and duplicates removed, so [" a", "a", ""] becomes
        // ["a"].
        val uniqueIds = messageIds
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()
        // This throws before any request is sent when nothing usable remains.
        if (uniqueIds.isEmpty()) {
            error("Select at least one message to delete.")
        }
        executeRequest(
            authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/conversations/${conversationId.trim()}/messages", apiKey)
                .addHeader("Content-Type", "application/json")
                .delete(
                    json.encodeToString(
                        DeleteMessagesRequest.serializer(),
                        DeleteMessagesRequest(messageIds = uniqueIds)
                    ).toRequestBody(JSON_MEDIA_TYPE)
                )
                .build()
        )
        // The delete response body is ignored, and the thread is fetched again so the result
        // reflects the server's state after deletion.
        fetchConversation(conversationId = conversationId, apiKey = apiKey)
    }

    suspend fun deleteConversation(conversationId: String): MessagingSyncResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        executeRequest(
            authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/conversations/${conversationId.trim()}", apiKey)
                .delete()
                .build()
        )
        // If this throws, the chat has already been deleted on the server; only the refresh
        // failed.
        refreshState() ?: error("Unable to refresh conversations after deleting the chat.")
    }

    suspend fun createTransferSession(): MessagingTransferSession = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        val profile = syncRemoteMessagingProfile(
            apiKey = apiKey,
            identity = identity,
            username = settingsRepository.settings.first().messagingProfile.username.takeIf(String::isNotBlank)
        )
        // This is checked against the synced profile, not the local settings, and only after the
        // sync request.
        if (profile.username.isBlank()) error("Create a username before starting account transfer.")
        // Random hex secret used to wrap the identity for the receiving device
        val transferSecret = UUID.randomUUID().toString().replace("-", "")
        // The same secret is both sent to the server and returned in the session, so the OTP shown
        // here can be derived from it.
        val response = json.decodeFromString(
            TransferSessionResponse.serializer(),
            executeRequest(
                authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/transfer-session", apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(
                        TransferSessionCreateRequest(
                            transferSecret = transferSecret,
                            wrappedIdentity = messagingCryptoRepository.createWrappedIdentity(transferSecret)
                        ).let { body ->
                            json.encodeToString(TransferSessionCreateRequest.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
                        }
                    )
                    .build()
            )
        )
        MessagingTransferSession(
            username = response.username,
            transferSecret = transferSecret,
            expiresAt = response.expiresAt
        )
    }

    suspend fun claimTransfer(username: String, otp: String): MessagingSyncResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val response = json.decodeFromString(
            TransferClaimResponse.serializer(),
            executeRequest(
                authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/transfer-claim", apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(
                        TransferClaimRequest(
                            username = username,
                            otp = otp
                        ).let { body ->
                            json.encodeToString(TransferClaimRequest.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
                        }
                    )
                    .build()
            )
        )
        // The identity is imported before the refresh, so the refresh runs with the transferred
        // keys.
        messagingCryptoRepository.importWrappedIdentity(
            transferSecret = response.transferSecret,
            payload = response.wrappedIdentity
        )
        refreshState() ?: error("Unable to refresh the transferred account.")
    }

    /**
     * Passing nowMillis lets callers compute the code for a fixed time instead of the current
     * clock.
     */
    fun currentTransferOtp(secret: String, nowMillis: Long = System.currentTimeMillis()): String {
        return messagingCryptoRepository.currentTransferOtp(secret, nowMillis)
    }

    fun transferOtpProgress(nowMillis: Long = System.currentTimeMillis()): Float {
        return messagingCryptoRepository.transferOtpProgress(nowMillis)
    }
}
