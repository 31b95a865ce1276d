/*
 * Sorts messages oldest first by sent time; compareValues puts a null sentAt before any set one.
 */
package com.tornerix.notifyme.data.preferences

import com.tornerix.notifyme.data.model.MessagingMessage

import kotlin.comparisons.compareValues

private class DecodedMessageSentAtComparator : Comparator<MessagingMessage> {
    override fun compare(a: MessagingMessage, b: MessagingMessage): Int = compareValues(a.sentAt, b.sentAt)
}
