/*
 * Runs MainActivity against a chat that a ChatPeer named ann starts with a newly signed-up
 * account, on a screen 800dp high. openChat fills the apiKey and chatId fields that messages
 * reads, so every test calls it first. messages fetches the conversation as either side, with the
 * app's key or through ann. The two views differ once messages are deleted for one account only.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.model.EncryptedMessagePayload
import com.tornerix.notifyme.stubs.StubBackend
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An open chat, its encrypted messages both ways, failed sends, deleting messages and the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ChatScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    /**
     * Lazy, so the peer is built on first use after the rule chain has set up TestHost; its
     * constructor already calls StubBackend.
     */
    private val ann by lazy { ChatPeer("ann") }
    private var apiKey = ""
    private var chatId = ""

    /** Ann starts a chat with a new account and sends [texts]; the app opens it from the list. */
    private fun openChat(vararg texts: String) {
        val me = uniqueName("me")
        // The app's account gets a new username and API key for each test.
        apiKey = signUp(me)
        chatId = ann.startChat(me)
        texts.forEach { ann.send(chatId, it) }
        steps.tap("Messages")
        steps.waitForText(ann.username)
        steps.tap(ann.username)
        texts.forEach { steps.waitForText(it) }
    }

    private fun messages(asApp: Boolean): List<JsonObject> {
        val chat = if (asApp) {
            StubBackend.request("GET", "${ChatPeer.CONVERSATIONS}/$chatId", apiKey = apiKey).json.getValue("conversation").jsonObject
        } else {
            ann.conversation(chatId)
        }
        return chat.getValue("messages").jsonArray.map { it.jsonObject }
    }

    @Test
    fun messagesAreDecryptedAndSentEncrypted() {
        openChat("Lunch at noon?")
        steps.type("Message", "Sure, see you there")
        steps.tap("Send")
        steps.waitForText("Sure, see you there")
        // Ann sees two messages only once the app's send has reached the backend.
        TestHost.waitUntil { messages(asApp = false).size == 2 }
        val sent = messages(asApp = false).last()
        val payload = appJson().decodeFromJsonElement(EncryptedMessagePayload.serializer(), sent.getValue("encrypted"))
        // The stored message contains no plaintext anywhere, yet ann's key decrypts it to the
        // exact text.
        assertFalse("Sure, see you there" in sent.toString())
        assertEquals("Sure, see you there", ann.crypto.decryptMessage(payload))
        assertEquals(0, steps.count("Not sent"))
        // Once the app holds the backend's copy (not its pending one), its own message still reads as written.
        val serverIds = messages(asApp = false).map { it.getValue("id").jsonPrimitive.content }.toSet()
        // Waits until the app's stored message ids equal the backend's exactly, reading settings
        // off the main thread.
        TestHost.waitUntil { TestHost.offMain { TestHost.app.container.settingsRepository.settings.first() }.messagingMessages.map { it.id }.toSet() == serverIds }
        compose.waitForIdle()
        // One visible copy of the text, and no "Encrypted message" label.
        assertEquals(1, steps.count("Sure, see you there"))
        assertEquals(0, steps.count("Encrypted message"))
    }

    @Test
    fun aSendTheBackendRefusesIsMarkedNotSent() {
        openChat("Still there?")
        // The app's key is revoked at the backend (e.g. removed from another place): sends are refused.
        StubBackend.request("POST", "/api/notifyme/devices/revoke", buildJsonObject { put("apiKey", apiKey) })
        steps.type("Message", "Yes, here")
        steps.tap("Send")
        steps.waitForText("Not sent")
        steps.waitForText("Unknown API key")
        // The refused message is shown once, and ann's view still holds only her own message.
        assertEquals(1, steps.count("Yes, here"))
        assertEquals(1, messages(asApp = false).size)
    }

    @Test
    fun selectedMessagesAndTheChatAreDeletedAfterConfirming() {
        openChat("First note", "Second note", "Third note")
        // A long press starts the selection; a plain tap then adds to it.
        steps.longPress("First note")
        steps.waitForText("1 selected")
        steps.tap("Second note")
        steps.waitForText("2 selected")
        steps.tap("Delete selected messages")
        steps.waitForText("Delete 2 messages?")
        steps.tap("Delete")
        steps.waitForText("Deleted 2 messages")
        steps.waitForNoText("First note")
        steps.waitForNoText("Second note")
        assertEquals(1, steps.count("Third note"))
        // The app's account now sees one message, while ann still has all three.
        assertEquals(1, messages(asApp = true).size)
        assertEquals(3, messages(asApp = false).size) // deleted for this account only

        steps.tap("Delete chat")
        steps.waitForText("Delete chat with ${ann.username}?")
        steps.tap("Delete")
        steps.waitForText("Chat deleted")
        steps.waitForText("No chats yet")
        // The deleted chat is also gone from the app account's listing at the backend.
        val listed = StubBackend.request("GET", ChatPeer.CONVERSATIONS, apiKey = apiKey).json.getValue("items").jsonArray
        assertEquals(0, listed.size)
    }
}
