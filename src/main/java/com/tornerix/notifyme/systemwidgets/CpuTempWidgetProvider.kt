/*
 * Keeps CPU-temperature home-screen widgets drawn and ties their lifecycle to the shared refresh
 * scheduler. onUpdate and onEnabled redraw every instance through updateAllWidgets and make sure
 * BatteryTempWidgetScheduler is running. onDeleted and onDisabled cancel that scheduler only when
 * SystemWidgetRefreshCoordinator reports that no widgets remain. updateAllWidgets takes one
 * metrics reading, renders a bitmap for each widget and wires taps to a broadcast that asks
 * BatteryTempWidgetProvider for a manual refresh.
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

class CpuTempWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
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
        // The scheduler is shared with the other system widgets, so removing this widget cancels
        // it only when the coordinator finds none left.
        if (!SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
            BatteryTempWidgetScheduler(appContext).cancel()
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        if (!SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
            BatteryTempWidgetScheduler(appContext).cancel()
        }
    }

    companion object {
        /**
         * A fixed request code, combined with FLAG_UPDATE_CURRENT, makes every widget reuse one
         * PendingIntent that is updated in place rather than duplicated.
         */
        private const val MANUAL_REFRESH_REQUEST_CODE = 4210

        fun hasWidgets(context: Context): Boolean {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val ids = manager.getAppWidgetIds(
                ComponentName(appContext, CpuTempWidgetProvider::class.java)
            )
            return ids.isNotEmpty()
        }

        /**
         * A caller that already holds a reading can pass it so that no second read happens; null
         * makes this method read the metrics itself, once for all widgets.
         */
        fun updateAllWidgets(
            context: Context,
            metrics: SystemWidgetMetrics? = null
        ) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val widgetIds = manager.getAppWidgetIds(
                ComponentName(appContext, CpuTempWidgetProvider::class.java)
            )
            if (widgetIds.isEmpty()) {
                return
            }

            // Metrics are only read when there is at least one widget to update.
            val resolvedMetrics = metrics ?: SystemWidgetMetricsReader.read(appContext)
            val isDarkTheme = isDarkTheme(appContext)
            // Every widget gets its own RemoteViews, but all of them show the same reading and
            // theme.
            widgetIds.forEach { widgetId ->
                val views = RemoteViews(appContext.packageName, R.layout.widget_cpu_temp).apply {
                    setImageViewBitmap(
                        R.id.widget_cpu_temp_image,
                        CpuTempWidgetBitmapRenderer.render(
                            temperatureCelsius = resolvedMetrics.cpuTemperatureCelsius,
                            darkTheme = isDarkTheme
                        )
                    )
                    setContentDescription(
                        R.id.widget_cpu_temp_image,
                        contentDescription(resolvedMetrics.cpuTemperatureCelsius)
                    )
                    val manualRefreshIntent = manualRefreshPendingIntent(appContext)
                    // Both the root and the image get the tap intent, so a tap anywhere on the
                    // widget requests a refresh.
                    setOnClickPendingIntent(R.id.widget_cpu_temp_root, manualRefreshIntent)
                    setOnClickPendingIntent(R.id.widget_cpu_temp_image, manualRefreshIntent)
                }
                manager.updateAppWidget(widgetId, views)
            }
        }

        private fun manualRefreshPendingIntent(context: Context): PendingIntent {
            val appContext = context.applicationContext
            val intent = Intent(appContext, BatteryTempWidgetProvider::class.java).apply {
                action = BatteryTempWidgetProvider.ACTION_MANUAL_WIDGET_REFRESH
            }
            return PendingIntent.getBroadcast(
                appContext,
                MANUAL_REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun contentDescription(temperatureCelsius: Float?): String {
            // Null, NaN and infinite values all give the unavailable text; for example, 47.0 gives
            // "CPU temperature 47.0°C.", and Locale.US keeps the decimal point.
            return if (temperatureCelsius?.isFinite() == true) {
                "CPU temperature ${"%.1f\u00b0C".format(Locale.US, temperatureCelsius)}."
            } else {
                "CPU temperature unavailable."
            }
        }

        private fun isDarkTheme(context: Context): Boolean {
            // Only the night bits of uiMode are compared, so both UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED count as light.
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
    }
}
