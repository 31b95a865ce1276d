/*
 * Redraws the three system widget types from one shared metrics snapshot and does no work when
 * none of them is placed. updateAllWidgets records when each redraw starts and reads fresh metrics
 * only when the caller supplies none.
 */
package com.tornerix.notifyme.systemwidgets

import android.content.Context
import android.os.SystemClock
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider

object SystemWidgetRefreshCoordinator {
    /** Elapsed realtime of the last redraw of all widgets. */
    var lastUpdateElapsedMillis = 0L
        private set

    fun hasAnyWidgets(context: Context): Boolean {
        val appContext = context.applicationContext
        // The check short-circuits, so providers after the first one that has widgets are not
        // queried.
        return BatteryTempWidgetProvider.hasWidgets(appContext) ||
            CpuTempWidgetProvider.hasWidgets(appContext) ||
            ChargingWattageWidgetProvider.hasWidgets(appContext)
    }

    fun updateAllWidgets(context: Context, metrics: SystemWidgetMetrics? = null) {
        val appContext = context.applicationContext
        if (!hasAnyWidgets(appContext)) return
        // The timestamp is set only when at least one widget exists, and it is set before the
        // metrics are read.
        lastUpdateElapsedMillis = SystemClock.elapsedRealtime()

        // A single read is shared, so all three widget types show the same snapshot.
        val resolvedMetrics = metrics ?: SystemWidgetMetricsReader.read(appContext)
        BatteryTempWidgetProvider.updateTemperatureWidgets(appContext, resolvedMetrics)
        CpuTempWidgetProvider.updateAllWidgets(appContext, resolvedMetrics)
        ChargingWattageWidgetProvider.updateAllWidgets(appContext, resolvedMetrics)
    }
}
