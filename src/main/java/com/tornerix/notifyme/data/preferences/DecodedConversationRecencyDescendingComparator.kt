/*
 * Sorts conversations newest first by last message time, or by update time when no message time is
 * set.
 */
package com.tornerix.notifyme.data.preferences

import com.tornerix.notifyme.data.model.MessagingConversation

import kotlin.comparisons.compareValues

private class DecodedConversationRecencyDescendingComparator : Comparator<MessagingConversation> {
    /**
     * Swapping a and b makes the order descending, so a null key sorts last.
     */
    override fun compare(a: MessagingConversation, b: MessagingConversation): Int = compareValues(b.lastMessageAt ?: b.updatedAt, a.lastMessageAt ?: a.updatedAt)
}
