/*
 * Turns taps on notification action buttons and inline replies into a stored response and an
 * outgoing webhook event. The companion builds broadcast PendingIntents that carry the serialized
 * payload and a button action (or the reply marker) back to this receiver. onReceive decodes the
 * payload and picks one action. On an IO coroutine it then cancels the notification, records the
 * response and enqueues a NOTIFICATION_ACTIONED webhook, while goAsync keeps the broadcast open
 * until that work ends.
 */
package com.tornerix.notifyme

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.model.NotificationActionButton
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.data.model.resolvedActionButtons
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import com.tornerix.notifyme.data.notification.NotificationRoutes
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class NotificationActionReceiver : BroadcastReceiver() {
    companion object {
        private const val ACTION_BUTTON_RESPONSE = "com.tornerix.notifyme.ACTION_BUTTON_RESPONSE"
        private const val EXTRA_BUTTON_ACTION = "extra_button_action"
        private const val EXTRA_TEXT_REPLY = "extra_text_reply"
        private const val ACTION_REPLY = "reply"

        fun buildPendingIntent(
            context: Context,
            payload: NotificationPayload,
            actionButton: NotificationActionButton,
            json: Json
        ): PendingIntent {
            // Trimmed once, so the value stored in the extra and the value hashed into the request
            // code agree.
            val buttonAction = actionButton.action.trim()
            val intent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACTION_BUTTON_RESPONSE
                putExtra(NotificationRoutes.extraPayload, json.encodeToString(NotificationPayload.serializer(), payload))
                putExtra(EXTRA_BUTTON_ACTION, buttonAction)
            }
            return PendingIntent.getBroadcast(
                context,
                (payload.id + buttonAction).hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        fun buildReplyPendingIntent(
            context: Context,
            payload: NotificationPayload,
            json: Json
        ): PendingIntent {
            val intent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACTION_BUTTON_RESPONSE
                putExtra(NotificationRoutes.extraPayload, json.encodeToString(NotificationPayload.serializer(), payload))
                putExtra(EXTRA_BUTTON_ACTION, ACTION_REPLY)
            }
            // Mutable so the system can attach the RemoteInput reply text.
            return PendingIntent.getBroadcast(
                context,
                (payload.id + ACTION_REPLY).hashCode(),
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * The reply action's RemoteInput must use this key, or onReceive's lookup finds no text.
         */
        fun replyResultKey(): String = EXTRA_TEXT_REPLY
    }

    override fun onReceive(context: Context, intent: Intent) {
        val payload = NotificationPayloadParser.fromIntent(intent, appJson()) ?: return
        val application = context.applicationContext as? NotifyMeApplication ?: return
        // Null when there are no RemoteInput results or the text is blank after trimming.
        val replyText = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(EXTRA_TEXT_REPLY)
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val buttonAction = intent.getStringExtra(EXTRA_BUTTON_ACTION)?.trim().orEmpty()
        // Precedence runs from non-empty reply text to the button extra, then the first resolved
        // button, then the payload's wire value. For example, a broadcast with an empty extra and
        // no buttons reports actionType.wireValue.
        val action = when {
            replyText != null -> ACTION_REPLY
            buttonAction.isNotBlank() -> buttonAction
            else -> payload.resolvedActionButtons().firstOrNull()?.action ?: payload.actionType.wireValue
        }

        // Without goAsync the broadcast could be treated as finished before the coroutine's writes
        // complete.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Removes the notification whose id is the hash code of payload.id.
                NotificationManagerCompat.from(context).cancel(payload.id.hashCode())
                val actionedAt = Instant.now().toString()
                application.container.settingsRepository.recordNotificationResponse(payload.id, action, replyText, actionedAt)
                application.container.webhookDispatcher.enqueueEvent(
                    eventType = WebhookEventType.NOTIFICATION_ACTIONED,
                    payload = payload,
                    actionOverride = action,
                    replyText = replyText
                )
            } finally {
                // This runs in finally so the broadcast is released even when recording or
                // enqueuing throws.
                pendingResult.finish()
            }
        }
    }
}
