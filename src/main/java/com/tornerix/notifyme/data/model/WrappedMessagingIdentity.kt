/*
 * Serializable record pairing a cipher text with its IV and a format version, default 1.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WrappedMessagingIdentity(
    val cipherText: String,
    val iv: String,
    val version: Int = 1
)
