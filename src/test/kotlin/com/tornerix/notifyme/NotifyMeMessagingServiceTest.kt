/*
 * Exercises the push service directly. A data message is stored in the notification history, shown
 * only while notifications are enabled, and reported to the stub backend. A messaging push is
 * decrypted for display, and a new token is registered for each device API key. Pushes go through
 * the local push helper, which waits for the service's coroutines, so the history can be read
 * right afterwards without polling.
 */
package com.tornerix.notifyme

import android.app.Notification
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.tornerix.notifyme.stubs.StubBackend
import com.tornerix.notifyme.ui.main.ChatPeer
import com.tornerix.notifyme.ui.main.signUp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotifyMeMessagingServiceTest {
    @get:Rule val host = TestHost.rule()

    private val container get() = TestHost.app.container
    private fun settings() = runBlocking { container.settingsRepository.settings.first() }
    private fun suffix() = UUID.randomUUID().toString().take(8)

    /** Delivers a push as the push service does and waits until the service's work is done. */
    private fun push(data: Map<String, String>) {
        val service = Robolectric.setupService(NotifyMeMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        // The service's coroutine scope is private, so reflection reads the serviceScope field;
        // joining each child job of that scope waits for the work that onMessageReceived launched
        // in it.
        val scope = NotifyMeMessagingService::class.java.getDeclaredField("serviceScope")
            .apply { isAccessible = true }.get(service) as CoroutineScope
        runBlocking { scope.coroutineContext.job.children.toList().forEach { it.join() } }
    }

    private fun posted(title: String): Notification? =
        TestHost.postedNotifications().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    @Test
    fun pushIsRecordedReportedAndShownOnlyWhenNotificationsAreOn() {
        val apiKey = runBlocking { container.settingsRepository.addDeviceApiKey("Build server") }.value
        TestHost.newToken("token-${suffix()}")
        // Registration runs after the token arrives, so the test waits until the stub backend
        // knows the key before sending through it.
        TestHost.waitUntil { StubBackend.registeredKey(apiKey) != null }
        val title = "Deploy ${suffix()}"
        val sent = StubBackend.sendNotification(
            apiKey, title, "Version 3.5 is live",
            actionButtons = listOf("Approve" to "approve", "Reject" to "reject", "Later" to "later"),
            textReplyEnabled = true, textReplyLabel = "Answer",
        )
        push(sent.pushData)

        val item = settings().notificationHistory.single { it.notificationId == sent.notificationId }
        assertEquals(title, item.title)
        // The history keeps all three buttons, while the posted notification below gives the third
        // button's place to the reply.
        assertEquals(listOf("Approve", "Reject", "Later"), item.actionButtons.map { it.label })
        val notification = checkNotNull(posted(title)) { "not shown" }
        assertEquals("Version 3.5 is live", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The system shows three actions: the reply takes the third button's place.
        assertEquals(listOf("Approve", "Reject", "Answer"), notification.actions.map { it.title.toString() })
        // The reply's input takes the payload's textReplyLabel as its label.
        assertEquals(listOf("Answer"), notification.actions.last().remoteInputs.map { it.label.toString() })

        TestHost.runPendingWork()
        // The single call proves that this id has exactly one event so far, because no action was
        // taken.
        val event = StubBackend.feedbackEvents().single { it["notificationId"] == sent.notificationId }
        assertEquals("notification_received", event["event"])
        assertEquals(title, event["notificationTitle"])

        // With notifications turned off, the push is still recorded and reported, but nothing is
        // posted.
        runBlocking { container.settingsRepository.setNotificationsEnabled(false) }
        val quietTitle = "Quiet ${suffix()}"
        val quiet = StubBackend.sendNotification(apiKey, quietTitle, "Nobody sees this")
        push(quiet.pushData)
        assertTrue(settings().notificationHistory.any { it.notificationId == quiet.notificationId })
        assertNull(posted(quietTitle))
        TestHost.runPendingWork()
        assertTrue(StubBackend.feedbackEvents().any { it["notificationId"] == quiet.notificationId })
    }

    @Test
    fun messagingPushShowsTheDecryptedMessage() {
        val me = "me_${suffix()}"
        signUp(me)
        val peer = ChatPeer("peer")
        val conversationId = peer.startChat(me)
        peer.send(conversationId, "See you at eight")

        val id = "msg-${suffix()}"
        // The push carries only a generic body. Its customRoute names the conversation whose
        // message the app decrypts and shows in place of that body, both in the history and in the
        // notification.
        push(mapOf("id" to id, "title" to peer.username, "body" to "${peer.username} sent you a secure message", "customRoute" to "messages/$conversationId"))

        assertEquals("See you at eight", settings().notificationHistory.single { it.notificationId == id }.body)
        assertEquals("See you at eight", posted(peer.username)!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun newTokenIsSavedAndEveryKeyRegisteredWithIt() {
        val keys = runBlocking { listOf("One", "Two").map { container.settingsRepository.addDeviceApiKey(it).value } }
        val token = "token-${suffix()}"
        TestHost.newToken(token)
        // A key counts as done when the backend's registration for it carries the new token.
        TestHost.waitUntil { keys.all { StubBackend.registeredKey(it)?.get("token")?.jsonPrimitive?.content == token } }
        assertEquals(token, settings().fcmToken)
        // The label the key was added with travels to the backend with its registration.
        assertEquals("Two", StubBackend.registeredKey(keys[1])!!.getValue("label").jsonPrimitive.content)
    }
}
