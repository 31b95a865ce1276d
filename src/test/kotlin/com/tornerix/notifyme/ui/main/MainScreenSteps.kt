package com.tornerix.notifyme.ui.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.data.model.AppSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** What a person does on MainActivity's screens, for the screen tests and the host runner. */
class MainScreenSteps(private val compose: AndroidComposeTestRule<*, *>) {
    /** Opens the drawer with the top bar's menu button and taps [entry]. */
    fun drawer(entry: String) {
        tap("Open navigation")
        tap(entry)
    }

    /** Taps the first node showing [text], or the icon button it describes. */
    fun tap(text: String) = inView(shows(text)).performClick().also { compose.waitForIdle() }

    fun longPress(text: String) = inView(shows(text)).performTouchInput { longClick() }.also { compose.waitForIdle() }

    fun back() = tap("Back")

    fun type(label: String, text: String) = inView(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Flips the switch in the row of [text] (a switch has no text of its own). */
    fun toggle(text: String) {
        val row = inView(hasText(text)).fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }].performClick()
        compose.waitForIdle()
    }

    fun scrollTo(text: String) = scrollTo(hasText(text))

    /** Scrolls the screen's list until the first node [matching] lies wholly in its viewport. */
    private fun scrollTo(matching: SemanticsMatcher) {
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(matching)
        val viewport = list.fetchSemanticsNode().boundsInRoot
        val node = compose.onAllNodes(matching).onFirst().fetchSemanticsNode()
        val top = node.positionInRoot.y
        val bottom = top + node.size.height
        val delta = when {
            bottom > viewport.bottom -> bottom - viewport.bottom
            top < viewport.top -> top - viewport.top
            else -> 0f
        }
        if (delta != 0f) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, delta) }
        compose.waitForIdle()
    }

    private fun shows(text: String) = hasText(text) or hasContentDescription(text)

    /**
     * The first node [matching], with the list scrolled when the node is not composed or not wholly
     * in view (its bounds in the root are clipped). Like a person, it first lets the snackbar of an
     * earlier step time out, as it may cover the node.
     */
    private fun inView(matching: SemanticsMatcher): SemanticsNodeInteraction {
        compose.mainClock.advanceTimeBy(SNACKBAR_TIMEOUT_MILLIS)
        val nodes = compose.onAllNodes(matching)
        if (nodes.fetchSemanticsNodes().isEmpty()) scrollTo(matching)
        val shown = nodes.onFirst().fetchSemanticsNode()
        if (shown.boundsInRoot.height < shown.size.height) scrollTo(matching)
        return nodes.onFirst()
    }

    fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Texts in the order they stand on screen, top to bottom. */
    fun topToBottom(vararg texts: String) =
        texts.sortedBy { compose.onAllNodesWithText(it).onFirst().fetchSemanticsNode().boundsInRoot.top }

    fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun waitForNoText(text: String) = waitUntil { count(text) == 0 }

    /**
     * Waits for the app's background calls, running the main looper in between: DataStore runs an
     * edit's transform in the caller's context, often Dispatchers.Main, so a wait that does not run
     * the looper (compose.waitUntil) stalls every later settings write.
     */
    fun waitUntil(condition: () -> Boolean) = try {
        TestHost.waitUntil(20_000, condition)
    } catch (timeout: IllegalStateException) {
        throw AssertionError("Timed out; on screen: " + screen(), timeout)
    }

    /** Every text on screen, dialogs included, in tree order (the closed drawer lies off screen). */
    fun screen(): String {
        val texts = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            if (node.boundsInWindow.right <= 0f) return
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::visit)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::visit)
        return texts.joinToString(" | ")
    }

    /**
     * Only reads: a write made here, on the main thread, would wait behind edits whose transform is
     * queued on this same thread's looper.
     */
    fun settings(): AppSettings = runBlocking { TestHost.app.container.settingsRepository.settings.first() }

    companion object {
        const val SNACKBAR_TIMEOUT_MILLIS = 5_000L
    }
}
