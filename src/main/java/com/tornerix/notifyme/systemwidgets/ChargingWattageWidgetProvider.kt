/*
 * Hosts the charging-wattage home-screen widget and keeps it in step with the
 * BatteryTempWidgetScheduler. Update and enable callbacks redraw every instance and ensure the
 * scheduler is scheduled. Delete and disable callbacks cancel it only once
 * SystemWidgetRefreshCoordinator reports no widgets left. updateAllWidgets is the render path: it
 * resolves metrics once, renders a bitmap per widget id through
 * ChargingWattageWidgetBitmapRenderer, and installs it with a spoken description and a tap action.
 * Taps go out as a manual-refresh broadcast to BatteryTempWidgetProvider, not to this provider.
 */
package com.tornerix.notifyme.systemwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.RemoteViews
import com.tornerix.notifyme.R
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetScheduler
import java.util.Locale

class ChargingWattageWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateAllWidgets(context.applicationContext)
        BatteryTempWidgetScheduler(context.applicationContext).ensureScheduled()
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        BatteryTempWidgetScheduler(appContext).ensureScheduled()
        updateAllWidgets(appContext)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val appContext = context.applicationContext
        // Checks the coordinator's view of all widgets, not just this provider's ids, before
        // cancelling the scheduler.
        if (!SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
            BatteryTempWidgetScheduler(appContext).cancel()
        }
    }

    /**
     * Applies the same check as onDeleted when the last instance of this provider is removed.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        if (!SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
            BatteryTempWidgetScheduler(appContext).cancel()
        }
    }

    companion object {
        /**
         * Uses a fixed request code so that, with FLAG_UPDATE_CURRENT, every widget and every
         * update share and refresh one PendingIntent instead of creating new ones.
         */
        private const val MANUAL_REFRESH_REQUEST_CODE = 4211

        /**
         * Returns true when at least one instance of this provider is placed on a host.
         */
        fun hasWidgets(context: Context): Boolean {
            val appContext = context.applicationContext
            val widgetManager = AppWidgetManager.getInstance(appContext)
            val componentName = ComponentName(appContext, ChargingWattageWidgetProvider::class.java)
            return widgetManager.getAppWidgetIds(componentName).isNotEmpty()
        }

        /**
         * Callers that already hold metrics pass them in to skip a second read. When no instance
         * is placed, the method returns before reading metrics at all.
         */
        fun updateAllWidgets(context: Context, metrics: SystemWidgetMetrics? = null) {
            val appContext = context.applicationContext
            val widgetManager = AppWidgetManager.getInstance(appContext)
            val componentName = ComponentName(appContext, ChargingWattageWidgetProvider::class.java)
            val widgetIds = widgetManager.getAppWidgetIds(componentName)
            if (widgetIds.isEmpty()) {
                return
            }

            // Metrics and theme are resolved once and shared by every widget id in this pass.
            val resolvedMetrics = metrics ?: SystemWidgetMetricsReader.read(appContext)
            val isDarkTheme = appContext.isDarkTheme()
            // Each id gets a freshly built RemoteViews and bitmap, and updateAppWidget replaces
            // the whole view set installed before.
            widgetIds.forEach { widgetId ->
                val views = RemoteViews(appContext.packageName, R.layout.widget_charging_wattage)
                views.setImageViewBitmap(
                    R.id.widget_charging_wattage_image,
                    ChargingWattageWidgetBitmapRenderer.render(
                        chargingWattageWatts = resolvedMetrics.chargingWattageWatts,
                        darkTheme = isDarkTheme,
                    ),
                )
                views.setContentDescription(
                    R.id.widget_charging_wattage_image,
                    contentDescription(resolvedMetrics.chargingWattageWatts, resolvedMetrics.batteryStatusLabel),
                )
                val manualRefreshPendingIntent = manualRefreshPendingIntent(appContext)
                // The root and the image get the same click target, so a tap anywhere on the
                // widget sends the refresh broadcast.
                views.setOnClickPendingIntent(R.id.widget_charging_wattage_root, manualRefreshPendingIntent)
                views.setOnClickPendingIntent(R.id.widget_charging_wattage_image, manualRefreshPendingIntent)
                widgetManager.updateAppWidget(widgetId, views)
            }
        }

        private fun manualRefreshPendingIntent(context: Context): PendingIntent {
            val appContext = context.applicationContext
            val intent = Intent(appContext, BatteryTempWidgetProvider::class.java).apply {
                action = BatteryTempWidgetProvider.ACTION_MANUAL_WIDGET_REFRESH
            }
            // FLAG_IMMUTABLE stops the sender's intent from being altered. FLAG_UPDATE_CURRENT
            // rewrites the extras of an existing matching PendingIntent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getBroadcast(
                appContext,
                MANUAL_REFRESH_REQUEST_CODE,
                intent,
                flags,
            )
        }

        /**
         * No sign is forced here, so 12.345 reads "Charging wattage 12.3 watts. Status <label>.".
         * The status label is spoken only with a finite reading, and null or non-finite input
         * reads "Charging wattage unavailable.".
         */
        private fun contentDescription(chargingWattageWatts: Float?, statusLabel: String): String {
            return chargingWattageWatts
                ?.takeIf { it.isFinite() }
                ?.let { "Charging wattage ${String.format(Locale.US, "%.1f", it)} watts. Status $statusLabel." }
                ?: "Charging wattage unavailable."
        }

        private fun Context.isDarkTheme(): Boolean {
            // Masks uiMode down to its night bits, so an undefined night mode counts as light.
            val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return nightMode == Configuration.UI_MODE_NIGHT_YES
        }
    }
}
