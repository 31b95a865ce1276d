/*
 * Serializable label and action pair describing one notification button.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationActionButton(
    val label: String,
    val action: String
)
