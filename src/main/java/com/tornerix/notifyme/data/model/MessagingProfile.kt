/*
 * Serializable messaging profile whose fields all have defaults, so missing keys decode to blank
 * or null.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagingProfile(
    val username: String = "",
    val publicKey: String? = null,
    val keyFingerprint: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
