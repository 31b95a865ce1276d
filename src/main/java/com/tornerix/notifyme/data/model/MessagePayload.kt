/*
 * Serializable message body whose plain text and encrypted payload both default to null.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagePayload(
    val text: String? = null,
    val encrypted: EncryptedMessagePayload? = null
)
