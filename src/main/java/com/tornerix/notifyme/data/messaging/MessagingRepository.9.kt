package com.tornerix.notifyme.data.messaging

import kotlinx.serialization.Serializable

class MessagingRepository(
    private val appConfig: AppConfig,
) {

    /**
     * Every field has a default, so missing keys still decode; absent self reads as false.
     */
    @Serializable
    private data class MessagingParticipantDto(
        val username: String? = null,
        val self: Boolean = false,
        val publicKey: String? = null,
        val keyFingerprint: String? = null,
    )

    /**
     * Absent keys decode to null here too.
     */
    @Serializable
    private data class ProfileMessagingDto(
        val username: String? = null,
        val publicKey: String? = null,
        val keyFingerprint: String? = null,
    )
}
