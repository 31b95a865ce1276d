/*
 * Opens the Docs screen from the drawer and scrolls to each section and name. Action types and
 * webhook event types are taken from their enums, so every entry's wireValue must appear on the
 * screen. The rule chain applies TestHost.rule() before the compose rule launches MainActivity.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.WebhookEventType
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Docs screen documents what the code reads and sends. */
@RunWith(RobolectricTestRunner::class)
class ApiDocsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)

    @Test
    fun docsListTheSectionsWithTheCodesOwnNames() {
        steps.drawer("Docs")
        steps.waitForText("Push payload")
        steps.scrollTo("customRoute, custom_route")
        NotificationActionType.entries.forEach { steps.scrollTo(it.wireValue) }
        steps.scrollTo("Routes")
        steps.scrollTo("messages/<conversationId>")
        steps.scrollTo("Webhook events")
        // Event names are only waited for as substrings, not scrolled to like the action types
        // above.
        WebhookEventType.entries.forEach { steps.waitForText(it.wireValue, substring = true) }
        steps.scrollTo("notificationReplyText")
        steps.scrollTo("updateVersion")
    }
}
