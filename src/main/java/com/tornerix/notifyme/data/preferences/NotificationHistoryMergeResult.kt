/*
 * Holds the added-entry count and the clear-boundary flag from a history merge.
 */
package com.tornerix.notifyme.data.preferences

data class NotificationHistoryMergeResult(
    val addedCount: Int = 0,
    val reachedClearBoundary: Boolean = false
)
