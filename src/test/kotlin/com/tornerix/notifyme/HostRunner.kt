package com.tornerix.notifyme

import android.app.Notification
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.RemoteInput
import androidx.test.platform.app.InstrumentationRegistry
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.stubs.StubBackend
import com.tornerix.notifyme.systemwidgets.ChargingWattageWidgetProvider
import com.tornerix.notifyme.systemwidgets.CpuTempWidgetProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts NotifyMe on its host: the backend stand-in, the key-store stand-in, the application and
 * MainActivity, with a push token. Then it runs the script named by -Dnotifyme.script, one action a
 * line, and prints the screen's texts after each (see the README). Not a test: plain `mvn test`
 * skips it, as its name matches none of surefire's patterns.
 */
@RunWith(RobolectricTestRunner::class)
open class HostRunner {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    @Test
    open fun run() {
        TestHost.newToken("host-push-token")
        settle()
        println(screen("start"))
        val script = System.getProperty("notifyme.script")?.takeIf { it.isNotBlank() } ?: return
        File(script).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val output = runCatching { perform(line) }.getOrElse { "failed: ${it.message}" }
            settle()
            println(screen(line) + output.let { if (it.isEmpty()) "" else "\n$it" })
        }
    }

    /** One script line; answers what the action itself reports, if anything. */
    fun perform(line: String): String {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val parts = rest.split('|').map(String::trim)
        when (verb) {
            "tap" -> compose.onAllNodes(hasText(rest)).onFirst().performClick()
            "longpress" -> compose.onAllNodes(hasText(rest)).onFirst().performTouchInput { longClick() }
            "type" -> compose.onAllNodes(hasSetTextAction() and hasText(parts[0])).onFirst().performTextReplacement(parts[1])
            "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "link" -> newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "push" -> TestHost.deliverPush(parts.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() })
            "send" -> {
                val apiKey = runBlocking { TestHost.app.container.settingsRepository.settings.first() }.deviceApiKeys.first().value
                val sent = StubBackend.sendNotification(
                    apiKey = apiKey,
                    title = parts[0],
                    body = parts.getOrElse(1) { "" },
                    actionButtons = parts.getOrElse(2) { "" }.split(',').filter { '=' in it }
                        .map { it.substringBefore('=').trim() to it.substringAfter('=').trim() },
                    textReplyEnabled = parts.getOrNull(3) == "reply",
                )
                TestHost.deliverPush(sent.pushData)
                return "sent ${sent.notificationId} to token ${sent.token}"
            }
            "release" -> {
                val words = rest.split(' ', limit = 3)
                return StubBackend.publishRelease(words[0].toInt(), words[1], words.getOrElse(2) { "" }, ByteArray(4096)).toString()
            }
            "widget" -> {
                val (provider, layout) = when (rest) {
                    "cpu" -> CpuTempWidgetProvider::class.java to R.layout.widget_cpu_temp
                    "wattage" -> ChargingWattageWidgetProvider::class.java to R.layout.widget_charging_wattage
                    else -> BatteryTempWidgetProvider::class.java to R.layout.widget_battery_temp
                }
                val id = shadowOf(AppWidgetManager.getInstance(TestHost.app)).createWidget(provider, layout)
                return "placed widget $id"
            }
            "notifications" -> return TestHost.postedNotifications().joinToString("\n") { notification ->
                val extras = notification.extras
                "notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
            }.ifEmpty { "no notifications" }
            "press" -> pressNotification(parts)
            "events" -> return StubBackend.feedbackEvents().joinToString("\n") { "event: ${it.event}" }.ifEmpty { "no events" }
            "wait" -> TestHost.runPendingWork()
            else -> return "unknown action '$verb'"
        }
        return ""
    }

    /** `press <title>` opens the notification; `press <title> | <action> [| <reply text>]` uses one of its actions. */
    private fun pressNotification(parts: List<String>) {
        val notification = TestHost.postedNotifications().first { it.extras.getCharSequence(Notification.EXTRA_TITLE) == parts[0] }
        val action = parts.getOrNull(1)?.let { label -> notification.actions.first { it.title == label } }
        if (action == null) {
            newIntent(shadowOf(notification.contentIntent).savedIntent)
            return
        }
        val fillIn = Intent()
        action.remoteInputs?.firstOrNull()?.let { input ->
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder(input.resultKey).build()), fillIn,
                Bundle().apply { putCharSequence(input.resultKey, parts.getOrElse(2) { "" }) },
            )
        }
        action.actionIntent.send(TestHost.app, 0, fillIn)
    }

    private fun newIntent(intent: Intent) {
        compose.activityRule.scenario.onActivity {
            val started = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
            // ActivityScenario knows its activity by the starting intent (else closing it hangs).
            it.intent = started
        }
    }

    /** Lets the app's background calls and the UI settle. */
    private fun settle() {
        repeat(3) {
            Thread.sleep(300)
            compose.waitForIdle()
        }
    }

    /** Every text on screen, dialogs included, in tree order (the closed drawer lies off screen). */
    fun screen(title: String): String {
        val texts = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            if (node.boundsInWindow.right <= 0f) return
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::visit)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::visit)
        return "== $title\n" + texts.joinToString(" | ")
    }
}
