/*
 * Posts a reminder that, when tapped, opens MainActivity on a notifyme deep link for the health
 * settings capture flow. showReminder first checks whether posting is allowed, then makes sure the
 * channel exists, builds the launch and pending intents, and posts under a fixed ID. Because the
 * ID never changes, a newer reminder replaces an older one instead of stacking.
 */
package com.tornerix.notifyme.batteryhealth

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.R

class BatteryHealthReminderNotifier(
    private val context: Context,
) {
    fun showReminder() {
        // Returns silently when notifications are disabled or the runtime permission is missing,
        // so nothing is posted or queued.
        if (!canPostNotifications()) return

        ensureChannel()

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("notifyme://custom/health-settings-capture")
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and clears activities
            // above it, rather than starting a second copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val contentIntent = PendingIntent.getActivity(
            context,
            REMINDER_REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Battery health refresh due")
            .setContentText("Tap to open Health Settings and continue the capture flow.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Tap to open Health Settings and continue the capture flow."))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left untouched, so its name, importance and vibration are set
        // only when it is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Battery Health reminders",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Reminder notifications for battery health refresh cycles."
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    private fun canPostNotifications(): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        if (!notificationManagerCompat.areNotificationsEnabled()) return false
        // Below Android 13 the POST_NOTIFICATIONS permission does not exist, so only the enabled
        // check applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val CHANNEL_ID = "battery_health_reminder"
        private const val NOTIFICATION_ID = 4343892
        private const val REMINDER_REQUEST_CODE = 4343893
    }
}
