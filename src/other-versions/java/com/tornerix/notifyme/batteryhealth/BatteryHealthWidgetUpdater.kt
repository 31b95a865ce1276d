/*
 * Pushes the current battery health state to all placed instances of the widget. It reads one
 * settings value and renders the bitmap from the stored snapshot, the enabled flag and the
 * resolved theme. It then fills RemoteViews with the image, a spoken description and a tap action
 * that opens the main activity on the health settings deep link. It returns before reading
 * settings when no widget is placed.
 */
package com.tornerix.notifyme.batteryhealth

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.RemoteViews
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.R
import com.tornerix.notifyme.data.model.ThemeMode
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.flow.first

object BatteryHealthWidgetUpdater {

    suspend fun update(
        context: Context,
        settingsRepository: SettingsRepository
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, BatteryHealthWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (appWidgetIds.isEmpty()) {
            return
        }

        // first() takes a single emission and stops collecting, so this suspends only until
        // settings are available.
        val settings = settingsRepository.getSettings().first()
        val snapshot = settings.batteryHealthLastSnapshot
        val bitmap = BatteryHealthWidgetBitmapRenderer.render(
            snapshot = snapshot,
            enabled = settings.batteryHealthEnabled,
            darkTheme = isDarkTheme(context, settings.themeMode)
        )

        val views = RemoteViews(
            context.packageName,
            R.layout.battery_health_widget
        ).apply {
            setImageViewBitmap(R.id.widget_battery_health_image, bitmap)
            setContentDescription(R.id.widget_battery_health_image, contentDescription(snapshot, settings.batteryHealthEnabled))
        }

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("notifyme://custom/health-settings")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from filling in the intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_battery_health_root, pendingIntent)

        // The same RemoteViews is applied to every id, so all instances look identical.
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    private fun isDarkTheme(
        context: Context,
        themeMode: ThemeMode
    ): Boolean {
        return when (themeMode) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            ThemeMode.SYSTEM -> {
                // SYSTEM follows the device night mode from the current configuration.
                val nightMask = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                nightMask == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    private fun contentDescription(
        snapshot: BatteryHealthSnapshot?,
        enabled: Boolean
    ): String {
        if (!enabled) {
            return "Battery health widget is disabled in settings."
        }
        // With a finite value, this rounds the same way as the drawn label. Otherwise it falls
        // back to the snapshot message and then to a generic text.
        val healthPercent = snapshot?.healthPercent?.takeIf { it.isFinite() }
        return if (healthPercent != null) {
            "Battery health ${String.format("%.0f", healthPercent)} percent."
        } else {
            snapshot?.message ?: "Battery health is unavailable."
        }
    }
}
