/*
 * Turns incoming push data into NotificationPayload objects, either from an FCM RemoteMessage's
 * data map or from an Intent's extras. Both paths read each field from a chain of alternate
 * camelCase and snake_case keys and take the first one present. Bodies then go through
 * resolveNotificationBody, buttons through parseActionButtons, and sources through parseSource and
 * parseSourceLabel. URLs and custom routes pass through NotificationRoutes checks. fromIntent
 * prefers a whole serialized payload in the routes extra and rebuilds from loose extras only when
 * that extra is missing or blank.
 */
package com.tornerix.notifyme.data.notification

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.tornerix.notifyme.data.model.NotificationActionButton
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.resolveActionButtons
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object NotificationPayloadParser {
    /**
     * Lenient decoder for the buttons field only: unknown keys in button objects are ignored, and
     * explicitNulls = false lets absent nullable fields decode as null instead of failing.
     */
    private val buttonsJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun fromRemoteMessage(remoteMessage: RemoteMessage): NotificationPayload {
        val data = remoteMessage.data
        // A blank data title falls back to the notification block's title, then to "NotifyMe".
        val title = data["title"]
            ?.takeIf { it.isNotBlank() }
            ?: remoteMessage.notification?.title
            ?: "NotifyMe"
        // The first preview key present wins even when its value is blank, since the chain tests
        // for null only; a blank value later trims to empty and is skipped inside
        // resolveNotificationBody.
        val body = resolveNotificationBody(
            explicitBody = data["body"],
            previewBody = data["messagePreview"]
                ?: data["message_preview"]
                ?: data["bodyPreview"]
                ?: data["body_preview"]
                ?: data["previewText"]
                ?: data["preview_text"],
            fallbackBody = remoteMessage.notification?.body
        )
        // A blank camelCase value falls through to the snake_case key; if both are blank the
        // result is null.
        val legacyLabel = data["buttonLabel"]?.takeIf { it.isNotBlank() }
            ?: data["button_label"]?.takeIf { it.isNotBlank() }
        val legacyAction = data["buttonAction"]?.takeIf { it.isNotBlank() }
            ?: data["button_action"]?.takeIf { it.isNotBlank() }
        val parsedButtons = parseActionButtons(
            rawButtons = data["buttons"] ?: data["actionButtons"] ?: data["action_buttons"],
            legacyLabel = legacyLabel,
            legacyAction = legacyAction
        )
        // The first resolved button also fills the single-button label and action fields, so
        // readers of those fields see the same button as the list.
        val legacyButton = parsedButtons.firstOrNull()
        // Explicit source keys come first, then key id or name keys, then "fcm"; parseSource also
        // yields "fcm" when both resolve to blank text.
        val sourceId = parseSource(
            data["source"] ?: data["sourceId"] ?: data["source_id"] ?: data["apiKeyPreview"] ?: data["api_key_preview"],
            data["apiKeyId"] ?: data["api_key_id"] ?: data["apiKeyName"] ?: data["api_key_name"] ?: "fcm"
        )

        return NotificationPayload(
            id = data["id"] ?: remoteMessage.messageId ?: UUID.randomUUID().toString(),
            messageId = remoteMessage.messageId,
            title = title,
            body = body,
            actionType = NotificationActionType.fromValue(
                data["actionType"] ?: data["action_type"] ?: data["action"]
            ),
            targetUrl = data["url"]
                ?.takeIf(NotificationRoutes::isSafeNetworkUrl),
            customRoute = NotificationRoutes.sanitizeCustomRoute(
                data["customRoute"] ?: data["custom_route"]
            ),
            actionButtons = parsedButtons,
            actionButtonLabel = legacyButton?.label ?: legacyLabel,
            actionButtonAction = legacyButton?.action ?: legacyAction,
            textReplyEnabled = parseBooleanFlag(
                data["textReplyEnabled"]
                    ?: data["text_reply_enabled"]
                    ?: data["allowTextReply"]
                    ?: data["allow_text_reply"]
            ),
            textReplyLabel = data["textReplyLabel"]
                ?.takeIf { it.isNotBlank() }
                ?: data["text_reply_label"]
                    ?.takeIf { it.isNotBlank() }
                ?: data["replyLabel"]?.takeIf { it.isNotBlank() }
                ?: data["reply_label"]?.takeIf { it.isNotBlank() },
            source = sourceId,
            sourceLabel = parseSourceLabel(
                data["sourceLabel"]
                    ?: data["source_label"]
                    ?: data["apiKeyLabel"]
                    ?: data["api_key_label"]
                    ?: data["apiKeyName"]
                    ?: data["api_key_name"],
                sourceId
            )
        )
    }

    /**
     * A non-blank payload extra is decoded whole; if decoding throws, the result is null and the
     * loose extras are not tried.
     */
    fun fromIntent(intent: Intent, json: Json): NotificationPayload? {
        val encodedPayload = intent.getStringExtra(NotificationRoutes.extraPayload)
        if (!encodedPayload.isNullOrBlank()) {
            return runCatching {
                json.decodeFromString(NotificationPayload.serializer(), encodedPayload)
            }.getOrNull()
        }
        // With no serialized payload, the payload is rebuilt from individual string extras.
        return fromExtras(intent.extras)
    }

    private fun fromExtras(extras: Bundle?): NotificationPayload? {
        extras ?: return null
        // Absent becomes "" and is trimmed, so the later ifBlank can substitute "NotifyMe".
        val title = extras.getString("title").orEmpty().trim()
        val explicitBody = extras.getString("body")
        val previewBody = extras.getString("messagePreview")
            ?: extras.getString("message_preview")
            ?: extras.getString("bodyPreview")
            ?: extras.getString("body_preview")
            ?: extras.getString("previewText")
            ?: extras.getString("preview_text")
        val body = resolveNotificationBody(
            explicitBody = explicitBody,
            previewBody = previewBody,
            fallbackBody = null
        )
        // The resolved body is never empty, so the extras themselves tell whether any text came.
        if (title.isBlank() && explicitBody.isNullOrBlank() && previewBody.isNullOrBlank()) {
            return null
        }
        // Unlike fromRemoteMessage, blank values are not skipped here, so a blank "buttonLabel"
        // hides "button_label".
        val legacyLabel = extras.getString("buttonLabel") ?: extras.getString("button_label")
        val legacyAction = extras.getString("buttonAction") ?: extras.getString("button_action")
        val parsedButtons = parseActionButtons(
            rawButtons = extras.getString("buttons")
                ?: extras.getString("actionButtons")
                ?: extras.getString("action_buttons"),
            legacyLabel = legacyLabel,
            legacyAction = legacyAction
        )
        val legacyButton = parsedButtons.firstOrNull()
        val sourceId = parseSource(
            extras.getString("source")
                ?: extras.getString("sourceId")
                ?: extras.getString("source_id")
                ?: extras.getString("apiKeyPreview")
                ?: extras.getString("api_key_preview"),
            extras.getString("apiKeyId")
                ?: extras.getString("api_key_id")
                ?: extras.getString("apiKeyName")
                ?: extras.getString("api_key_name")
                ?: "fcm"
        )

        return NotificationPayload(
            id = extras.getString("id").orEmpty().ifBlank {
                extras.getString("google.message_id").orEmpty().ifBlank { UUID.randomUUID().toString() }
            },
            messageId = extras.getString("google.message_id"),
            title = title.ifBlank { "NotifyMe" },
            body = body,
            actionType = NotificationActionType.fromValue(
                extras.getString("actionType") ?: extras.getString("action_type") ?: extras.getString("action")
            ),
            targetUrl = extras.getString("url")
                ?.takeIf(NotificationRoutes::isSafeNetworkUrl),
            customRoute = NotificationRoutes.sanitizeCustomRoute(
                extras.getString("customRoute") ?: extras.getString("custom_route")
            ),
            actionButtons = parsedButtons,
            actionButtonLabel = legacyButton?.label ?: legacyLabel,
            actionButtonAction = legacyButton?.action ?: legacyAction,
            textReplyEnabled = parseBooleanFlag(
                extras.getString("textReplyEnabled")
                    ?: extras.getString("text_reply_enabled")
                    ?: extras.getString("allowTextReply")
                    ?: extras.getString("allow_text_reply")
            ),
            textReplyLabel = extras.getString("textReplyLabel")
                ?: extras.getString("text_reply_label")
                ?: extras.getString("replyLabel")
                ?: extras.getString("reply_label"),
            source = sourceId,
            sourceLabel = parseSourceLabel(
                extras.getString("sourceLabel")
                    ?: extras.getString("source_label")
                    ?: extras.getString("apiKeyLabel")
                    ?: extras.getString("api_key_label")
                    ?: extras.getString("apiKeyName")
                    ?: extras.getString("api_key_name"),
                sourceId
            )
        )
    }

    /**
     * Each call gets a fresh UUID, so repeated tests post new notifications instead of replacing
     * the last one.
     */
    fun createLocalTestPayload(): NotificationPayload {
        return NotificationPayload(
            id = UUID.randomUUID().toString(),
            title = "Local Test Notification",
            body = "NotifyMe is ready to receive and route alerts.",
            actionType = NotificationActionType.OPEN_TOKEN,
            source = "local",
            sourceLabel = "Local Test"
        )
    }

    /**
     * Only "true" or "yes" in any case, or exactly "1", count as true; null, "0", "on" and " true"
     * with a space are false.
     */
    private fun parseBooleanFlag(value: String?): Boolean {
        return value.equals("true", ignoreCase = true) ||
            value == "1" ||
            value.equals("yes", ignoreCase = true)
    }

    private fun parseActionButtons(
        rawButtons: String?,
        legacyLabel: String?,
        legacyAction: String?
    ): List<NotificationActionButton> {
        // A missing, blank or malformed buttons string all decode to an empty list. That list and
        // the legacy label and action pair are then passed to resolveActionButtons, whose result
        // is returned.
        val decoded = rawButtons
            ?.takeIf { it.isNotBlank() }
            ?.let { payload ->
                runCatching {
                    buttonsJson.decodeFromString(
                        ListSerializer(NotificationActionButton.serializer()),
                        payload
                    )
                }.getOrDefault(emptyList())
            }
            .orEmpty()

        return resolveActionButtons(
            actionButtons = decoded,
            legacyLabel = legacyLabel,
            legacyAction = legacyAction
        )
    }

    /**
     * Both inputs are trimmed, and blank ones are skipped: ("  ", " key1 ") gives "key1"; (null,
     * null) gives "fcm".
     */
    private fun parseSource(explicitSource: String?, fallbackSource: String?): String {
        return explicitSource?.trim()?.takeIf { it.isNotEmpty() }
            ?: fallbackSource?.trim()?.takeIf { it.isNotEmpty() }
            ?: "fcm"
    }

    /**
     * The fallback is the resolved source id, used without trimming, so a source id of "Alerts"
     * with no label keys yields the label "Alerts".
     */
    private fun parseSourceLabel(explicitLabel: String?, fallbackLabel: String?): String? {
        // Raw key identifiers and the generic "fcm" source are not shown as labels.
        return explicitLabel?.trim()?.takeIf { it.isNotEmpty() }
            ?: fallbackLabel
                ?.takeIf { it.isNotBlank() }
                ?.takeIf {
                    !it.startsWith("nm_live_", ignoreCase = true) && it != "fcm"
                }
    }

    /**
     * Picks, in order: an explicit body that is not a generic placeholder, then a preview, then
     * the generic explicit body, then the fallback, then fixed text, so the result is never empty.
     * For example, body "Someone sent you a secure message" with preview "Lunch at 1?" gives
     * "Lunch at 1?"; with no preview, the generic body is kept.
     */
    internal fun resolveNotificationBody(explicitBody: String?, previewBody: String?, fallbackBody: String?): String {
        val normalizedBody = explicitBody?.trim().orEmpty()
        val normalizedPreview = previewBody?.trim().orEmpty()
        val normalizedFallbackBody = fallbackBody?.trim().orEmpty()

        if (normalizedBody.isNotEmpty() && !isGenericMessagingNotificationBody(normalizedBody)) {
            return normalizedBody
        }
        if (normalizedPreview.isNotEmpty()) {
            return normalizedPreview
        }
        if (normalizedBody.isNotEmpty()) {
            return normalizedBody
        }
        if (normalizedFallbackBody.isNotEmpty()) {
            return normalizedFallbackBody
        }
        return "You received a new message."
    }

    /**
     * The check ignores case and matches the exact default sentence, or any text containing the
     * secure-message phrase anywhere.
     */
    internal fun isGenericMessagingNotificationBody(body: String): Boolean {
        val normalized = body.trim()
        return normalized.equals("You received a new message.", ignoreCase = true) ||
            normalized.contains("sent you a secure message", ignoreCase = true)
    }
}
