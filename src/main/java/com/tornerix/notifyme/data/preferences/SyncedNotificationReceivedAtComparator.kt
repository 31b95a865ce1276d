/*
 * Sorts notification history newest first by received time, because the arguments to compareValues
 * are swapped; a null receivedAt sorts last.
 */
package com.tornerix.notifyme.data.preferences

import com.tornerix.notifyme.data.model.NotificationHistoryItem

import kotlin.comparisons.compareValues

private class SyncedNotificationReceivedAtComparator : Comparator<NotificationHistoryItem> {
    override fun compare(a: NotificationHistoryItem, b: NotificationHistoryItem): Int = compareValues(b.receivedAt, a.receivedAt)
}
