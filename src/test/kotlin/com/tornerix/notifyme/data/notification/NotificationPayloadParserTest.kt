/*
 * Pins down how NotificationPayloadParser turns push data into a payload. It covers which key
 * spellings are read, how values are trimmed and defaulted, how reply flags and action buttons are
 * resolved, and how the displayed body is chosen. Input comes from string maps wrapped in a
 * RemoteMessage, as the push service receives them, or from Intent extras.
 */
package com.tornerix.notifyme.data.notification

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.model.NotificationActionButton
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.resolveActionButtons
import com.tornerix.notifyme.data.notification.NotificationPayloadParser.isGenericMessagingNotificationBody
import com.tornerix.notifyme.data.notification.NotificationPayloadParser.resolveNotificationBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationPayloadParserTest {
    private fun parse(vararg data: Pair<String, String>) = NotificationPayloadParser.fromRemoteMessage(
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })
    )

    @Test
    fun alternativeKeysAndDefaults() {
        val payload = parse(
            "google.message_id" to "m-1", "title" to "Build", "message_preview" to "All green",
            "body" to "You received a new message.", "action_type" to " OPEN_HISTORY ",
            "custom_route" to "/ops/deploy-1/", "url" to "javascript:alert(1)", "text_reply_label" to "Answer",
            "source_id" to " key1 ", "api_key_name" to "Build server",
        )
        assertEquals("m-1", payload.id)
        // The body is the generic messaging text, so the message preview replaces it.
        assertEquals("All green", payload.body)
        // The action type is trimmed before it is matched, and the custom route loses its leading
        // and trailing slashes.
        assertEquals(NotificationActionType.OPEN_HISTORY, payload.actionType)
        assertEquals("ops/deploy-1", payload.customRoute)
        // A javascript: URL gives no target URL.
        assertNull(payload.targetUrl)
        assertEquals("Answer", payload.textReplyLabel)
        assertEquals("key1", payload.source)
        assertEquals("Build server", payload.sourceLabel)

        // A blank title falls back to NotifyMe, api_key_id serves as the source with no label, and
        // an action of launch gives OPEN_HOME.
        val bare = parse("title" to "  ", "api_key_id" to "NM_LIVE_abc", "action" to "launch")
        assertEquals("NotifyMe", bare.title)
        assertEquals("You received a new message.", bare.body)
        assertEquals(NotificationActionType.OPEN_HOME, bare.actionType)
        assertEquals("NM_LIVE_abc", bare.source)
        assertNull(bare.sourceLabel)
        assertFalse(bare.textReplyEnabled)
        assertTrue(bare.actionButtons.isEmpty())
        assertEquals("fcm", parse().source)
        assertNull(parse().sourceLabel)
    }

    @Test
    fun textReplyFlags() {
        // Each row pairs the data with the expected flag: true, YES and 1 turn the reply on, while
        // on and 0 do not.
        listOf(
            listOf("textReplyEnabled" to "true") to true,
            listOf("text_reply_enabled" to "YES") to true,
            listOf("allowTextReply" to "1") to true,
            listOf("allow_text_reply" to "on") to false,
            listOf("textReplyEnabled" to "0") to false,
            // The first key present decides.
            listOf("textReplyEnabled" to "no", "allow_text_reply" to "true") to false,
        ).forEach { (data, expected) ->
            assertEquals(data.toString(), expected, parse(*data.toTypedArray()).textReplyEnabled)
        }
    }

    @Test
    fun actionButtons() {
        // The typed JSON list wins over the legacy pair. Labels and actions are trimmed, and an
        // entry with a blank label is dropped.
        val typed = parse(
            "buttons" to """[{"label":" Approve ","action":" approve ","style":"primary"},{"label":" ","action":"x"}]""",
            "buttonLabel" to "Legacy", "buttonAction" to "legacy",
        )
        assertEquals(listOf(NotificationActionButton("Approve", "approve")), typed.actionButtons)
        assertEquals("Approve", typed.actionButtonLabel)
        assertEquals("approve", typed.actionButtonAction)

        // Unreadable JSON falls back to the legacy pair; a blank camelCase value gives way to snake_case.
        val legacy = parse(
            "action_buttons" to "[{", "buttonLabel" to " ", "button_label" to "Open", "button_action" to "open",
        )
        assertEquals(listOf(NotificationActionButton("Open", "open")), legacy.actionButtons)

        // The blank-label button is dropped, and a legacy pair with a blank action adds nothing,
        // so the result is empty.
        assertEquals(
            emptyList<NotificationActionButton>(),
            resolveActionButtons(listOf(NotificationActionButton(" ", "a")), legacyLabel = "Open", legacyAction = " "),
        )
    }

    @Test
    fun bodyResolution() {
        assertEquals("Deploy done", resolveNotificationBody("Deploy done", "preview", null))
        // A generic body gives way to the trimmed preview, but with a blank preview the body is
        // kept and the fallback is not used.
        assertEquals("Hi", resolveNotificationBody("You received a new message.", " Hi ", "fallback"))
        assertEquals("Bob sent you a secure message", resolveNotificationBody("Bob sent you a secure message", " ", "fallback"))
        // A blank body with no preview gives the trimmed fallback; with nothing at all, the
        // generic text is the default.
        assertEquals("fallback", resolveNotificationBody(" ", null, " fallback "))
        assertEquals("You received a new message.", resolveNotificationBody(null, null, null))
        // The first preview key present wins, even when blank.
        assertEquals("You received a new message.", parse("messagePreview" to " ", "preview_text" to "Hi").body)
        // Intent extras with no title or text are no notification.
        assertNull(NotificationPayloadParser.fromIntent(Intent().putExtra("appWidgetId", "7"), appJson()))
        // An Intent with only a preview extra still parses, and its preview becomes the body.
        assertEquals("Hi", NotificationPayloadParser.fromIntent(Intent().putExtra("preview_text", "Hi"), appJson())!!.body)

        // Matching ignores case and surrounding spaces. It accepts the secure-message text after
        // the sender alice with a trailing '!', but it rejects the received text without its final
        // period.
        assertTrue(isGenericMessagingNotificationBody(" YOU RECEIVED A NEW MESSAGE. "))
        assertTrue(isGenericMessagingNotificationBody("alice Sent You A Secure Message!"))
        assertFalse(isGenericMessagingNotificationBody("You received a new message"))
    }
}
