/*
 * Runs as a WorkManager coroutine job that reads the stored settings and does nothing further when
 * battery health is disabled. Otherwise it asks the repository whether a refresh is due, shows a
 * reminder notification if so, and then refreshes the battery state. Each return path reports
 * success.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.flow.first

class BatteryHealthWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * All collaborators are built from the application context, and the repository shares this
     * same settings repository and scheduler.
     */
    private val settingsRepository = SettingsRepository(appContext.applicationContext, appJson())
    private val scheduler = BatteryHealthScheduler(appContext.applicationContext)
    private val batteryHealthRepository = BatteryHealthRepository(
        appContext = appContext.applicationContext,
        settingsRepository = settingsRepository,
        scheduler = scheduler,
    )
    private val reminderNotifier = BatteryHealthReminderNotifier(appContext.applicationContext)

    override suspend fun doWork(): Result {
        // Takes only the first emitted settings value rather than observing further changes.
        val settings = settingsRepository.getSettings().first()
        if (!settings.batteryHealthEnabled) {
            return Result.success()
        }

        val reminderDue = batteryHealthRepository.markBatteryHealthRefreshDue()
        if (reminderDue) {
            reminderNotifier.showReminder()
        }
        // Runs whether or not a reminder was shown.
        batteryHealthRepository.refreshStateFromStoredSettings()
        return Result.success()
    }
}
