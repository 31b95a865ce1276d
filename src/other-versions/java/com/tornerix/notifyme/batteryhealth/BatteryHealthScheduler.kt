/*
 * Schedules battery health work with WorkManager: a periodic refresh job and a one-shot job that
 * runs five minutes after it is queued, while the app waits for a bug report. Each job has its own
 * unique name, so enabling, rescheduling or cancelling one leaves the other alone.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

private const val BUGREPORT_WAIT_DELAY_MINUTES = 5L

class BatteryHealthScheduler(
    private val context: Context,
) {
    fun sync(
        enabled: Boolean,
        cycle: BatteryHealthRefreshCycle,
    ) {
        val workManager = WorkManager.getInstance(context)
        // Disabling cancels the whole unique periodic job, so a later enabled call schedules it
        // again.
        if (!enabled) {
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
            return
        }

        val request =
            PeriodicWorkRequest.Builder(
                BatteryHealthWorker::class.java,
                cycle.intervalDays,
                TimeUnit.DAYS,
            ).addTag(WORK_TAG)
                .build()

        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun ensureBugreportWaitCycle() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            BUGREPORT_WAIT_UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            waitRequest(),
        )
    }

    fun queueBugreportWaitCycle() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            BUGREPORT_WAIT_UNIQUE_WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            waitRequest(),
        )
    }

    fun cancelBugreportWaitCycle() {
        WorkManager.getInstance(context).cancelUniqueWork(BUGREPORT_WAIT_UNIQUE_WORK_NAME)
    }

    private fun waitRequest(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<BatteryHealthBugreportWaitWorker>()
            .setInitialDelay(BUGREPORT_WAIT_DELAY_MINUTES, TimeUnit.MINUTES)
            .addTag(BUGREPORT_WAIT_WORK_TAG)
            .build()

    companion object {
        const val UNIQUE_WORK_NAME = "battery_health_refresh"
        const val WORK_TAG = "battery_health_refresh"
        const val BUGREPORT_WAIT_UNIQUE_WORK_NAME = "battery_health_bugreport_wait"
        const val BUGREPORT_WAIT_WORK_TAG = "battery_health_bugreport_wait"
    }
}
