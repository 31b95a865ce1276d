/*
 * Checks the navigation drawer of MainActivity on a phone-sized screen. Each drawer entry, opened
 * with an edge swipe, must lead to a screen showing its own marker text. Choosing the Dark chip
 * must then save ThemeMode.DARK and change the colour of the "NotifyMe" heading. The settings,
 * drawer and headingColor helpers do the reading, navigating and colour lookup.
 */
package com.tornerix.notifyme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextLayoutResult
import com.tornerix.notifyme.data.model.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The theme chips sit at the drawer's foot: below the default 470 dp screen, so a phone-sized one.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    /**
     * Blocks the test thread until the repository emits its first settings value.
     */
    private fun settings() = runBlocking { TestHost.app.container.settingsRepository.settings.first() }

    /** Opens the drawer with the edge swipe (every screen has it) and taps [entry]. */
    private fun drawer(entry: String) {
        // The swipe starts 2 px inside the left edge, so it acts as the edge gesture that opens
        // the drawer.
        compose.onRoot().performTouchInput { swipeRight(startX = left + 2f, endX = right) }
        // onFirst picks the first of several matches, since an entry's text can also appear
        // elsewhere on screen.
        compose.onAllNodes(hasText(entry)).onFirst().performClick()
        compose.waitForIdle()
    }

    /** The drawer heading's colour: the theme's primary colour. */
    private fun headingColor(): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list, and single() requires exactly one layout.
        compose.onNodeWithText("NotifyMe").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun entriesReachTheirScreensAndThemeFollowsChoice() {
        val screens = listOf(
            "API Keys" to "New API key",
            "Notification History" to "Delete all",
            "Settings" to "Username and profile",
            "Docs" to "Push payload",
            "Messages" to "Search messages",
        )
        for ((entry, content) in screens) {
            drawer(entry)
            compose.onNodeWithText(content).assertExists()
        }

        // This colour is taken before the theme changes, so it can be compared afterwards.
        val lightPrimary = headingColor()
        drawer("Dark")
        // The theme choice is saved asynchronously. The test waits for DARK to be stored first,
        // otherwise the heading could still show the old colour.
        TestHost.waitUntil { settings().themeMode == ThemeMode.DARK }
        assertNotEquals(lightPrimary, headingColor())
    }
}
