/*
 * Posts one system notification per NotificationPayload on a single high-importance channel.
 * showNotification first checks that the app may post and that the channel exists. It then builds
 * a message-style notification whose tap opens the intent from NotificationRoutes and adds up to
 * three actions: payload buttons plus an optional inline-reply action, both handled through
 * NotificationActionReceiver intents. Finally it posts under an id derived from the payload id.
 * ensureDefaultChannel is public and can run on its own; it does nothing once the channel exists.
 */
package com.tornerix.notifyme.data.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.tornerix.notifyme.NotificationActionReceiver
import com.tornerix.notifyme.R
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.resolvedActionButtons
import kotlinx.serialization.json.Json

class NotificationHelper(
    private val context: Context,
    private val json: Json
) {
    /**
     * Returns early when the channel already exists, so edits to the name, importance, vibration
     * or badge settings below reach only devices where the channel has not yet been created.
     */
    fun ensureDefaultChannel() {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }

        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.notification_channel_description)
            enableVibration(true)
            setShowBadge(true)
        }

        notificationManager.createNotificationChannel(channel)
    }

    fun showNotification(payload: NotificationPayload) {
        // Without permission the payload is dropped silently; nothing is queued for later.
        if (!canPostNotifications()) {
            return
        }

        // Runs on every post so CHANNEL_ID exists before the builder uses it; the early return in
        // ensureDefaultChannel keeps repeat calls cheap.
        ensureDefaultChannel()

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(NotificationRoutes.buildPendingIntent(context, payload, json))

        // The system shows at most three actions, so the reply action, when enabled, comes after
        // at most two payload buttons.
        payload.resolvedActionButtons()
            .take(if (payload.textReplyEnabled) MAX_VISIBLE_ACTIONS - 1 else MAX_VISIBLE_ACTIONS)
            .forEach { button ->
                val action = NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_notify,
                    button.label,
                    NotificationActionReceiver.buildPendingIntent(context, payload, button, json)
                ).build()
                builder.addAction(action)
            }

        if (payload.textReplyEnabled) {
            // A null, empty or whitespace-only label becomes "Reply"; " Answer " becomes "Answer".
            val replyLabel = payload.textReplyLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Reply"
            // This key links the typed text to what the receiver reads back from the reply intent,
            // so both sides must use replyResultKey().
            val remoteInput = RemoteInput.Builder(NotificationActionReceiver.replyResultKey())
                .setLabel(replyLabel)
                .build()
            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_stat_notify,
                replyLabel,
                NotificationActionReceiver.buildReplyPendingIntent(context, payload, json)
            )
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build()
            builder.addAction(replyAction)
        }

        val notification = builder.build()
        // The id is payload.id.hashCode(), so a later payload with the same id replaces the
        // earlier notification, as do distinct ids whose hashes collide.
        NotificationManagerCompat.from(context).notify(payload.id.hashCode(), notification)
    }

    fun cancelAll() {
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * Posting needs the app-level notification switch on, and on TIRAMISU or later also the
     * POST_NOTIFICATIONS runtime grant; earlier versions need only the switch.
     */
    private fun canPostNotifications(): Boolean {
        val managerCompat = NotificationManagerCompat.from(context)
        if (!managerCompat.areNotificationsEnabled()) {
            return false
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    companion object {
        const val CHANNEL_ID = "notifyme_default"
        /**
         * With reply enabled, 3 - 1 = 2 payload buttons are kept; otherwise all 3 slots go to
         * buttons.
         */
        private const val MAX_VISIBLE_ACTIONS = 3
    }
}
