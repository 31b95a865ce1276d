/*
 * Runs as the 15-minute periodic job, redraws every widget through the provider's
 * updateAllWidgets, and always returns success.
 */
package com.tornerix.notifyme.batterytemp

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class BatteryTempWidgetWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        BatteryTempWidgetProvider.updateAllWidgets(applicationContext)
        return Result.success()
    }
}
