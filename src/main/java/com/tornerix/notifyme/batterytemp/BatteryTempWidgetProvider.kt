/*
 * Draws battery temperature into a home-screen widget as a bitmap and drives the shared refresh
 * loop that redraws the app's system widgets. Widget lifecycle callbacks start the scheduler, or
 * cancel it when the coordinator reports no widgets left. onReceive handles the alarm tick, widget
 * taps and power plug events. For each, it reads one metrics snapshot, redraws through the
 * coordinator (or only the wattage widget while charging), and then re-arms the next one-shot
 * alarm. The alarm interval depends on charging state and on whether the screen is on and
 * unlocked. Each redraw rebuilds the whole RemoteViews: image, accessibility text and tap intent.
 */
package com.tornerix.notifyme.batterytemp

import android.app.KeyguardManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.widget.RemoteViews

import com.tornerix.notifyme.R
import com.tornerix.notifyme.systemwidgets.ChargingWattageWidgetProvider
import com.tornerix.notifyme.systemwidgets.SystemWidgetMetrics
import com.tornerix.notifyme.systemwidgets.SystemWidgetMetricsReader
import com.tornerix.notifyme.systemwidgets.SystemWidgetRefreshCoordinator

import java.util.Locale

class BatteryTempWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Only this provider's widgets are redrawn here; ensureScheduled then starts the periodic
        // job and the alarm, or cancels both if the coordinator reports no widgets.
        updateTemperatureWidgets(context.applicationContext)
        BatteryTempWidgetScheduler(context.applicationContext).ensureScheduled()
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        BatteryTempWidgetScheduler(appContext).ensureScheduled()
        BatteryTempWidgetProvider.updateAllWidgets(appContext)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val appContext = context.applicationContext
        // Cancelling depends on the coordinator's count rather than on this provider's, so
        // removing temperature widgets leaves the refresh chain running while the coordinator
        // still reports other widgets.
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

    override fun onReceive(context: Context, intent: Intent) {
        // The base AppWidgetProvider.onReceive dispatches the standard widget broadcasts to
        // onUpdate, onDeleted and the rest; the custom actions and power events are handled below.
        super.onReceive(context, intent)

        val appContext = context.applicationContext
        val scheduler = BatteryTempWidgetScheduler(appContext)
        when (intent.action) {
            ACTION_FAST_WIDGET_REFRESH -> {
                if (SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
                    // isFastRefreshAllowed is checked before reading metrics, so no battery read
                    // happens while the screen is off or locked.
                    if (isFastRefreshAllowed(appContext)) {
                        val metrics = SystemWidgetMetricsReader.read(appContext)
                        // While charging with a wattage widget present, only that widget is
                        // redrawn on each 1 s tick; the rest wait until the default pace has
                        // passed since all were last redrawn.
                        if (shouldUseHighFrequencyChargingRefresh(appContext, metrics) &&
                            SystemClock.elapsedRealtime() - SystemWidgetRefreshCoordinator.lastUpdateElapsedMillis <
                            BatteryTempWidgetScheduler.DEFAULT_FAST_REFRESH_INTERVAL_MS
                        ) {
                            // Example: the last full redraw was at elapsed 100 000 ms and now is
                            // 112 000 ms; 12 000 < 30 000, so only the wattage widget is drawn;
                            // from 130 000 ms on, the else branch redraws everything.
                            ChargingWattageWidgetProvider.updateAllWidgets(appContext, metrics)
                        } else {
                            SystemWidgetRefreshCoordinator.updateAllWidgets(appContext, metrics)
                        }
                        // Each alarm is one-shot, so re-arming on every tick is what keeps the
                        // chain going: 1 000 ms while charging with a wattage widget on an
                        // unlocked screen, otherwise 30 000 ms.
                        scheduler.scheduleNextFastRefresh(
                            intervalMillis = nextFastRefreshIntervalMillis(appContext, metrics)
                        )
                    } else {
                        // Screen off or locked: keep the alarm chain alive at the default pace.
                        scheduler.scheduleNextFastRefresh()
                    }
                } else {
                    scheduler.cancel()
                }
            }
            ACTION_MANUAL_WIDGET_REFRESH,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            -> {
                // Taps and plug events redraw at once, whatever the screen state; re-arming with
                // the same PendingIntent replaces the pending alarm rather than starting a second
                // chain.
                if (SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
                    val metrics = SystemWidgetMetricsReader.read(appContext)
                    SystemWidgetRefreshCoordinator.updateAllWidgets(appContext, metrics)
                    scheduler.scheduleNextFastRefresh(
                        intervalMillis = nextFastRefreshIntervalMillis(appContext, metrics)
                    )
                } else {
                    scheduler.cancel()
                }
            }
            else -> return
        }
    }

    companion object {
        const val ACTION_FAST_WIDGET_REFRESH = "com.example.notifyme.action.BATTERY_TEMP_WIDGET_REFRESH"
        const val ACTION_MANUAL_WIDGET_REFRESH = "com.example.notifyme.action.BATTERY_TEMP_WIDGET_MANUAL_REFRESH"
        /**
         * This differs from the alarm's PendingIntent in both action and request code, so updating
         * one never overwrites the other.
         */
        private const val MANUAL_REFRESH_REQUEST_CODE = 4108
        /**
         * Shown when the temperature is null or not finite.
         */
        private const val DEFAULT_TEMP_TEXT = "--\u00B0C"

        /**
         * No metrics are passed here, so the coordinator is left to obtain them itself.
         */
        fun updateAllWidgets(context: Context) {
            SystemWidgetRefreshCoordinator.updateAllWidgets(context.applicationContext)
        }

        fun updateTemperatureWidgets(
            context: Context,
            metrics: SystemWidgetMetrics? = null,
        ) {
            val appContext = context.applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(appContext)
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, BatteryTempWidgetProvider::class.java)
            )
            // Returning before the metrics read avoids touching the battery state when this
            // provider has no widgets.
            if (widgetIds.isEmpty()) return

            // One snapshot is shared by every widget, so all instances show the same value.
            val resolvedMetrics = metrics ?: SystemWidgetMetricsReader.read(appContext)
            widgetIds.forEach { appWidgetId ->
                updateWidget(
                    context = appContext,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId,
                    temperatureCelsius = resolvedMetrics.batteryTemperatureCelsius,
                )
            }
        }

        fun hasWidgets(context: Context): Boolean {
            val appContext = context.applicationContext
            return AppWidgetManager.getInstance(appContext)
                .getAppWidgetIds(ComponentName(appContext, BatteryTempWidgetProvider::class.java))
                .isNotEmpty()
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            temperatureCelsius: Float?,
        ) {
            // When the snapshot has no temperature, the sticky broadcast is queried again for each
            // widget id.
            val currentTemperatureCelsius = temperatureCelsius ?: readBatteryTemperatureCelsius(context)
            // The dark flag is read from the current configuration on every redraw, so a theme
            // switch takes effect on the next refresh.
            val bitmap = BatteryTempWidgetBitmapRenderer.render(
                currentTemperatureCelsius,
                context.isDarkTheme(),
            )
            val views = RemoteViews(context.packageName, R.layout.widget_battery_temp)
            views.setImageViewBitmap(R.id.widget_battery_temp_image, bitmap)
            views.setContentDescription(
                R.id.widget_battery_temp_image,
                contentDescription(currentTemperatureCelsius)
            )
            // The same intent goes on both root and image, so a tap anywhere on the widget reaches
            // onReceive as a manual refresh.
            val manualRefreshPendingIntent = manualRefreshPendingIntent(context)
            views.setOnClickPendingIntent(R.id.widget_battery_temp_root, manualRefreshPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_battery_temp_image, manualRefreshPendingIntent)

            // updateAppWidget replaces the full view set, which is why the click intents are
            // attached again on every redraw.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun manualRefreshPendingIntent(context: Context): PendingIntent {
            val appContext = context.applicationContext
            val intent = Intent(appContext, BatteryTempWidgetProvider::class.java).apply {
                action = ACTION_MANUAL_WIDGET_REFRESH
            }
            return PendingIntent.getBroadcast(
                appContext,
                MANUAL_REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun readBatteryTemperatureCelsius(context: Context): Float? {
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything; it is null if no such broadcast exists.
            val batteryIntent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
            // Int.MIN_VALUE marks a missing extra; for example, raw 352 becomes 35.2f, and a
            // missing extra becomes null.
            val rawTemperature = batteryIntent?.getIntExtra(
                BatteryManager.EXTRA_TEMPERATURE,
                Int.MIN_VALUE,
            )
            // The sticky battery broadcast reports tenths of a degree.
            return rawTemperature
                ?.takeIf { it != Int.MIN_VALUE }
                ?.let { it / 10f }
        }

        private fun formatTemperature(temperatureCelsius: Float?): String {
            // Locale.US keeps a period as the decimal mark on every device locale; for example,
            // 35.2f gives "35.2°C", while null, NaN or infinity give the placeholder.
            return temperatureCelsius
                ?.takeIf { it.isFinite() }
                ?.let { "%.1f\u00B0C".format(Locale.US, it) }
                ?: DEFAULT_TEMP_TEXT
        }

        private fun contentDescription(temperatureCelsius: Float?): String {
            return temperatureCelsius
                ?.takeIf { it.isFinite() }
                ?.let { "Battery temperature ${formatTemperature(it)}." }
                ?: "Battery temperature unavailable."
        }

        private fun Context.isDarkTheme(): Boolean {
            // Only the night bits of uiMode are compared, so other mode bits in the value do not
            // affect the result.
            return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
        }

        private fun isFastRefreshAllowed(context: Context): Boolean {
            val powerManager = context.getSystemService(PowerManager::class.java)
            val keyguardManager = context.getSystemService(KeyguardManager::class.java)
            // A missing PowerManager counts as not interactive and a missing KeyguardManager as
            // locked, so either one blocks fast refresh.
            val isInteractive = powerManager?.isInteractive ?: false
            val isKeyguardLocked = keyguardManager?.isKeyguardLocked ?: true
            return isInteractive && !isKeyguardLocked
        }

        private fun shouldUseHighFrequencyChargingRefresh(
            context: Context,
            metrics: SystemWidgetMetrics,
        ): Boolean {
            // All three must hold; unplugging, removing the last wattage widget, or locking the
            // screen each drop the next interval back to the default.
            return ChargingWattageWidgetProvider.hasWidgets(context) &&
                metrics.isCharging &&
                isFastRefreshAllowed(context)
        }

        private fun nextFastRefreshIntervalMillis(
            context: Context,
            metrics: SystemWidgetMetrics,
        ): Long {
            return if (shouldUseHighFrequencyChargingRefresh(context, metrics)) {
                BatteryTempWidgetScheduler.HIGH_FREQUENCY_CHARGING_REFRESH_INTERVAL_MS
            } else {
                BatteryTempWidgetScheduler.DEFAULT_FAST_REFRESH_INTERVAL_MS
            }
        }
    }
}
