/*
 * Holds a username, transfer secret and expiry text, without serialization support.
 */
package com.tornerix.notifyme.data.model

data class MessagingTransferSession(
    val username: String,
    val transferSecret: String,
    val expiresAt: String
)
