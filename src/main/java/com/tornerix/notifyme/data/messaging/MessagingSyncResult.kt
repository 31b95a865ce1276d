/*
 * Holds the outcome of a messaging sync: the messaging profile together with its list of
 * conversations.
 */
package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingProfile

data class MessagingSyncResult(
    val profile: MessagingProfile,
    val conversations: List<MessagingConversation>,
)
