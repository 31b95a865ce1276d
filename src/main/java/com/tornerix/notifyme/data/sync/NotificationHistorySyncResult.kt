package com.tornerix.notifyme.data.sync

/**
 * The outcome of one history sync: the limit asked for, the items fetched and how many of them
 * the merge added.
 */
data class NotificationHistorySyncResult(
    val requestedLimit: Int,
    val fetchedCount: Int = 0,
    val addedCount: Int = 0,
    val reachedClearBoundary: Boolean = false,
)
