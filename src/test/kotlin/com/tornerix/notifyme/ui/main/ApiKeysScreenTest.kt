/*
 * Walks one API key through the API Keys screen: add, a refused blank rename, rename, copy,
 * refresh and remove. After each step it checks the confirmation text, the key stored in settings,
 * and what StubBackend registered for that key in its token and label fields. The random suffix
 * keeps names and the token apart from other tests' data.
 */
package com.tornerix.notifyme.ui.main

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.stubs.StubBackend
import java.util.UUID
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The API Keys screen, and what the backend stand-in holds for each key. */
@RunWith(RobolectricTestRunner::class)
class ApiKeysScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    private val suffix = UUID.randomUUID().toString().take(8)

    /**
     * Fails unless exactly one key is stored, which every step below relies on.
     */
    private fun onlyKey() = steps.settings().deviceApiKeys.single()
    private fun backendField(apiKey: String, name: String) =
        StubBackend.registeredKey(apiKey)?.get(name)?.jsonPrimitive?.content

    @Test
    fun addRenameCopyRefreshAndRemoveAKey() {
        val token = "keys-token-$suffix"
        TestHost.newToken(token)
        // The key is only added after the new token has reached settings, so the backend
        // registration carries that token.
        steps.waitUntil { steps.settings().fcmToken == token }
        steps.drawer("API Keys")

        steps.type("Name", "Build server $suffix")
        steps.tap("Add")
        steps.waitForText("API key saved for device sync")
        val key = onlyKey()
        steps.waitForText(key.value)
        assertEquals("Build server $suffix", key.name)
        assertEquals(token, backendField(key.value, "token"))
        assertEquals("Build server $suffix", backendField(key.value, "label"))

        // A blank name is refused by the view model's rule.
        steps.type("New name", "  ")
        steps.tap("Rename")
        steps.waitForText("API key name cannot be empty")
        // The refused rename leaves the stored name unchanged.
        assertEquals("Build server $suffix", onlyKey().name)

        steps.type("New name", "Deploy bot $suffix")
        steps.tap("Rename")
        steps.waitForText("API key renamed")
        assertEquals("Deploy bot $suffix", onlyKey().name)
        assertEquals("Deploy bot $suffix", backendField(key.value, "label"))

        steps.tap("Copy")
        steps.waitForText("API key copied")
        val clipboard = TestHost.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(key.value, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Refreshing issues a new value under the same name and token. The old value is
        // unregistered at StubBackend and leaves the screen.
        steps.tap("Refresh")
        steps.waitForText("API key refreshed")
        val refreshed = onlyKey()
        assertEquals("Deploy bot $suffix", refreshed.name)
        steps.waitForText(refreshed.value)
        steps.waitForNoText(key.value)
        assertNull(StubBackend.registeredKey(key.value))
        assertEquals(token, backendField(refreshed.value, "token"))
        assertEquals("Deploy bot $suffix", backendField(refreshed.value, "label"))

        steps.tap("Remove")
        steps.waitForText("API key removed")
        steps.waitForNoText(refreshed.value)
        // Removing the key empties settings and unregisters it at StubBackend.
        assertEquals(emptyList<Any>(), steps.settings().deviceApiKeys)
        assertNull(StubBackend.registeredKey(refreshed.value))
    }
}
