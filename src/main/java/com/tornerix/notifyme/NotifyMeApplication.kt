package com.tornerix.notifyme

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetScheduler
import com.tornerix.notifyme.core.AppContainer

/**
 * Provides WorkManager's configuration itself and starts Firebase when no app exists yet, so both
 * work whether or not the manifest's start-up providers ran first.
 */
class NotifyMeApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        // Must come first: reading the lateinit container earlier throws, and the next line uses
        // it.
        container = AppContainer(this)
        container.notificationHelper.ensureDefaultChannel()
        val appContext = applicationContext
        BatteryTempWidgetScheduler(appContext).ensureScheduled()
        BatteryTempWidgetProvider.updateAllWidgets(appContext)
    }
}
