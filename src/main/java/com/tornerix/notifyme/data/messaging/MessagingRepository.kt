/*
 * Connects this device's messaging identity to a backend. It keeps the server profile in step with
 * the local key pair, lists and opens conversations, sends and deletes encrypted messages, and
 * moves the identity to another device through a transfer session. Each public suspend call runs
 * on the IO dispatcher and reads the first stored device API key, and most of them first call
 * ensureIdentity so that a key pair exists. Requests pass through authorizedRequestBuilder and
 * executeRequest, which return the raw body or throw with the server's message. Responses decode
 * into private DTOs, and the extension mappers below turn them into local models, with server
 * profile values merged over the identity's keys.
 */
package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.ConversationSecurityMetadata
import com.tornerix.notifyme.data.model.EncryptedMessagePayload
import com.tornerix.notifyme.data.model.MessageDeliveryState
import com.tornerix.notifyme.data.model.MessageDirection
import com.tornerix.notifyme.data.model.MessagePayload
import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingIdentity
import com.tornerix.notifyme.data.model.MessagingMessage
import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.model.MessagingTransferSession
import com.tornerix.notifyme.data.model.WrappedMessagingIdentity
import com.tornerix.notifyme.data.preferences.SettingsRepository
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The class keeps no state beyond its collaborators, so each call reads the settings, the API key
 * and the identity again at the moment it runs.
 */
class MessagingRepository(
    private val json: Json,
    private val okHttpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository,
    private val messagingCryptoRepository: MessagingCryptoRepository
) {
    /**
     * Returns null instead of throwing when no API key is stored, so a missing key reads as
     * messaging being off rather than as an error. Otherwise it pushes the local key and the saved
     * username to the profile endpoint, then loads the conversation list. Conversations for which
     * no participant name can be resolved are dropped.
     */
    suspend fun refreshState(): MessagingSyncResult? = withContext(Dispatchers.IO) {
        val apiKey = currentApiKeyOrNull() ?: return@withContext null
        val settings = settingsRepository.settings.first()
        val identity = messagingCryptoRepository.ensureIdentity()
        // A blank saved username becomes null, so the request never sends an empty name.
        val baseProfile = syncRemoteMessagingProfile(
            apiKey = apiKey,
            identity = identity,
            username = settings.messagingProfile.username.takeIf { it.isNotBlank() }
        )

        val request = authorizedRequestBuilder(CONVERSATIONS_URL, apiKey).get().build()
        val response = json.decodeFromString<MessagingConversationsResponse>(executeRequest(request))

        // profile() always builds a profile, so the list response's username replaces the synced
        // one even when it is empty; only a missing key or fingerprint falls back to baseProfile.
        MessagingSyncResult(
            profile = mergeProfile(baseProfile, response.profile()),
            conversations = response.items.mapNotNull { conversation ->
                conversation.toLocalConversation(identity)
            }
        )
    }

    /**
     * Sends the label together with the current public key and fingerprint. It returns the
     * server's sourceLabel trimmed, or null when that label is absent or blank. Unlike the other
     * public calls, it takes the API key as an argument instead of reading it from settings.
     */
    suspend fun syncProfileLabel(apiKey: String, profileLabel: String): String? = withContext(Dispatchers.IO) {
        val identity = messagingCryptoRepository.ensureIdentity()
        val payload = json.encodeToString(
            ProfileUpdateRequest(
                profileLabel = profileLabel,
                publicKey = identity.publicKey,
                keyFingerprint = identity.keyFingerprint
            )
        )

        val request = authorizedRequestBuilder(PROFILE_URL, apiKey)
            .addHeader("Content-Type", "application/json")
            .put(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        json.decodeFromString<ProfileResponse>(executeRequest(request)).sourceLabel?.trim()?.ifBlank { null }
    }

    /**
     * Throws when no API key is stored. The returned profile is built from the server's reply, so
     * callers see the name the server reports; if the reply has no messaging section, only the
     * local keys are filled in.
     */
    suspend fun saveUsername(username: String): MessagingProfile = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        syncRemoteMessagingProfile(
            apiKey = apiKey,
            identity = identity,
            username = username
        )
    }

    /**
     * Posts the peer's username as given, without trimming it, and maps the returned conversation
     * into a thread. A reply with no conversation object throws.
     */
    suspend fun startConversation(username: String): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        // Make sure the server knows our current public key before opening a thread
        syncRemoteMessagingProfile(apiKey, identity)

        val payload = json.encodeToString(
            StartConversationRequest(username = username)
        )

        val request = authorizedRequestBuilder(CONVERSATIONS_URL, apiKey)
            .addHeader("Content-Type", "application/json")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val response = json.decodeFromString<MessagingConversationContainerResponse>(executeRequest(request))
        // toThreadResult can also throw when no participant name can be resolved for the
        // conversation.
        response.conversation?.toThreadResult(identity) ?: error("Conversation could not be created")
    }

    /**
     * Delegates to the private overload so that deleteMessages can reuse an API key it has already
     * read.
     */
    suspend fun fetchConversation(conversationId: String): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        fetchConversation(conversationId, apiKey)
    }

    /**
     * Encrypts the text to the conversation's stored remote public key; when no remote key is
     * stored, it encrypts to this device's own public key. The request carries only the encrypted
     * payload, never the plain text. The reply is the updated conversation, which is mapped
     * exactly like a fetched thread.
     */
    suspend fun sendMessage(conversation: MessagingConversation, text: String): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        val payload = messagingCryptoRepository.encryptMessage(
            text = text,
            recipientPublicKey = conversation.security.remotePublicKey ?: identity.publicKey
        )
        val response = json.decodeFromString(
            MessagingConversationContainerResponse.serializer(),
            executeRequest(
                authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/conversations/${conversation.id.trim()}/messages", apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(
                        SendMessageRequest(encrypted = payload).let { body ->
                            json.encodeToString(SendMessageRequest.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
                        }
                    )
                    .build()
            )
        )
        response.conversation?.let { container ->
            container.toThreadResult(identity = identity)
        } ?: error("Message could not be sent")
    }

    /**
     * Trims the ids, drops blank ones and removes duplicates, so [" a ", "a", ""] becomes ["a"].
     * If nothing is left, it throws before sending any request. The DELETE carries the id list as
     * a JSON body and its reply is ignored. The thread is then fetched again, so the caller
     * receives the server's state after the deletion.
     */
    suspend fun deleteMessages(conversationId: String, messageIds: List<String>): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val uniqueIds = messageIds
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()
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
        fetchConversation(conversationId = conversationId, apiKey = apiKey)
    }

    /**
     * After the delete succeeds, it reloads the whole list. refreshState returns null only when no
     * API key is present, which requireApiKey has just ruled out unless the key is removed in
     * between.
     */
    suspend fun deleteConversation(conversationId: String): MessagingSyncResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        executeRequest(
            authorizedRequestBuilder("https://api.notifyme.example/api/notifyme/messaging/conversations/${conversationId.trim()}", apiKey)
                .delete()
                .build()
        )
        refreshState() ?: error("Unable to refresh conversations after deleting the chat.")
    }

    /**
     * Syncs the profile first, so the server holds the current key and saved name, and refuses to
     * start when the server reports no username. The secret is generated locally, used to wrap the
     * identity, and posted together with the wrapped identity. It is also returned in the session
     * so the caller can derive codes from it with currentTransferOtp.
     */
    suspend fun createTransferSession(): MessagingTransferSession = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        val profile = syncRemoteMessagingProfile(
            apiKey = apiKey,
            identity = identity,
            username = settingsRepository.settings.first().messagingProfile.username.takeIf(String::isNotBlank)
        )
        if (profile.username.isBlank()) error("Create a username before starting account transfer.")
        // Random hex secret used to wrap the identity for the receiving device
        val transferSecret = UUID.randomUUID().toString().replace("-", "")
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
        // The username and expiry come from the server's reply, while the secret is the local
        // value, because the reply does not carry one.
        MessagingTransferSession(
            username = response.username,
            transferSecret = transferSecret,
            expiresAt = response.expiresAt
        )
    }

    /**
     * Posts a username and a one-time code, then receives the transfer secret and the wrapped
     * identity and passes both to importWrappedIdentity. The refresh runs only after the import,
     * so its ensureIdentity, profile sync and message decryption use whatever identity the import
     * left in place.
     */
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
        messagingCryptoRepository.importWrappedIdentity(
            transferSecret = response.transferSecret,
            wrappedIdentity = response.wrappedIdentity
        )
        refreshState() ?: error("Unable to refresh the transferred account.")
    }

    /**
     * Passes straight through to the crypto repository. nowMillis defaults to the wall clock and
     * can be supplied to get repeatable results.
     */
    fun currentTransferOtp(secret: String, nowMillis: Long = System.currentTimeMillis()): String {
        return messagingCryptoRepository.currentTransferOtp(secret, nowMillis)
    }

    fun transferOtpProgress(nowMillis: Long = System.currentTimeMillis()): Float {
        return messagingCryptoRepository.transferOtpProgress(nowMillis)
    }

    /**
     * Unlike the two calls above, this one has no default, so callers must always pass the current
     * time.
     */
    fun transferOtpRemainingMillis(nowMillis: Long): Long {
        return messagingCryptoRepository.transferOtpRemainingMillis(nowMillis)
    }

    /**
     * Loads a single conversation by its trimmed id from the messaging base. A reply without a
     * conversation object throws, and so does one in which no participant name can be resolved.
     */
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
        return response.conversation?.toThreadResult(identity)
            ?: error("Conversation could not be loaded")
    }

    /**
     * Uses only the first stored device key. An empty key list or a value that is blank after
     * trimming yields null.
     */
    private suspend fun currentApiKeyOrNull(): String? {
        return settingsRepository.getDeviceApiKeys().firstOrNull()
            ?.value
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    }

    /**
     * PUTs the public key, the fingerprint and an optional username. It then merges the server's
     * messaging section over a profile built from the identity, so a key the server omits is
     * filled in from the local identity. Most operations call this first, so the server holds the
     * key that messages are encrypted to.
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
        return mergeProfile(
            base = profileFromIdentity(identity),
            remote = response.messaging?.toLocalProfile(),
        )
    }

    /**
     * The IllegalStateException carries text meant for the user, and the public methods let it
     * propagate unchanged.
     */
    private suspend fun requireApiKey(): String {
        return currentApiKeyOrNull() ?: throw IllegalStateException("Add an API key before using messaging.")
    }

    /**
     * Every request carries the API key as a bearer token; callers add the method, the body and
     * the content type.
     */
    private fun authorizedRequestBuilder(
        url: String,
        apiKey: String,
    ): Request.Builder {
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $apiKey")
    }

    /**
     * This is a blocking OkHttp call, which is why the public entry points switch to
     * Dispatchers.IO. The body is read in full before the status is checked, so that error bodies
     * can be parsed. `use` closes the response on both the success and the failure path, and a
     * missing body is treated as empty.
     */
    private fun executeRequest(request: Request): String {
        okHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(parseErrorMessage(body = body, statusCode = response.code))
            }
            return body
        }
    }

    /**
     * Prefers the msg field, then the message field, each trimmed and non-blank. A body that fails
     * to decode or has neither field yields the generic text; for example, status 502 with an HTML
     * page gives "Messaging request failed with HTTP 502".
     */
    private fun parseErrorMessage(
        body: String,
        statusCode: Int,
    ): String {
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

    /**
     * Fills in only the key and the fingerprint, leaving the username and the timestamps at the
     * model's defaults.
     */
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
        // For example, a remote profile named "user1" with no key, merged over a base with key K,
        // gives "user1" with key K. A null remote returns the base unchanged.
        return remote?.copy(
            publicKey = remote.publicKey ?: base.publicKey,
            keyFingerprint = remote.keyFingerprint ?: base.keyFingerprint,
        ) ?: base
    }

    /**
     * Builds the conversation first and throws if no participant name resolves. The profile comes
     * from the self participant when that participant has a username. Otherwise it pairs the local
     * keys with the self username, which may be empty, and stamps the current time. Messages the
     * mapper cannot use are dropped.
     */
    private fun MessagingConversationDto.toThreadResult(identity: MessagingIdentity): MessagingThreadResult {
        val selfUsername = selfUsername()
        val peerUsername = resolvedPeerUsername()
        val conversation = toLocalConversation(identity) ?: error("Conversation data is incomplete")
        val selfParticipant = participants.firstOrNull(MessagingParticipantDto::self)
        val localProfile = selfParticipant?.toLocalProfile()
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
        // The conversation's remote key is passed on so that messages sent by this device can be
        // decrypted with the key they were encrypted to.
        val messages = messages.mapNotNull { message ->
            message.toLocalMessage(
                conversationId = conversation.id,
                selfUsername = selfUsername,
                peerUsername = peerUsername,
                peerPublicKey = conversation.security.remotePublicKey,
            )
        }
        return MessagingThreadResult(
            profile = profile,
            conversation = conversation,
            messages = messages,
        )
    }

    /**
     * Reuses the ProfileMessagingDto mapping for the list response's top-level fields. An absent
     * username therefore becomes an empty string with null timestamps.
     */
    private fun MessagingConversationsResponse.profile(): MessagingProfile {
        return ProfileMessagingDto(
            username = username,
            publicKey = publicKey,
            keyFingerprint = keyFingerprint,
        ).toLocalProfile()
    }

    /**
     * Returns null only when no participant name resolves. Because resolvedPeerUsername falls back
     * to the device's own name, a conversation that lists only the self participant maps to a
     * conversation with oneself. The remote key and fingerprint prefer the peer's values, then the
     * self participant's, then the local identity's.
     */
    private fun MessagingConversationDto.toLocalConversation(
        identity: MessagingIdentity,
    ): MessagingConversation? {
        val peerUsername = resolvedPeerUsername()
        if (peerUsername.isBlank()) {
            return null
        }
        val peerParticipant = participants.firstOrNull { !it.self }
        val selfParticipant = participants.firstOrNull { it.self }
        // Timestamps fall back in a chain. If only lastMessageAt is set to T, createdAt becomes
        // the current time and updatedAt becomes T; if none is set, both take the current time.
        val createdAt = createdAt?.trim()?.takeIf(String::isNotEmpty)
            ?: Instant.now().toString()
        val updatedAt = updatedAt?.trim()?.takeIf(String::isNotEmpty)
            ?: lastMessageAt?.trim()?.takeIf(String::isNotEmpty)
            ?: createdAt
        return MessagingConversation(
            id = id.trim(),
            participantUsername = peerUsername,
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

    /**
     * Returns an empty string when there is no self participant or its username is null.
     */
    private fun MessagingConversationDto.selfUsername(): String {
        return participants
            .firstOrNull(MessagingParticipantDto::self)
            ?.username
            ?.trim()
            .orEmpty()
    }

    /**
     * Tries the explicit peerUsername first, then the first non-self participant's name, then the
     * device's own name. For example, with no peerUsername and only a self participant "me", the
     * result is "me".
     */
    private fun MessagingConversationDto.resolvedPeerUsername(): String {
        val selfUsername = selfUsername()
        return peerUsername?.trim()?.takeIf(String::isNotEmpty)
            ?: participants.firstOrNull { !it.self }?.username?.trim()?.takeIf(String::isNotEmpty)
            ?: selfUsername
    }

    /**
     * Drops a message that has no sender name, and one that has neither text nor a usable
     * encrypted payload. Plain text sent by the server is used before any decryption is attempted.
     * The direction and the recipient follow sender.self, and the delivery state is SYNCED because
     * these messages are read back from the server.
     */
    private fun MessagingMessageDto.toLocalMessage(
        conversationId: String,
        selfUsername: String,
        peerUsername: String,
        peerPublicKey: String?,
    ): MessagingMessage? {
        val senderUsername = sender.username?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val encryptedPayload = encrypted?.toLocalEncryptedPayload()
        val messagePayload = MessagePayload(
            // One's own message was encrypted to the peer's key, so its secret is derived with that key.
            text = text?.trim()?.takeIf(String::isNotEmpty) ?: encryptedPayload?.let { payload ->
                messagingCryptoRepository.decryptMessage(
                    if (sender.self && peerPublicKey != null) payload.copy(senderPublicKey = peerPublicKey) else payload
                )
            },
            encrypted = encryptedPayload,
        )
        // A message whose decryption yields no text is still kept, as long as its encrypted
        // payload parsed, so it stays in the thread with only its ciphertext.
        if (messagePayload.text.isNullOrBlank() && messagePayload.encrypted == null) {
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

    /**
     * Returns null when the participant has no username. The timestamps are the current time, not
     * values from the server.
     */
    private fun MessagingParticipantDto.toLocalProfile(): MessagingProfile? {
        val normalizedUsername = username?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val timestamp = Instant.now().toString()
        return MessagingProfile(
            username = normalizedUsername,
            publicKey = publicKey?.trim()?.takeIf { it.isNotEmpty() },
            keyFingerprint = keyFingerprint?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = timestamp,
            updatedAt = timestamp
        )
    }

    /**
     * Always returns a profile, but sets timestamps only when the username is non-blank, so an
     * anonymous profile has null timestamps.
     */
    private fun ProfileMessagingDto.toLocalProfile(): MessagingProfile {
        val normalizedUsername = username?.trim().orEmpty()
        val timestamp = Instant.now().toString()
        return MessagingProfile(
            username = normalizedUsername,
            publicKey = publicKey?.trim()?.takeIf { it.isNotEmpty() },
            keyFingerprint = keyFingerprint?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = timestamp.takeIf { normalizedUsername.isNotBlank() },
            updatedAt = timestamp.takeIf { normalizedUsername.isNotBlank() }
        )
    }

    /**
     * Returns null when the cipher text or the IV is missing or blank, because those two are
     * required. The remaining fields are trimmed and kept only when non-empty.
     */
    private fun EncryptedPayloadDto.toLocalEncryptedPayload(): EncryptedMessagePayload? {
        val normalizedCipherText = cipherText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val normalizedIv = iv?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return EncryptedMessagePayload(
            cipherText = normalizedCipherText,
            iv = normalizedIv,
            algorithm = algorithm?.trim()?.takeIf { it.isNotEmpty() },
            senderPublicKey = senderPublicKey?.trim()?.takeIf { it.isNotEmpty() },
            senderKeyFingerprint = senderKeyFingerprint?.trim()?.takeIf { it.isNotEmpty() },
            version = version
        )
    }

    /**
     * Encryption counts as enabled for any mode other than "plaintext", compared without regard to
     * case. A missing encryption block or mode counts as disabled. metadataVisibility is
     * "server_envelope" only when secureConversationMetadata is true, and "local_only" otherwise.
     */
    private fun MessagingEncryptionDto?.toLocalSecurityMetadata(
        remotePublicKey: String?,
        remoteKeyFingerprint: String?
    ): ConversationSecurityMetadata {
        val mode = this?.mode?.trim()
        return ConversationSecurityMetadata(
            encryptionEnabled = mode != null && !mode.equals("plaintext", ignoreCase = true),
            remoteKeyFingerprint = remoteKeyFingerprint?.trim()?.takeIf { it.isNotEmpty() },
            remotePublicKey = remotePublicKey?.trim()?.takeIf { it.isNotEmpty() },
            metadataVisibility = if (this?.secureConversationMetadata == true) {
                "server_envelope"
            } else {
                "local_only"
            }
        )
    }

    /**
     * Errors may arrive under either field name, and parseErrorMessage checks msg before message.
     */
    @Serializable
    private data class ApiErrorResponse(
        val msg: String? = null,
        val message: String? = null
    )

    @Serializable
    private data class DeleteMessagesRequest(
        val messageIds: List<String>
    )

    /**
     * Every field is optional, so a partial payload still decodes; toLocalEncryptedPayload then
     * rejects it when the cipher text or the IV is missing.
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
     * Shared by start, fetch and send, each of which throws when the conversation field is null.
     */
    @Serializable
    private data class MessagingConversationContainerResponse(
        val conversation: MessagingConversationDto? = null
    )

    /**
     * Only id is required. A conversation without an id makes the whole response fail to decode,
     * whereas missing lists default to empty.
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

    /**
     * The top-level profile fields are optional; a list with no items decodes to an empty list.
     */
    @Serializable
    private data class MessagingConversationsResponse(
        val username: String? = null,
        val publicKey: String? = null,
        val keyFingerprint: String? = null,
        val items: List<MessagingConversationDto> = emptyList(),
    )

    /**
     * secureConversationMetadata defaults to false, which maps to "local_only".
     */
    @Serializable
    private data class MessagingEncryptionDto(
        val mode: String? = null,
        val secureConversationMetadata: Boolean = false,
    )

    /**
     * id, sentAt and sender are required, so a message missing any of them makes the whole
     * response fail to decode.
     */
    @Serializable
    private data class MessagingMessageDto(
        val id: String,
        val text: String? = null,
        val sentAt: String,
        val sender: MessagingParticipantDto,
        val encrypted: EncryptedPayloadDto? = null,
    )

    /**
     * self defaults to false, so a participant without the flag is treated as the peer.
     */
    @Serializable
    private data class MessagingParticipantDto(
        val username: String? = null,
        val self: Boolean = false,
        val publicKey: String? = null,
        val keyFingerprint: String? = null,
    )

    @Serializable
    private data class ProfileMessagingDto(
        val username: String? = null,
        val publicKey: String? = null,
        val keyFingerprint: String? = null,
    )

    /**
     * sourceLabel serves syncProfileLabel, and the messaging section serves profile sync.
     */
    @Serializable private data class ProfileResponse(val sourceLabel: String? = null, val messaging: ProfileMessagingDto? = null)
    /**
     * Shared by both profile calls: one fills profileLabel and the other fills username, and both
     * send the key and the fingerprint.
     */
    @Serializable private data class ProfileUpdateRequest(val profileLabel: String? = null, val username: String? = null, val publicKey: String? = null, val keyFingerprint: String? = null)

    // Request bodies sent to the messaging API.
    @Serializable
    private data class SendMessageRequest(
        val encrypted: EncryptedMessagePayload? = null,
    )

    /**
     * Used only by startConversation.
     */
    @Serializable
    private data class StartConversationRequest(
        val username: String,
    )

    @Serializable
    private data class TransferClaimRequest(
        val username: String,
        val otp: String,
    )

    /**
     * Holds everything the receiving device needs to import the identity.
     */
    @Serializable
    private data class TransferClaimResponse(
        val username: String,
        val transferSecret: String,
        val wrappedIdentity: WrappedMessagingIdentity,
    )

    /**
     * Carries the locally generated secret together with the identity wrapped by it.
     */
    @Serializable
    private data class TransferSessionCreateRequest(
        val transferSecret: String,
        val wrappedIdentity: WrappedMessagingIdentity,
    )

    /**
     * Only the username and the expiry are read from the reply.
     */
    @Serializable
    private data class TransferSessionResponse(
        val username: String,
        val expiresAt: String,
    )

    /**
     * The profile and list endpoints and the base for single-conversation fetches live here; the
     * other endpoints are written inline at their call sites.
     */
    private companion object {
        private const val PROFILE_URL = "https://www.app-backend.example/api/notifyme/profile"
        private const val CONVERSATIONS_URL = "https://www.app-backend.example/api/notifyme/messaging/conversations"
        const val MESSAGING_BASE = "https://notify-service.example/api/notifyme/messaging"
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
