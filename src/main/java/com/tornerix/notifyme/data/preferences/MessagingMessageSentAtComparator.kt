/*
 * Sorts messages oldest first by sentAt; compareValues puts a message with a null sentAt before
 * any message with one.
 */
package com.tornerix.notifyme.data.preferences

import com.tornerix.notifyme.data.model.MessagingMessage
import kotlin.comparisons.compareValues

internal class MessagingMessageSentAtComparator : Comparator<MessagingMessage> {
    override fun compare(
        a: MessagingMessage,
        b: MessagingMessage
    ): Int = compareValues(a.sentAt, b.sentAt)
}
