package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.ConversationSecurityMetadata
import com.tornerix.notifyme.data.model.EncryptedMessagePayload
import com.tornerix.notifyme.data.model.MessagingProfile
import java.time.Instant
import kotlinx.serialization.Serializable
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

// Converts messaging DTOs into local models and declares the nested API error and delete request types.
class MessagingRepository {
    /**
     * Returns null for a null or blank username; blank optional fields become null, and both
     * timestamps come from one Instant so they start equal.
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
     * Never returns null: a missing or blank username yields an empty username with null
     * timestamps instead of dropping the profile.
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
     * Returns null unless both cipherText and iv are non-blank; the other fields are optional and
     * version is passed through unchanged.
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

    private fun MessagingEncryptionDto?.toLocalSecurityMetadata(
        remotePublicKey: String?,
        remoteKeyFingerprint: String?
    ): ConversationSecurityMetadata {
        // A null DTO or null mode counts as unencrypted; any other mode, even an empty one, counts
        // as encrypted unless it matches "plaintext" after trimming, ignoring case.
        val mode = this?.mode?.trim()
        return ConversationSecurityMetadata(
            isEncrypted = mode != null && !mode.equals("plaintext", ignoreCase = true),
            localPublicKeyFingerprint = remoteKeyFingerprint?.trim()?.takeIf { it.isNotEmpty() },
            remotePublicKeyFingerprint = remotePublicKey?.trim()?.takeIf { it.isNotEmpty() },
            trustStatus = if (this?.secureConversationMetadata == true) {
                "server_envelope"
            } else {
                "local_only"
            }
        )
    }

    @Serializable
    private data class ApiErrorResponse(
        val msg: String? = null,
        val message: String? = null
    )

    @Serializable
    private data class DeleteMessagesRequest(
        val messageIds: List<String>
    )

    private companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
