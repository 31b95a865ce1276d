/*
 * Serializable notification record holding display text, a tap action with its URL or route,
 * optional buttons and reply settings, and when and from where it arrived.
 */
package com.tornerix.notifyme.data.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults, so receivedAt becomes the decode time as
 * an ISO-8601 instant string.
 */
@Serializable
data class NotificationPayload(
    val id: String,
    val messageId: String? = null,
    val title: String,
    val body: String,
    val actionType: NotificationActionType = NotificationActionType.OPEN_HOME,
    val targetUrl: String? = null,
    val customRoute: String? = null,
    val actionButtons: List<NotificationActionButton> = emptyList(),
    // Single button fields.
    val actionButtonLabel: String? = null,
    val actionButtonAction: String? = null,
    val textReplyEnabled: Boolean = false,
    val textReplyLabel: String? = null,
    val receivedAt: String = Instant.now().toString(),
    val source: String = "fcm",
    val sourceLabel: String? = null
)
