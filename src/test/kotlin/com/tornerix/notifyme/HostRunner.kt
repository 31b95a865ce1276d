package com.tornerix.notifyme

import android.app.Notification
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.app.RemoteInput
import androidx.test.core.app.ActivityScenario
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.stubs.StubBackend
import com.tornerix.notifyme.systemwidgets.ChargingWattageWidgetProvider
import com.tornerix.notifyme.systemwidgets.CpuTempWidgetProvider
import com.tornerix.notifyme.ui.main.MainScreenSteps
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts NotifyMe on its host: the backend stand-in, the key-store stand-in, the application and
 * MainActivity, with a push token. Then it runs the script named by -Dnotifyme.script, one action a
 * line, and prints after each the screen's texts, what the action answered, the placed widgets'
 * readings and the activities the app asked the system to start (see the README). Not a test: plain
 * `mvn test` skips it, as its name matches none of surefire's patterns.
 */
// A phone-sized screen (320x800 dp): the drawer's theme chips lie on it and its dialogs work (at
// 411 dp wide the new-chat dialog never becomes idle).
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
open class HostRunner {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A widget of the script: its provider, layout, and the image and root views in it. */
    private class WidgetKind(val provider: Class<out AppWidgetProvider>, val layout: Int, val image: Int, val root: Int)

    private val widgetKinds = mapOf(
        "battery" to WidgetKind(BatteryTempWidgetProvider::class.java, R.layout.widget_battery_temp, R.id.widget_battery_temp_image, R.id.widget_battery_temp_root),
        "cpu" to WidgetKind(CpuTempWidgetProvider::class.java, R.layout.widget_cpu_temp, R.id.widget_cpu_temp_image, R.id.widget_cpu_temp_root),
        "wattage" to WidgetKind(ChargingWattageWidgetProvider::class.java, R.layout.widget_charging_wattage, R.id.widget_charging_wattage_image, R.id.widget_charging_wattage_root),
    )
    private val placedWidgets = mutableMapOf<String, Int>()
    private val widgetManager get() = shadowOf(AppWidgetManager.getInstance(TestHost.app))

    @Test
    open fun run() {
        scenario = compose.activityRule.scenario
        TestHost.newToken("host-push-token")
        settle()
        println(report("start", ""))
        val script = System.getProperty("notifyme.script")?.takeIf { it.isNotBlank() } ?: return
        File(script).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            // The UI clock stands still between actions: an earlier snackbar first times out, as it
            // would for a person (the steps of tap, longpress, type and toggle let it time out themselves).
            if (line.substringBefore(' ') !in setOf("tap", "longpress", "type", "toggle")) {
                compose.mainClock.advanceTimeBy(MainScreenSteps.SNACKBAR_TIMEOUT_MILLIS)
            }
            val output = runCatching { perform(line) }.getOrElse { "failed: ${it.message.orEmpty().lines().first()}" }
            settle()
            println(report(line, output))
        }
        scenario.close()
    }

    /** One script line; answers what the action itself reports, if anything. */
    fun perform(line: String): String {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val parts = rest.split('|').map(String::trim)
        when (verb) {
            "tap" -> steps.tap(rest)
            "longpress" -> steps.longPress(rest)
            "type" -> steps.type(parts[0], parts[1])
            "toggle" -> steps.toggle(rest)
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "restart" -> {
                scenario.close()
                scenario = ActivityScenario.launch(MainActivity::class.java)
            }
            "link" -> TestHost.open(scenario, Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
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
            "widget" -> widgetKinds.getValue(rest).let { placedWidgets[rest] = widgetManager.createWidget(it.provider, it.layout) }
            "tapwidget" -> widgetManager.getViewFor(placedWidgets.getValue(rest)).findViewById<View>(widgetKinds.getValue(rest).root)!!.performClick()
            "battery" -> {
                val words = rest.split(' ')
                val charging = words[1] == "charging"
                val wasCharging = TestHost.app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    ?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING
                val status = if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
                TestHost.battery(words[0].toInt(), status, words.getOrNull(2)?.toLong() ?: 1_500_000)
                // Connecting or disconnecting power: the system's broadcast.
                if (charging != wasCharging) {
                    TestHost.app.sendBroadcast(Intent(if (charging) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
                }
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
            TestHost.open(scenario, shadowOf(notification.contentIntent).savedIntent)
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

    /**
     * Lets the app's background calls and the UI settle: the main looper runs until the screen has
     * stayed the same for a second (at most ten).
     */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 10_000
        var shown = ""
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - stableSince < 1_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            compose.waitForIdle()
            val now = steps.screen()
            if (now != shown) {
                shown = now
                stableSince = System.currentTimeMillis()
            }
        }
    }

    /** The screen, what the action answered, the widgets' readings and the activities the app started. */
    private fun report(title: String, output: String): String {
        val widgets = placedWidgets.map { (kind, id) ->
            "widget $kind: " + widgetManager.getViewFor(id).findViewById<ImageView>(widgetKinds.getValue(kind).image)!!.contentDescription
        }
        val started = generateSequence { shadowOf(TestHost.app).nextStartedActivity }
            .map { "started: ${it.action} ${it.dataString.orEmpty()}".trim() }
        return (listOf("== $title\n" + steps.screen(), output) + widgets + started).filter { it.isNotEmpty() }.joinToString("\n")
    }
}
