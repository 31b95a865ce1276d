/*
 * Sorts conversations newest first by lastMessageAt, falling back to updatedAt; b is compared to
 * a, so a conversation with no timestamp at all sorts last.
 */
package com.tornerix.notifyme.data.preferences

import com.tornerix.notifyme.data.model.MessagingConversation
import kotlin.comparisons.compareValues

internal class MessagingConversationRecencyComparator : Comparator<MessagingConversation> {
    override fun compare(
        a: MessagingConversation,
        b: MessagingConversation
    ): Int = compareValues(
        b.lastMessageAt ?: b.updatedAt,
        a.lastMessageAt ?: a.updatedAt
    )
}
