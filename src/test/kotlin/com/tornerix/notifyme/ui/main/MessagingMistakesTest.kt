/*
 * Checks that mistakes in the messaging settings are refused before the backend changes. A
 * malformed username is rejected with its rule text and never stored for the key. The transfer
 * code field keeps digits only, and Transfer account stays disabled until there are six of them.
 * The 1500dp height keeps the whole settings list in view, so both Username fields are composed at
 * once.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.stubs.StubBackend
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Harmless mistakes in the messaging settings are refused with the app's messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1500dp")
class MessagingMistakesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)

    @Test
    fun invalidUsernamesAndShortCodesAreRefused() {
        val apiKey = signUp(null)
        steps.tap("Settings")
        steps.waitForText("Username and profile")
        steps.type("Username", "a b")
        steps.tap("Create Username")
        steps.waitForText("Username must be 3-24 chars using letters, numbers, ., _, or -")
        // The key's record must still lack a username after the refusal.
        assertFalse("username" in StubBackend.registeredKey(apiKey)!!)

        // Move account: the code field keeps digits only; five digits can't be claimed.
        val fields = compose.onAllNodes(hasSetTextAction() and hasText("Username"))
        // Index 1 is the Move account field; index 0 is the profile username.
        fields[1].performTextReplacement("a b")
        val code = compose.onNode(hasSetTextAction() and hasText("6-digit transfer code"))
        code.performTextReplacement("12 34-5")
        // Spaces and the dash are stripped, leaving five digits.
        compose.onNode(hasSetTextAction() and hasText("12345")).assertExists()
        val claim = compose.onNode(hasClickAction() and hasText("Transfer account"))
        claim.assertIsNotEnabled()
        code.performTextReplacement("123456")
        claim.assertIsEnabled()
        steps.tap("Transfer account")
        // Six digits enable the button, but the malformed username "a b" is then refused.
        steps.waitForText("Enter a valid username")
    }
}
