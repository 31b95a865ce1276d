/*
 * Bundles one thread's data: the messaging profile, the conversation itself and its messages,
 * returned together as one value.
 */
package com.tornerix.notifyme.data.messaging

import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingMessage
import com.tornerix.notifyme.data.model.MessagingProfile

data class MessagingThreadResult(
    val profile: MessagingProfile,
    val conversation: MessagingConversation,
    val messages: List<MessagingMessage>,
)
