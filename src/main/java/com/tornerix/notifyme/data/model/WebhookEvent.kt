/*
 * Serializable record of one webhook event: required identity fields, plus notification or update
 * fields that stay null when an event does not use them.
 */
package com.tornerix.notifyme.data.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WebhookEvent(
    val event: String,
    val token: String,
    val timestamp: String = Instant.now().toString(),
    val appVersion: String,
    val device: String,
    val notificationId: String? = null,
    val notificationTitle: String? = null,
    val notificationAction: String? = null,
    val notificationReplyText: String? = null,
    val updateVersion: String? = null
)
