/*
 * Serializable per-conversation encryption settings; missing fields fall back to defaults, which
 * leave encryption off and metadataVisibility set to local_only.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationSecurityMetadata(
    val encryptionEnabled: Boolean = false,
    val localKeyAlias: String? = null,
    val remoteKeyFingerprint: String? = null,
    val remotePublicKey: String? = null,
    val metadataVisibility: String = "local_only"
)
