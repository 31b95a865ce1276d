/*
 * Checks that, with a battery-temperature widget placed before the app starts, the main screen
 * offers three background-reliability prompts one after another and records that each was asked.
 * The rule chain creates the widget before MainActivity launches. The test answers each prompt
 * through answer, checking the settings intent or web page it opened. It then polls the stored
 * settings until all three prompted flags are true and confirms the prompt heading is gone.
 */
package com.tornerix.notifyme

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** With a temperature widget placed, each background-reliability step is asked once. */
@RunWith(RobolectricTestRunner::class)
class BackgroundReliabilityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: TestHost's rule runs outermost, the widget is created next, and the compose
     * rule, which launches MainActivity, runs last so the activity already sees a placed widget.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule())
        .around(object : ExternalResource() {
            override fun before() {
                shadowOf(AppWidgetManager.getInstance(TestHost.app))
                    .createWidget(BatteryTempWidgetProvider::class.java, R.layout.widget_battery_temp)
            }
        })
        .around(compose)

    /**
     * Waits up to 5 s for a node whose text contains prompt, then clicks button. It returns the
     * next started activity, or null if none; reading it consumes it, so each call sees only what
     * its own click started.
     */
    private fun answer(prompt: String, button: String): Intent? {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(prompt, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        return shadowOf(compose.activity).nextStartedActivity
    }

    @Test
    fun eachStepIsOfferedOnceAndItsAnswerKept() {
        val battery = answer("ignore battery optimisation", "Open")!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.tornerix.notifyme", battery.dataString)
        // "Not now" starts no activity, so the result must be null.
        assertNull(answer("Allow exact alarms", "Not now"))
        val guide = answer("maker may stop background refreshes", "Open")!!
        assertEquals(Intent.ACTION_VIEW, guide.action)
        assertEquals("dontkillmyapp.com", guide.data!!.host)

        // The flags are saved asynchronously, so the test polls the settings repository, reading
        // it off the main thread, until all three are set.
        TestHost.waitUntil {
            val settings = TestHost.offMain { TestHost.app.container.settingsRepository.settings.first() }
            settings.batteryTempBatteryOptimizationPrompted && settings.batteryTempExactAlarmPrompted && settings.batteryTempOemGuidancePrompted
        }
        compose.onAllNodes(hasText("Keep the widget up to date")).fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }
}
