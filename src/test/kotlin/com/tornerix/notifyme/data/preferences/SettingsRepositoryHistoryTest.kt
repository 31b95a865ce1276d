/*
 * Exercises the notification history in the settings repository, reading it back each time from
 * the first value of the settings flow. Payloads are recorded, answered, merged from a sync,
 * deleted and cleared. The tests pin how these calls interact. History is newest first. A sync
 * updates an item it already holds for a notificationId instead of adding a second one. Deleting
 * and clearing leave effects that later syncs and recordings respect.
 */
package com.tornerix.notifyme.data.preferences

import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.data.model.NotificationActionButton
import com.tornerix.notifyme.data.model.NotificationPayload
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryHistoryTest {
    @get:Rule val host = TestHost.rule()

    /**
     * A getter, so every access goes to the container of the current TestHost app instead of one
     * captured when the test class was built.
     */
    private val repository get() = TestHost.app.container.settingsRepository
    private fun settings() = runBlocking { repository.settings.first() }
    private fun history() = settings().notificationHistory
    /**
     * Title and body derive from the id, so for id "b" the summary below reads "title b: body b".
     */
    private fun payload(id: String, at: String, body: String = "body $id", buttons: List<NotificationActionButton> = emptyList(), reply: Boolean = false) =
        NotificationPayload(id = id, title = "title $id", body = body, receivedAt = at, actionButtons = buttons, textReplyEnabled = reply)

    @Test
    fun recordsNewestFirstAndAnswersTheMatchingItem() = runBlocking {
        repository.recordNotification(payload("a", "2024-01-01T10:00:00Z"))
        repository.recordNotification(payload("b", "2024-01-01T11:00:00Z"))
        assertEquals(listOf("b", "a"), history().map { it.notificationId })
        // The summary follows the newest item, written as title, colon, body.
        assertEquals("title b: body b", settings().lastNotificationSummary)

        // The answer text is trimmed to "Ship it" and the given time is stored as respondedAt.
        // True means a matching item was found.
        assertTrue(repository.recordNotificationResponse("a", "reply", "  Ship it  ", "2024-01-02T00:00:00Z"))
        // A whitespace-only text is stored as null while the action is still recorded; no time is
        // passed here.
        assertTrue(repository.recordNotificationResponse("b", "approve", " "))
        // An id with no matching item changes nothing and returns false.
        assertFalse(repository.recordNotificationResponse("unknown", "approve"))
        // Destructured in history order, newest first, so b comes before a.
        val (b, a) = history()
        assertEquals(listOf("reply", "Ship it", "2024-01-02T00:00:00Z"), listOf(a.responseAction, a.responseText, a.respondedAt))
        assertEquals("approve", b.responseAction)
        assertNull(b.responseText)
    }

    @Test
    fun syncUpdatesKnownItemsInPlaceAndAddsNewOnes() = runBlocking {
        val buttons = listOf(NotificationActionButton("Approve", "approve"))
        repository.recordNotification(payload("a", "2024-01-01T10:00:00Z", "Real text", buttons, reply = true))
        val result = repository.mergeSyncedNotifications(listOf(
            payload("a", "2024-01-01T10:00:01Z", "You received a new message."),
            payload("c", "2024-01-01T12:00:00Z"),
        ))
        // Only c is added; a is updated in place.
        assertEquals(NotificationHistoryMergeResult(1, false), result)
        val (c, a) = history()
        assertEquals("c", c.notificationId)
        // The stored body is kept against the generic synced text, but the synced receivedAt
        // replaces the stored one (10:00:00 becomes 10:00:01).
        assertEquals(listOf("Real text", "2024-01-01T10:00:01Z"), listOf(a.body, a.receivedAt))
        // Buttons and the reply flag survive the merge, although the synced payload carries
        // neither.
        assertEquals(buttons, a.actionButtons)
        assertTrue(a.textReplyEnabled)
    }

    @Test
    fun deletedItemsStayDeleted() = runBlocking {
        repository.recordNotification(payload("a", "2024-01-01T10:00:00Z"))
        repository.recordNotification(payload("b", "2024-01-01T11:00:00Z"))
        // Deleting goes by the history item's own id, not its notification id.
        repository.deleteNotifications(setOf("b", history().single { it.notificationId == "a" }.id))
        assertEquals(listOf("b"), history().map { it.notificationId })

        // Neither a sync nor a fresh recording brings a deleted notificationId back, not even with
        // a later receivedAt.
        val result = repository.mergeSyncedNotifications(listOf(payload("a", "2024-01-01T10:00:00Z")))
        repository.recordNotification(payload("a", "2024-01-01T13:00:00Z"))
        assertEquals(0, result.addedCount)
        assertEquals(listOf("b"), history().map { it.notificationId })
    }

    @Test
    fun clearingBlocksOlderSyncedItemsAndEveryClearedOne() = runBlocking {
        repository.recordNotification(payload("a", "2024-01-01T10:00:00Z"))
        // Clearing takes a cutoff time and also resets the last summary to null.
        repository.clearNotificationHistory("2024-01-01T12:00:00Z")
        assertTrue(history().isEmpty())
        assertNull(settings().lastNotificationSummary)

        val older = listOf(payload("old", "2024-01-01T11:59:59Z"))
        // An item received one second before the cutoff is not added.
        assertEquals(NotificationHistoryMergeResult(0, true), repository.mergeSyncedNotifications(older))
        // old is before the cutoff and a was in the cleared history, so both stay out even though
        // a is later than the cutoff. new, received exactly at the cutoff, is the one item added.
        val result = repository.mergeSyncedNotifications(older + listOf(
            payload("a", "2024-01-01T13:00:00Z"),
            payload("new", "2024-01-01T12:00:00Z"),
        ))
        assertEquals(NotificationHistoryMergeResult(1, false), result)
        assertEquals(listOf("new"), history().map { it.notificationId })
    }
}
