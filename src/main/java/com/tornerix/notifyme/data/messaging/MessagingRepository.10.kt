package com.tornerix.notifyme.data.messaging

import kotlinx.serialization.Serializable
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class MessagingRepository {

    private companion object {
        /**
         * Parsed once per class load rather than on each use.
         */
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Both fields default to null, so a response missing either key still decodes instead of
     * throwing.
     */
    @Serializable private data class ProfileResponse(val sourceLabel: String? = null, val messaging: ProfileMessagingDto? = null)
    @Serializable private data class ProfileUpdateRequest(val profileLabel: String? = null, val username: String? = null, val publicKey: String? = null, val keyFingerprint: String? = null)
}
