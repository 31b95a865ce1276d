/*
 * Drives MainActivity through deep links and notification intents under Robolectric and checks
 * which screen each one opens. Each intent reaches the already running activity through
 * TestHost.open, and a screen is recognised by a text it shows. The stub backend supplies the
 * chat, the published release and the recorded feedback events.
 */
package com.tornerix.notifyme

import android.app.Notification
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tornerix.notifyme.stubs.StubBackend
import com.tornerix.notifyme.ui.main.ChatPeer
import com.tornerix.notifyme.ui.main.MainScreenSteps
import com.tornerix.notifyme.ui.main.signUp
import com.tornerix.notifyme.ui.main.uniqueName
import java.util.UUID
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

    /**
     * The host rule is the outer one, so the stub backend, the cleared settings and the test
     * WorkManager exist before the compose rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    /**
     * An eight-character random suffix keeps this test's notification titles and ids apart from
     * those that other tests leave in the stub backend.
     */
    private val n = UUID.randomUUID().toString().take(8)
    private val steps = MainScreenSteps(compose)

    private fun open(intent: Intent) = TestHost.open(compose.activityRule.scenario, intent)

    private fun link(uri: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun linksOpenTheirScreens() {
        link("notifyme://history")
        steps.waitForText("Delete all")
        link("notifyme://token")
        steps.waitForText("New API key")

        // A chat another user started with this app's account.
        val me = uniqueName("me")
        signUp(me)
        val peer = ChatPeer("peer")
        link("notifyme://custom/messages/${peer.startChat(me)}")
        steps.waitForText("Say hello to ${peer.username}.")

        // Only the installed version is published: the check it starts finds the app up to date.
        StubBackend.withdrawReleases()
        // Every release is withdrawn first, so the installed version code is the only one the
        // check can find.
        StubBackend.publishRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "", ByteArray(1))
        link("notifyme://updates")
        steps.waitForText("Search messages")
        steps.waitForText("NotifyMe is up to date")

        link("notifyme://external?url=https%3A%2F%2Fexample.org")
        // Polling with peek leaves the started activity queued; nextStartedActivity then takes it,
        // so the assertions see the intent that the external link started.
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
        // The notification's content PendingIntent is not fired; its saved intent is handed to the
        // activity the way a tap would deliver it.
        open(shadowOf(notification.contentIntent).savedIntent)
        steps.waitForText("Push payload")

        // A push the system showed (the app never received it) opens the app with its data as extras.
        val foreign = "foreign-$n"
        open(Intent(TestHost.app, MainActivity::class.java).apply {
            putExtra("id", foreign); putExtra("title", "History $n"); putExtra("actionType", "open_history")
        })
        steps.waitForText("Delete all")

        // Feedback is reported by background work, so that work must run before the events are
        // read.
        TestHost.runPendingWork()
        val opened = StubBackend.feedbackEvents().filter { it["event"] == "notification_opened" }.map { it["notificationId"] }
        assertEquals(listOf(foreign), opened.filter { it == own || it == foreign })
    }
}
