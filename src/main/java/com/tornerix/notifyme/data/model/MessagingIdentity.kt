/*
 * Pairs a public key string with its fingerprint, both held as text.
 */
package com.tornerix.notifyme.data.model

data class MessagingIdentity(
    val publicKey: String,
    val keyFingerprint: String
)
