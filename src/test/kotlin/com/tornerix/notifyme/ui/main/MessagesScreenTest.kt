/*
 * Exercises the Messages screen. Each test signs up an account, has ChatPeer accounts start chats
 * with it or starts chats itself, then drives the list through MainScreenSteps. It checks the
 * screen and also queries the backend's conversation lists directly. The 800dp height from @Config
 * sets how much of the list is composed and in view at once. chatsWith fills apiKey, which the
 * delete test later reuses for its own backend request, so chatsWith must run before that request.
 */
package com.tornerix.notifyme.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.stubs.StubBackend
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat list with search and pins, deleting chats, starting a chat by username. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class MessagesScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    /**
     * Empty until chatsWith signs up.
     */
    private var apiKey = ""

    /** Peers start chats with a new account; answers the peers, newest chat last. */
    private fun chatsWith(vararg prefixes: String): List<ChatPeer> {
        val me = uniqueName("me")
        apiKey = signUp(me)
        // Peers start their chats in the order given, so the last prefix is the newest chat.
        val peers = prefixes.map { ChatPeer(it).apply { startChat(me) } }
        steps.tap("Messages")
        // Waiting for every username ensures all rows are listed before the test acts on them.
        peers.forEach { steps.waitForText(it.username) }
        return peers
    }

    /** The top bar's "Search messages" field (its placeholder goes once text is typed). */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun listIsSearchedAndAChatOpens() {
        val (ann, bob) = chatsWith("ann", "bob")
        // Five upper-cased characters of bob's name: the search matches part of a name regardless
        // of case, and ann's row must disappear.
        search(bob.username.take(5).uppercase())
        steps.waitForNoText(ann.username)
        // onAllNodesWithText matches whole, case-sensitive text, so the partial upper-case query
        // in the field is not counted; only bob's row is.
        assertEquals(1, steps.count(bob.username))
        search("zz-nobody")
        steps.waitForText("No matches found")
        // Clearing the query brings ann's row back so it can be tapped.
        search("")
        steps.tap(ann.username)
        steps.waitForText("Say hello to ${ann.username}.")
        assertEquals(1, steps.count(ann.username))
    }

    @Test
    fun pinnedChatsComeFirstAtMostThree() {
        val names = chatsWith("p1", "p2", "p3", "p4").map { it.username }
        // Newest first: p4 was started last and stands on top, so the order is the reverse of
        // names.
        assertEquals(names.reversed(), steps.topToBottom(*names.toTypedArray()))
        steps.longPress(names[0])
        steps.waitForText("1 selected")
        steps.tap("Pin")
        steps.waitForText("Pinned 1 chat")
        steps.longPress(names[1])
        // While a selection is active, a plain tap adds a row to it instead of opening the chat.
        steps.tap(names[2])
        steps.waitForText("2 selected")
        steps.tap("Pin")
        steps.waitForText("Pinned 2 chats")
        // An exact-text count, so the "Pinned 2 chats" message is not included; one "Pinned" label
        // stands for each pinned chat.
        assertEquals(3, steps.count("Pinned"))
        // The pinned p1 to p3 stand above the unpinned p4.
        assertEquals(listOf(names[0], names[1], names[2], names[3]), steps.topToBottom(*names.toTypedArray()))
        steps.longPress(names[3])
        steps.tap("Pin")
        steps.waitForText("You can pin up to 3 chats")
        // The fourth pin is refused; the selection stays open with one chat, and three chats stay
        // pinned.
        assertEquals(1, steps.count("1 selected"))
        assertEquals(3, steps.count("Pinned"))
        // Tapping p4 again deselects it, so the next long press starts a selection of p1 alone.
        steps.tap(names[3])
        steps.longPress(names[0])
        steps.tap("Unpin")
        steps.waitForText("Unpinned 1 chat")
        assertEquals(2, steps.count("Pinned"))
        // Once unpinned, p1 falls below p4 because p4 is the newer chat.
        assertEquals(listOf(names[1], names[2], names[3], names[0]), steps.topToBottom(*names.toTypedArray()))
    }

    @Test
    fun selectedChatsAreDeletedAfterConfirming() {
        val (ann, bob, cid) = chatsWith("ann", "bob", "cid")
        steps.longPress(ann.username)
        steps.tap(bob.username)
        steps.tap("Delete conversations")
        // Cancelling the confirmation keeps both chats selected.
        steps.tap("Cancel")
        assertEquals(1, steps.count("2 selected"))
        steps.tap("Delete conversations")
        steps.waitForText("Delete 2 conversations?")
        steps.tap("Delete")
        steps.waitForNoText(ann.username)
        steps.waitForNoText(bob.username)
        assertEquals(1, steps.count(cid.username))
        // The backend dropped them for this account; the peers keep their side.
        val listed = StubBackend.request("GET", ChatPeer.CONVERSATIONS, apiKey = apiKey).json.toString()
        assertFalse(ann.username in listed || bob.username in listed)
        assertTrue(cid.username in listed)
        // ann still has exactly one conversation, the one with this account.
        assertEquals(1, ann.call("GET", ChatPeer.CONVERSATIONS).getValue("items").jsonArray.size)
    }

    @Test
    fun newChatByValidUsernameFromDialogAndScreen() {
        // These peers start no chats, so the list begins empty.
        val (ann, bob) = listOf(ChatPeer("ann"), ChatPeer("bob"))
        val me = uniqueName("me")
        signUp(me)
        steps.tap("Messages")
        steps.waitForText("Tap + to start a direct chat or chat with yourself.")
        steps.tap("New conversation")
        // A name with a space is refused with a message that needs no lookup.
        steps.type("Username", "a b")
        steps.tap("Start")
        steps.waitForText("Enter a valid username to start a conversation")
        steps.tap("New conversation")
        // A well-formed name that no account holds, so the lookup fails.
        steps.type("Username", uniqueName("nobody"))
        steps.tap("Start")
        steps.waitForText("User was not found")
        steps.tap("New conversation")
        steps.type("Username", ann.username)
        steps.tap("Start")
        steps.waitForText("Say hello to ${ann.username}.")
        // The New conversation screen, reached by its link, starts a chat the same way.
        TestHost.open(compose.activityRule.scenario, Intent(Intent.ACTION_VIEW, Uri.parse("notifyme://custom/new-conversation")))
        steps.type("Username", bob.username)
        steps.tap("Start")
        steps.waitForText("Say hello to ${bob.username}.")
        // Each peer sees exactly one chat, whose peer is this account, so both starts reached the
        // backend.
        for (peer in listOf(ann, bob)) {
            val chats = peer.call("GET", ChatPeer.CONVERSATIONS).getValue("items").jsonArray
            assertEquals(me, chats.single().jsonObject.getValue("peerUsername").jsonPrimitive.content)
        }
    }
}
