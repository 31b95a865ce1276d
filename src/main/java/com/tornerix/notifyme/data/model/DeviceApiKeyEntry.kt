/*
 * Serializable device API key record; only value is required, and an omitted id or createdAt gets
 * a fresh random UUID or the current ISO-8601 instant.
 */
package com.tornerix.notifyme.data.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class DeviceApiKeyEntry(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val value: String,
    val createdAt: String = Instant.now().toString()
)
