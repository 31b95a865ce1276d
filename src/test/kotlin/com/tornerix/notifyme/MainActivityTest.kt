package com.tornerix.notifyme

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The permission is not granted yet, so the first start really asks for it.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule())
        .around(object : ExternalResource() {
            override fun before() = shadowOf(TestHost.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        })
        .around(compose)

    private fun settings() = runBlocking { TestHost.app.container.settingsRepository.settings.first() }

    @Test
    fun startRestoresScreenNavigatesAndAsksForNotificationsOnce() {
        val app = TestHost.app
        // The Application's start: the container, the channel the notifications use, and no widget
        // refresh alarm while no widget is placed.
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(app.getString(R.string.default_notification_channel_id))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm())

        // Asked once on the first start.
        TestHost.waitUntil { settings().notificationPermissionRequested }
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList(),
        )

        // Messages by default; a snackbar from its new-chat path (no own username yet).
        compose.onNodeWithText("Search messages").assertExists()
        compose.onNodeWithContentDescription("New conversation").performClick()
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput("someone")
        compose.onNodeWithText("Start").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Create a username before starting a conversation")).fetchSemanticsNodes().isNotEmpty()
        }

        // The menu button opens the drawer; an entry navigates and the title follows.
        compose.onNodeWithContentDescription("Open navigation").performClick()
        compose.onAllNodes(hasText("Notification History")).onFirst().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Delete all").assertExists()
        compose.onAllNodes(hasText("Notification History")).assertCountEquals(2) // drawer entry + title
        TestHost.waitUntil { settings().lastMainDestination == "HISTORY" }

        // A new start (new activity and view model) reopens the saved screen and does not ask again.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.onNodeWithText("Delete all").assertExists()
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }

            // Back from a non-root screen goes to Messages; on Messages back leaves the app.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithText("Search messages").assertExists()
            scenario.onActivity { assertFalse(it.isFinishing) }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
