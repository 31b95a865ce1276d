/*
 * Serializable holder for an encrypted message's fields; every property is nullable and defaults
 * to null, so kotlinx.serialization accepts input that omits any of them.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedMessagePayload(
    val cipherText: String? = null,
    val iv: String? = null,
    val algorithm: String? = null,
    val senderPublicKey: String? = null,
    val senderKeyFingerprint: String? = null,
    val version: Int? = null,
)
