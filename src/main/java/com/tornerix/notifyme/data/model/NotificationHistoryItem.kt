/*
 * Holds one stored notification record with its content, buttons, reply settings and response
 * fields, as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent and take those defaults, while fields without
 * defaults must be present or decoding fails; NotificationActionType and NotificationActionButton
 * must be serializable too.
 */
@Serializable
data class NotificationHistoryItem(
    val id: String,
    val notificationId: String? = null,
    val title: String,
    val body: String,
    val actionType: NotificationActionType,
    val receivedAt: String,
    val source: String,
    val actionButtons: List<NotificationActionButton> = emptyList(),
    val actionButtonLabel: String? = null,
    val actionButtonAction: String? = null,
    val textReplyEnabled: Boolean = false,
    val textReplyLabel: String? = null,
    val respondedAt: String? = null,
    val responseAction: String? = null,
    val responseText: String? = null,
    val sourceLabel: String? = null
)
