/*
 * Drives the notification history screen under Robolectric. Each test registers a push token and
 * an API key through the UI, sends notifications through StubBackend, then checks both what the
 * screen shows and what settings() reads back from the settings repository. The rule chain puts
 * TestHost's rule outside the compose rule, so its setup runs before MainActivity launches and its
 * cleanup runs after the activity ends. The random suffix makes every title, key name and token
 * the tests wait for unique to this test instance.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.stubs.StubBackend
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification history, filled by history-sync from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    /**
     * Applied only through the rule chain below, so it carries no rule annotation of its own.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    private val suffix = UUID.randomUUID().toString().take(8)

    /** The push token arrives and the person adds a key on the API Keys screen: it is registered. */
    private fun registeredApiKey(): String {
        // Waiting for fcmToken orders the steps: the API key is added only once the new token is
        // stored in settings.
        TestHost.newToken("history-token-$suffix")
        steps.waitUntil { steps.settings().fcmToken.isNotEmpty() }
        steps.drawer("API Keys")
        steps.type("Name", "History $suffix")
        steps.tap("Add")
        steps.waitForText("API key saved for device sync")
        steps.back()
        // single() throws unless exactly one device API key is stored, so this also checks that
        // the add produced one key.
        return steps.settings().deviceApiKeys.single().value
    }

    /**
     * A set drops order and duplicates; the asserts below only test membership or compare the
     * exact set.
     */
    private fun historyTitles() = steps.settings().notificationHistory.map { it.title }.toSet()

    @Test
    fun syncLoadMoreSelectAndDelete() {
        val apiKey = registeredApiKey()
        // Sent through the backend but never delivered as a push: only history-sync brings them.
        (1..41).forEach { StubBackend.sendNotification(apiKey, "Sync $suffix #$it", body = "Body $it") }

        steps.drawer("Notification History")
        steps.waitForText("Sync $suffix #41")
        steps.waitForText("Body 41")
        // substring = true finds the key's name inside a longer text on the history rows.
        steps.waitForText("History $suffix", substring = true)
        // The first sync asks for 40: the oldest waits for Load more.
        assertFalse("Sync $suffix #1" in historyTitles())
        // Load more sits below the 40 synced rows, so it is scrolled into view before the tap.
        steps.scrollTo("Load more")
        steps.tap("Load more")
        // Polls the stored history rather than the screen, so it passes once the oldest item is
        // saved.
        steps.waitUntil { "Sync $suffix #1" in historyTitles() }
        // 40 from the first sync plus 1 from Load more gives 41, so the second page added no
        // duplicates.
        assertEquals(41, steps.settings().notificationHistory.size)
        steps.scrollTo("Sync $suffix #1")

        steps.scrollTo("Sync $suffix #41")
        steps.longPress("Sync $suffix #41")
        // Cancel ends the selection mode that the long press started, which removes the Delete
        // selected action.
        steps.tap("Cancel")
        steps.waitForNoText("Delete selected")
        steps.longPress("Sync $suffix #41")
        steps.tap("Delete selected")
        steps.waitForText("Deleted 1 notification")
        steps.waitForNoText("Sync $suffix #41")
        // 41 stored minus the one deleted leaves 40.
        assertEquals(40, steps.settings().notificationHistory.size)

        steps.tap("Delete all")
        steps.waitForText("Delete all notifications?")
        steps.tap("Delete")
        steps.waitForText("No notifications yet")
        steps.waitForText("Deleted all notifications")

        // Opening History again syncs again: only what came after the clear returns.
        StubBackend.sendNotification(apiKey, "After clear $suffix")
        // Leaving and reopening History starts the next sync.
        steps.back()
        steps.drawer("Notification History")
        steps.waitForText("After clear $suffix")
        // Comparing against the one-item set shows that none of the 40 cleared items came back.
        assertEquals(setOf("After clear $suffix"), historyTitles())
    }

    @Test
    fun replyWithAText() {
        val apiKey = registeredApiKey()
        // sent keeps the notificationId that picks out this notification's feedback events below.
        val sent = StubBackend.sendNotification(
            apiKey, "Deploy $suffix", body = "Version 3.6 is ready",
            actionButtons = listOf("Approve" to "approve", "Reject" to "reject"), textReplyEnabled = true,
        )
        steps.drawer("Notification History")
        steps.waitForText("Deploy $suffix")

        // The first Reply, with the field still empty, is refused. The second, after typing, sends
        // the reply.
        steps.tap("Reply")
        steps.waitForText("Enter a reply before sending")
        steps.type("Your reply", "Ship it")
        steps.tap("Reply")
        steps.waitForText("Reply sent")
        steps.waitForText("Replied: Ship it")

        // Feedback events are sent by background work, so pending work is run before they are
        // read.
        TestHost.runPendingWork()
        val answers = StubBackend.feedbackEvents()
            .filter { it["event"] == "notification_actioned" && it["notificationId"] == sent.notificationId }
        // Exactly one event, a reply; neither action button was pressed.
        assertEquals(listOf("reply"), answers.map { it["notificationAction"] })
        assertEquals("Ship it", answers.single()["notificationReplyText"])
        assertTrue(answers.all { it["notificationTitle"] == "Deploy $suffix" && it["token"] == "history-token-$suffix" })
    }
}
