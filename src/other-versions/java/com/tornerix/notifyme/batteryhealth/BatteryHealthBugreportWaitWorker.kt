package com.tornerix.notifyme.batteryhealth

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Each pass either ends the wait cycle or queues the next pass itself, so every exit reports
 * success and no pass is retried by WorkManager; only a pass the system stops runs again.
 */
class BatteryHealthBugreportWaitWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    private val settingsRepository = SettingsRepository(applicationContext, appJson())
    private val scheduler = BatteryHealthScheduler(applicationContext)
    private val repository = BatteryHealthRepository(
        context = applicationContext,
        settingsRepository = settingsRepository,
        scheduler = scheduler
    )

    override suspend fun doWork(): Result {
        return try {
            val current = settingsRepository.settings.first()
            val snapshot = current.batteryHealthLastSnapshot
            // Stop when the feature is off or no capture is pending. After this check, snapshot is
            // non-null because its status matched.
            if (!current.batteryHealthEnabled ||
                snapshot?.status != BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED
            ) {
                scheduler.cancelBugreportWaitCycle()
                return Result.success()
            }

            // The capture's start timestamp is passed along with the import request.
            val importResult = repository.tryImportLatestBugreportFromStorage(snapshot.timestamp)
            if (importResult.isSuccessfulBatteryHealthImport()) {
                scheduler.cancelBugreportWaitCycle()
                return Result.success()
            }

            // If the waiting state cannot be recorded, the cycle ends rather than looping.
            val markedStillWaiting = repository.markBugreportStillWaiting()
            if (!markedStillWaiting) {
                scheduler.cancelBugreportWaitCycle()
                return Result.success()
            }

            // Re-read settings: the capture may have finished or been disabled meanwhile.
            val updated = settingsRepository.settings.first()
            val updatedSnapshot = updated.batteryHealthLastSnapshot
            if (updated.batteryHealthEnabled &&
                updatedSnapshot?.status == BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED
            ) {
                scheduler.queueBugreportWaitCycle()
            } else {
                scheduler.cancelBugreportWaitCycle()
            }
            Result.success()
        } catch (cancellation: CancellationException) {
            // A pass the system stops is run again by WorkManager, so the cycle is kept.
            throw cancellation
        } catch (throwable: Throwable) {
            Log.w(TAG, "Unable to process battery health wait cycle", throwable)
            scheduler.cancelBugreportWaitCycle()
            Result.success()
        }
    }

    companion object {
        private const val TAG = "BatteryHealthWaitWorker"
    }
}
