package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.MessageDeliveryState
import com.tornerix.notifyme.data.model.MessageDirection
import com.tornerix.notifyme.data.model.MessagePayload
import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingIdentity
import com.tornerix.notifyme.data.model.MessagingMessage
import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.preferences.SettingsRepository
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MessagingRepository(
    private val json: Json,
    private val okHttpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository,
    private val messagingCryptoRepository: MessagingCryptoRepository,
) {
    fun transferOtpRemainingMillis(nowMillis: Long): Long {
        return messagingCryptoRepository.transferOtpRemainingMillis(nowMillis)
    }

    private suspend fun fetchConversation(
        conversationId: String,
        apiKey: String,
    ): MessagingThreadResult {
        val identity = messagingCryptoRepository.ensureIdentity()
        val request = authorizedRequestBuilder(
            url = "$MESSAGING_BASE/conversations/${conversationId.trim()}",
            apiKey = apiKey,
        )
            .get()
            .build()
        val response = json.decodeFromString<MessagingConversationContainerResponse>(executeRequest(request))
        // A response without a conversation, or whose conversation has no usable peer name, fails
        // the call instead of returning an empty thread.
        return response.conversation?.toThreadResult(identity)
            ?: error("Conversation could not be loaded")
    }

    private suspend fun currentApiKeyOrNull(): String? {
        // Only the first stored key is used; a blank key counts as no key.
        return settingsRepository.getDeviceApiKeys().firstOrNull()
            ?.value
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    }

    /**
     * The public key and fingerprint are sent on every sync; a null username is passed through in
     * the request as is.
     */
    private suspend fun syncRemoteMessagingProfile(
        apiKey: String,
        identity: MessagingIdentity,
        username: String? = null,
    ): MessagingProfile {
        val request = authorizedRequestBuilder(
            url = PROFILE_URL,
            apiKey = apiKey,
        )
            .addHeader("Content-Type", "application/json")
            .put(
                json.encodeToString(
                    ProfileUpdateRequest(
                        username = username,
                        publicKey = identity.publicKey,
                        keyFingerprint = identity.keyFingerprint,
                    ),
                ).toRequestBody(JSON_MEDIA_TYPE),
            )
            .build()
        val response = json.decodeFromString<ProfileResponse>(executeRequest(request))
        // Fields the server omits keep the local identity's key and fingerprint.
        return mergeProfile(
            base = profileFromIdentity(identity),
            remote = response.messaging?.toLocalProfile(),
        )
    }

    private suspend fun requireApiKey(): String {
        return currentApiKeyOrNull() ?: throw IllegalStateException("Add an API key before using messaging.")
    }

    private fun authorizedRequestBuilder(
        url: String,
        apiKey: String,
    ): Request.Builder {
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $apiKey")
    }

    private fun executeRequest(request: Request): String {
        // Runs the call on the current thread; `use` closes the response on both the return and
        // the throw.
        okHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is read before the status check so a failed call can still report the
            // server's error text; a missing body reads as "".
            if (!response.isSuccessful) {
                throw IllegalStateException(parseErrorMessage(body = body, statusCode = response.code))
            }
            return body
        }
    }

    private fun parseErrorMessage(
        body: String,
        statusCode: Int,
    ): String {
        // Prefers the "msg" field, then "message", and falls back to the status code when the body
        // is empty, isn't JSON or has neither field.
        return runCatching {
            json.decodeFromString<ApiErrorResponse>(body)
        }.getOrNull()
            ?.msg
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: runCatching {
                json.decodeFromString<ApiErrorResponse>(body)
            }.getOrNull()
                ?.message
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            ?: "Messaging request failed with HTTP $statusCode"
    }

    private fun profileFromIdentity(identity: MessagingIdentity): MessagingProfile {
        return MessagingProfile(
            publicKey = identity.publicKey,
            keyFingerprint = identity.keyFingerprint,
        )
    }

    // Remote values win; missing keys fall back to the local identity.
    private fun mergeProfile(
        base: MessagingProfile,
        remote: MessagingProfile?,
    ): MessagingProfile {
        return remote?.copy(
            publicKey = remote.publicKey ?: base.publicKey,
            keyFingerprint = remote.keyFingerprint ?: base.keyFingerprint,
        ) ?: base
    }

    private fun MessagingConversationDto.toThreadResult(identity: MessagingIdentity): MessagingThreadResult {
        val selfUsername = selfUsername()
        val peerUsername = resolvedPeerUsername()
        val conversation = toLocalConversation(identity) ?: error("Conversation data is incomplete")
        val selfParticipant = participants.firstOrNull(MessagingParticipantDto::self)
        val localProfile = selfParticipant?.toLocalProfile()
        // With no self participant, the profile comes from the local identity and its timestamps
        // are set to now.
        val profile = if (selfParticipant != null && localProfile != null) {
            mergeProfile(
                base = profileFromIdentity(identity),
                remote = localProfile,
            )
        } else {
            mergeProfile(
                base = profileFromIdentity(identity),
                remote = null,
            ).copy(
                username = selfUsername,
                createdAt = Instant.now().toString(),
                updatedAt = Instant.now().toString(),
            )
        }
        val messages = messages.mapNotNull { message ->
            message.toLocalMessage(
                conversationId = conversation.id,
                selfUsername = selfUsername,
                peerUsername = peerUsername,
            )
        }
        return MessagingThreadResult(
            profile = profile,
            conversation = conversation,
            messages = messages,
        )
    }

    private fun MessagingConversationsResponse.profile(): MessagingProfile {
        return ProfileMessagingDto(
            username = username,
            publicKey = publicKey,
            keyFingerprint = keyFingerprint,
        ).toLocalProfile()
    }

    private fun MessagingConversationDto.toLocalConversation(
        identity: MessagingIdentity,
    ): MessagingConversation? {
        val peerUsername = resolvedPeerUsername()
        // A blank peer name here means no usable name at all, so the conversation is rejected.
        if (peerUsername.isBlank()) {
            return null
        }
        val peerParticipant = participants.firstOrNull { !it.self }
        val selfParticipant = participants.firstOrNull { it.self }
        val createdAt = createdAt?.trim()?.takeIf(String::isNotEmpty)
            ?: Instant.now().toString()
        // Falls back to the last message time, then to createdAt, so updatedAt is never empty.
        val updatedAt = updatedAt?.trim()?.takeIf(String::isNotEmpty)
            ?: lastMessageAt?.trim()?.takeIf(String::isNotEmpty)
            ?: createdAt
        return MessagingConversation(
            id = id.trim(),
            peerUsername = peerUsername,
            createdAt = createdAt,
            updatedAt = updatedAt,
            lastMessagePreview = lastMessagePreview?.trim()?.takeIf(String::isNotEmpty),
            lastMessageAt = lastMessageAt?.trim()?.takeIf(String::isNotEmpty),
            security = encryption.toLocalSecurityMetadata(
                remotePublicKey = peerParticipant?.publicKey
                    ?: selfParticipant?.publicKey
                    ?: identity.publicKey,
                remoteKeyFingerprint = peerParticipant?.keyFingerprint
                    ?: selfParticipant?.keyFingerprint
                    ?: identity.keyFingerprint,
            ),
        )
    }

    private fun MessagingConversationDto.selfUsername(): String {
        return participants
            .firstOrNull(MessagingParticipantDto::self)
            ?.username
            ?.trim()
            .orEmpty()
    }

    private fun MessagingConversationDto.resolvedPeerUsername(): String {
        val selfUsername = selfUsername()
        // Falls back to the caller's own name when no peer name is given, so a conversation with
        // only a self participant still resolves. The result is empty only when every name is
        // blank.
        return peerUsername?.trim()?.takeIf(String::isNotEmpty)
            ?: participants.firstOrNull { !it.self }?.username?.trim()?.takeIf(String::isNotEmpty)
            ?: selfUsername
    }

    private fun MessagingMessageDto.toLocalMessage(
        conversationId: String,
        selfUsername: String,
        peerUsername: String,
    ): MessagingMessage? {
        // Messages without a sender name are dropped, not attributed to anyone.
        val senderUsername = sender.username?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val encryptedPayload = encrypted?.toLocalEncryptedPayload()
        // Plain text wins over the encrypted payload; decryption runs only when no text is
        // present.
        val messagePayload = MessagePayload(
            body = text?.trim()?.takeIf(String::isNotEmpty) ?: encryptedPayload?.let(messagingCryptoRepository::decryptMessage),
            encrypted = encryptedPayload,
        )
        // A message stays when it has an encrypted payload even if decryption gave no body; it is
        // dropped only when it has neither.
        if (messagePayload.body.isNullOrBlank() && messagePayload.encrypted == null) {
            return null
        }
        return MessagingMessage(
            id = id.trim(),
            conversationId = conversationId,
            senderUsername = senderUsername,
            recipientUsername = if (sender.self) peerUsername else selfUsername,
            sentAt = sentAt.trim().ifEmpty { Instant.now().toString() },
            direction = if (sender.self) {
                MessageDirection.OUTGOING
            } else {
                MessageDirection.INCOMING
            },
            deliveryState = MessageDeliveryState.SYNCED,
            payload = messagePayload,
        )
    }

    private companion object {
        const val MESSAGING_BASE = "https://notify-service.example/api/notifyme/messaging"
        const val PROFILE_URL = "https://notify-service.example/api/notifyme/profile"
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
