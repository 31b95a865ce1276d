/*
 * Checks what happens when a user answers a pushed notification with a button or an inline reply:
 * the answer is stored in the notification history, the notification is removed and a
 * notification_actioned event reaches the stub backend. The answer helper runs the whole path,
 * from sending through the backend and delivering the push to firing the action's PendingIntent,
 * and it waits for each stage before starting the next.
 */
package com.tornerix.notifyme

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.tornerix.notifyme.stubs.StubBackend
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {
    @get:Rule val host = TestHost.rule()

    /**
     * This is a getter so that each read reaches the container of the current test's Application.
     */
    private val settingsRepository get() = TestHost.app.container.settingsRepository

    private fun posted(title: String): Notification? =
        TestHost.postedNotifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    /** A notification sent through the backend arrives; the user uses one of its actions. */
    private fun answer(apiKey: String, actionLabel: String, replyText: String? = null): Pair<String, StubBackend.FeedbackEvent> {
        val title = "Deploy ${UUID.randomUUID()}"
        val sent = StubBackend.sendNotification(
            apiKey, title, "Ready", actionButtons = listOf("Approve" to "approve"), textReplyEnabled = true,
        )
        TestHost.deliverPush(sent.pushData)
        TestHost.waitUntil { posted(title) != null }
        TestHost.runPendingWork()

        val action = posted(title)!!.actions.first { it.title == actionLabel }
        val fillIn = Intent()
        // Only an action that carries a RemoteInput gets reply text in the fill-in intent; for a
        // plain button the fill-in intent stays empty.
        action.remoteInputs?.firstOrNull()?.let { input ->
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder(input.resultKey).build()), fillIn,
                Bundle().apply { putCharSequence(input.resultKey, replyText) },
            )
        }
        action.actionIntent.send(TestHost.app, 0, fillIn)

        // Each wait targets a later stage: first the stored response, then the cancelled
        // notification, and only then the queued work that uploads the event. The single call
        // fails if the event is missing or repeated.
        TestHost.waitUntil { history(sent.notificationId).responseAction != null }
        TestHost.waitUntil { posted(title) == null }
        TestHost.runPendingWork()
        val event = StubBackend.feedbackEvents()
            .single { it["notificationId"] == sent.notificationId && it["event"] == "notification_actioned" }
        return sent.notificationId to event
    }

    private fun history(notificationId: String) = runBlocking {
        settingsRepository.settings.first().notificationHistory.single { it.notificationId == notificationId }
    }

    @Test
    fun buttonAndReplyAreRecordedDismissedAndReported() {
        val apiKey = runBlocking { settingsRepository.addDeviceApiKey("CI") }.value
        TestHost.newToken("token-${UUID.randomUUID()}")
        TestHost.waitUntil { StubBackend.registeredKey(apiKey) != null }

        val (buttonId, buttonEvent) = answer(apiKey, "Approve")
        assertEquals("approve", history(buttonId).responseAction)
        assertEquals(null, history(buttonId).responseText)
        assertEquals("approve", buttonEvent["notificationAction"])

        // The spaces around the reply show that both the history and the event keep only the
        // trimmed text.
        val (replyId, replyEvent) = answer(apiKey, "Reply", "  Ship it  ")
        assertEquals("reply", history(replyId).responseAction)
        assertEquals("Ship it", history(replyId).responseText)
        assertEquals("reply", replyEvent["notificationAction"])
        assertEquals("Ship it", replyEvent["notificationReplyText"])
    }
}
