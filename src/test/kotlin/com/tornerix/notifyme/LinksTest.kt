package com.tornerix.notifyme

import android.app.Notification
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import com.tornerix.notifyme.stubs.StubBackend
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val n = UUID.randomUUID().toString().take(8)

    private fun settings() = runBlocking { TestHost.app.container.settingsRepository.settings.first() }

    /** The running activity gets [intent], as Android hands a link or a notification tap to it. */
    private fun open(intent: Intent) {
        compose.activityRule.scenario.onActivity {
            val started = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
            // ActivityScenario knows its activity by the starting intent (else closing it hangs).
            it.intent = started
        }
    }

    private fun link(uri: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A chat another user started with this app's account; answers its id. */
    private fun chatFromPeer(): String {
        val container = TestHost.app.container
        val key = TestHost.offMain { container.settingsRepository.addDeviceApiKey("Links") }.value
        TestHost.newToken("links-$n") // registers the app's keys
        TestHost.waitUntil { StubBackend.registeredKey(key) != null }
        TestHost.offMain { container.messagingRepository.saveUsername("me$n") }
        val peerKey = "peer-key-$n"
        StubBackend.request("POST", "/api/notifyme/devices/register", buildJsonObject {
            put("apiKey", peerKey); put("token", "peer-$n"); put("installationId", "peer-$n")
        })
        StubBackend.request("PUT", "/api/notifyme/profile", buildJsonObject { put("username", "peer$n") }, peerKey)
        val reply = StubBackend.request("POST", "/api/notifyme/messaging/conversations", buildJsonObject { put("username", "me$n") }, peerKey)
        return reply.json.getValue("conversation").jsonObject.getValue("id").jsonPrimitive.content
    }

    @Test
    fun linksOpenTheirScreens() {
        link("notifyme://history")
        waitFor("Delete all")
        link("notifyme://token")
        waitFor("New API key")

        link("notifyme://custom/messages/${chatFromPeer()}")
        waitFor("Say hello to peer$n.")

        link("notifyme://updates")
        waitFor("Search messages")
        TestHost.waitUntil { settings().lastUpdateSummary != null }

        link("notifyme://external?url=https%3A%2F%2Fexample.org")
        TestHost.waitUntil { shadowOf(TestHost.app).peekNextStartedActivity() != null }
        val browser = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org", browser.dataString)
    }

    @Test
    fun notificationTapsRouteAndOnlyForeignPushesAreReportedOpened() {
        // The app's own notification: its tap follows the payload's route; its opening is not reported.
        val own = "own-$n"
        TestHost.deliverPush(mapOf("id" to own, "title" to "Docs $n", "actionType" to "open_custom", "customRoute" to "docs"))
        TestHost.waitUntil { TestHost.postedNotifications().any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Docs $n" } }
        val notification = TestHost.postedNotifications().first { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Docs $n" }
        open(shadowOf(notification.contentIntent).savedIntent)
        waitFor("Push payload")

        // A push the system showed (the app never received it) opens the app with its data as extras.
        val foreign = "foreign-$n"
        open(Intent(TestHost.app, MainActivity::class.java).apply {
            putExtra("id", foreign); putExtra("title", "History $n"); putExtra("actionType", "open_history")
        })
        waitFor("Delete all")

        TestHost.runPendingWork()
        val opened = StubBackend.feedbackEvents().filter { it["event"] == "notification_opened" }.map { it["notificationId"] }
        assertEquals(listOf(foreign), opened.filter { it == own || it == foreign })
    }
}
