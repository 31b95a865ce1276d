/*
 * Keeps two refresh paths for the widgets: a 15-minute WorkManager job as a backstop, and a
 * one-shot alarm that fires ACTION_FAST_WIDGET_REFRESH at the provider, which re-arms it on each
 * tick. ensureScheduled starts both and cancel stops both; each entry point first asks the
 * coordinator whether any widgets exist, and cancels if none do. The alarm PendingIntent is
 * rebuilt from a fixed action and request code, so scheduling, replacing and cancelling all
 * address one alarm.
 */
package com.tornerix.notifyme.batterytemp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.tornerix.notifyme.systemwidgets.SystemWidgetRefreshCoordinator

import java.util.concurrent.TimeUnit

class BatteryTempWidgetScheduler(private val context: Context) {

    /**
     * The application context outlives any receiver context passed in; it is needed because the
     * PendingIntent and WorkManager calls can outlast the caller.
     */
    private val appContext = context.applicationContext

    fun ensureScheduled() {
        if (!SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
            cancel()
            return
        }
        schedulePeriodicRefresh()
        scheduleNextFastRefresh()
    }

    fun scheduleNextFastRefresh(
        intervalMillis: Long = DEFAULT_FAST_REFRESH_INTERVAL_MS,
    ) {
        if (!SystemWidgetRefreshCoordinator.hasAnyWidgets(appContext)) {
            cancelFastRefresh()
            return
        }

        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        // The trigger time uses the same clock as ELAPSED_REALTIME_WAKEUP; for example, a
        // requested 200 ms is raised to 1 000 ms, so a zero or negative interval cannot fire
        // immediately.
        val triggerAtMillis = SystemClock.elapsedRealtime() + intervalMillis.coerceAtLeast(MIN_FAST_REFRESH_INTERVAL_MS)
        val alarmIntent = refreshPendingIntent(
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return

        // Fall back to an inexact alarm when exact alarms are not permitted.
        try {
            // canScheduleExactAlarms exists only from API 31, so older devices go straight to the
            // exact call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    alarmIntent,
                )
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    alarmIntent,
                )
            }
        } catch (_: SecurityException) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                alarmIntent,
            )
        }
    }

    fun cancel() {
        WorkManager.getInstance(appContext).cancelUniqueWork(UNIQUE_WORK_NAME)
        cancelFastRefresh()
    }

    private fun schedulePeriodicRefresh() {
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<BatteryTempWidgetWorker>(15, TimeUnit.MINUTES)
            .addTag(WORK_TAG)
            .build()

        // UPDATE keeps an already enqueued job and its timing, so repeated ensureScheduled calls
        // do not restart the period.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    private fun cancelFastRefresh() {
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, which makes cancelling
        // a no-op when nothing was scheduled.
        val alarmIntent = refreshPendingIntent(
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        alarmManager.cancel(alarmIntent)
        // Cancelling the PendingIntent itself removes it, so a later FLAG_NO_CREATE lookup returns
        // null.
        alarmIntent.cancel()
    }

    private fun refreshPendingIntent(flags: Int): PendingIntent? {
        val intent = Intent(appContext, BatteryTempWidgetProvider::class.java).apply {
            action = BatteryTempWidgetProvider.ACTION_FAST_WIDGET_REFRESH
        }
        return PendingIntent.getBroadcast(
            appContext,
            FAST_REFRESH_REQUEST_CODE,
            intent,
            flags,
        )
    }

    companion object {
        private const val FAST_REFRESH_REQUEST_CODE = 4107
        /**
         * The interval is floored at the high-frequency charging interval, so the 1 s charging
         * pace is the fastest possible.
         */
        private const val MIN_FAST_REFRESH_INTERVAL_MS = 1_000L
        const val DEFAULT_FAST_REFRESH_INTERVAL_MS = 30_000L
        const val HIGH_FREQUENCY_CHARGING_REFRESH_INTERVAL_MS = 1_000L

        const val UNIQUE_WORK_NAME = "battery_temp_widget_refresh"
        const val WORK_TAG = "battery_temp_widget_refresh"
    }
}
