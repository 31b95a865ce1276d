package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

class MessagingRepository(
    private val json: Json,
    private val okHttpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository,
    private val messagingCryptoRepository: MessagingCryptoRepository
) {
    /**
     * Returns null with no network call when no API key is stored; the profile sync runs before
     * the conversation list is fetched.
     */
    suspend fun refreshState(): MessagingSyncResult? = withContext(Dispatchers.IO) {
        val apiKey = currentApiKeyOrNull() ?: return@withContext null
        val settings = settingsRepository.getSettings().first()
        // ensureIdentity runs before every request that sends or reads keys, so the public key and
        // fingerprint always come from the same identity.
        val identity = messagingCryptoRepository.ensureIdentity()
        val baseProfile = syncRemoteMessagingProfile(
            apiKey = apiKey,
            identity = identity,
            username = settings.messagingProfile.username.takeIf { it.isNotBlank() }
        )

        val request = authorizedRequestBuilder(CONVERSATIONS_URL, apiKey).get().build()
        val response = json.decodeFromString<MessagingConversationsResponse>(executeRequest(request))

        MessagingSyncResult(
            profile = mergeProfile(baseProfile, response.profile()),
            conversations = response.items.mapNotNull { conversation ->
                conversation.toLocalConversation(identity)
            }
        )
    }

    suspend fun syncProfileLabel(apiKey: String, profileLabel: String): String? = withContext(Dispatchers.IO) {
        val identity = messagingCryptoRepository.ensureIdentity()
        val payload = json.encodeToString(
            ProfileUpdateRequest(
                profileLabel = profileLabel,
                publicKey = identity.publicKey,
                fingerprint = identity.keyFingerprint
            )
        )

        val request = authorizedRequestBuilder(PROFILE_URL, apiKey)
            .addHeader("Content-Type", "application/json")
            .put(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // The returned label is trimmed, and a blank or whitespace-only label comes back as null.
        json.decodeFromString<ProfileResponse>(executeRequest(request)).sourceLabel?.trim()?.ifBlank { null }
    }

    suspend fun saveUsername(username: String): MessagingProfile = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        syncRemoteMessagingProfile(
            apiKey = apiKey,
            identity = identity,
            username = username
        )
    }

    suspend fun startConversation(username: String): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        val identity = messagingCryptoRepository.ensureIdentity()
        // Make sure the server knows our current public key before opening a thread
        syncRemoteMessagingProfile(apiKey, identity)

        val payload = json.encodeToString(
            StartConversationRequest(counterpartyUsername = username)
        )

        val request = authorizedRequestBuilder(CONVERSATIONS_URL, apiKey)
            .addHeader("Content-Type", "application/json")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val response = json.decodeFromString<MessagingConversationContainerResponse>(executeRequest(request))
        // A response without a conversation throws IllegalStateException instead of returning an
        // empty thread.
        response.conversation?.toThreadResult(identity) ?: error("Conversation could not be created")
    }

    /**
     * Reads the API key here, then delegates to the overload that takes it.
     */
    suspend fun fetchConversation(conversationId: String): MessagingThreadResult = withContext(Dispatchers.IO) {
        val apiKey = requireApiKey()
        fetchConversation(conversationId, apiKey)
    }

    private companion object {
        private const val PROFILE_URL = "https://www.app-backend.example/api/notifyme/profile"
        private const val CONVERSATIONS_URL = "https://www.app-backend.example/api/notifyme/messaging/conversations"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
