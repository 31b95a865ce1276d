/*
 * Tests the messaging settings screen: saving a username, showing a rotating transfer code,
 * claiming an account moved from another device, and the notifications switch. Tests compare the
 * screen with repository state in TestHost.app.container, and with what StubBackend stored for
 * each key. The 1500dp height keeps the whole list composed, so nodes are found without scrolling.
 * Two Username fields exist, the profile one first and the Move account one second.
 */
package com.tornerix.notifyme.ui.main

import android.app.Notification
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.stubs.StubBackend
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The messaging settings: username, moving the account, notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp") // the whole settings list in view
class MessagingSettingsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    /**
     * A getter, so TestHost.app is read at each use inside a test rather than when the class is
     * constructed before the rules run.
     */
    private val container get() = TestHost.app.container

    private fun openSettings() {
        steps.tap("Settings")
        steps.waitForText("Username and profile")
    }

    /**
     * Null when the key has no record or the record has no username.
     */
    private fun registeredUsername(apiKey: String) = StubBackend.registeredKey(apiKey)?.get("username")?.jsonPrimitive?.content

    @Test
    fun usernameIsSavedAtTheBackend() {
        val apiKey = signUp(null)
        openSettings()
        // The prefix holds a dot and a dash, both allowed by the username rule.
        val name = uniqueName("Ann.B-")
        steps.type("Username", name)
        steps.tap("Create Username")
        steps.waitForText("Saved $name")
        // Once a username exists, the button's label turns from Create Username to Save Username.
        steps.waitForText("Save Username")
        assertEquals(name, registeredUsername(apiKey))
    }

    @Test
    fun transferCodeIsShownWithItsCountdownUntilDone() {
        signUp(uniqueName("me"))
        openSettings()
        // A single Save Username button shows that the signed-up username has loaded.
        compose.waitUntil(10_000) { steps.count("Save Username") == 1 }
        steps.tap("Generate transfer code")
        steps.waitForText("Transfer code")
        // The provider returns the MainViewModel the activity already holds, giving access to the
        // transfer secret, which the screen never shows.
        val viewModel = ViewModelProvider(compose.activity, MainViewModel.factory(TestHost.app))[MainViewModel::class.java]
        val secret = viewModel.getUiState().value.activeTransferSession!!.transferSecret
        fun assertCurrentCodeShown() {
            // Finds the one node whose text is exactly six digits.
            val shown = compose.onAllNodes(SemanticsMatcher("a 6-digit code") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d{6}")) } == true
            }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
            val now = System.currentTimeMillis()
            // Codes for now and for 15 seconds earlier are both accepted, so a code rendered just
            // before it rolled over still passes.
            val codes = listOf(now, now - 15_000).map { container.messagingRepository.currentTransferOtp(secret, it) }
            assertTrue("$shown not in $codes", shown in codes)
        }
        // The countdown is read as the progress bar's current value.
        fun countdown() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        assertCurrentCodeShown()
        val before = countdown()
        // The code and its countdown refresh as time passes (the main looper's clock moves on).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        compose.waitUntil(3_000) { countdown() != before }
        assertCurrentCodeShown()
        steps.tap("Done")
        steps.waitForNoText("Transfer code")
        steps.waitForText("Generate transfer code")
    }

    @Test
    fun claimWithUsernameAndCodeMovesTheAccountHere() {
        val apiKey = signUp(null)
        // The old device: the account with its own key and identity starts a transfer.
        val old = ChatPeer("Old")
        // A random UUID without its dashes: 32 hex characters.
        val secret = UUID.randomUUID().toString().replace("-", "")
        // The old peer posts a transfer session holding the secret and its identity wrapped under
        // that secret.
        old.call("POST", "/api/notifyme/messaging/transfer-session", buildJsonObject {
            put("transferSecret", secret)
            put("wrappedIdentity", buildJsonObject {
                val wrapped = old.crypto.createWrappedIdentity(secret)
                put("cipherText", wrapped.cipherText); put("iv", wrapped.iv); put("version", wrapped.version)
            })
        })
        openSettings()
        // The second "Username" field, the one of "Move account".
        compose.onAllNodes(hasSetTextAction() and hasText("Username"))[1].performTextReplacement(old.username)
        // The peer derives the code from the same secret, so the app can check it against the
        // session.
        steps.type("6-digit transfer code", old.crypto.currentTransferOtp(secret))
        steps.tap("Transfer account")
        steps.waitForText("Moved ${old.username} to this device")
        // The unwrapped identity matches the old device's, and the username moves from the old key
        // to this device's key.
        assertEquals(old.identity, container.messagingCryptoRepository.currentIdentityOrNull())
        assertEquals(old.username, registeredUsername(apiKey))
        assertNull(registeredUsername(old.apiKey))
        openSettings()
        compose.waitUntil(10_000) { steps.count("Save Username") == 1 }
        // After reopening, the profile field at index 0 shows the moved name.
        compose.onAllNodes(hasSetTextAction() and hasText("Username"))[0].assert(hasText(old.username))
    }

    @Test
    fun notificationsSwitchIsSavedAndGatesTheTestNotification() {
        openSettings()
        // saved() reads the stored settings, so the waits below confirm each switch flip was
        // written.
        fun saved() = TestHost.offMain { container.settingsRepository.settings.first() }
        // onNode requires exactly one toggleable node on screen: the notifications switch.
        val switch = compose.onNode(isToggleable())
        switch.assertIsOn().performClick()
        TestHost.waitUntil { !saved().notificationsEnabled }
        switch.assertIsOff()
        steps.tap("Send test notification")
        steps.waitForText("Enable notifications to send a local test alert")
        // While notifications are disabled, nothing is posted.
        assertTrue(TestHost.postedNotifications().isEmpty())

        switch.performClick()
        TestHost.waitUntil { saved().notificationsEnabled }
        switch.assertIsOn()
        steps.tap("Send test notification")
        TestHost.waitUntil { TestHost.postedNotifications().isNotEmpty() }
        // single() requires exactly one posted notification.
        val posted = TestHost.postedNotifications().single().extras
        assertEquals("Local Test Notification", posted.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        // The test notification is also recorded as the only history entry.
        assertEquals("Local Test Notification", saved().notificationHistory.single().title)
    }
}
