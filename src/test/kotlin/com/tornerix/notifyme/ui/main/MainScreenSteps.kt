package com.tornerix.notifyme.ui.main

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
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

/** What a person does on MainActivity's screens, for the screen tests of this package. */
class MainScreenSteps(private val compose: AndroidComposeTestRule<*, out ComponentActivity>) {
    /** Opens the drawer with the top bar's menu button and taps [entry]. */
    fun drawer(entry: String) {
        compose.onNode(hasContentDescription("Open navigation")).performClick()
        compose.waitForIdle()
        tap(entry)
    }

    fun tap(text: String) = inView(text).performClick().also { compose.waitForIdle() }

    fun longPress(text: String) = inView(text).performTouchInput { longClick() }.also { compose.waitForIdle() }

    fun back() = compose.onNode(hasContentDescription("Back")).performClick().also { compose.waitForIdle() }

    fun type(label: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(text)
    }

    /** Scrolls the screen's list until the first node showing [text] lies wholly in its viewport. */
    fun scrollTo(text: String) {
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText(text))
        val viewport = list.fetchSemanticsNode().boundsInRoot
        val node = compose.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode()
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

    /**
     * The first node showing [text], with the list scrolled when the node is not wholly in view
     * (its bounds in the root are clipped). Like a person, it first lets the snackbar of an earlier
     * step time out, as it may cover the node.
     */
    private fun inView(text: String): SemanticsNodeInteraction {
        compose.mainClock.advanceTimeBy(SNACKBAR_TIMEOUT_MILLIS)
        val node = compose.onAllNodes(hasText(text)).onFirst()
        val shown = node.fetchSemanticsNode()
        if (shown.boundsInRoot.height < shown.size.height) scrollTo(text)
        return node
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun waitForNoText(text: String) = waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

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

    /** The texts on screen (the closed drawer lies off screen), for failure messages. */
    fun screen(): String = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .filter { it.boundsInRoot.right > 0f }
        .joinToString(" | ") { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() }

    /**
     * Only reads: a write made here, on the main thread, would wait behind edits whose transform is
     * queued on this same thread's looper.
     */
    fun settings(): AppSettings = runBlocking { TestHost.app.container.settingsRepository.settings.first() }

    private companion object {
        const val SNACKBAR_TIMEOUT_MILLIS = 5_000L
    }
}
