package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Written out from NotificationPayloadParser, NotificationActionType, the view model's route
 * handling, NotificationRoutes and WebhookEvent/WebhookEventType; change them together.
 */
private val apiDocSections = listOf(
    ApiDocSection(
        title = "Push payload",
        body = "Data keys of an FCM message. Alternative keys are tried in the order listed.",
        fields = listOf(
            ApiDocField("id", "String", "Optional", "Defaults to the FCM message id, then a random UUID."),
            ApiDocField("title", "String", "Optional", "Defaults to the FCM notification title, then \"NotifyMe\"."),
            ApiDocField("body", "String", "Optional", "A generic body (\"You received a new message.\" or \"sent you a secure message\") yields to the preview."),
            ApiDocField("messagePreview, message_preview, bodyPreview, body_preview, previewText, preview_text", "String", "Optional", "Text shown when body is missing or generic."),
            ApiDocField("actionType, action_type, action", "String", "Optional", "An action type below, case-insensitive; anything else is open_home."),
            ApiDocField("url", "String", "For open_url", "An http or https URL with a host."),
            ApiDocField("customRoute, custom_route", "String", "For open_custom", "Letters, digits, /, _ and - only."),
            ApiDocField("buttons, actionButtons, action_buttons", "JSON array", "Optional", "[{\"label\": \"...\", \"action\": \"...\"}]; entries with a blank label or action are dropped."),
            ApiDocField("buttonLabel, button_label + buttonAction, button_action", "String", "Optional", "A single button, used when buttons gives none."),
            ApiDocField("textReplyEnabled, text_reply_enabled, allowTextReply, allow_text_reply", "Boolean", "Optional", "\"true\", \"yes\" or \"1\" allows a text reply."),
            ApiDocField("textReplyLabel, text_reply_label, replyLabel, reply_label", "String", "Optional", "Label of the reply field."),
            ApiDocField("source, sourceId, source_id, apiKeyPreview, api_key_preview", "String", "Optional", "Source id; then apiKeyId, api_key_id, apiKeyName, api_key_name, then \"fcm\"."),
            ApiDocField("sourceLabel, source_label, apiKeyLabel, api_key_label, apiKeyName, api_key_name", "String", "Optional", "Label shown in history; else the source id unless it is \"fcm\" or starts with nm_live_."),
        ),
    ),
    ApiDocSection(
        title = "Action types",
        body = "Values of actionType and what opening the notification does.",
        fields = listOf(
            ApiDocField("open_home", "actionType", "-", "Opens the messages screen."),
            ApiDocField("open_history", "actionType", "-", "Opens notification history."),
            ApiDocField("open_updates", "actionType", "-", "Opens the messages screen and checks for updates."),
            ApiDocField("open_token", "actionType", "-", "Opens API keys."),
            ApiDocField("open_url", "actionType", "url", "Opens url in the browser."),
            ApiDocField("open_custom", "actionType", "customRoute", "Follows customRoute, see Routes."),
        ),
    ),
    ApiDocSection(
        title = "Routes",
        body = "customRoute values, also as notifyme://custom/<route>. Links: notifyme://home, notifyme://history, notifyme://updates, notifyme://token, notifyme://external?url=<url>.",
        fields = listOf(
            ApiDocField("updates", "customRoute", "-", "Checks for updates."),
            ApiDocField("token, api-keys", "customRoute", "-", "API keys."),
            ApiDocField("history", "customRoute", "-", "Notification history."),
            ApiDocField("docs, api-docs", "customRoute", "-", "These docs."),
            ApiDocField("messages, messaging", "customRoute", "-", "The messages list."),
            ApiDocField("messages/<conversationId>", "customRoute", "-", "That chat."),
            ApiDocField("messaging-settings, profile", "customRoute", "-", "Settings."),
            ApiDocField("new-conversation", "customRoute", "-", "New conversation."),
        ),
    ),
    ApiDocSection(
        title = "Webhook events",
        body = "Posted as JSON; event is one of notification_received, notification_opened, notification_actioned, app_opened, update_started, update_completed.",
        fields = listOf(
            ApiDocField("event", "String", "Always", "The event name."),
            ApiDocField("token", "String", "Always", "The device's FCM token."),
            ApiDocField("timestamp", "String", "Always", "ISO-8601 time of the event."),
            ApiDocField("appVersion", "String", "Always", "App version name."),
            ApiDocField("device", "String", "Always", "Device description."),
            ApiDocField("notificationId, notificationTitle", "String", "Notification events", "The notification's id and title."),
            ApiDocField("notificationAction", "String", "Notification events", "The chosen action, else the action type."),
            ApiDocField("notificationReplyText", "String", "notification_actioned", "The text reply, if any."),
            ApiDocField("updateVersion", "String", "Update events", "The update's version name."),
        ),
    ),
)

@Composable
internal fun ApiDocsScreen() {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(apiDocSections) { section ->
            SettingsCard {
                Text(section.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(section.body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                section.fields.forEach { field ->
                    Column {
                        Text(field.name, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
                        Text("${field.type} · ${field.required}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        Text(field.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
